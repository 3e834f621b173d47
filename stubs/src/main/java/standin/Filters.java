// Stand-in for the host platform: evaluates QFilters in Java over DynamicObjects, following dotted
// paths through reference fields and entries.
package standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Filters {

    private Filters() {
    }

    public static boolean test(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(row, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** and/or nests are applied left to right, as they were added. */
    public static boolean test(DynamicObject row, QFilter f) {
        boolean result = matches(row, f);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            if ("OR".equalsIgnoreCase(n.getOp())) {
                result = result || test(row, n.getFilter());
            } else {
                result = result && test(row, n.getFilter());
            }
        }
        return result;
    }

    public static <T extends DynamicObject> List<T> filter(List<T> rows, QFilter... filters) {
        List<T> out = new ArrayList<>();
        for (T row : rows) {
            if (test(row, filters)) {
                out.add(row);
            }
        }
        return out;
    }

    private static boolean matches(DynamicObject row, QFilter f) {
        String cp = f.getCP().trim().toLowerCase();
        if ("1".equals(f.getProperty()) && "=".equals(cp)) {
            return "1".equals(String.valueOf(f.getValue()));
        }
        Object right = f.getValue();
        if (f.isExpressValue()) {
            String other = right.toString().trim();
            if (!row.containsProperty(other) && other.toLowerCase().startsWith("f") && row.containsProperty(other.substring(1))) {
                other = other.substring(1);
            }
            right = resolve(row, other).get(0);
        }
        for (Object v : resolve(row, f.getProperty())) {
            if (compare(v, cp, right)) {
                return true;
            }
        }
        return false;
    }

    /** The values a dotted path reaches; more than one where it passes through an entry. */
    public static List<Object> resolve(DynamicObject row, String path) {
        List<Object> current = Collections.singletonList(row);
        for (String part : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    if (o == null && "id".equalsIgnoreCase(part)) {
                        next.add(0L); // an empty reference is stored as 0
                    }
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                Object v = "id".equalsIgnoreCase(part) && !d.containsProperty("id") ? null : d.get(part);
                if (v instanceof Collection) {
                    next.addAll((Collection<?>) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        if (current.isEmpty()) {
            current = Collections.singletonList(null);
        }
        return current;
    }

    static boolean compare(Object left, String cp, Object right) {
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        switch (cp) {
            case "=":
                return equal(left, right);
            case "!=":
            case "<>":
                // A null field passes "!=" and "<>" here, because equal gives false when only one
                // side is empty; in SQL, NULL <> x is never true, so such a row would be left out.
                return !equal(left, right);
            case ">":
                return order(left, right) > 0;
            case ">=":
                return order(left, right) >= 0;
            case "<":
                return order(left, right) < 0;
            case "<=":
                return order(left, right) <= 0;
            case "in":
                return in(left, right);
            case "not in":
                return !in(left, right);
            case "like":
                return left != null && like(left.toString(), String.valueOf(right));
            case "not like":
                return left == null || !like(left.toString(), String.valueOf(right));
            case "is null":
                // A field holding an empty string counts as null here; in standard SQL an empty
                // string is not NULL and fails IS NULL, though Oracle stores it as NULL.
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            default:
                throw new IllegalArgumentException("不支持的比较符：" + cp);
        }
    }

    private static boolean in(Object left, Object right) {
        for (Object r : items(right)) {
            if (equal(left, r)) {
                return true;
            }
        }
        return false;
    }

    static List<Object> items(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    static boolean equal(Object a, Object b) {
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        boolean aEmpty = a == null || "".equals(a);
        boolean bEmpty = b == null || "".equals(b);
        if (aEmpty || bEmpty) {
            return aEmpty && bEmpty;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Values.toBoolean(a) == Values.toBoolean(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    static int order(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        // A null sorts below every value here, so "<" and "<=" against a null field hold; in SQL
        // any ordering comparison with NULL is never true.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }
}
