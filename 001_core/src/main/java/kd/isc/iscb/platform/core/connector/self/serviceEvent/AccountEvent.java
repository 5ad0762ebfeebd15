/*
 * Builds connector metadata for one accounting event, looked up by its number in the ai_eventclass
 * records, and submits event data for saving. getServiceInfo loads exactly one matching record and
 * turns it into a list of schema maps. The first is a service entry whose params and properties
 * hold six fixed fields; next comes a struct for the event's data fields, then one struct per
 * field whose type is "entry", built from that field's sub-rows. Schemas refer to one another by
 * the mur32 hash of a full name built from the protocol, the event number and a suffix.
 * invokeEvent wraps the given params in a JSON request and sends it to a platform save operation.
 */
package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

/**
 * 会计事件服务
 */
public class AccountEvent implements ServiceEvent {

    /**
     * Prefix of full names handled by this class; ServiceEventFactory matches it followed by
     * "://", and both struct full-name builders start with it.
     */
    public final static String PROTOCOL = "account_event";
    /**
     * Event number given at construction; it is the lookup key in getServiceInfo and is embedded
     * in every full name built here.
     */
    private String number;

    /**
     * Entity queried in getServiceInfo for the event definition.
     */
    private final static String META_NUMBER = "ai_eventclass";
    /**
     * Maps field types stored on event field rows to connector data types; "entry" becomes ENTRIES
     * and points at a separate struct. A type absent from this map yields a null data_type,
     * because get returns null.
     */
    private static Map<String, Object> dataTypeMapping;

    static {
        dataTypeMapping = new HashMap<>();
        dataTypeMapping.put("txt", "string");
        dataTypeMapping.put("number", "string");
        dataTypeMapping.put("date", "datetime");
        dataTypeMapping.put("basedata", "string");
        dataTypeMapping.put("entry", "ENTRIES");
        dataTypeMapping.put("boolean", "boolean");
        dataTypeMapping.put("assistant", "string");
    }

    /**
     * Localized hint text appended to lookup errors and also stored as the service remark.
     */
    private static String getRemarks() {
        return ResManager.loadKDString("详情请查看菜单：财务云-会计事件库-会计事件管理-事件模型", "AccountEvent_0", "isc-iscb-platform-core");
    }
    
    /**
     * Result-conversion script stored under result_jst_tag: it parses $result and, when success is
     * true, returns the id of the first data element with type SAVE; otherwise it throws a message
     * carrying the whole result.
     */
    private static String getResultScript() {
    	return ResManager.loadKDString("//此脚本由连接器自动生成，严禁修改", "AccountEvent_13", "isc-iscb-platform-core")
                +"\n"
                +"var res = String.ParseJson($result);\n"
                +"if(res.success){\n"
                +"  return {\"id\":res.data[0].id,\"type\":\"SAVE\"};\n"
                +"}\n"
                +"else{\n"
                + ResManager.loadKDString("  throw \"返回结果和错误原因：\"+$result;", "AccountEvent_1", "isc-iscb-platform-core")
                +"\n"
                +"}";
    }

    public AccountEvent(String number) {
        this.number = number;
    }

    @Override
    public List<Map<String, Object>> getServiceInfo() {
        // Only id, name and the two field-row collections are loaded, which is all that the schema
        // builders below read.
        QFilter qFilter = new QFilter("number", "=", number);
        String prop = "id, name,fieldentryentity.fieldname,fieldentryentity.fieldalias,fieldentryentity.fieldtype,fieldentryentity.ismustinput,entryentity.entryfieldname,entryentity.entryfieldalias,entryentity.entryfieldtype,entryentity.entryismustinput";
        DynamicObject[] list = BusinessDataServiceHelper.load(META_NUMBER, prop, new QFilter[]{qFilter});
        // Exactly one record is required; zero records and more than one each throw an
        // IscBizException naming the number and the remark.
        if (list.length == 1) {
            return getMetaSchema(list[0]);
        } else if (list.length == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("编码为【%1$s】的会计事件没有配置。%2$s", "AccountEvent_2", "isc-iscb-platform-core"), number, getRemarks()));
        }
        throw new IscBizException(String.format(ResManager.loadKDString("编码为【%1$s】的会计事件有重复配置。%2$s", "AccountEvent_3", "isc-iscb-platform-core"), number, getRemarks()));
    }

    private List<Map<String, Object>> getMetaSchema(DynamicObject obj) {
        String fullname = PROTOCOL + "://" + number;
        Map<String, Object> metaInfo = new HashMap<>();
        metaInfo.put("type", MetaType.SERVICE.name());
        metaInfo.put("full_name", fullname);
        // The name is the 32-bit murmur hash of the full name; the "data" field and entry-typed
        // fields point at structs by this same hash.
        metaInfo.put("name", Hash.mur32(fullname));
        metaInfo.put("title", String.format(ResManager.loadKDString("会计事件/%s", "AccountEvent_4", "isc-iscb-platform-core"), obj.getString("name")));
        metaInfo.put("remark", getRemarks());
        metaInfo.put("result_jst_tag", getResultScript());
        metaInfo.put("result_jst", ResManager.loadKDString("//默认转换结果", "AccountEvent_14", "isc-iscb-platform-core"));
        // getCommonField is called twice, so params and properties hold separate list instances.
        metaInfo.put("params", getCommonField(obj));
        metaInfo.put("properties", getCommonField(obj));

        // Order is fixed: service entry first, then the data struct, then one struct per entry
        // field.
        List<Map<String, Object>> metaSchemaList = new ArrayList<>();
        metaSchemaList.add(metaInfo);
        metaSchemaList.add(getDataMetaSchema(obj));
        metaSchemaList.addAll(getRefMetaSchema(obj));
        return metaSchemaList;
    }

    /**
     * Five fixed string fields plus "data", which is a struct linked by the hash of
     * getDataFullname to the schema built in getDataMetaSchema.
     */
    private List<Map<String, Object>> getCommonField(DynamicObject obj) {
        List<Map<String, Object>> properties = new ArrayList<>();
        properties.add(createFixProp("eventclass", ResManager.loadKDString("会计事件类型编码", "AccountEvent_5", "isc-iscb-platform-core"), "string", ""));
        properties.add(createFixProp("number", ResManager.loadKDString("会计事件编码", "AccountEvent_6", "isc-iscb-platform-core"), "string", ""));
        properties.add(createFixProp("org", ResManager.loadKDString("核算组织编码", "AccountEvent_7", "isc-iscb-platform-core"), "string", ""));
        properties.add(createFixProp("sourcesys", ResManager.loadKDString("来源系统", "AccountEvent_8", "isc-iscb-platform-core"), "string", ""));
        properties.add(createFixProp("paging", ResManager.loadKDString("是否分页", "AccountEvent_9", "isc-iscb-platform-core"), "string", ""));
        String fullname = getDataFullname();
        properties.add(createFixProp("data", ResManager.loadKDString("会计事件数据", "AccountEvent_10", "isc-iscb-platform-core"), MetaType.STRUCT.name(), Hash.mur32(fullname)));
        return properties;
    }

    private String getDataFullname() {
        return PROTOCOL + "." + number + ".data";
    }

    /**
     * is_nullable is always false for these fixed fields; data_schema is added only when non-null.
     */
    private Map<String, Object> createFixProp(String name, String label, String dataType, String dataSchema) {
        Map<String, Object> prop = new HashMap<>();
        prop.put("name", name);
        prop.put("label", label);
        prop.put("data_type", dataType);
        prop.put("is_nullable", false);
        if (dataSchema != null) {
            prop.put("data_schema", dataSchema);
        }
        return prop;
    }

    /**
     * Struct describing the event's own fields, named by getDataFullname so its hash matches the
     * data_schema of the "data" field.
     */
    private Map<String, Object> getDataMetaSchema(DynamicObject obj) {
        String fullname = getDataFullname();
        Map<String, Object> metaInfo = new HashMap<>();
        metaInfo.put("type", MetaType.STRUCT.name());
        metaInfo.put("full_name", fullname);
        metaInfo.put("name", Hash.mur32(fullname));
        metaInfo.put("title", String.format(ResManager.loadKDString("会计事件.%s.数据结构", "AccountEvent_11", "isc-iscb-platform-core"), obj.getString("name")));
        metaInfo.put("properties", getDataProperties(obj));
        return metaInfo;
    }

    /**
     * One property per field row; is_nullable is the inverse of ismustinput. Entry-typed fields
     * also get data_schema set to the hash of getRefFullname, which equals the name of the struct
     * getRefMetaSchema builds for the same row.
     */
    private List<Map<String, Object>> getDataProperties(DynamicObject obj) {
        DynamicObjectCollection fieldentryentity = obj.getDynamicObjectCollection("fieldentryentity");
        List<Map<String, Object>> properties = new ArrayList<>(fieldentryentity.size());
        for (DynamicObject entry : fieldentryentity) {
            Map<String, Object> prop = new HashMap<>();
            prop.put("name", entry.getString("fieldname"));
            prop.put("label", entry.getString("fieldalias"));
            prop.put("data_type", dataTypeMapping.get(entry.getString("fieldtype")));
            prop.put("is_nullable", !entry.getBoolean("ismustinput"));
            if ("entry".equals(entry.getString("fieldtype"))) {
                prop.put("data_schema", Hash.mur32(getRefFullname(entry.getString("fieldname"))));
            }
            properties.add(prop);
        }
        return properties;
    }


    /**
     * Walks the same field rows as getDataProperties but emits a struct only for "entry" fields,
     * so references and structs stay in step: field "lines" on event E01 gives
     * "account_event.E01.lines" both here and in that field's data_schema.
     */
    private List<Map<String, Object>> getRefMetaSchema(DynamicObject obj) {
        DynamicObjectCollection fieldentryentity = obj.getDynamicObjectCollection("fieldentryentity");
        List<Map<String, Object>> metaInfoList = new ArrayList<>(fieldentryentity.size());
        for (DynamicObject entry : fieldentryentity) {
            if ("entry".equals(entry.getString("fieldtype"))) {
                Map<String, Object> metaInfo = new HashMap<>();
                String fullname = getRefFullname(entry.getString("fieldname"));
                metaInfo.put("type", MetaType.STRUCT.name());
                metaInfo.put("full_name", fullname);
                metaInfo.put("name", Hash.mur32(fullname));
                metaInfo.put("title", String.format(ResManager.loadKDString("会计事件.%1$s.%2$s", "AccountEvent_12", "isc-iscb-platform-core"), obj.getString("name"), entry.getString("fieldalias")));
                metaInfo.put("properties", getRefProperties(entry));
                metaInfoList.add(metaInfo);
            }
        }
        return metaInfoList;
    }

    private String getRefFullname(String entryName) {
        return PROTOCOL + "." + number + "." + entryName;
    }

    /**
     * Builds properties from the sub-rows of one entry field, mapping types through
     * dataTypeMapping; sub-rows get no data_schema, so nesting stops at this level.
     */
    private List<Map<String, Object>> getRefProperties(DynamicObject entry) {
        DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
        List<Map<String, Object>> properties = new ArrayList<>(entryentity.size());
        for (DynamicObject sonentry : entryentity) {
            // This tests the parent row's type, which the caller has already confirmed is "entry",
            // so every sub-row is included.
            if ("entry".equals(entry.getString("fieldtype"))) {
                Map<String, Object> prop = new HashMap<>();
                prop.put("name", sonentry.getString("entryfieldname"));
                prop.put("label", sonentry.getString("entryfieldalias"));
                prop.put("data_type", dataTypeMapping.get(sonentry.getString("entryfieldtype")));
                prop.put("is_nullable", !sonentry.getBoolean("entryismustinput"));
                properties.add(prop);
            }
        }
        return properties;
    }

    /**
     * Sends one event per call: params becomes the only element of "datas", giving
     * {"datas":[params]}, serialized with fastjson and passed with "ai_event" to the save method
     * of OperationWebApi in the "ai" app; the returned object is passed back unchanged.
     */
    @Override
    public Object invokeEvent(Map<String, Object> params) {
        List<Map<String, Object>> datas = new ArrayList<>();
        datas.add(params);
        Map<String, Object> requestObject = new HashMap<>();
        requestObject.put("datas", datas);
        return DispatchServiceHelper.invokeBOSService("ai", "OperationWebApi", "save", new Object[]{"ai_event", JSON.toJSONString(requestObject)});
    }
}
