package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a query result: its column names and values, in column order.
 */
public class DataRow {

    private final List<String> names;
    private final Object[] values;

    public DataRow(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    public int size() {
        return values.length;
    }

    public Object getValue(int index) {
        return values[index];
    }

    /**
     * The value of the column of that name in any letter case; null when there is none.
     */
    public Object get(String name) {
        for (int i = 0; i < values.length; i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return values[i];
            }
        }
        return null;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < values.length; i++) {
            map.put(names.get(i), values[i]);
        }
        return map;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
