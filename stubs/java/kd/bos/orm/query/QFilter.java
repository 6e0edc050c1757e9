/*
 * Stand-in for the host platform's query filter: field path, operator (=, !=, <, >, <=, >=, in, not in, like with %)
 * and value, with further filters joined by and. A bill matches when one combination of its entry rows meets the
 * filter and all its joined filters.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Paths;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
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

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** The entries the filter's paths run through. */
    public void collectEntries(DynamicObjectType type, Set<String> entries) {
        String entry = Paths.entryOf(type, property);
        if (entry != null) {
            entries.add(entry);
        }
        for (QFilter f : ands) {
            f.collectEntries(type, entries);
        }
    }

    public boolean test(DynamicObject bill, Map<String, DynamicObject> combo) {
        if (!matches(Paths.value(bill, combo, property))) {
            return false;
        }
        for (QFilter f : ands) {
            if (!f.test(bill, combo)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "like":
                // In this stub only % is a wildcard and _ matches itself; SQL LIKE, which the
                // platform filter becomes, also reads _ as any one character.
                return actual != null && String.valueOf(actual).matches(likeRegex(String.valueOf(value)));
            case "<":
                return compare(actual, value) < 0;
            case ">":
                return compare(actual, value) > 0;
            case "<=":
                return compare(actual, value) <= 0;
            case ">=":
                return compare(actual, value) >= 0;
            default:
                throw new KDBizException("Operator " + cp + " is not supported.");
        }
    }

    private boolean inValues(Object actual) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            List<Long> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            values = list;
        } else {
            values = value == null ? new ArrayList<>() : Arrays.asList(value);
        }
        for (Object v : values) {
            if (same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static String likeRegex(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (String part : pattern.split("%", -1)) {
            if (sb.length() > 0 || pattern.startsWith("%")) {
                sb.append(".*");
            }
            sb.append(java.util.regex.Pattern.quote(part));
        }
        return "(?s)" + sb.toString().replace("\\Q\\E", "");
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(String.valueOf(v));
        }
        return v;
    }

    static boolean same(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        // A null here equals an empty string, and two nulls are equal; in SQL, null equals
        // nothing, so such a filter can match rows the database would not return.
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return new BigDecimal(String.valueOf(a)).compareTo(new BigDecimal(String.valueOf(b))) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = String.valueOf(v);
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        // Null ranks below every value here, so "<" and "<=" match a null field; in SQL, a
        // comparison with null never matches.
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof BigDecimal && !(b instanceof BigDecimal)) {
            b = new BigDecimal(String.valueOf(b));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
