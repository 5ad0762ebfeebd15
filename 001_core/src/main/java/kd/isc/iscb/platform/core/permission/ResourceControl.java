/*
 * Gates copy, delete, modify and create operations on integration resources, returning null when
 * allowed and a localized reason otherwise. A decision combines four inputs: the resource's
 * protect level (read from protect_level and normalized by cast, or DEFAULT when the field is
 * absent); whether SystemContext reports a production environment; whether the resource's source
 * tenant matches the current tenant; and two app parameter switches read under one app id and the
 * root organization. Outside production, create and copy always pass. Delete and modify still
 * refuse read-only resources from another tenant, and modify also refuses an over-long source
 * trace.
 */
package kd.isc.iscb.platform.core.permission;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.misc.SystemContext;

/**
 * 资源操作的管控
 */
public class ResourceControl {

    /**
     * 检查操作资源的权限
     *
     * @param operation  操作类型（copy、delete、modify）
     * @param resource   资源
     * @return 没有权限返回原因
     */
    public static String checkOpPermission(String operation, DynamicObject resource) {
        // A null operation makes the String switch throw NullPointerException, and any other
        // unlisted string returns null without a check.
        switch (operation) {
            case "copy":
                return checkCopyPermission(resource);
            case "delete":
                return checkDeletePermission(resource);
            case "modify":
                return checkModifyPermission(resource);
            default:
                return null;
        }
    }

    /**
     * 检查新增资源的权限
     *
     * @return 没有权限返回原因
     */
    public static String checkNewPermission() {
        // Outside production creation is always allowed; in production it depends only on the
        // allow_operation switch.
        if (!SystemContext.isProcEnv()) return null;
        if (allowOperation()) {
            return null;
        } else {
            return ResManager.loadKDString(
                    "当前环境为生产环境，没有【新增】资源的权限："
                            + "可通过管理员用户在【配置工具】->【系统参数】->【集成服务云】打开生产环境允许新增集成资源开关。", "ResourceControl_15", "isc-iscb-platform-core");
        }
    }

    /**
     * 检查复制资源的权限
     *
     * @param resource  资源
     * @return 没有权限返回原因
     */
    public static String checkCopyPermission(DynamicObject resource) {
        String protectLevel = getProtectLevel(resource);
        // A read-only resource goes through the same environment and switch test as the other
        // levels; only the refusal message differs.
        if ("READ_ONLY".equals(protectLevel))
            return checkCopyReadOnly();

        if (!SystemContext.isProcEnv()) return null;
        if (allowOperation()) {
            return null;
        }
        return ResManager.loadKDString(
                "当前环境为生产环境，没有【复制】资源的权限："
                        + "可通过管理员用户在【配置工具】->【系统参数】->【集成服务云】打开生产环境允许复制集成资源开关。", "ResourceControl_16", "isc-iscb-platform-core");
    }

    private static String checkCopyReadOnly() {
        if (!SystemContext.isProcEnv()) return null;
        if (allowOperation()) {
            return null;
        }
        return ResManager.loadKDString(
                "当前环境为生产环境，不允许复制【只读】保护级别的数据；"
                        + "可通过管理员用户在【配置工具】->【系统参数】->【集成服务云】打开生产环境允许复制集成资源开关。", "ResourceControl_17", "isc-iscb-platform-core");
    }

    /**
     * 检查删除资源的权限
     *
     * @param resource  资源
     * @return 没有权限返回原因
     */
    public static String checkDeletePermission(DynamicObject resource) {
        String protectLevel = getProtectLevel(resource);
        if ("READ_ONLY".equals(protectLevel))
            return checkDeleteReadOnly(resource);

        if (!SystemContext.isProcEnv()) return null;
        if (allowOperation()) {
            return null;
        }
        return ResManager.loadKDString(
                "当前环境为生产环境，没有【删除】资源的权限；" +
                        "可通过管理员用户在【配置工具】->【系统参数】->【集成服务云】打开生产环境允许删除集成资源开关。", "ResourceControl_18", "isc-iscb-platform-core");
    }

    /**
     * 检查删除资源的权限（保护级别为只读的场景）
     *
     * @param resource  资源
     * @return 没有权限返回原因
     */
    private static String checkDeleteReadOnly(DynamicObject resource) {
        // The tenant test runs before the environment test, so a read-only resource created by
        // another tenant cannot be deleted even outside production.
        if (differentSource(resource))
            // 不是当前环境创建的资源，并且资源保护等级为【只读】，不允许删除
            return ResManager.loadKDString(
                    "不是当前环境创建的资源，并且资源保护等级为【只读】，不允许删除。", "ResourceControl_7", "isc-iscb-platform-core");

        if (!SystemContext.isProcEnv()) return null;
        if (allowOperation()) {
            return null;
        } else {
            return ResManager.loadKDString(
                    "当前环境为生产环境，不允许删除【只读】保护级别的数据；"
                            + "可通过管理员用户在【配置工具】->【系统参数】->【集成服务云】打开生产环境允许删除集成资源开关。", "ResourceControl_19", "isc-iscb-platform-core");
        }
    }

    /**
     * 检查资源的修改权限
     *
     * @param resource  资源
     * @return 没有权限（保护等级不符合）返回原因
     */
    public static String checkModifyPermission(DynamicObject resource) {
        // This runs first, so an over-long trace blocks modification at every protect level and in
        // every environment.
        if (checkSourceTraceLength(resource))
            return ResManager.loadKDString(
                    "该资源修改次数过多，记录的“来源追溯”信息过长，"
                            + "请复制资源再进行修改。", "ResourceControl_9", "isc-iscb-platform-core");

        String protectLevel = getProtectLevel(resource);
        if ("READ_ONLY".equals(protectLevel)) {
            // 当前环境不是资源的创建环境，并且资源保护等级设置为【只读】，不允许修改
            if (differentSource(resource))
                return ResManager.loadKDString(
                        "不是当前环境创建的资源，并且资源保护等级为【只读】，不允许修改。", "ResourceControl_10", "isc-iscb-platform-core");
            else return null;
        } else if ("UNPROTECTED".equals(protectLevel)) {
            // 资源保护等级为无保护
            return null;
        }
        // 资源保护等级为默认且当前环境为生产环境
        if (!SystemContext.isProcEnv()) return null;
        // A DEFAULT-level resource in production may be modified only when the default_invalid
        // switch is on; unknown levels never reach here because cast throws on them.
        if (defaultProtectInvalid()) return null;
        return ResManager.loadKDString(
                "当前环境为生产环境，不允许修改【默认】保护级别的数据；"
                        + "可通过管理员用户在【配置工具】->【系统参数】->【集成服务云】打开生产环境是否允许修改“默认”保护级别的集成资源开关。", "ResourceControl_20", "isc-iscb-platform-core");
    }

    /**
     * 判断资源的记录来源追溯的长度是否过长（超过500）
     *
     * @param resource  资源
     * @return true表示过长，此时不允许修改
     */
    private static boolean checkSourceTraceLength(DynamicObject resource){
        DataEntityPropertyCollection properties = resource.getDataEntityType().getProperties();
        // Entities without a source_trace field never hit the limit. The length is counted in
        // characters, so 500 passes and 501 is refused.
        if (!properties.containsKey("source_trace")) return false;
        String sourceTrace =  D.s(resource.getString("source_trace"));
        if (sourceTrace == null) return false;
        return sourceTrace.length() > 500;
    }

    /**
     * 获取【允许新增、复制、删除资源】的开关值
     *
     * @return true表示允许，反之false
     */
    private static boolean allowOperation() {
        AppParam apm = getAppParam();
        try {
            String allowOperation = D.s(SystemParamServiceHelper.loadAppParameterFromCache(apm, "allow_operation"));
            return "allow_operation_yes".equals(allowOperation);
        } catch (Exception e) {
            // Any failure reading the switch counts as off, which in production means refusal.
            return false;
        }
    }

    /**
     * 获取【允许修改默认保护级别的资源】的开关值
     *
     * @return true表示允许，反之false
     */
    private static boolean defaultProtectInvalid() {
        AppParam apm = getAppParam();
        try {
            String defaultInvalid = D.s(SystemParamServiceHelper.loadAppParameterFromCache(apm, "default_invalid"));
            return "default_invalid_yes".equals(defaultInvalid);
        } catch (Exception e) {
            return false;
        }
    }

    private static AppParam getAppParam() {
        AppParam apm = new AppParam();
        apm.setAppId("TV3/VDJ86RC");
        apm.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        return apm;
    }

    /**
     * 获取资源的保护等级，如果实体没有保护等级字段，则返回【默认】的保护等级
     *
     * @param resource  资源
     * @return 资源的保护等级
     */
    private static String getProtectLevel(DynamicObject resource) {
        DataEntityPropertyCollection properties = resource.getDataEntityType().getProperties();
        // An entity without the field is treated as DEFAULT, so it gets the production-only rules.
        if (!properties.containsKey("protect_level"))
            return "DEFAULT";
        // cast throws IllegalArgumentException on an unrecognized value, and the exception
        // propagates out of the public check methods.
        return ResourceControl.cast(resource.get("protect_level"));
    }

    /**
     * 判断资源是否不是在当前环境创建的
     *
     * @param resource  资源
     * @return true表示资源不是本环境创建的
     */
    private static boolean differentSource(DynamicObject resource) {
        String sourceTenant = D.s(resource.getString("source_tenant"));
        String tenantId = D.s(RequestContext.get().getTenantId());
        // A null current tenant is replaced with "undefined" so equals can be called. A null
        // source_tenant therefore always counts as a different source.
        tenantId = tenantId == null ? "undefined" : tenantId;
        return !tenantId.equals(sourceTenant);
    }

    /**
     * 类型转换
     *
     * @param protectLevel 资源保护等级
     * @return 全局保护等级语义下对应的默认、无保护、只读
     */
    public static String cast(Object protectLevel) {
        // Both the stored codes and their Chinese display labels are accepted, so "只读" and
        // "READ_ONLY" both map to READ_ONLY, and null maps to DEFAULT.
        String s = D.s(protectLevel);
        if (s == null)
            return "DEFAULT";
        switch (s) {
            case "DEFAULT":
            case "默认":
                return "DEFAULT";
            case "UNPROTECTED":
            case "无保护":
                return "UNPROTECTED";
            case "READ_ONLY":
            case "只读":
                return "READ_ONLY";
            default:
                throw new IllegalArgumentException(
                        String.format(ResManager.loadKDString("非法的保护级别值（%s）", "ResourceControl_14", "isc-iscb-platform-core"), protectLevel));
        }
    }
}
