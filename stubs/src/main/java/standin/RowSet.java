// Stand-in for the host platform: a DataSet over rows held in memory.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Serves rows held in a list through DataSet iteration, converting values on each read. The set is
 * its own iterator with one cursor that is never rewound, so it can be walked only once, and close
 * does nothing because no resource is held.
 */
public class RowSet implements DataSet {

    private final List<String> names;
    private final List<Map<String, Object>> rows;
    private int next;

    public RowSet(List<String> names, List<Map<String, Object>> rows) {
        this.names = names;
        this.rows = rows;
    }

    public List<Map<String, Object>> rows() {
        return rows;
    }

    @Override
    public String[] getFieldNames() {
        return names.toArray(new String[0]);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new MapRow(rows.get(next++));
    }

    @Override
    public void close() {
    }

    /** A row of the set; names are matched without regard to case. */
    public static class MapRow implements Row {

        private final Map<String, Object> values;

        public MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            if (values.containsKey(field)) {
                return values.get(field);
            }
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(field)) {
                    return e.getValue();
                }
            }
            throw new IllegalArgumentException("数据集中没有字段" + field + "：" + new ArrayList<>(values.keySet()));
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : Values.toLong(v);
        }

        @Override
        public Integer getInteger(String field) {
            Object v = get(field);
            return v == null ? null : (v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim()));
        }

        @Override
        public Boolean getBoolean(String field) {
            return Values.toBoolean(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : (v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()));
        }

        @Override
        public Date getDate(String field) {
            return (Date) get(field);
        }
    }
}
