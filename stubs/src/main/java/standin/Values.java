// Stand-in for the host platform: converts values to and from a property's metadata type.
package standin;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;

public final class Values {

    private Values() {
    }

    public static Object initial(DynamicProperty p) {
        Object d = p.getDefault();
        if (d != null) {
            return convert(p, d);
        }
        switch (p.getKind()) {
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "text":
                return "";
            case "localetext":
                return new kd.bos.dataentity.entity.OrmLocaleValue(null);
            default:
                return null;
        }
    }

    public static Object convert(DynamicProperty p, Object v) {
        if (v == null) {
            return null;
        }
        if (p instanceof MulBasedataProp) {
            return rows((MulBasedataProp) p, v);
        }
        switch (p.getKind()) {
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : (blank(v) ? null : Integer.valueOf(v.toString().trim()));
            case "long":
                return blank(v) ? 0L : toLong(v);
            case "decimal":
                return v instanceof BigDecimal ? v : (blank(v) ? null : new BigDecimal(v.toString().trim()));
            case "boolean":
                return toBoolean(v);
            case "localetext":
                return v instanceof kd.bos.dataentity.entity.LocaleString ? v : new kd.bos.dataentity.entity.OrmLocaleValue(v.toString());
            case "date":
                if (v instanceof java.sql.Timestamp) {
                    // A date loaded from the store stays a JDBC timestamp, whose text is "yyyy-MM-dd HH:mm:ss.f".
                    return new java.sql.Timestamp(((Date) v).getTime());
                }
                return v instanceof Date ? new Date(((Date) v).getTime()) : (blank(v) ? null : parseDate(v.toString().trim()));
            default:
                if (Meta.isRef(p.getKind())) {
                    return v instanceof DynamicObject ? v : (emptyId(v) ? null : refId((DynamicProperty) p, v));
                }
                return v;
        }
    }

    /** A date written as yyyy-MM-dd, with or without a time. */
    static Date parseDate(String s) {
        try {
            return new java.text.SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("日期格式不对：" + s, e);
        }
    }

    /** The rows of a multi-select reference: one per referenced object or id given. */
    private static Object rows(MulBasedataProp p, Object v) {
        if (v instanceof DynamicObjectCollection) {
            return v;
        }
        DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(p.getDynamicCollectionItemPropertyType(), null);
        for (Object item : Filters.items(v)) {
            rows.addNew().set("fbasedataid", item);
        }
        return rows;
    }

    static boolean blank(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }

    public static boolean emptyId(Object v) {
        return blank(v) || (v instanceof Number && ((Number) v).longValue() == 0L) || "0".equals(v.toString().trim());
    }

    /** The id of a referenced row: text where the referenced entity has a text id, else a long. */
    public static Object refId(DynamicProperty ref, Object v) {
        Meta target = Meta.get(Meta.refEntity(ref.getKind()));
        if (target != null && target.textPk()) {
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v.toString();
        }
        return toLong(v);
    }

    public static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        return Long.parseLong(v.toString().trim());
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
