// Stand-in for the host platform: the one store of records behind the data service helpers. An entity
// whose table the schema holds (t_ + entity name, columns f + property name) keeps its records in
// that table of the ISCB database; the others live in memory.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<String, Map<String, Object>>> MEMORY = new ConcurrentHashMap<String, Map<String, Map<String, Object>>>();

    private static final Map<MainEntityType, List<String>> COLUMNS = new ConcurrentHashMap<MainEntityType, List<String>>();

    private DataStore() {
    }

    public static DynamicObject load(String entity, Object id) {
        List<DynamicObject> list = query(entity, new QFilter[] {new QFilter("id", "=", id)});
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        List<String> columns = columns(entity);
        if (columns == null) {
            rows.addAll(records(entity).values());
        } else {
            rows.addAll(select(entity, columns, filters));
        }
        List<DynamicObject> list = new ArrayList<DynamicObject>();
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (Map.Entry<String, Object> e : row.entrySet()) {
                String ref = type.getProperties().get(e.getKey());
                boolean isId = ref != null && !ref.endsWith("[]") && e.getValue() != null && !(e.getValue() instanceof DynamicObject);
                obj.set(e.getKey(), isId ? load(ref, e.getValue()) : e.getValue());
            }
            if (matches(obj, filters)) {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * Saves the record, giving it a new id when it has none.
     */
    public static void save(DynamicObject obj) {
        if (obj.getPkValue() == null || "0".equals(QFilter.normalize(obj.getPkValue()))) {
            obj.set("id", IDService.get().genLongId());
        }
        String entity = obj.getDataEntityType().getName();
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            row.put(e.getKey(), v instanceof DynamicObject && obj.getDataEntityType().getProperties().get(e.getKey()) != null
                    ? ((DynamicObject) v).getPkValue() : v);
        }
        List<String> columns = columns(entity);
        if (columns == null) {
            records(entity).put(QFilter.normalize(obj.getPkValue()), row);
        } else {
            merge(entity, columns, row);
        }
    }

    private static boolean matches(DynamicObject obj, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (!f.matches(obj)) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Map<String, Object>> records(String entity) {
        Map<String, Map<String, Object>> map = MEMORY.get(entity);
        if (map == null) {
            MEMORY.putIfAbsent(entity, new ConcurrentHashMap<String, Map<String, Object>>());
            map = MEMORY.get(entity);
        }
        return map;
    }

    /**
     * The entity's properties that its table has as columns; null when there is no table. The
     * schema does not change while the JVM runs, so each entity type's answer is kept.
     */
    private static List<String> columns(String entity) {
        List<String> columns = COLUMNS.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity), DataStore::readColumns);
        return columns.isEmpty() ? null : columns;
    }

    private static List<String> readColumns(MainEntityType type) {
        try (Connection cn = TX.getConnection("ISCB", false);
                PreparedStatement ps = cn.prepareStatement(
                        "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME)=? AND TABLE_SCHEMA=SCHEMA()")) {
            ps.setString(1, ("t_" + type.getName()).toUpperCase());
            List<String> columns = new ArrayList<String>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.add(rs.getString(1).toLowerCase());
                }
            }
            List<String> properties = new ArrayList<String>();
            for (String p : type.getProperties().keySet()) {
                if (columns.contains("f" + p.toLowerCase())) {
                    properties.add(p);
                }
            }
            return properties;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Map<String, Object>> select(String entity, List<String> columns, QFilter[] filters) {
        StringBuilder sql = new StringBuilder("SELECT * FROM t_" + entity + " WHERE 1=1");
        List<Object> values = new ArrayList<Object>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (columns.contains(f.getProperty())) {
                sql.append(" AND f").append(f.getProperty()).append("=?");
                values.add(f.getValue() instanceof DynamicObject ? ((DynamicObject) f.getValue()).getPkValue() : f.getValue());
            }
        }
        try (Connection cn = TX.getConnection("ISCB", false); PreparedStatement ps = cn.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    for (String p : columns) {
                        row.put(p, rs.getObject("f" + p));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void merge(String entity, List<String> columns, Map<String, Object> row) {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        for (String p : columns) {
            names.append(names.length() == 0 ? "" : ",").append('f').append(p);
            marks.append(marks.length() == 0 ? "?" : ",?");
            values.add(row.get(p));
        }
        String sql = "MERGE INTO t_" + entity + " (" + names + ") KEY(fid) VALUES (" + marks + ")";
        try (Connection cn = TX.getConnection("ISCB", false); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
