package kd.isc.iscb.platform.core.license;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;

/**
 * The isc_white_list entry of a resource, cached until the caches are cleared.
 */
public class IscWhiteListItem {

    private static final Map<String, IscWhiteListItem> CACHE = CacheableObjectManager.register(new ConcurrentHashMap<String, IscWhiteListItem>());

    private final String type;
    private final long id;
    private final String hash;
    private final String sign;

    private IscWhiteListItem(String type, long id, String hash, String sign) {
        this.type = type;
        this.id = id;
        this.hash = hash;
        this.sign = sign;
    }

    /**
     * The entry of the resource; null when the white list has none.
     */
    public static IscWhiteListItem get(String type, long id) {
        String key = type + "#" + id;
        IscWhiteListItem item = CACHE.get(key);
        if (item == null) {
            DynamicObject o = QueryServiceHelper.queryOne("isc_white_list", "hash,sign",
                    new QFilter[] {new QFilter("type", "=", type), new QFilter("spk", "=", String.valueOf(id))});
            if (o == null) {
                return null;
            }
            item = new IscWhiteListItem(type, id, D.s(o.get("hash")), D.s(o.get("sign")));
            CACHE.put(key, item);
        }
        return item;
    }

    /**
     * Whether the entry is NORMAL for the given loaded resource.
     */
    public boolean isValid(DynamicObject res) {
        return IscWhiteListUtil.isValid(IscWhiteListUtil.getState(type, id, hash, sign, res));
    }

    /**
     * Whether the entry is NORMAL for the resource as it is stored.
     */
    public boolean isValid() {
        return isValid(null);
    }
}
