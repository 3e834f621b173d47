// Stand-in for the host platform: reads a form's design. The design id is that of the form's
// bos_entitymeta row; its controls are the form's fields (shown in every state unless the
// metadata's control gives "visible") and its buttons.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.ButtonAp;
import standin.Meta;
import standin.Store;

public class MetadataReader {

    public MetadataReader() {
    }

    public MetadataReader(boolean cache) {
    }

    /** The design id of the form or entity with the number: here the number itself. */
    public String loadIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public Object readMeta(String id, MetaCategory category) {
        DynamicObject design = Store.loadById("bos_entitymeta", id);
        Meta m = Meta.get(design == null ? id : design.getString("number"));
        FormMetadata form = new FormMetadata();
        for (String field : m.fields.keySet()) {
            JSONObject c = m.controls.get(field);
            String visible = c == null || c.getString("visible") == null ? "new,edit,view" : c.getString("visible");
            form.getItems().add(new ControlAp<Object>(field, visible));
        }
        for (java.util.Map.Entry<String, JSONObject> c : m.controls.entrySet()) {
            if ("Button".equals(c.getValue().getString("type"))) {
                form.getItems().add(new ButtonAp(c.getKey(), "new,edit,view"));
            }
        }
        return form;
    }
}
