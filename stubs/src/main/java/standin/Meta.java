// Stand-in for the host platform: reads the form and entity metadata JSON under metadata/ on the class path.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * One form or entity as its metadata file describes it, with the fields, entries, controls,
 * plugins and operations of the entity it inherits merged in before its own.
 */
public final class Meta {

    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();

    public final String id;
    public final String table;
    public final String parent;
    /** field name to its spec: type ("text", "int", "long", "decimal", "boolean", "date", "basedata:X", "org:X"), column, default */
    public final Map<String, JSONObject> fields = new LinkedHashMap<>();
    public final Map<String, Meta> entries = new LinkedHashMap<>();
    public final Map<String, JSONObject> controls = new LinkedHashMap<>();
    public final Map<String, JSONObject> listControls = new LinkedHashMap<>();
    public final List<String> plugins = new ArrayList<>();
    public final List<String> listPlugins = new ArrayList<>();
    public final Map<String, JSONObject> operations = new LinkedHashMap<>();
    public final JSONObject raw;
    /** the entry that holds this one's rows, null for a main entity */
    public Meta owner;

    private Meta(String id, JSONObject json, Meta owner) {
        this.id = id;
        this.raw = json;
        this.owner = owner;
        this.parent = json.getString("inherit");
        Meta base = parent == null ? null : get(parent);
        if (base != null) {
            fields.putAll(base.fields);
            entries.putAll(base.entries);
            controls.putAll(base.controls);
            listControls.putAll(base.listControls);
            plugins.addAll(base.plugins);
            listPlugins.addAll(base.listPlugins);
            base.operations.forEach((k, v) -> operations.put(k, (JSONObject) v.clone()));
        }
        String t = json.getString("table");
        this.table = t;
        JSONObject fs = json.getJSONObject("fields");
        if (fs != null) {
            for (String name : fs.keySet()) {
                Object spec = fs.get(name);
                JSONObject s = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
                if (spec instanceof String) {
                    s.put("type", spec);
                }
                fields.put(name.toLowerCase(), s);
            }
        }
        JSONObject es = json.getJSONObject("entries");
        if (es != null) {
            for (String name : es.keySet()) {
                entries.put(name, new Meta(name, es.getJSONObject(name), this));
            }
        }
        readControls(json.getJSONObject("controls"), controls);
        readControls(json.getJSONObject("listControls"), listControls);
        addAll(plugins, json.getJSONArray("plugins"));
        addAll(listPlugins, json.getJSONArray("listPlugins"));
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                JSONObject op = ops.getJSONObject(key);
                JSONObject merged = operations.get(key);
                if (merged == null) {
                    operations.put(key, op == null ? new JSONObject() : op);
                } else if (op != null) {
                    for (String part : new String[] {"plugins", "validators"}) {
                        List<Object> all = new ArrayList<>();
                        if (merged.getJSONArray(part) != null) {
                            all.addAll(merged.getJSONArray(part));
                        }
                        if (op.getJSONArray(part) != null) {
                            all.addAll(op.getJSONArray(part));
                        }
                        merged.put(part, all);
                    }
                    op.forEach((k, v) -> merged.putIfAbsent(k, v));
                }
            }
        }
    }

    private static void readControls(JSONObject cs, Map<String, JSONObject> to) {
        if (cs != null) {
            for (String key : cs.keySet()) {
                Object c = cs.get(key);
                JSONObject s = c instanceof JSONObject ? (JSONObject) c : new JSONObject();
                if (c instanceof String) {
                    s.put("type", c);
                }
                to.put(key, s);
            }
        }
    }

    private static void addAll(List<String> to, List<Object> from) {
        if (from != null) {
            for (Object o : from) {
                to.add(String.valueOf(o));
            }
        }
    }

    /** The metadata of a form or entity, null when none is shipped. */
    public static Meta get(String id) {
        if (id == null) {
            return null;
        }
        Meta m = CACHE.get(id);
        if (m == null) {
            String text = read("metadata/" + id + ".json");
            if (text == null) {
                return null;
            }
            m = new Meta(id, JSON.parseObject(text, Feature.OrderedField), null);
            CACHE.put(id, m);
        }
        return m;
    }

    /** Whether the entity's id is text ("pkType": "text"), as for an entity keyed by a number. */
    public boolean textPk() {
        return "text".equals(raw.getString("pkType"));
    }

    public boolean isEntity() {
        return table != null;
    }

    /** The entity whose rows this form shows: "entity" in the metadata, else the form itself. */
    public String entityId() {
        String e = raw.getString("entity");
        return e == null ? id : e;
    }

    public String type(String field) {
        JSONObject s = fields.get(field.toLowerCase());
        return s == null ? null : s.getString("type");
    }

    public String column(String field) {
        JSONObject s = fields.get(field.toLowerCase());
        if (s != null && s.getString("column") != null) {
            return s.getString("column");
        }
        String t = s == null ? "" : s.getString("type");
        return "f" + field.toLowerCase() + (isRef(t) ? "id" : "");
    }

    public String pkColumn() {
        String c = raw.getString("pk");
        return c != null ? c : (owner == null ? "fid" : "fentryid");
    }

    public String parentColumn() {
        String c = raw.getString("parentColumn");
        return c != null ? c : "fid";
    }

    public static boolean isRef(String type) {
        return type != null && (type.startsWith("basedata:") || type.startsWith("org:"));
    }

    public static String refEntity(String type) {
        return type.substring(type.indexOf(':') + 1);
    }

    /** The ids of every metadata file on the class path. */
    public static Set<String> all() {
        Set<String> ids = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = Meta.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.getName().endsWith(".json")) {
                                ids.add(f.getName().substring(0, f.getName().length() - 5));
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        Enumeration<JarEntry> es = jar.entries();
                        while (es.hasMoreElements()) {
                            String n = es.nextElement().getName();
                            if (n.startsWith("metadata/") && n.endsWith(".json")) {
                                ids.add(n.substring(9, n.length() - 5));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }

    static String read(String resource) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
