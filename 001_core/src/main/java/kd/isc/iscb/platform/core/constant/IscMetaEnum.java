/*
 * Maps integration entity type names to a localized display label and to a small property map
 * describing one record, with the keys number, name, schemaid and desc. Callers resolve a constant
 * from a type string with getMeta, which falls back to default_meta, then call getName for the
 * label and getProperties with the record and the operation arguments. The base getProperties
 * reads number and name directly from the given record. Overriding constants either reload the
 * record by primary key through BusinessDataServiceHelper.loadSingle and read fields or referenced
 * records from it, or read from the given object and the records it references. Only the job-mutex
 * and environment-variable constants look at the operation key in the arguments.
 */
package kd.isc.iscb.platform.core.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * Each constant's name doubles as the entity type string that getMeta matches, so renaming a
 * constant changes which type strings resolve to it. Constants without a getProperties body
 * inherit the base version at the end of the enum.
 */
public enum IscMetaEnum {
    /**
     * The number comes from the job's type field and the name from its title, not from number/name
     * fields as in the base method.
     */
    isc_job_inst {
        @Override
        public String getName() {
            return ResManager.loadKDString("集成云后台任务", "IscMetaEnum_78", "isc-iscb-platform-core", new Object[0]);
        }

        @Override
    	public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
		// Reloads the full record by the passed object's primary key under this entity name, and
		// reads number and name from that reloaded record.
		DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_job_inst");
		Map<String, Object> properties = new HashMap<>(5);
		properties.put("number", object.get("type"));
		properties.put("name",object.get("title"));
		// Unlike the base method, schemaid here is the passed object's id field as is, with no
		// fallback to the primary key.
		properties.put("schemaid", obj.get(ID));
		properties.put("desc","");
		return properties;
        }
    },
    isc_mq_data_received {
        @Override
        public String getName() {
            return ResManager.loadKDString("消息接收", "IscMetaEnum_1", "isc-iscb-platform-core", new Object[0]);
        }

        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
        	// The received-message record is reloaded so that its message_queue reference can be
        	// read. Both number and name are taken from that queue, not from the message record
        	// itself.
        	DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_mq_data_received");
            Map<String, Object> properties = new HashMap<>(5);
            // A record loaded without a message_queue reference would make getDynamicObject return
            // nothing here, and the chained get would then fail. The same pattern is used wherever
            // a reference is dereferenced below.
            properties.put("number", object.getDynamicObject("message_queue").get("number"));
            properties.put("name",object.getDynamicObject("message_queue").get("name"));
            properties.put("schemaid", obj.get(ID));
            properties.put("desc","");
            return properties;
        }
    },
    isc_mq_data_published {
        @Override
        public String getName() {
            return ResManager.loadKDString("消息发送", "IscMetaEnum_2", "isc-iscb-platform-core", new Object[0]);
        }

        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
        	// Same shape as the received-message case, reading the queue referenced by a
        	// published-message record.
        	DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_mq_data_published");
            Map<String, Object> properties = new HashMap<>(5);
            properties.put("number", object.getDynamicObject("message_queue").get("number"));
            properties.put("name",object.getDynamicObject("message_queue").get("name"));
            properties.put("schemaid", obj.get(ID));
            properties.put("desc","");
            return properties;
        }
    },
    isc_data_copy_exec_log {
        @Override
        public String getName() {
            return ResManager.loadKDString("执行日志", "IscMetaEnum_3", "isc-iscb-platform-core", new Object[0]);
        }

        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
        	// Number and name describe the data_copy_execution the log entry points to, so the log
        	// is labelled by its execution rather than by its own fields.
        	DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_data_copy_exec_log");
            Map<String, Object> properties = new HashMap<>(5);
            properties.put("number", object.getDynamicObject("data_copy_execution").get("number"));
            properties.put("name",object.getDynamicObject("data_copy_execution").get("name"));
            properties.put("schemaid", obj.get(ID));
            properties.put("desc","");
            return properties;
        }
    },
    isc_metadata_schema {
        @Override
        public String getName() {
            return ResManager.loadKDString("集成对象", "IscMetaEnum_4", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_data_copy_trigger {
        @Override
        public String getName() {
            return ResManager.loadKDString("启动方案", "IscMetaEnum_5", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_data_copy_execution {
        @Override
        public String getName() {
            return ResManager.loadKDString("数据集成执行结果", "IscMetaEnum_6", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_service_flow {
        @Override
        public String getName() {
            return ResManager.loadKDString("服务流程", "IscMetaEnum_7", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_sf_proc_inst {
        @Override
        public String getName() {
            return ResManager.loadKDString("流程实例", "IscMetaEnum_8", "isc-iscb-platform-core", new Object[0]);
        }

        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
        	// The number is the process instance's own, but the name is borrowed from the
        	// referenced flow. The result pairs an instance number with a flow name.
        	DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_sf_proc_inst");
            Map<String, Object> properties = new HashMap<>(5);
            properties.put("number", object.get("number"));
            properties.put("name",object.getDynamicObject("flow").get("name"));
            properties.put("schemaid", obj.get(ID));
            properties.put("desc","");
            return properties;
        }
    },
    isc_export_file_trigger {
        @Override
        public String getName() {
            return ResManager.loadKDString("数据导出任务", "IscMetaEnum_9", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_import_file_trigger {
        @Override
        public String getName() {
            return ResManager.loadKDString("数据导入任务", "IscMetaEnum_10", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_export_file_job {
        @Override
        public String getName() {
            return ResManager.loadKDString("数据导出执行结果", "IscMetaEnum_11", "isc-iscb-platform-core", new Object[0]);
        }

        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
        	// The export and import job constants reload their own entity and then read the plain
        	// number and name fields, matching the base method's keys. Schemaid still comes from
        	// the passed object's id field.
        	DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_export_file_job");
        	Map<String, Object> properties = new HashMap<>(5);
    		properties.put("number", object.get(NUMBER));
    		properties.put("name", object.get(NAME));
    		properties.put("schemaid", obj.get(ID));
    		properties.put("desc","");
    		return properties;
        }
    },
    isc_import_file_job {
        @Override
        public String getName() {
            return ResManager.loadKDString("数据导入执行结果", "IscMetaEnum_12", "isc-iscb-platform-core", new Object[0]);
        }

        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
        	DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_import_file_job");
        	Map<String, Object> properties = new HashMap<>(5);
	        properties.put("number", object.get(NUMBER));
	        properties.put("name", object.get(NAME));
	        properties.put("schemaid", obj.get(ID));
	        properties.put("desc","");
	        return properties;
        }
    },
    isc_database_link {
        @Override
        public String getName() {
            return ResManager.loadKDString("连接配置", "IscMetaEnum_13", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_mq_server {
        @Override
        public String getName() {
            return ResManager.loadKDString("队列服务", "IscMetaEnum_14", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_connection_type {
        @Override
        public String getName() {
            return ResManager.loadKDString("连接类型", "IscMetaEnum_15", "isc-iscb-platform-core", new Object[0]);
        }

        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            // This is the only override that reads number and name without reloading the record.
            Map<String, Object> properties = new HashMap<>();
            properties.put(NUMBER, object.get(NUMBER));
            properties.put(NAME, object.get(NAME));
            // The desc slot carries the record's id instead of text, while schemaid is fixed at
            // 0L. Consumers reading desc for this type therefore get an identifier, not a
            // description.
            properties.put(DESC, object.get("id"));
            properties.put(SCHEMAID, 0L);
            return properties;
        }
    },
    isc_apic_for_external_api {
        @Override
        public String getName() {
            return ResManager.loadKDString("外部系统API", "IscMetaEnum_16", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_apic_by_sf {
        @Override
        public String getName() {
            return ResManager.loadKDString("服务流程API", "IscMetaEnum_17", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_apic_by_meta_schema {
        @Override
        public String getName() {
            return ResManager.loadKDString("集成对象API", "IscMetaEnum_18", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_apic_by_vc {
        @Override
        public String getName() {
            return ResManager.loadKDString("值转换规则API", "IscMetaEnum_19", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_apic_by_dc_schema {
        @Override
        public String getName() {
            return ResManager.loadKDString("集成方案API", "IscMetaEnum_20", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_apic_by_dc_trigger {
        @Override
        public String getName() {
            return ResManager.loadKDString("启动方案API", "IscMetaEnum_21", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_apic_script {
        @Override
        public String getName() {
            return ResManager.loadKDString("自定义API", "IscMetaEnum_22", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_apic_mservice {
        @Override
        public String getName() {
            return ResManager.loadKDString("苍穹微服务", "IscMetaEnum_23", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_call_api_by_evt {
        @Override
        public String getName() {
            return ResManager.loadKDString("API调度（事件触发）", "IscMetaEnum_24", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_call_api_by_mq {
        @Override
        public String getName() {
            return ResManager.loadKDString("API调度（MQ）", "IscMetaEnum_25", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_call_api_by_timer {
        @Override
        public String getName() {
            return ResManager.loadKDString("API调度（定时）", "IscMetaEnum_26", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_mq_publisher {
        @Override
        public String getName() {
            return ResManager.loadKDString("消息发布主题", "IscMetaEnum_27", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_mq_subscriber {
        @Override
        public String getName() {
            return ResManager.loadKDString("消息订阅主题", "IscMetaEnum_28", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_mq_bill_data_pub {
        @Override
        public String getName() {
            return ResManager.loadKDString("单据消息发布", "IscMetaEnum_29", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_mq_bill_data_sub {
        @Override
        public String getName() {
            return ResManager.loadKDString("单据消息订阅", "IscMetaEnum_30", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_link_notification {
        @Override
        public String getName() {
            return ResManager.loadKDString("连接异常通知", "IscMetaEnum_31", "isc-iscb-platform-core", new Object[0]);
        }

        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
        	// Number and name come from the dblink referenced by the notification, so the entry
        	// names the connection the notification is attached to.
        	DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_link_notification");
        	Map<String, Object> properties = new HashMap<>(5);
	        properties.put("number", object.getDynamicObject("dblink").get("number"));
	        properties.put("name",object.getDynamicObject("dblink").get("name"));
	        properties.put("schemaid", obj.get(ID));
	        properties.put("desc","");
	        return properties;
        }
    },
    isc_message_notification {
        @Override
        public String getName() {
            return ResManager.loadKDString("数据集成通知", "IscMetaEnum_32", "isc-iscb-platform-core", new Object[0]);
        }

    	@Override
    	public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
    		// The record is reloaded by primary key under this entity name, and the loaded object
    		// is then passed to the base implementation. In an enum constant body, super refers to
    		// IscMetaEnum's own getProperties, so the base key rules apply to the reloaded data.
    		DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_message_notification");
    		return super.getProperties(object,args);
    	}
    },
    isc_flow_notification {
        @Override
        public String getName() {
            return ResManager.loadKDString("服务流程通知", "IscMetaEnum_33", "isc-iscb-platform-core", new Object[0]);
        }

        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
        	// Both values come from the referenced flow record. The keys use the shared constants,
        	// which equal the literal strings used in other constants.
        	DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_flow_notification");
            Map<String, Object> properties = new HashMap<>(5);
            properties.put(NUMBER, object.getDynamicObject("flow").get(NUMBER));
            properties.put(NAME,object.getDynamicObject("flow").get("name"));
            properties.put(SCHEMAID, obj.get(ID));
            properties.put(DESC,"");
            return properties;
        }
    },
    isc_custom_function {
        @Override
        public String getName() {
            return ResManager.loadKDString("自定义函数", "IscMetaEnum_34", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_data_comp_exe {
        @Override
        public String getName() {
            return ResManager.loadKDString("数据对比结果", "IscMetaEnum_35", "isc-iscb-platform-core", new Object[0]);
        }

        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
        	// Mixes sources: the number is the comparison execution's own, while the name comes
        	// from the referenced data_comp definition.
        	DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_data_comp_exe");
            Map<String, Object> properties = new HashMap<>(5);
            properties.put(NUMBER, object.get(NUMBER));
            properties.put(NAME,object.getDynamicObject("data_comp").get("name"));
            properties.put(SCHEMAID, obj.get(ID));
            properties.put(DESC,"");
            return properties;
        }
    },
    isc_job_mutex {
        @Override
        public String getName() {
            return ResManager.loadKDString("集成云后台任务锁", "IscMetaEnum_36", "isc-iscb-platform-core", new Object[0]);
        }

        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            // Works on the passed object directly. Schemaid prefers the primary key and falls back
            // to the id field, mirroring the base method.
            Map<String, Object> properties = new HashMap<>(5);
            properties.put("number", object.get(NUMBER));
            properties.put("name", object.get(NAME));
            Object id = object.getPkValue();
            properties.put(SCHEMAID, id != null ? id : object.get(ID));
            // The description is built only for the "save" operation key. For any other key desc
            // is an empty string, so the key is always present.
            if ("save".equals(args.getOperationKey())) {
                // Joins two localized lines with a newline, filling each %s from max_threads and
                // scope. For example, max_threads 4 and scope X give the threads line with 4, a
                // newline, then the scope line with X.
                properties.put(DESC, String.format(ResManager.loadKDString("最大线程数：%s", "IscMetaEnum_66", "isc-iscb-platform-core", new Object[0]), object.get("max_threads")) + "\n" + String.format(ResManager.loadKDString("范围：%s", "IscMetaEnum_67", "isc-iscb-platform-core", new Object[0]), object.get("scope")));
            } else {
                properties.put(DESC, "");
            }
            return properties;
        }
    },
    isc_data_comp {
        @Override
        public String getName() {
            return ResManager.loadKDString("数据对比", "IscMetaEnum_39", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_data_source {
        @Override
        public String getName() {
            return ResManager.loadKDString("数据源", "IscMetaEnum_40", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_value_conver_rule {
        @Override
        public String getName() {
            return ResManager.loadKDString("值转换规则", "IscMetaEnum_41", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_data_copy {
        @Override
        public String getName() {
            return ResManager.loadKDString("集成方案", "IscMetaEnum_42", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_sf_event_param {
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            // Describes the referenced flow rather than the event parameter record. Schemaid is
            // the flow's primary key, so entries for different parameters of one flow share a
            // schemaid.
            DynamicObject flow = object.getDynamicObject("flow");
            Map<String, Object> properties = new HashMap<>(5);
            properties.put("number", flow.get("number"));
            properties.put("name", flow.get("name"));
            properties.put(SCHEMAID, flow.getPkValue());
            // The desc is a fixed localized label instead of data from the record.
            properties.put(DESC, ResManager.loadKDString("服务流程事件补偿", "IscMetaEnum_43", "isc-iscb-platform-core", new Object[0]));
            return properties;
        }

        @Override
        public String getName() {
            return ResManager.loadKDString("服务流程事件触发补偿", "IscMetaEnum_44", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_event_trigger_param {
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            // Same approach as the flow event parameter above, but driven by the referenced
            // trigger record and with its own fixed desc label.
            DynamicObject trigger = object.getDynamicObject("trigger");
            Map<String, Object> properties = new HashMap<>(5);
            properties.put("number", trigger.get("number"));
            properties.put("name", trigger.get("name"));
            properties.put(SCHEMAID, trigger.getPkValue());
            properties.put(DESC, ResManager.loadKDString("启动方案事件补偿", "IscMetaEnum_45", "isc-iscb-platform-core", new Object[0]));
            return properties;
        }

        @Override
        public String getName() {
            return ResManager.loadKDString("启动方案事件触发补偿", "IscMetaEnum_46", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_connector_deploy {
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            // Number, name and schemaid all describe the referenced connector, so a deployment
            // entry is identified by its connector's key.
            DynamicObject connector = object.getDynamicObject("connector");
            Map<String, Object> properties = new HashMap<>(5);
            properties.put(NUMBER, connector.get(NUMBER));
            properties.put(NAME, connector.get(NAME));
            properties.put(SCHEMAID, connector.getPkValue());
            properties.put(DESC, "");
            return properties;
        }

        @Override
        public String getName() {
            return ResManager.loadKDString("连接器部署", "IscMetaEnum_47", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_connector_deploy_test {
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            // Delegates to the isc_connector_deploy constant, so a test deployment produces the
            // same map as a real one. getName below also reuses the same resource key.
            return isc_connector_deploy.getProperties(object, args);
        }

        @Override
        public String getName() {
            return ResManager.loadKDString("连接器部署", "IscMetaEnum_47", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_env_variable {
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            // Only schemaid is guaranteed in the map. Number, name and desc are added solely for
            // the "save" operation key, so other operations return a one-entry map.
            Map<String, Object> properties = new HashMap<>(4);
            Object id = object.getPkValue();
            properties.put(SCHEMAID, id != null ? id : object.get(ID));
            if ("save".equals(args.getOperationKey())) {
                properties.put(DESC, getIscVariableDesc(object));
                properties.put(NUMBER, object.get(NUMBER));
                properties.put(NAME, object.get(NAME));
            }
            return properties;
        }

        @Override
        public String getName() {
            return ResManager.loadKDString("集成云环境变量", "IscMetaEnum_48", "isc-iscb-platform-core", new Object[0]);
        }

        /**
         * 获取集成云环境变量描述信息
         * */
        private Object getIscVariableDesc(DynamicObject object) {
            // Builds six labelled lines in the order number, name, type, is_array, description and
            // value, each followed by a newline except the last. Each label is localized and the
            // value is appended as its string form.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(ResManager.loadKDString("编码：","IscMetaEnum_49","isc-iscb-platform-core",new Object[0])).append(object.get("number")).append('\n');
            stringBuilder.append(ResManager.loadKDString("名称：","IscMetaEnum_68","isc-iscb-platform-core",new Object[0])).append(object.get("name")).append('\n');
            stringBuilder.append(ResManager.loadKDString("类型：","IscMetaEnum_69","isc-iscb-platform-core",new Object[0]));
            // The type field is read as a referenced record, and its name, not the reference
            // itself, is written after the type label.
            DynamicObject type = (DynamicObject) object.get("type");
            stringBuilder.append(type.get("name")).append('\n');
            stringBuilder.append(ResManager.loadKDString("是否数组：","IscMetaEnum_70","isc-iscb-platform-core",new Object[0])).append(object.get("is_array")).append('\n');
            stringBuilder.append(ResManager.loadKDString("描述：","IscMetaEnum_71","isc-iscb-platform-core",new Object[0])).append(object.get("description")).append('\n');
            stringBuilder.append(ResManager.loadKDString("变量值：","IscMetaEnum_72","isc-iscb-platform-core",new Object[0])).append(object.get("value"));
            return stringBuilder.toString();
        }
    },
    isc_app_params {
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            Map<String, Object> properties = new HashMap<>(4);
            // The number is the fixed entity name and the name is a fixed localized label. This
            // entry describes the application-parameter form itself rather than a keyed record.
            properties.put(NUMBER, "isc_app_params");
            properties.put(NAME,  ResManager.loadKDString("集成云应用参数","IscMetaEnum_55","isc-iscb-platform-core",new Object[0]));
            // Schemaid is explicitly null here. The key exists in the map but has no value.
            properties.put(SCHEMAID, null);
            properties.put(DESC,getAppParamsDesc(object));
            return properties;
        }
        /**
         * 获取集成云应用参数描述信息
         * */
        private Object getAppParamsDesc(DynamicObject object) {
            // Writes one labelled line per parameter flag, using the stored value's string form.
            // The last line has no trailing newline, so the retention suffix below stays on that
            // same line.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(ResManager.loadKDString("集成云业务调用全链路追溯:","IscMetaEnum_56","isc-iscb-platform-core",new Object[0])).append(object.get("enable_trace")).append('\n');
            stringBuilder.append(ResManager.loadKDString("苍穹事件推送方式:","IscMetaEnum_73","isc-iscb-platform-core",new Object[0])).append(object.get("event_push_type")).append('\n');
            stringBuilder.append(ResManager.loadKDString("仅启用的资源才允许执行:","IscMetaEnum_74","isc-iscb-platform-core",new Object[0])).append(object.get("enable_control")).append('\n');
            stringBuilder.append(ResManager.loadKDString("记录http追溯信息:","IscMetaEnum_75","isc-iscb-platform-core",new Object[0])).append(object.get("enable_http_trace")).append('\n');
            stringBuilder.append(ResManager.loadKDString("转储日志到ES（全文检索）:","IscMetaEnum_76","isc-iscb-platform-core",new Object[0])).append(object.get("enable_isc_es"));
            // The retention-days part is appended, after a tab, only when D.x returns true for the
            // enable_isc_es value.
            if (D.x(object.get("enable_isc_es"))) {
                stringBuilder.append('\t').append(ResManager.loadKDString("数据库保留天数:","IscMetaEnum_77","isc-iscb-platform-core",new Object[0])).append(object.get("max_db_exist_days"));
            }
            return stringBuilder.toString();
        }

        @Override
        public String getName() {
            return ResManager.loadKDString("集成云应用参数", "IscMetaEnum_55", "isc-iscb-platform-core", new Object[0]);
        }
    },
    isc_service_flow_editor {
        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
        	// Reloads the record under the isc_service_flow entity name instead of this constant's
        	// own name, then applies the base key rules. Editor operations are therefore described
        	// with the service flow's number and name.
        	DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_service_flow");
    		return super.getProperties(object,args);
        }

        @Override
        public String getName() {
            return ResManager.loadKDString("服务编排-流程设计器", "IscMetaEnum_62", "isc-iscb-platform-core", new Object[0]);
        }
    },
    /**
     * getMeta returns this constant for any unmatched type string. Its label is the raw constant
     * name, not a localized string, and its properties come from the base method.
     */
    default_meta {
        @Override
        public String getName() {
            return "default_meta";
        }
    },
    isc_res_recycle {
        @Override
        public String getName() {
            return ResManager.loadKDString("已删除资源", "IscMetaEnum_63", "isc-iscb-platform-core", new Object[0]);
        }

        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
        	// For deleted resources, the number, name and type of the original resource are kept
        	// in res_* fields. This override maps those fields onto number, name and desc.
        	DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_res_recycle");
            Map<String, Object> properties = new HashMap<>(5);
            properties.put(NUMBER, object.get("res_number"));
            properties.put(NAME,object.get("res_name"));
            // Schemaid is the recycle entry's own primary key from the reloaded record, not the id
            // of the deleted resource.
            properties.put(SCHEMAID, object.getPkValue());
            properties.put(DESC,object.get("res_type"));
            return properties;
        }
    },
    isc_res_history {
        @Override
        public String getName() {
            return ResManager.loadKDString("历史资源", "IscMetaEnum_64", "isc-iscb-platform-core", new Object[0]);
        }

        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
        	// Same mapping as the recycle entry, applied to stored history snapshots.
        	DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_res_history");
            Map<String, Object> properties = new HashMap<>(5);
            properties.put(NUMBER, object.get("res_number"));
            properties.put(NAME,object.get("res_name"));
            properties.put(SCHEMAID, object.getPkValue());
            properties.put(DESC,object.get("res_type"));
            return properties;
        }
    },
    isc_dc_bill_notify {
        @Override
        public String getName() {
            return ResManager.loadKDString("单据级集成通知", "IscMetaEnum_65", "isc-iscb-platform-core", new Object[0]);
        }

        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
        	DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_dc_bill_notify");
            Map<String, Object> properties = new HashMap<>(5);
            // No desc entry is added, so unlike the other overrides this map has only three keys.
            properties.put(NUMBER, object.get("number"));
            properties.put(NAME,object.get("name"));
            properties.put(SCHEMAID, object.getPkValue());
            return properties;
        }
    };

    /**
     * Shared map keys and field names. ID is also the field read when a record has no primary key
     * value.
     */
    public static final String ID = "id";
    public static final String DESC = "desc";
    public static final String SCHEMAID = "schemaid";
    public static final String NAME = "name";
    public static final String NUMBER = "number";

    /**
     * Abstract, so the compiler requires every constant to supply a label.
     */
    public abstract String getName();

    /**
     * Linear search comparing each constant's name with the type. For example, "isc_job_mutex"
     * returns that constant, while an unknown string or null returns default_meta instead of
     * throwing as valueOf would.
     */
    public static IscMetaEnum getMeta(String type) {
        IscMetaEnum[] values = IscMetaEnum.values();
        for (IscMetaEnum value : values) {
            if(value.name().equals(type)){
                return value;
            }
        }
        return IscMetaEnum.default_meta;
    }

    /**
     * Default used by constants without an override and by the overrides that delegate to super.
     * It reads number and name straight from the given object.
     */
    public Map<String,Object> getProperties(DynamicObject object, AfterOperationArgs args){
    	Map<String, Object> properties = new HashMap<>(5);
		properties.put(NUMBER, object.get(NUMBER));
		properties.put(NAME, object.get(NAME));
		// Prefers the primary key and falls back to the id field when getPkValue yields null. For
		// example, an unsaved object with id 0 reports 0.
		Object id = object.getPkValue();
		properties.put(SCHEMAID, id != null ? id : object.get(ID));
		// Desc is present but empty, so consumers always find the key in the base map.
		properties.put(DESC, "");
		return properties;
    }
}
