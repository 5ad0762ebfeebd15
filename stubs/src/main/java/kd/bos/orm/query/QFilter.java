// Stand-in for the host platform: a condition on a property of a record; only "=" is needed.
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        if (!"=".equals(cp)) {
            throw new UnsupportedOperationException(cp);
        }
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public boolean matches(DynamicObject obj) {
        Object v = obj.get(property);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return normalize(value).equals(normalize(v));
    }

    /**
     * Values compare by their text, numbers by their plain decimal text: 5, 5L and "5" are equal.
     */
    public static String normalize(Object v) {
        if (v instanceof Number) {
            return new java.math.BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(v);
    }

    @Override
    public String toString() {
        return property + cp + value;
    }
}
