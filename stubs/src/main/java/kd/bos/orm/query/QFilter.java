// Stand-in for the host platform: a query condition (property, compare, value) with and/or nests,
// evaluated in Java over loaded rows by standin.Filters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();
    /** the value names another property (or column) of the same row */
    private boolean expressValue;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * A filter written as "property compare value", where a "?" value takes the next parameter and a
     * bare name is another property of the same row.
     */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.trim().split("\\s+", 3);
        Object value = parts.length < 3 ? null : parts[2];
        if ("?".equals(value)) {
            value = params.length > 0 ? params[0] : null;
        }
        boolean field = value instanceof String && ((String) value).matches("[A-Za-z_][\\w.]*") && !"?".equals(parts[2]);
        return new QFilter(parts[0], parts.length < 2 ? "=" : parts[1], value, field);
    }

    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this(property, cp, value);
        this.expressValue = isExpressValue;
    }

    /** A join condition: one property equals another of the same row. */
    public static QFilter join(String property, String otherProperty) {
        return new QFilter(property, "=", otherProperty, true);
    }

    /**
     * A join to another entity: the property is one of the values of the other entity's field ("entity.field")
     * on its rows that meet the join filter (whose properties are written "entity.property").
     */
    public static QFilter join(String property, String joinProperty, QFilter joinFilter) {
        String entity = joinProperty.substring(0, joinProperty.indexOf('.'));
        String field = joinProperty.substring(joinProperty.indexOf('.') + 1);
        unprefix(joinFilter, entity + ".");
        List<Object> values = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(entity, field, new QFilter[] {joinFilter})) {
            values.add(row.get(field));
        }
        return new QFilter(property, "in", values);
    }

    private static void unprefix(QFilter filter, String prefix) {
        if (filter.property.startsWith(prefix)) {
            filter.property = filter.property.substring(prefix.length());
        }
        for (QFilterNest n : filter.nests) {
            unprefix(n.getFilter(), prefix);
        }
    }

    /** A condition comparing a property with a column of the same row. */
    public static QFilter sqlExpress(String property, String cp, String sqlExpress) {
        return new QFilter(property, cp, sqlExpress, true);
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Points the condition at another property. */
    public void __setProperty(String property) {
        this.property = property;
    }

    public List<QFilterNest> getNests(boolean includeThis) {
        return nests;
    }

    public QFilter and(QFilter other) {
        nests.add(new QFilterNest("AND", other));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The first filter or-ed with the second. */
    public static QFilter or(QFilter first, QFilter second) {
        return first.or(second);
    }

    public QFilter or(QFilter other) {
        nests.add(new QFilterNest("OR", other));
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ').append(value);
        for (QFilterNest n : nests) {
            sb.insert(0, '(').append(' ').append(n.getOp()).append(' ').append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
    /** A filter from its text made by toSerializedString. */
    public static QFilter fromSerializedString(String text) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The filter as text, for a form that takes it as a parameter. */
    public String toSerializedString() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
