// The one short example: the host calls the four currency open-API services in turn, then a
// user edits a currency on its form.
import java.util.*;
import standin.Host;
import kd.bos.entity.api.ApiResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

Map<String, Object> params(Object... kv) { Map<String, Object> m = new LinkedHashMap<>(); for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]); return m; }
ApiResult call(String service, Map<String, Object> p) { ApiResult r = (ApiResult) Host.callApi("kd.bd.assistant.api." + service, p); System.out.println(service + " " + p + " -> " + r); return r; }

ApiResult usd = call("CurrencySaveApi", params("number", "USD", "name", "US Dollar", "amtprecision", 2, "sign", "$"));
ApiResult eur = call("CurrencySaveApi", params("number", "EUR", "name", "Euro", "amtprecision", 2, "sign", "€"));
call("CurrencyQueryApi", params());
call("CurrencyUpdateApi", params("id", ((DynamicObject) usd.getData()).getPkValue(), "name", "United States Dollar"));
call("CurrencyDeleteApi", params("id", ((DynamicObject) eur.getData()).getPkValue()));
call("CurrencyQueryApi", params());

FormView form = Host.open("bd_currency");
Host.setValue(form, "number", "JPY");
Host.setValue(form, "name", "Yen");
Host.setValue(form, "isshowsign", true);
System.out.println("sign shown: " + form.getControlMetadata("sign"));
System.out.println("save with no sign: " + Host.invoke(form, "save") + " " + form.getMessages());
Host.setValue(form, "sign", "¥");
System.out.println("save with ¥: " + Host.invoke(form, "save"));
call("CurrencyQueryApi", params("number", "JPY"));
/exit
