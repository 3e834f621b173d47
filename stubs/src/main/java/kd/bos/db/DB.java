// Stand-in for the host platform: runs SQL on the stand-in store, the same database the entities are kept in.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import kd.bos.algo.DataSet;
import standin.Store;

public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (Store.class) {
            try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
                Store.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return query(route, builder.getSql(), builder.getParams(), handler);
    }

    public static int execute(DBRoute route, String sql) {
        return Store.execute(sql);
    }

    public static int execute(DBRoute route, SqlBuilder builder) {
        return Store.execute(builder.getSql(), builder.getParams());
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return Store.execute(sql, params);
    }

    /**
     * Runs each parameter row as its own statement, one after another, where the platform sends
     * them to JDBC as one batch.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Store.execute(sql, params.get(i));
        }
        return counts;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Store.queryDataSet(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder builder) {
        return Store.queryDataSet(builder.getSql(), builder.getParams());
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
