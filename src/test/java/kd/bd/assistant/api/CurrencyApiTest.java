/*
 * Tests the currency save, query, update and delete open APIs by calling each through Host.callApi
 * with its class name under kd.bd.assistant.api and a parameter map, then checking the ApiResult
 * and the stored bd_currency rows. Each test starts from an emptied store, so row counts depend
 * only on what that test saves. Helpers build parameter maps, list every currency and save one
 * currency with fixed precisions and sign.
 */
package kd.bd.assistant.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import standin.Host;

class CurrencyApiTest {

    @BeforeEach
    void freshStore() {
        Host.reset();
    }

    /**
     * Takes keys and values in turn; an odd count of arguments makes kv[i + 1] run past the
     * array's end.
     */
    static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            // A repeated key keeps its last value, since HashMap.put replaces it.
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static ApiResult call(String service, Map<String, Object> params) {
        return (ApiResult) Host.callApi("kd.bd.assistant.api." + service, params);
    }

    static DynamicObject[] all() {
        // A query with no parameters returns every stored currency, which the row counts below
        // rely on.
        return (DynamicObject[]) call("CurrencyQueryApi", params()).getData();
    }

    static long save(String number, String name) {
        ApiResult r = call("CurrencySaveApi", params("number", number, "name", name, "amtprecision", 2, "priceprecision", 4, "sign", "$"));
        assertTrue(r.getSuccess(), r.getMessage());
        // A successful save returns the stored object, whose primary key is a Long.
        return (Long) ((DynamicObject) r.getData()).getPkValue();
    }

    @Test
    void saveStoresAnEnabledCurrencyAndRefusesMissingFields() {
        long id = save("USD", "US Dollar");
        DynamicObject stored = Host.load("bd_currency", id);
        assertEquals("USD", stored.getString("number"));
        assertEquals(4, stored.getInt("priceprecision"));
        // Save fills enable and status itself; neither is passed in.
        assertEquals("1", stored.getString("enable"));
        assertEquals("C", stored.getString("status"));
        assertNotNull(stored.getDate("createtime"));

        ApiResult noNumber = call("CurrencySaveApi", params("name", "Euro"));
        assertFalse(noNumber.getSuccess());
        assertEquals("请输入number。", noNumber.getMessage());
        // The text "2" passes the precision check, and both missing fields are reported together,
        // number first.
        assertEquals("请输入number。请输入name。", call("CurrencySaveApi", params("amtprecision", "2")).getMessage());
        // Neither refused save stored a row, so only USD is found.
        assertEquals(1, all().length);
    }

    @Test
    void savePrecisionTypeErrorComesBeforeMissingFields() {
        // The type error is reported alone although number and name are also missing, so the type
        // check runs first.
        ApiResult r = call("CurrencySaveApi", params("amtprecision", "x"));
        assertFalse(r.getSuccess());
        assertEquals("Amtprecision参数类型错误。", r.getMessage());
        // 1.5d + "x" gives "1.5x", which the integer pattern refuses.
        assertEquals("Priceprecision参数类型错误。", call("CurrencySaveApi", params("number", "A", "name", "A", "priceprecision", 1.5d + "x")).getMessage());
        assertEquals(0, all().length);
    }

    @Test
    void queryByNumberByIdAndAll() {
        long usd = save("USD", "US Dollar");
        save("EUR", "Euro");
        DynamicObject[] byNumber = (DynamicObject[]) call("CurrencyQueryApi", params("number", "EUR")).getData();
        assertEquals(1, byNumber.length);
        assertEquals("EUR", byNumber[0].getString("number"));
        DynamicObject[] byId = (DynamicObject[]) call("CurrencyQueryApi", params("id", usd)).getData();
        assertEquals("USD", byId[0].getString("number"));
        assertEquals(usd, byId[0].getPkValue());
        assertEquals(2, all().length);
    }

    @Test
    void updateChangesGivenFieldsOnly() {
        long id = save("USD", "US Dollar");
        ApiResult r = call("CurrencyUpdateApi", params("id", id, "name", "United States Dollar"));
        assertTrue(r.getSuccess());
        DynamicObject stored = Host.load("bd_currency", id);
        assertEquals("United States Dollar", stored.getString("name"));
        assertEquals("USD", stored.getString("number"));
        assertEquals("$", stored.getString("sign"));
        assertNotNull(stored.getDate("modifytime"));

        // The store was emptied before this test, and the only id saved in it is the one returned
        // above.
        assertEquals("id不存在。", call("CurrencyUpdateApi", params("id", 42L)).getMessage());
        assertEquals("请输入id。", call("CurrencyUpdateApi", params("name", "x")).getMessage());
        assertEquals("Amtprecision参数类型错误。", call("CurrencyUpdateApi", params("id", id, "name", "y", "amtprecision", "2.5")).getMessage());
        assertEquals("United States Dollar", Host.load("bd_currency", id).getString("name"));
    }

    @Test
    void deleteRemovesTheCurrency() {
        long usd = save("USD", "US Dollar");
        long eur = save("EUR", "Euro");
        assertTrue(call("CurrencyDeleteApi", params("id", eur)).getSuccess());
        assertNull(Host.load("bd_currency", eur));
        assertEquals(1, all().length);
        assertEquals(usd, all()[0].getPkValue());
        ApiResult noId = call("CurrencyDeleteApi", params());
        assertFalse(noId.getSuccess());
        assertEquals("id不能为空", noId.getMessage());
    }
}
