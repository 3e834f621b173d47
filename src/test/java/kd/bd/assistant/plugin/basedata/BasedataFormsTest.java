/*
 * Tests several base data forms and lists through Host: the currency form's sign field and save,
 * the confirmation when a measure unit's precision is raised, refusal to delete a financial
 * institution that has children, scan point buttons that follow the selected rows, and forms and
 * lists whose handlers only need to load. Each test starts from an emptied store, and the counts
 * it checks come from Store.loadAll on the entity it works with. Stored values are read back with
 * Host.load by primary key, so they show what was saved rather than what the open form still
 * holds.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

class BasedataFormsTest {

    @BeforeEach
    void freshStore() {
        Host.reset();
    }

    private static Object mi(FormView view) {
        // Reads the sign control's "mi" metadata entry, which these tests expect to follow the
        // isshowsign value.
        return view.getControlMetadata("sign").get("mi");
    }

    private static int count(String entity) {
        return Store.loadAll(entity).size();
    }

    @Test
    void currencyFormShowsSignByFlagAndSaves() {
        FormView view = Host.open("bd_currency");
        assertEquals(Boolean.FALSE, mi(view));
        Host.setValue(view, "isshowsign", true);
        assertEquals(Boolean.TRUE, mi(view));
        Host.setValue(view, "sign", "$");
        Host.setValue(view, "isshowsign", false);
        assertEquals(Boolean.FALSE, mi(view));
        // Clearing isshowsign also clears the sign already entered.
        assertNull(view.getModel().getValue("sign"));

        Host.setValue(view, "number", "USD");
        Host.setValue(view, "isshowsign", true);
        Host.setValue(view, "sign", "$");
        // The first currency is saved with the save button, the second through the save operation
        // with no sign set.
        Host.click(view, "btnsave");
        FormView second = Host.open("bd_currency");
        Host.setValue(second, "number", "EUR");
        Host.invoke(second, "save");

        assertEquals(2, count("bd_currency"));
        HashMap<String, Object> byNumber = new HashMap<>();
        byNumber.put("number", "USD");
        DynamicObject[] found = (DynamicObject[]) ((ApiResult) Host.callApi("kd.bd.assistant.api.CurrencyQueryApi", byNumber)).getData();
        // The query API finds USD by number, and loading it by key shows the sign was stored.
        assertEquals("$", Host.load("bd_currency", found[0].getPkValue()).getString("sign"));
    }

    @Test
    void currencySaveIsRefusedWithBlankSign() {
        FormView view = Host.open("bd_currency");
        Host.setValue(view, "isshowsign", true);
        // With isshowsign on, a sign of only spaces counts as blank.
        Host.setValue(view, "sign", "  ");
        assertFalse(Host.invoke(view, "save").isSuccess());
        assertEquals("币种符号不能为空。", view.getLastMessage());
        assertEquals(0, count("bd_currency"));
    }

    /**
     * Opens the measure unit form on an existing row by its primary key.
     */
    private static FormView openUnit(Object id) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_measureunits");
        p.setPkId(id);
        return Host.open(p);
    }

    @Test
    void raisingUnitPrecisionAsksFirst() {
        Object id = Host.insert("bd_measureunits", "number", "kg", "precision", 2).getPkValue();
        FormView view = openUnit(id);
        Host.setValue(view, "precision", 4);
        Host.click(view, "btnsave");
        // Raising precision from 2 to 4 asks first, and nothing is stored while the question is
        // open.
        assertEquals("单位精度值被改大后，若存在引用，则精度不能再被改小，请确认是否修改？", view.getConfirmMessage());
        assertEquals(2, Host.load("bd_measureunits", id).getInt("precision"));
        Host.answer(view, MessageBoxResult.No);
        // Answering No leaves the stored precision at 2.
        assertEquals(2, Host.load("bd_measureunits", id).getInt("precision"));
        Host.click(view, "btnsave");
        Host.answer(view, MessageBoxResult.Yes);
        // Saving again and answering Yes stores 4.
        assertEquals(4, Host.load("bd_measureunits", id).getInt("precision"));

        FormView lower = openUnit(id);
        Host.setValue(lower, "precision", 1);
        Host.click(lower, "btnsave");
        // Lowering 4 to 1 saves at once without asking.
        assertNull(lower.getConfirmMessage());
        assertEquals(1, Host.load("bd_measureunits", id).getInt("precision"));

        FormView fresh = Host.open("bd_measureunits");
        Host.setValue(fresh, "precision", 6);
        Host.click(fresh, "btnsave");
        // A new unit has no stored precision to compare with, so 6 is saved without asking, giving
        // two units.
        assertNull(fresh.getConfirmMessage());
        assertEquals(2, count("bd_measureunits"));
    }

    @Test
    void finOrgWithChildrenIsNotDeleted() {
        DynamicObject parent = Host.insert("bd_finorg_tree", "number", "P", "name", "总行");
        DynamicObject child = Host.insert("bd_finorg_tree", "number", "C", "name", "支行", "parent", parent.getPkValue());
        ListView list = Host.openList("bd_finorg_tree");
        assertFalse(list.isVisible("btnnew"));
        assertFalse(list.isVisible("btnedit"));
        // New, edit and delete buttons are all hidden on this list.
        assertFalse(list.isVisible("btndel"));
        Host.select(list, parent.getPkValue());
        Host.itemClick(list, "btndel");
        // The parent is refused because the child row names it as parent, and the message quotes
        // the parent's name.
        assertEquals("操作失败，名称为：“总行”的金融机构存在下级，不能删除。", list.getLastMessage());
        assertEquals(2, count("bd_finorg_tree"));
        Host.select(list, child.getPkValue());
        Host.itemClick(list, "btndel");
        // With the child gone only one row is left, and it is the parent.
        assertEquals(1, count("bd_finorg_tree"));
        assertNotNull(Host.load("bd_finorg_tree", parent.getPkValue()));
    }

    @Test
    void scanPointButtonsFollowSelectedRows() {
        Object on1 = Host.insert("bos_sscunitlist", "number", "S1", "enable", "1").getPkValue();
        Object on2 = Host.insert("bos_sscunitlist", "number", "S2", "enable", "1").getPkValue();
        Object off = Host.insert("bos_sscunitlist", "number", "S3", "enable", "0").getPkValue();
        ListView list = Host.openList("bos_sscunitlist");
        assertEquals("扫描点设置", list.getTreeListView().getRoot().getText());
        assertTrue(list.isVisible("enable"));
        assertTrue(list.isVisible("disable"));
        // With nothing selected, enable and disable show and usedisable is hidden.
        assertFalse(list.isVisible("usedisable"));

        // Two enabled rows: enable hides and usedisable shows.
        Host.rows(Host.select(list, on1, on2));
        assertFalse(list.isVisible("enable"));
        assertTrue(list.isVisible("usedisable"));

        // One enabled and one disabled row: only enable shows.
        Host.rows(Host.select(list, on1, off));
        assertTrue(list.isVisible("enable"));
        assertFalse(list.isVisible("disable"));
        assertFalse(list.isVisible("usedisable"));
    }

    @Test
    void formsWithEmptyHandlersOpen() {
        for (String form : new String[] {"bd_accountlist", "bd_paymenttype", "bd_bdctrl_assistanttype", "bd_bdctrl_assistantdata",
            "bd_bdctrlstrtgy_createorg", "bd_measureunits"}) {
            // Each form opens with at least one plugin attached; the form id is the assertion
            // message.
            assertFalse(Host.open(form).getPlugins().isEmpty(), form);
        }
        for (String list : new String[] {"bd_addressbook", "bd_addresscategory", "bd_bdctrl_assistantdata", "bd_measureunits"}) {
            // Each list opens with the same form id as its bill form.
            assertEquals(list, Host.openList(list).getBillFormId());
        }
        assertEquals(GeneralTreeListView.class, Host.openList("bd_addressbook").getTreeListView().getClass());
        assertEquals(AddressCategoryTreeListView.class, Host.openList("bd_addresscategory").getTreeListView().getClass());
    }
}
