// Stand-in for the kd.bos host platform's query filter: =, != and in, joined by and; a referenced
// record compares as its pk, values as their text and BigDecimals by compareTo.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The fields this filter and the ones joined to it read. */
    public List<String> getFields() {
        List<String> fields = new ArrayList<>();
        fields.add(property);
        for (QFilter filter : ands) {
            fields.addAll(filter.getFields());
        }
        return fields;
    }

    /** Whether a row, read through the resolver, passes this filter and the ones joined to it. */
    public boolean test(Function<String, Object> row) {
        Object actual = row.apply(property);
        boolean passed;
        switch (cp) {
            case "=":
                passed = same(actual, value);
                break;
            case "!=":
                passed = !same(actual, value);
                break;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>)value : Arrays.asList((Object[])value);
                passed = values.stream().anyMatch(v -> same(actual, v));
                break;
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
        return passed && ands.stream().allMatch(filter -> filter.test(row));
    }

    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject)a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject)b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }
}
