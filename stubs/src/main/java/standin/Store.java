// Stand-in for the host platform: the one data store, an in-memory H2 database (its regular mode,
// which takes both the "top n" and the "limit n" of the given SQL).
// Each entity's metadata names its table and its entries' tables; rows are read into and written
// from DynamicObjects here, and raw SQL runs on the same database.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Opens one connection lazily, builds a table for each entity and entry from the metadata, runs
 * the schema script, and then serves every read and write through it. Loads return rows in
 * primary-key order, or in fseq order for entry rows, and fill each object's entries by querying
 * the entry table on the parent id, level by level. Reference fields land on their name plus _id,
 * and multi-select references become lists of id strings. Saves delete the row and all its old
 * entry rows, then insert the row and number its entries from 1, so stored rows match the object's
 * current collections.
 */
public final class Store {

    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static Connection connection;

    private Store() {
    }

    /** The connection to the store; the first call creates the tables of every metadata file and runs schema.sql. */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                // DB_CLOSE_DELAY=-1 keeps an in-memory database alive after its connection closes,
                // so each connection takes a new name from the counter and starts empty after a
                // reset.
                connection = DriverManager.getConnection("jdbc:h2:mem:standin" + DATABASES.incrementAndGet()
                        + ";DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
                try (Statement st = connection.createStatement()) {
                    st.execute("create sequence if not exists standin_ids start with 100001");
                }
                for (String id : Meta.all()) {
                    Meta m = Meta.get(id);
                    if (m.isEntity()) {
                        createTables(m);
                    }
                }
                String schema = Meta.read("schema.sql");
                if (schema != null) {
                    for (String sql : schema.split(";\\s*(\\r?\\n|$)")) {
                        if (!sql.trim().isEmpty()) {
                            execute(sql);
                        }
                    }
                }
                Designs.fill();
                kd.bos.bd.log.enums.BDCtrlOperateType.preset();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    /** Drops the whole store; the next use starts an empty one. */
    public static synchronized void reset() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // the in-memory database is dropped with it
            }
            connection = null;
        }
    }

    private static void createTables(Meta m) throws SQLException {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(m.table).append(" (")
                .append(m.pkColumn()).append(m.textPk() ? " varchar primary key" : " bigint primary key");
        if (m.owner != null) {
            sql.append(", ").append(m.parentColumn()).append(" bigint, fseq int");
        }
        for (Map.Entry<String, JSONObject> f : m.fields.entrySet()) {
            if (m.owner != null && m.column(f.getKey()).equalsIgnoreCase(m.parentColumn())) {
                // an entry field that reads the parent's id (such as the org of an org's structure row)
                continue;
            }
            sql.append(", ").append(m.column(f.getKey())).append(' ').append(sqlType(f.getValue().getString("type")));
        }
        sql.append(')');
        execute(sql.toString());
        // two metadata may map one table (an entity and another's entry): each adds its columns
        if (m.owner != null) {
            execute("alter table " + m.table + " add column if not exists " + m.parentColumn() + " bigint");
            execute("alter table " + m.table + " add column if not exists fseq int");
        }
        for (Map.Entry<String, JSONObject> f : m.fields.entrySet()) {
            execute("alter table " + m.table + " add column if not exists " + m.column(f.getKey()) + " "
                    + sqlType(f.getValue().getString("type")));
        }
        for (Meta e : m.entries.values()) {
            createTables(e);
        }
    }

    private static String sqlType(String kind) {
        if (Meta.isRef(kind)) {
            Meta target = Meta.get(Meta.refEntity(kind));
            return target != null && target.textPk() ? "varchar" : "bigint default 0";
        }
        switch (kind == null ? "text" : kind) {
            case "int":
                return "int";
            case "long":
                return "bigint";
            case "decimal":
                return "decimal(28,10)";
            case "boolean":
                return "char(1) default '0'";
            case "date":
                return "timestamp";
            default:
                return "varchar";
        }
    }

    public static synchronized long newId() {
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("select next value for standin_ids")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized int execute(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Runs a query and returns each row as a map of lower-case column label to value. */
    public static synchronized List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= n; i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof kd.bos.dataentity.SqlParameter) {
                v = ((kd.bos.dataentity.SqlParameter) v).getValue();
            }
            if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            ps.setObject(i + 1, v);
        }
    }

    /** Runs a query and returns its rows as a DataSet keyed by the columns' labels. */
    public static kd.bos.algo.DataSet queryDataSet(String sql, Object[] params) {
        List<Map<String, Object>> rows = query(sql, params);
        List<String> names = new ArrayList<>();
        // The statement is prepared again to read its column labels, so a query that returns no
        // rows still reports its columns.
        synchronized (Store.class) {
            try (PreparedStatement ps = connection().prepareStatement(sql)) {
                java.sql.ResultSetMetaData md = ps.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    names.add(md.getColumnLabel(i).toLowerCase());
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return new RowSet(names, rows);
    }

    /** Every stored row of an entity, with its entries. */
    public static List<DynamicObject> loadAll(String entity) {
        Meta m = Meta.get(entity);
        if (m == null || !m.isEntity()) {
            throw new IllegalArgumentException("没有实体" + entity + "的元数据");
        }
        return load(m, Types.of(entity), null, null);
    }

    private static List<DynamicObject> load(Meta m, DynamicObjectType type, String where, Object key) {
        List<DynamicObject> list = new ArrayList<>();
        String sql = "select * from " + m.table + (where == null ? "" : " where " + where)
                + (m.owner != null ? " order by fseq" : " order by " + m.pkColumn());
        for (Map<String, Object> row : query(sql, where == null ? new Object[0] : new Object[] {key})) {
            DynamicObject o = new DynamicObject(type);
            o.set("id", row.get(m.pkColumn().toLowerCase()));
            if (m.owner != null) {
                o.set("seq", row.get("fseq"));
            }
            for (String f : m.fields.keySet()) {
                Object v = row.get(m.column(f).toLowerCase());
                if (Meta.isRef(m.type(f))) {
                    o.set(f + "_id", v);
                } else if (isMulRef(m.type(f))) {
                    // a multi-select reference is kept as its ids joined by commas
                    o.set(f, blankText(v) ? new ArrayList<>() : java.util.Arrays.asList(v.toString().split(",")));
                } else {
                    o.set(f, v);
                }
            }
            for (Meta e : m.entries.values()) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.id);
                for (DynamicObject child : load(e, rows.getDynamicObjectType(), e.parentColumn() + " = ?", o.getPkValue())) {
                    rows.add(child);
                }
            }
            o.getDataEntityState().setFromDatabase(true);
            list.add(o);
        }
        return list;
    }

    public static DynamicObject loadById(String entity, Object id) {
        Meta m = Meta.get(entity);
        // Text keys are matched as strings and other keys as longs, so an id passed in either form
        // finds the row.
        List<DynamicObject> found = load(m, Types.of(entity), m.pkColumn() + " = ?", m.textPk() ? id.toString() : Values.toLong(id));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The referenced object a reference field names by id; null where no row has that id. */
    public static DynamicObject loadRef(String entity, Object id) {
        Meta m = Meta.get(entity);
        return m == null || !m.isEntity() ? null : loadById(entity, id);
    }

    /** Inserts or updates a row with its entries; a row without an id gets a new one. */
    public static synchronized void save(DynamicObject o) {
        Meta m = Types.meta(o.getDynamicObjectType());
        if (Values.emptyId(o.getPkValue())) {
            o.set("id", m.textPk() ? String.valueOf(newId()) : newId());
        }
        save(m, o, null, 0);
        o.getDataEntityState().setFromDatabase(true);
    }

    private static void save(Meta m, DynamicObject o, Object parentId, int seq) {
        if (Values.emptyId(o.getPkValue())) {
            o.set("id", m.textPk() ? String.valueOf(newId()) : newId());
        }
        Object id = o.getPkValue();
        execute("delete from " + m.table + " where " + m.pkColumn() + " = ?", id);
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add(m.pkColumn());
        vals.add(id);
        if (m.owner != null) {
            cols.add(m.parentColumn());
            vals.add(parentId);
            cols.add("fseq");
            vals.add(seq);
        }
        for (String f : m.fields.keySet()) {
            if (m.owner != null && m.column(f).equalsIgnoreCase(m.parentColumn())) {
                continue;
            }
            cols.add(m.column(f));
            Object v = Meta.isRef(m.type(f)) ? o.get(f + "_id") : o.get(f);
            if (isMulRef(m.type(f))) {
                List<String> ids = new ArrayList<>();
                // Only each row's fbasedataid is kept. Rows without one are skipped, and no ids
                // gives an empty string, which load reads back as an empty list.
                for (DynamicObject row : v == null ? new DynamicObjectCollection() : (DynamicObjectCollection) v) {
                    Object ref = row.get("fbasedataid");
                    if (ref != null) {
                        ids.add(String.valueOf(Values.toLong(ref)));
                    }
                }
                v = String.join(",", ids);
            }
            // Values of any other type are stored as their text.
            if (v != null && !(v instanceof Number || v instanceof Date || v instanceof Boolean || v instanceof String)) {
                v = v.toString();
            }
            vals.add(v);
        }
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            q.append(i == 0 ? "?" : ", ?");
        }
        execute("insert into " + m.table + " (" + String.join(", ", cols) + ") values (" + q + ")", vals.toArray());
        for (Meta e : m.entries.values()) {
            for (Map<String, Object> old : query("select " + e.pkColumn() + " from " + e.table + " where " + e.parentColumn() + " = ?", id)) {
                deleteRow(e, old.values().iterator().next());
            }
            int n = 0;
            for (DynamicObject child : o.getDynamicObjectCollection(e.id)) {
                save(e, child, id, ++n);
            }
        }
    }

    private static boolean isMulRef(String kind) {
        return kind != null && kind.startsWith("mulbasedata:");
    }

    private static boolean blankText(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }

    /** Deletes a row and its entries' rows. */
    public static synchronized void delete(String entity, Object id) {
        deleteRow(Meta.get(entity), id);
    }

    private static void deleteRow(Meta m, Object id) {
        for (Meta e : m.entries.values()) {
            for (Map<String, Object> old : query("select " + e.pkColumn() + " from " + e.table + " where " + e.parentColumn() + " = ?", id)) {
                deleteRow(e, old.values().iterator().next());
            }
        }
        execute("delete from " + m.table + " where " + m.pkColumn() + " = ?", id);
    }
}
