// Stand-in for the host platform: the runtime metadata of a form's control, as JSON, read from the
// form's metadata: a toolbar gives its items, each with its key as id and as text.
package kd.bos.service.metadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Meta;

public class MetadataServiceImpl implements MetadataService {

    @Override
    public String loadFormRuntimeMeta(String formId, short type, String key) {
        JSONArray items = new JSONArray();
        Meta m = Meta.get(formId);
        for (java.util.Map<String, JSONObject> controls : java.util.Arrays.asList(m.listControls, m.controls)) {
            for (JSONObject c : controls.values()) {
                JSONObject bar = c.getJSONObject("items");
                if (bar == null) {
                    continue;
                }
                for (String item : bar.keySet()) {
                    JSONObject text = new JSONObject();
                    text.put(kd.bos.context.RequestContext.get().getLang().getLocale().toString(), item);
                    JSONObject o = new JSONObject();
                    o.put("id", item);
                    o.put("text", text.toJSONString());
                    items.add(o);
                }
            }
        }
        JSONObject meta = new JSONObject();
        meta.put("items", items);
        return meta.toJSONString();
    }
}
