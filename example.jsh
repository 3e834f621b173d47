// The one short example: the host calls the four currency open-API services in turn.
import java.util.*;
import standin.Host;
import kd.bos.entity.api.ApiResult;
import kd.bos.dataentity.entity.DynamicObject;

Map<String, Object> params(Object... kv) { Map<String, Object> m = new LinkedHashMap<>(); for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]); return m; }
ApiResult call(String service, Map<String, Object> p) { ApiResult r = (ApiResult) Host.callApi("kd.bd.assistant.api." + service, p); System.out.println(service + " " + p + " -> " + r); return r; }

ApiResult usd = call("CurrencySaveApi", params("number", "USD", "name", "US Dollar", "amtprecision", 2, "sign", "$"));
ApiResult eur = call("CurrencySaveApi", params("number", "EUR", "name", "Euro", "amtprecision", 2, "sign", "€"));
call("CurrencyQueryApi", params());
call("CurrencyUpdateApi", params("id", ((DynamicObject) usd.getData()).getPkValue(), "name", "United States Dollar"));
call("CurrencyDeleteApi", params("id", ((DynamicObject) eur.getData()).getPkValue()));
call("CurrencyQueryApi", params());
/exit
