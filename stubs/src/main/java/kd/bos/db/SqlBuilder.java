// Stand-in for the host platform: builds a statement from pieces joined with a blank, with its parameters in order.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String piece, Object... values) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(piece);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    /** " column in (?, ?)" with the values as parameters; no values give a condition that never holds. */
    public SqlBuilder appendIn(String column, Object[] values) {
        if (values == null || values.length == 0) {
            return append(column + " in (null)");
        }
        StringBuilder in = new StringBuilder(column).append(" in (");
        for (int i = 0; i < values.length; i++) {
            in.append(i == 0 ? "?" : ", ?");
        }
        return append(in.append(')').toString(), values);
    }

    public SqlBuilder appendIn(String column, Collection<?> values) {
        return appendIn(column, values == null ? null : values.toArray());
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
