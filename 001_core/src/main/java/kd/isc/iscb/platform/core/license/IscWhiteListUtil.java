/*
 * Computes and stores the state of white list records. getState checks a record in a fixed order:
 * first the signature against its hash, then whether the referenced resource exists, then whether
 * a feature hash recomputed from the live resource still matches. The feature string is built per
 * entity type from shared basics (type, id, number, name) plus type-specific fields, then hashed
 * with Murmur; a parallel description string is built for display. refreshState reloads white list
 * rows, recomputes their states and writes only the changed ones in one JDBC batch. The import
 * helpers use it to decide whether a downloaded record may overwrite a local one.
 */
package kd.isc.iscb.platform.core.license;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Rsa;
import kd.isc.iscb.util.script.encoding.Murmur;

public class IscWhiteListUtil {
    /**
     * Key handed to Rsa.decrypt; a signature passes only when decrypting it with this key yields
     * exactly the stored hash.
     */
    public static final String pk = "8279870512416623814331406854743365863417800100708630777184060680516456074384236519194164444309831899126368055389363566528516619305791116595413197898720351,65537";

    /**
     * A bad signature is reported as INVALID even if the resource is also missing or changed, and
     * a missing resource is reported as UNDEPLOYED before any hash comparison. Passing res skips
     * the existence query and the load. Returns the enum's name() string.
     */
    public static String getState(String type, long id, String hash, String sign, DynamicObject res) {
        /*---------------------验证签名合法性---------------------*/
        if (!hash.equals(Rsa.decrypt(sign, pk))) {
            return IscWhiteListState.INVALID.name();
        }
        /*---------------------验证资源部署状态---------------------*/
        if (res == null) {
            // Existence is checked first so that loadSingle is only called for an id that is
            // present.
            if (!QueryServiceHelper.exists(type, id)) {
                return IscWhiteListState.UNDEPLOYED.name();
            } else {
                res = BusinessDataServiceHelper.loadSingle(id, type);
            }
        }
        /*---------------------验证资源是否篡改---------------------*/
        Map<String, String> item = getWhiteListInfo(res);
        // The stored hash must equal the freshly computed fhash. Any change to a field fed into
        // the feature string, such as the resource's own name or its dependency ids, makes the
        // record CORRUPT.
        if (!hash.equals(item.get("fhash"))) {
            return IscWhiteListState.CORRUPT.name();
        }

        return IscWhiteListState.NORMAL.name();
    }

    public static boolean isValid(String state) {
        return IscWhiteListState.NORMAL.name().equals(state);
    }

    /**
     * Dispatches on the entity name; any entity type beyond these six throws
     * IllegalArgumentException. Each builder returns an insertion-ordered map with fid, ftype,
     * fspk, fnumber, fname, fdescription and fhash.
     */
    public static Map<String, String> getWhiteListInfo(DynamicObject o) {
        String entity = o.getDataEntityType().getName();
        switch (entity) {
            case "isc_apic_script":
                return getScriptApiWhiteListInfo(o);
            case "isc_service_flow":
                return getServiceFlowWhiteListInfo(o);
            case "isc_data_copy":
                return getDataCopySchemaWhiteListInfo(o);
            case "isc_apic_for_external_api":
                return getExternalApiWhiteListInfo(o);
            case "isc_metadata_schema":
                return getMetadataSchemaWhiteListInfo(o);
            case "isc_apic_webapi":
                return getWebapiWhiteListInfo(o);
            default:
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持资源类型：%s", "IscWhiteListUtil_11", "isc-iscb-platform-core", new Object[0]), entity));
        }
    }

    private static Map<String, String> getScriptApiWhiteListInfo(DynamicObject o) {
        StringBuilder feature = new StringBuilder();
        StringBuilder description = new StringBuilder();
        Map<String, String> item = getBasics(o, feature);

        getResources(o, feature, description);
        item.put("fdescription", description.toString());

        setFeatureHash(item, feature);
        return item;
    }

    private static Map<String, String> getServiceFlowWhiteListInfo(DynamicObject o) {
        StringBuilder feature = new StringBuilder();
        StringBuilder description = new StringBuilder();
        Map<String, String> item = getBasics(o, feature);

        // The full-width comma separators are part of the hashed text, so changing any separator
        // changes every computed hash and would turn existing records CORRUPT.
        feature.append('，').append(o.get("init_mode"));
        description.append(ResManager.loadKDString("启动方式：", "IscWhiteListUtil_1", "isc-iscb-platform-core", new Object[0])).append(o.get("init_mode"));


        getResources(o, feature, description);
        item.put("fdescription", description.toString());

        setFeatureHash(item, feature);
        return item;
    }

    private static Map<String, String> getDataCopySchemaWhiteListInfo(DynamicObject o) {
        StringBuilder feature = new StringBuilder();
        StringBuilder description = new StringBuilder();
        Map<String, String> item = getBasics(o, feature);

        // The feature text takes the referenced ids while the description takes their names, so
        // renaming the source or target schema alters only the description, not the hash.
        feature.append('，').append(o.get("source_schema_id"));
        description.append(ResManager.loadKDString("源对象：", "IscWhiteListUtil_2", "isc-iscb-platform-core", new Object[0])).append(getResourceName(o, "source_schema"));

        feature.append('，').append(o.get("target_schema_id"));
        description.append(ResManager.loadKDString("，目标对象：", "IscWhiteListUtil_3", "isc-iscb-platform-core", new Object[0])).append(getResourceName(o, "target_schema"));

        item.put("fdescription", description.toString());

        setFeatureHash(item, feature);
        return item;
    }

    private static Map<String, String> getExternalApiWhiteListInfo(DynamicObject o) {
        StringBuilder feature = new StringBuilder();
        StringBuilder description = new StringBuilder();
        Map<String, String> item = getBasics(o, feature);

        feature.append('，').append(o.get("group_id"));
        description.append(ResManager.loadKDString("数据源：", "IscWhiteListUtil_4", "isc-iscb-platform-core", new Object[0])).append(getResourceName(o, "group"));

        feature.append('，').append(o.get("service"));
        description.append(ResManager.loadKDString("，接口标识：", "IscWhiteListUtil_5", "isc-iscb-platform-core", new Object[0])).append(o.get("service"));

        item.put("fdescription", description.toString());

        setFeatureHash(item, feature);
        return item;
    }

    private static Map<String, String> getMetadataSchemaWhiteListInfo(DynamicObject o) {
        StringBuilder feature = new StringBuilder();
        StringBuilder description = new StringBuilder();
        Map<String, String> item = getBasics(o, feature);

        feature.append('，').append(o.get("group_id"));
        description.append(ResManager.loadKDString("数据源：", "IscWhiteListUtil_4", "isc-iscb-platform-core", new Object[0])).append(getResourceName(o, "group"));

        feature.append('，').append(o.get("full_name"));
        description.append(ResManager.loadKDString("，全名：", "IscWhiteListUtil_6", "isc-iscb-platform-core", new Object[0])).append(o.get("full_name"));

        item.put("fdescription", description.toString());

        setFeatureHash(item, feature);
        return item;
    }

    private static Map<String, String> getWebapiWhiteListInfo(DynamicObject o) {
        StringBuilder feature = new StringBuilder();
        StringBuilder description = new StringBuilder();
        Map<String, String> item = getBasics(o, feature);

        feature.append('，').append(o.get("group_id"));
        description.append(ResManager.loadKDString("数据源：", "IscWhiteListUtil_4", "isc-iscb-platform-core", new Object[0])).append(getResourceName(o, "group"));

        feature.append('，').append(o.get("method"));
        description.append(ResManager.loadKDString("，请求方式：", "IscWhiteListUtil_7", "isc-iscb-platform-core", new Object[0])).append(o.get("method"));

        feature.append('，').append(o.get("url_prefix"));
        description.append(ResManager.loadKDString("，URL前缀：", "IscWhiteListUtil_8", "isc-iscb-platform-core", new Object[0])).append(o.get("url_prefix"));

        feature.append('，').append(o.get("url_path"));
        description.append(ResManager.loadKDString("，URL路径：", "IscWhiteListUtil_9", "isc-iscb-platform-core", new Object[0])).append(o.get("url_path"));

        item.put("fdescription", description.toString());

        setFeatureHash(item, feature);
        return item;
    }

    /**
     * Appends '；' and then each referenced id followed by ','; refs 11 and 22 give "；11,22,". Rows
     * with a null res_ref are skipped, and when none remain the description ends with '无'. Ids
     * follow collection order, so reordering dependencies changes the hash.
     */
    private static void getResources(DynamicObject o, StringBuilder feature, StringBuilder description) {
        feature.append('；');
        description.append(ResManager.loadKDString("；依赖：", "IscWhiteListUtil_10", "isc-iscb-platform-core", new Object[0]));
        boolean noRes = true;
        for (DynamicObject resRefItem : (DynamicObjectCollection) o.get("resources")) {
            DynamicObject res = (DynamicObject) resRefItem.get("res_ref");
            if (res != null) {
                noRes = false;
                feature.append(res.get("id")).append(',');
                description.append(getName(res)).append("; ");
            }
        }
        if (noRes) {
            description.append('无');
        }
    }

    private static void setFeatureHash(Map<String, String> item, StringBuilder feature) {
        // Uses Locale.ENGLISH so that upper-casing does not depend on the server's default locale,
        // keeping the comparison in getState stable.
        item.put("fhash", Murmur.calc32(feature).toUpperCase(Locale.ENGLISH));
    }

    private static Map<String, String> getBasics(DynamicObject o, StringBuilder feature) {
        Map<String, String> item = new LinkedHashMap<>();
        String type = o.getDataEntityType().getName();
        Object id = o.get("id");

        // fid is derived from the text "id, type", so the same resource always yields the same
        // white list key.
        byte[] bytes = (id + ", " + type).getBytes(D.UTF_8);
        item.put("fid", String.valueOf(Math.abs(Murmur.calc(bytes))));

        item.put("ftype", type);
        feature.append(type);

        item.put("fspk", String.valueOf(id));
        feature.append('，').append(id);

        item.put("fnumber", o.getString("number"));
        feature.append('，').append(o.getString("number"));

        // The resource's own name is part of the feature, so renaming it changes the hash.
        item.put("fname", getName(o));
        feature.append('，').append(getName(o));

        return item;
    }

    /**
     * Multilingual names resolve to their zh_CN value, so the hash does not depend on the current
     * user's language; any other value goes through D.s.
     */
    private static String getName(DynamicObject o) {
        Object name = o.get("name");
        if (name instanceof ILocaleString) {
            return ((ILocaleString) name).getLocaleValue_zh_CN();
        }
        return D.s(name);
    }

    /**
     * Returns null when the reference is absent, and StringBuilder then appends the text "null" to
     * the description.
     */
    private static String getResourceName(DynamicObject o, String field) {
        DynamicObject ref = (DynamicObject) o.get(field);
        if (ref == null) {
            return null;
        }
        return getName(ref);
    }

    /**
     * Passes a null res so that getState queries and loads each resource itself. Returns true only
     * when at least one stored state differed and was rewritten.
     */
    public static boolean refreshState(Object... ids) {
        MainEntityType entity = EntityMetadataCache.getDataEntityType("isc_white_list");
        DynamicObject[] list = BusinessDataServiceHelper.load(ids, entity);

        List<List<Object>> batch = new ArrayList<>();
        for (DynamicObject o : list) {
            String type = o.getString("type");
            long id = D.l(o.getString("spk"));
            String hash = o.getString("hash");
            String sign = o.getString("sign");

            String state = getState(type, id, hash, sign, null);
            if (!state.equals(o.getString("state"))) {
                // Each row is [state, id], matching the order of the SQL placeholders and of the
                // parameter types given in updateState.
                batch.add(Arrays.asList(state, o.get("id")));
            }
        }
        if (batch.isEmpty()) {
            return false;
        }
        updateState(batch);
        return true;
    }

    /**
     * Single-row form of the batch update, visible only inside this package.
     */
    static void updateState(long id, String state) {
        List<Object> params = Arrays.asList(state, id);
        updateState(Collections.singletonList(params));
    }

    private static void updateState(List<List<Object>> batch) {
        // The connection is closed in finally even if the batch fails.
        Connection cn = TX.getConnection("ISCB", false);
        try {
            String sql = "UPDATE T_ISC_WHITE_LIST SET fstate=? WHERE fid=?";
            DbUtil.executeBatch(cn, sql, batch, Arrays.asList(Types.VARCHAR, Types.BIGINT));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * Refreshes the local record's state first so that the check sees current data. Returns false
     * when a local record with this id exists and is NORMAL. Otherwise it prepares the map and
     * returns true; a missing local record also counts as importable.
     */
    public static boolean importPreCheckData(Map<String, Object> map) {
        refreshState(D.l(map.get("id")));
        QFilter filter = new QFilter("id", "=", D.l(map.get("id")));

        DynamicObject white = QueryServiceHelper.queryOne("isc_white_list", "state", new QFilter[]{ filter });
        if (white != null && isValid(white.getString("state"))) {
            return false;
        }

        importPreHandleData(map);

        return true;
    }

    /**
     * Tags the map for import as an isc_white_list entity with the given id and sets state to a
     * blank char. The imported row therefore does not count as valid until a later state update
     * writes NORMAL.
     */
    public static void importPreHandleData(Map<String, Object> map){
        map.put("$id",  D.l(map.get("id")));
        map.put("$entityname",  "isc_white_list");
        map.put("$isref",  Boolean.FALSE);
        map.put("state",  ' ');
    }
}
