// Stand-in for the platform (kd.bos): a query condition on entity rows, evaluated by the in-memory entity store.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;

/**
 * (property, operator, value); and/or join further filters in place, read left to right: ((a and b) or c).
 * The property may be a dotted path; values compare as EntityStore.compareValues says.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    // {"and" | "or", QFilter}
    private final List<Object[]> nests = new ArrayList<>();
    private volatile List<Object> inValues;
    private volatile Set<String> inNumbers;
    private volatile List<Object> inOthers;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[] {nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Evaluates the filter; resolver gives the value of a property path. Every part is evaluated (no short cut),
     * so a resolver also sees every path the filter names.
     */
    public boolean test(Function<String, Object> resolver) {
        boolean result = compare(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            case "=":
            case "==":
                return equal(actual, value);
            case "!=":
            case "<>":
                return !equal(actual, value);
            default:
                Integer c = EntityStore.compareValues(actual, value);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("QFilter operator not supported: " + cp);
                }
        }
    }

    private static boolean equal(Object actual, Object expected) {
        Integer c = EntityStore.compareValues(actual, expected);
        return c != null && c == 0;
    }

    private boolean in(Object actual) {
        if (inValues == null) {
            prepareIn();
        }
        String key = actual == null ? null : numberKey(actual);
        if (key != null && inNumbers.contains(key)) {
            return true;
        }
        for (Object candidate : key != null ? inOthers : inValues) {
            if (equal(actual, candidate)) {
                return true;
            }
        }
        return false;
    }

    // the value of "in" (a collection, an array or one value) as a list, its numbers also as a set for quick lookup
    private void prepareIn() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        Set<String> numbers = new HashSet<>();
        List<Object> others = new ArrayList<>();
        for (Object v : list) {
            String key = v == null ? null : numberKey(v);
            if (key != null) {
                numbers.add(key);
            } else {
                others.add(v);
            }
        }
        inNumbers = numbers;
        inOthers = others;
        inValues = list;
    }

    private static String numberKey(Object v) {
        Object plain = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        if (plain instanceof Number || plain instanceof String) {
            BigDecimal d = EntityStore.toDecimal(plain);
            return d == null ? null : d.stripTrailingZeros().toPlainString();
        }
        return null;
    }

    private boolean like(Object actual) {
        if (actual == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char ch : String.valueOf(value).toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(String.valueOf(actual)).matches();
    }
}
