/*
 * Tests ImportController's rules on whether an imported resource may overwrite a local one.
 * checkImportResource returns null when the import may go on and a message when it is refused.
 * isOmitted reads one row of an import entry table and tells whether that row's resource is
 * skipped. The traced and untraced entities and tenant T1 are set up once for the class. The
 * reverse_import system property is cleared after each test, so a switch set in one test cannot
 * change another test's outcome.
 */
package kd.isc.iscb.platform.core.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class ImportControllerTest {

    private static final String NOT_HISTORY = "本地资源不是导入资源的历史版本，不允许导入覆盖本地资源。";

    @BeforeClass
    public static void setUp() {
        EntityMetadataCache.register(new MainEntityType("isc_traced", "Traced", "number", "source_trace"));
        EntityMetadataCache.register(new MainEntityType("isc_untraced", "Untraced", "number"));
        RequestContext ctx = new RequestContext();
        ctx.setTenantId("T1");
        RequestContextCreator.restoreForMQ(ctx);
    }

    @After
    public void tearDown() {
        System.clearProperty("reverse_import");
    }

    /**
     * Saves a new record of the given entity and returns the key the save assigns;
     * checkImportResource and the inserted import rows refer to the resource by this id.
     */
    private static long local(String entity, String sourceTrace) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("source_trace", sourceTrace);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }

    @Test
    public void insertModeSkipsAResourceThatExists() {
        long id = local("isc_untraced", null);
        // INSERT mode refuses only when a local resource with that id exists; a missing id, or
        // UPDATE mode on the same id, gives null.
        assertEquals("该资源导入方式为“关联”模式，并且系统内已存在该资源，则忽略导入；详细介绍请看导入方式的Tips信息。",
                ImportController.checkImportResource("INSERT", "isc_untraced", id, "A"));
        assertNull(ImportController.checkImportResource("INSERT", "isc_untraced", id + 1000, "A"));
        assertNull(ImportController.checkImportResource("UPDATE", "isc_untraced", id, "A"));
    }

    @Test
    public void sourceTraceRulesDecide() {
        // With no local record (-1), or with a local record that has no trace, nothing is compared
        // and the import goes on.
        assertNull(ImportController.checkImportResource("UPDATE", "isc_traced", -1L, "A"));
        assertNull(ImportController.checkImportResource("UPDATE", "isc_traced", local("isc_traced", null), "A"));
        // Against the local trace A;B the test expects acceptance when the imported trace equals
        // it (A;B) or extends it (A;B;C). It expects refusal when the imported trace is null or
        // branches off (A;C).
        long id = local("isc_traced", "A;B");
        assertEquals(NOT_HISTORY, ImportController.checkImportResource("UPDATE", "isc_traced", id, null));
        assertNull(ImportController.checkImportResource("UPDATE", "isc_traced", id, "A;B"));
        assertNull(ImportController.checkImportResource("UPDATE", "isc_traced", id, "A;B;C"));
        assertEquals(NOT_HISTORY, ImportController.checkImportResource("UPDATE", "isc_traced", id, "A;C"));

        // A;T1;C extends A;T1 and is still refused, because here the local trace holds the current
        // tenant T1. Setting reverse_import to reverse_import_yes lifts that refusal.
        long own = local("isc_traced", "A;T1");
        String refused = ImportController.checkImportResource("UPDATE", "isc_traced", own, "A;T1;C");
        assertTrue(refused, refused.startsWith("导入资源在其他环境被修改过，不允许导入覆盖本地资源；\r\n如需导入"));
        System.setProperty("reverse_import", "reverse_import_yes");
        assertNull(ImportController.checkImportResource("UPDATE", "isc_traced", own, "A;T1;C"));
    }

    @Test
    public void isOmittedReadsTheImportRow() throws Exception {
        long id = local("isc_traced", "A;B");
        try (Connection cn = TX.getConnection("ISCB", false); PreparedStatement ps = cn.prepareStatement(
                "INSERT INTO t_iscb_dts_imp_entry (fentryid, ftype, foperation, fres_pk, fcontent) VALUES (?, 'Traced(isc_traced)', 'UPDATE', ?, ?)")) {
            // Row 8001 carries A;B;C, which extends the local A;B, so it is not omitted; row 8002
            // carries X, which does not extend it, so it is omitted.
            for (Object[] row : new Object[][] {{8001, "{\"source_trace\":\"A;B;C\"}"}, {8002, "{\"source_trace\":\"X\"}"}}) {
                ps.setObject(1, row[0]);
                // The resource key is bound as text, not as a number.
                ps.setString(2, String.valueOf(id));
                ps.setString(3, (String) row[1]);
                ps.executeUpdate();
            }
        }
        assertFalse(ImportController.isOmitted("t_iscb_dts_imp_entry", 8001));
        assertTrue(ImportController.isOmitted("t_iscb_dts_imp_entry", 8002));
        // An entry id with no row, here 8003, raises IscBizException naming the table and the id
        // instead of returning a value.
        try {
            ImportController.isOmitted("t_iscb_dts_imp_entry", 8003);
            fail();
        } catch (IscBizException e) {
            assertEquals("查询导入资源信息不存在，查询条件：table = t_iscb_dts_imp_entry ,FENTRYID = 8003", e.getMessage());
        }
    }
}
