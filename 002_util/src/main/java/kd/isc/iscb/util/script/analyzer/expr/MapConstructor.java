/*
 * Holds a map literal as two parallel lists, entry i being keys[i] and values[i]; size reads only
 * the key list, so both lists must be equally long.
 */
package kd.isc.iscb.util.script.analyzer.expr;

import java.util.List;

/**
 * A map literal "{key : value, ...}", its entries in source order.
 */
public class MapConstructor {

    private final List<Object> keys;
    private final List<Object> values;

    public MapConstructor(List<Object> keys, List<Object> values) {
        this.keys = keys;
        this.values = values;
    }

    public int size() {
        return keys.size();
    }

    public Object getKey(int index) {
        return keys.get(index);
    }

    public Object getValue(int index) {
        return values.get(index);
    }

    @Override
    public String toString() {
        // Keys a and b with values 1 and 2 print as "{a : 1, b : 2}".
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(keys.get(i)).append(" : ").append(values.get(i));
        }
        return sb.append('}').toString();
    }
}
