/*
 * Tests ResourceControl's permission checks for new, copy, delete, modify and view. Each check
 * returns null to allow the operation and a text to refuse it. res() builds an isc_protected
 * record with a protect level and a source tenant. production() marks the environment as
 * production through ISC_PROC_ENV. The switches allow_operation and default_invalid are system
 * properties too, and all three are cleared after each test, so each test starts outside
 * production with no switch set.
 */
package kd.isc.iscb.platform.core.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ResourceControlTest {

    @BeforeClass
    public static void setUp() {
        EntityMetadataCache.register(new MainEntityType("isc_protected", "Protected", "protect_level", "source_tenant", "source_trace"));
        EntityMetadataCache.register(new MainEntityType("isc_unprotected", "Unprotected", "source_tenant"));
    }

    @After
    public void tearDown() {
        System.clearProperty("ISC_PROC_ENV");
        System.clearProperty("allow_operation");
        System.clearProperty("default_invalid");
    }

    private static DynamicObject res(String protectLevel, String sourceTenant) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType("isc_protected"));
        obj.set("protect_level", protectLevel);
        obj.set("source_tenant", sourceTenant);
        // Tenant T1 is made current each time a record is built, so every check compares the
        // record's source tenant with T1.
        RequestContext ctx = new RequestContext();
        ctx.setTenantId("T1");
        RequestContextCreator.restoreForMQ(ctx);
        return obj;
    }

    private static void production() {
        System.setProperty("ISC_PROC_ENV", "true");
    }

    @Test
    public void outsideProductionOnlyReadOnlyForeignResourcesAreRefused() {
        for (String op : new String[] {"copy", "delete", "modify"}) {
            // Outside production, a DEFAULT-level resource from another tenant (T2) may be copied,
            // deleted and modified.
            assertNull(ResourceControl.checkOpPermission(op, res("DEFAULT", "T2")));
        }
        assertNull(ResourceControl.checkNewPermission());
        // The level may be written READ_ONLY or 只读. A read-only resource whose source tenant is
        // not T1, including a null tenant, is refused delete and modify. For its own tenant T1,
        // and for view, it stays allowed.
        assertEquals("不是当前环境创建的资源，并且资源保护等级为【只读】，不允许删除。", ResourceControl.checkOpPermission("delete", res("只读", "T2")));
        assertEquals("不是当前环境创建的资源，并且资源保护等级为【只读】，不允许修改。", ResourceControl.checkOpPermission("modify", res("READ_ONLY", null)));
        assertNull(ResourceControl.checkOpPermission("modify", res("READ_ONLY", "T1")));
        assertNull(ResourceControl.checkOpPermission("view", res("READ_ONLY", "T2")));
    }

    @Test
    public void productionRefusesNewCopyAndDeleteUnlessAllowed() {
        production();
        // In production, new, copy and delete are refused, with a separate message for copying or
        // deleting a read-only resource; a null level is refused copy with the plain message.
        assertTrue(ResourceControl.checkNewPermission().startsWith("当前环境为生产环境，没有【新增】资源的权限"));
        assertTrue(ResourceControl.checkOpPermission("copy", res(null, "T1")).startsWith("当前环境为生产环境，没有【复制】资源的权限"));
        assertTrue(ResourceControl.checkOpPermission("copy", res("READ_ONLY", "T1")).startsWith("当前环境为生产环境，不允许复制【只读】"));
        assertTrue(ResourceControl.checkOpPermission("delete", res("默认", "T1")).startsWith("当前环境为生产环境，没有【删除】资源的权限"));
        assertTrue(ResourceControl.checkOpPermission("delete", res("READ_ONLY", "T1")).startsWith("当前环境为生产环境，不允许删除【只读】"));
        // Setting allow_operation to allow_operation_yes lifts every production refusal checked
        // above.
        System.setProperty("allow_operation", "allow_operation_yes");
        assertNull(ResourceControl.checkNewPermission());
        assertNull(ResourceControl.checkOpPermission("copy", res("READ_ONLY", "T1")));
        assertNull(ResourceControl.checkOpPermission("delete", res("DEFAULT", "T1")));
    }

    @Test
    public void productionRefusesModifyingDefaultResourcesUnlessSwitchedOff() {
        production();
        // A record of an entity without protect_level is refused modify in production under the
        // default-level message. The 无保护 level is not refused, and default_invalid_yes lifts the
        // default-level refusal.
        DynamicObject plain = new DynamicObject(EntityMetadataCache.getDataEntityType("isc_unprotected"));
        assertTrue(ResourceControl.checkOpPermission("modify", plain).startsWith("当前环境为生产环境，不允许修改【默认】"));
        assertNull(ResourceControl.checkOpPermission("modify", res("无保护", "T2")));
        System.setProperty("default_invalid", "default_invalid_yes");
        assertNull(ResourceControl.checkOpPermission("modify", res("DEFAULT", "T2")));
    }

    @Test
    public void aLongSourceTraceAndAnUnknownLevelAreRefused() {
        DynamicObject obj = res("UNPROTECTED", "T1");
        StringBuilder trace = new StringBuilder();
        // A trace of 500 characters passes and one of 501 is refused, so 500 is the longest trace
        // allowed.
        for (int i = 0; i < 500; i++) {
            trace.append('x');
        }
        obj.set("source_trace", trace.toString());
        assertNull(ResourceControl.checkOpPermission("modify", obj));
        obj.set("source_trace", trace + "x");
        assertEquals("该资源修改次数过多，记录的“来源追溯”信息过长，请复制资源再进行修改。", ResourceControl.checkOpPermission("modify", obj));
        try {
            // An unknown level raises IllegalArgumentException instead of returning a refusal
            // message.
            ResourceControl.checkOpPermission("copy", res("SECRET", "T1"));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("非法的保护级别值（SECRET）", e.getMessage());
        }
    }
}
