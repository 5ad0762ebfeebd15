/*
 * Checks license lookups for connections and resources. With no configured connection the check
 * throws. A saved database link is found but not licensed. A mismatched number or type is refused
 * with a message naming both sides. The tenant license info stays cached until refreshCache. A
 * resource stays unlicensed even after a white-list entry with its own hash is saved.
 */
package kd.isc.iscb.platform.core.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.ContextUtil;

public class IscLicenseUtilTest {

    /**
     * Sets alternating property name and value pairs on a new object of the entity, saves it and
     * returns the generated primary key; the values must come in pairs, or reading the last value
     * fails.
     */
    static long save(String entity, Object... values) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }

    /**
     * Returns the message of the exception that hasLicense must throw for the connection named
     * Mine; if no exception comes, the test fails.
     */
    private static String refusal(long connectionId, String number, String type) {
        try {
            IscLicenseUtil.hasLicense(connectionId, "Mine", number, type);
            fail();
            return null;
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }

    @Test
    public void connectionsAreCheckedAgainstTheCachedTenant() {
        EntityMetadataCache.register(new MainEntityType("isc_database_link", "Database link", "number", "name", "type", "url"));
        EntityMetadataCache.register(new MainEntityType("isc_mq_server", "MQ server", "number", "name", "type"));
        RequestContextCreator.restoreForMQ(ContextUtil.createRequestContext("A1", "T1", "U1", "U1"));
        // Before any connection is saved, even id 1 is refused with the no-connection message.
        assertEquals("当前账套下没有找到任何连接的配置信息！", refusal(1L, null, null));

        long db = save("isc_database_link", "number", "DB01", "name", "Orders", "type", "H2");
        assertFalse(IscLicenseUtil.hasLicense(db));
        assertFalse(IscLicenseUtil.hasLicense(db, "Orders", "DB01", "H2"));
        // A type that differs from the saved one is refused, and the message lists the checked and
        // the licensed name, number and type.
        assertEquals("连接（Mine，DB01，MySQL）与许可中的连接（Orders，DB01，H2）不匹配。", refusal(db, "DB01", "MySQL"));
        assertEquals("连接（Mine，DB02，H2）与许可中的连接（Orders，DB01，H2）不匹配。", refusal(db, "DB02", "H2"));
        // An id with no saved connection is refused with a message naming that id; db + 1000 is an
        // id nothing was saved under.
        assertEquals("当前账套下没有找到连接(" + (db + 1000) + " )的配置信息！", refusal(db + 1000, null, null));
        assertFalse(IscLicenseUtil.mqHasLicense(save("isc_mq_server", "number", "MQ01", "name", "Queue", "type", "memory")));
        assertFalse(IscLicenseUtil.hasUnusedLicenseCount());

        // A link saved after the cache was filled is missing until refreshCache reloads the tenant
        // info.
        long later = save("isc_database_link", "number", "DB03", "name", "Later", "type", "H2");
        assertNull(IscLicenseUtil.getTenantLicenseInfo().getAccount("A1").getSystemConnection(later));
        IscLicenseUtil.refreshCache();
        assertNotNull(IscLicenseUtil.getTenantLicenseInfo().getAccount("A1").getSystemConnection(later));

    }

    @Test
    public void resourcesNeedAValidWhiteListEntry() {
        IscWhiteListUtilTest.registerTypes();
        long id = save("isc_apic_webapi", "number", "W1", "name", "Web API", "method", "GET");
        DynamicObject res = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, "isc_apic_webapi");
        // With no white-list entry the resource is unlicensed.
        assertFalse(IscLicenseUtil.resHasLicense(res));
        save("isc_white_list", "type", "isc_apic_webapi", "spk", String.valueOf(id), "hash",
                IscWhiteListUtil.getWhiteListInfo(res).get("fhash"), "sign", "5a17", "state", "NORMAL");
        // Both overloads, by object and by entity name and id, still refuse after an entry with
        // the resource's own hash is saved.
        assertFalse(IscLicenseUtil.resHasLicense(res));
        assertFalse(IscLicenseUtil.resHasLicense("isc_apic_webapi", id));
    }
}
