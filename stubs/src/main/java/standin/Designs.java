// Stand-in for the host platform: fills the platform's design tables (t_meta_entitydesign with its
// names and inherit paths, t_meta_bizapp, t_meta_appruntime, t_meta_bizcloud) and its entity
// registry (bos_entityobject) from the metadata shipped, when the store starts: one design row per
// entity or template, one registry row per entity, one app row per app that the metadata names
// ("app"), its number, name and cloud as bos_devportal_bizapp's "apps" lists them, and one cloud
// row per cloud an app names, its number and name as bos_devportal_bizcloud's "clouds" lists them.
package standin;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

final class Designs {

    private Designs() {
    }

    static void fill() {
        Set<String> apps = new LinkedHashSet<>();
        Set<String> clouds = new LinkedHashSet<>();
        for (String id : Meta.all()) {
            Meta m = Meta.get(id);
            if (m == null || (!m.isEntity() && !m.raw.containsKey("entity"))) {
                continue;
            }
            StringBuilder path = new StringBuilder();
            for (Meta p = m.parent == null ? null : Meta.get(m.parent); p != null; p = p.parent == null ? null : Meta.get(p.parent)) {
                path.append(path.length() == 0 ? "" : ",").append(p.id);
            }
            String app = app(m);
            Store.execute("insert into t_meta_entitydesign (fid, fnumber, fbizappid, fistemplate, finheritpath) values (?, ?, ?, ?, ?)",
                    id, id, app, m.isEntity() ? "0" : "1", path.toString());
            Store.execute("insert into t_meta_entitydesign_l (fid, flocaleid, fname) values (?, 'zh_CN', ?)",
                    id, m.raw.getString("name") == null ? id : m.raw.getString("name"));
            if (m.isEntity()) {
                Store.execute("insert into t_meta_entityobject (fid, fnumber, fname, fdentityid) values (?, ?, ?, ?)",
                        id, id, m.raw.getString("name") == null ? id : m.raw.getString("name"), id);
            }
            if (app != null) {
                apps.add(app);
            }
        }
        Meta registry = Meta.get("bos_devportal_bizapp");
        JSONObject known = registry == null || registry.raw.getJSONObject("apps") == null ? new JSONObject() : registry.raw.getJSONObject("apps");
        for (String app : apps) {
            JSONObject a = known.getJSONObject(app) == null ? new JSONObject() : known.getJSONObject(app);
            String name = a.getString("name") == null ? app : a.getString("name");
            Store.execute("insert into t_meta_bizapp (fid, fnumber, fname, fbizcloudid, fdeploystatus, fvisible) values (?, ?, ?, ?, '2', '1')",
                    app, a.getString("number") == null ? app : a.getString("number"), name, a.getString("cloud"));
            Store.execute("insert into t_meta_appruntime (fid, fappid) values (?, ?)", app, app);
            Store.execute("insert into t_meta_appruntime_l (fappid, flocaleid, fname) values (?, 'zh_CN', ?)", app, name);
            if (a.getString("cloud") != null) {
                clouds.add(a.getString("cloud"));
            }
        }
        Meta cloudRegistry = Meta.get("bos_devportal_bizcloud");
        JSONObject shipped = cloudRegistry == null || cloudRegistry.raw.getJSONObject("clouds") == null ? new JSONObject()
                : cloudRegistry.raw.getJSONObject("clouds");
        for (String cloud : clouds) {
            JSONObject c = shipped.getJSONObject(cloud) == null ? new JSONObject() : shipped.getJSONObject(cloud);
            Store.execute("insert into t_meta_bizcloud (fid, fnumber, fname, fenable, fvisible) values (?, ?, ?, '1', '1')",
                    cloud, c.getString("number") == null ? cloud : c.getString("number"), c.getString("name") == null ? cloud : c.getString("name"));
        }
    }

    /** The app of an entity: its own "app", else its template's. */
    private static String app(Meta m) {
        for (Meta p = m; p != null; p = p.parent == null ? null : Meta.get(p.parent)) {
            if (p.raw.getString("app") != null) {
                return p.raw.getString("app");
            }
        }
        return null;
    }
}
