/*
 * Decides whether an imported resource should be skipped, returning null when import may proceed
 * and a localized reason otherwise. isOmitted reads one import row by entry id, derives the entity
 * name and key, takes source_trace from the row's JSON content, and hands them to
 * checkImportResource. In "INSERT" mode only the existence of the local resource matters.
 * Otherwise, for entities with a source_trace field, the local and imported traces are compared as
 * strings: the local trace must be a prefix of the imported one. Passing back through this tenant
 * also needs the reverse-import app parameter to be on.
 */
package kd.isc.iscb.platform.core.permission;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class ImportController {

    /**
     * 判断导入资源是否被忽略
     *
     * @return 忽略资源返回true，反之返回false
     */
    public static boolean isOmitted(String table, long entryId) {
        // loadImportResource throws when no row matches, so isOmitted never reports on an absent
        // entry.
        DataRow resource = loadImportResource(table, entryId);
        String entityTitle = D.s(resource.get("ftype"));
        String entityName = FileResourceUtil.getEntityName(entityTitle);
        String operation = D.s(resource.get("foperation"));
        String pk = D.s(resource.get("fres_pk"));
        Object id = FileResourceUtil.parseResPK(pk, entityName);
        @SuppressWarnings("unchecked")
        Map<String, Object> importResource = (Map<String, Object>) Json.toObject(D.s(resource.get("fcontent")));
        String importSourceTrace = D.s(importResource.get("source_trace"));
        String omittedMsg = checkImportResource(operation, entityName, id, importSourceTrace);
        // Only whether a reason exists matters here; the message text itself is discarded.
        return omittedMsg != null;
    }

    /**
     * 校验导入资源是否符合导入条件
     *
     * @param operation          导入方式，INSERT表示关联导入，否则表示非关联方式
     * @param entityName         资源实体
     * @param id                 资源id
     * @param importSourceTrace  导入资源来源追溯
     * @return 不符合导入条件返回错误信息
     */
    public static String checkImportResource(String operation, String entityName, Object id, String importSourceTrace) {
        // The comparison is exact and case-sensitive, so only "INSERT" selects this branch.
        if ("INSERT".equals(operation)) {
            // 以关联的方式导入资源，如果系统内部资源已存在，且导入关联方式为【关联】模式，忽略导入；
            if (QueryServiceHelper.exists(entityName, id))
                return ResManager.loadKDString(
                        "该资源导入方式为“关联”模式，并且系统内已存在该资源，则忽略导入；详细介绍请看导入方式的Tips信息。", "ImportController_0", "isc-iscb-platform-core");
            // In "INSERT" mode a resource that does not exist yet is always importable, with no
            // trace checks.
            return null;
        }
        // In non-INSERT mode, entities without a source_trace property pass every time.
        if (hasSourceTraceProp(entityName)) {
            return checkResult(entityName, id, importSourceTrace);
        } else {
            return null;
        }
    }

    /**
     * 判断资源实体有没有source_trace字段
     *
     * @param entityName 资源实体
     * @return true表示实体有source_trace字段，反之false
     */
    private static boolean hasSourceTraceProp(String entityName) {
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        return properties.containsKey("source_trace");
    }

    /**
     * 判断本地资源是否符合导入条件
     *
     * @param entityName         资源实体
     * @param id                 资源ID
     * @param importSourceTrace  导入资源的来源追溯信息
     * @return 不符合导入条件返回错误信息
     */
    private static String checkResult(String entityName, Object id, String importSourceTrace) {
        DynamicObject currentResource = getCurrentResource(entityName, id);
        // With no local row for this id, or a local row without a trace, there is nothing to
        // protect and the import is allowed.
        if (currentResource == null) return null;
        String currentSourceTrace = D.s(currentResource.get("source_trace"));
        if (currentSourceTrace == null) {
            return null;
        }
        // The local resource has a trace but the imported one has none, so the local copy cannot
        // be an ancestor.
        if (importSourceTrace == null) {
            // 本地资源不是导入资源的历史版本，不允许覆盖本地资源
            return ResManager.loadKDString("本地资源不是导入资源的历史版本，不允许导入覆盖本地资源。", "ImportController_1", "isc-iscb-platform-core");
        }
        return checkSourceTrace(currentSourceTrace, importSourceTrace);
    }

    /**
     * 查询本地资源
     *
     * @param entityName 资源实体
     * @param id         资源id
     * @return DynamicObject对象
     */
    private static DynamicObject getCurrentResource(String entityName, Object id) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", id)};
        return QueryServiceHelper.queryOne(entityName, "source_trace", filters);
    }

    /**
     * 判断本地资源是否符合导入条件
     *
     * @param currentSourceTrace 本地资源的来源追溯信息
     * @param importSourceTrace  导入资源的来源追溯信息
     * @return 不符合导入条件返回错误信息
     */
    private static String checkSourceTrace(String currentSourceTrace, String importSourceTrace) {
        // Example: local "A;B" and imported "A;B;C". The prefix matches, the traces are not equal,
        // and the result then depends on whether this tenant appears among the imported segments.
        if (importSourceTrace.startsWith(currentSourceTrace)) {
            // 本地资源是导入资源的历史版本
            if (importSourceTrace.equals(currentSourceTrace))
                return null;
            // 导入资源的历史溯源轨迹中没有本环境的租户编码，允许导入
            if (notContainsCurrentTenant(importSourceTrace)) {
                return null;
            }
            // 是否允许反向导入
            if (allowReverseImport()) {
                return null;
            }
            // Reached only when the import extends the local trace, its history includes this
            // tenant, and the reverse-import switch is off or unreadable.
            return ResManager.loadKDString("导入资源在其他环境被修改过，不允许导入覆盖本地资源；", "ImportController_5", "isc-iscb-platform-core")
                    + "\r\n" + ResManager.loadKDString("如需导入可在【配置工具】->【系统参数】->【集成服务云】->【资源是否支持反向导入】打开开关。", "ImportController_3", "isc-iscb-platform-core");
        } else {
            // 本地资源不是导入资源的历史版本，不允许覆盖本地资源
            return ResManager.loadKDString("本地资源不是导入资源的历史版本，不允许导入覆盖本地资源。", "ImportController_1", "isc-iscb-platform-core");
        }
    }

    /**
     * 判断导入资源的历史溯源轨迹中是否不含本环境租户编码
     *
     * @param importSourceTrace  导入资源的来源追溯信息
     * @return true表示源环境的历史溯源环境中没有本环境的租户编码，反之false
     */
    private static boolean notContainsCurrentTenant(String importSourceTrace) {
        // Each ";"-separated segment is compared whole with the tenant id. For example, tenant "B"
        // matches a segment of "A;B;C", so the method returns false.
        String[] importTraces = importSourceTrace.split(";");
        String tenantId = RequestContext.get().getTenantId();
        for (String trace : importTraces) {
            if (tenantId.equals(trace)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 反向导入开关
     *
     * @return true表示允许反向导入，反之false
     */
    private static boolean allowReverseImport() {
        AppParam apm = new AppParam();
        // The switch is read under this fixed app id for the root organization, the same app id
        // ResourceControl uses for its switches.
        apm.setAppId("TV3/VDJ86RC");
        apm.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        try {
            // Any failure reading the parameter counts as the switch being off, so reverse import
            // is refused.
            String reverseImport = D.s(SystemParamServiceHelper.loadAppParameterFromCache(apm, "reverse_import"));
            return "reverse_import_yes".equals(reverseImport);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 查询导入资源
     *
     * @param table      表名
     * @param entryid    主键entryid
     * @return 资源信息
     */
    public static DataRow loadImportResource(String table, long entryid) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            // Reads the four columns isOmitted needs, with the entry id bound as BIGINT; the
            // connection is closed in finally whether or not the row exists.
            String sql = "SELECT foperation,fres_pk,fcontent,ftype FROM " + table + " WHERE FENTRYID = ?";
            DataRow row = DbUtil.executeRow(cn, sql, Collections.singletonList(entryid), Collections.singletonList(Types.BIGINT));
            // A missing row is an error rather than null, and the message includes the table and
            // entry id.
            if (row == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("查询导入资源信息不存在，查询条件：table = %1$s ,FENTRYID = %2$s", "ImportController_6", "isc-iscb-platform-core"), table, entryid));
            }
            return row;
        } finally {
            DbUtil.close(cn);
        }
    }
}
