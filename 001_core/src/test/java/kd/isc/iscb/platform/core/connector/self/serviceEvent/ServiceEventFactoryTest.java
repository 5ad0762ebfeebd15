package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutputTest;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class ServiceEventFactoryTest {

    /**
     * Builds an unsaved record from alternating field-name and value arguments.
     */
    private static DynamicObject entry(String entity, Object... values) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Answers the message of the IscBizException that getServiceInfo throws for the full name. A
     * call that succeeds fails the test.
     */
    private static String refusal(String fullName) {
        try {
            ServiceEventFactory.create(fullName).getServiceInfo();
            fail();
            return null;
        } catch (IscBizException e) {
            return e.getMessage();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void accountEventsDescribeAndSaveTheirEvents() {
        RequestContextCreator.restoreForMQ(ContextUtil.createRequestContext("A1", "T1", "U1", "U1"));
        EntityMetadataCache.register(new MainEntityType("ai_eventclass", "Event class", "number", "name", "fieldentryentity:ai_field[]"));
        EntityMetadataCache.register(new MainEntityType("ai_field", "Field", "fieldname", "fieldalias", "fieldtype", "ismustinput",
                "entryentity:ai_subfield[]"));
        EntityMetadataCache.register(new MainEntityType("ai_subfield", "Sub field", "entryfieldname", "entryfieldalias", "entryfieldtype",
                "entryismustinput"));
        EntityMetadataCache.register(new MainEntityType("ai_event", "Event", "eventclass", "number", "org", "data"));
        // The entry-type field carries its own sub-field rows, which must come out as a second
        // STRUCT.
        DynamicObject lines = entry("ai_field", "fieldname", "lines", "fieldalias", "Lines", "fieldtype", "entry", "ismustinput", true);
        lines.getDynamicObjectCollection("entryentity").add(entry("ai_subfield", "entryfieldname", "qty", "entryfieldalias", "Qty",
                "entryfieldtype", "number", "entryismustinput", false));
        DynamicObject event = entry("ai_eventclass", "number", "E01", "name", "Sale");
        event.getDynamicObjectCollection("fieldentryentity").add(entry("ai_field", "fieldname", "amount", "fieldalias", "Amount",
                "fieldtype", "date", "ismustinput", false));
        event.getDynamicObjectCollection("fieldentryentity").add(lines);
        SaveServiceHelper.save(new DynamicObject[] {event});
        // Saving E02 twice leaves two event classes with that number, which is the duplicate case
        // refused below.
        DataCopyOutputTest.save("ai_eventclass", "number", "E02");
        DataCopyOutputTest.save("ai_eventclass", "number", "E02");

        // The answer lists the service first, then one STRUCT for the event's fields, then one for
        // the lines entry.
        List<Map<String, Object>> info = ServiceEventFactory.create("account_event://E01").getServiceInfo();
        assertEquals(Arrays.asList("SERVICE", "STRUCT", "STRUCT"), Arrays.asList(info.get(0).get("type"), info.get(1).get("type"), info.get(2).get("type")));
        assertEquals(Hash.mur32("account_event://E01"), info.get(0).get("name"));
        assertEquals("会计事件/Sale", info.get(0).get("title"));
        List<Map<String, Object>> data = (List<Map<String, Object>>) info.get(1).get("properties");
        // A field typed date is described as datetime, and it is nullable because ismustinput is
        // false.
        assertEquals(Arrays.asList("amount", "datetime", true), Arrays.asList(data.get(0).get("name"), data.get(0).get("data_type"), data.get(0).get("is_nullable")));
        // The entry field points at its STRUCT through data_schema, the mur32 hash of
        // account_event.E01.lines, which is also that STRUCT's name.
        assertEquals(Hash.mur32("account_event.E01.lines"), data.get(1).get("data_schema"));
        assertEquals(info.get(2).get("name"), data.get(1).get("data_schema"));
        Map<String, Object> qty = ((List<Map<String, Object>>) info.get(2).get("properties")).get(0);
        // The number-typed sub-field comes out as string, and it is nullable since
        // entryismustinput is false.
        assertEquals(Arrays.asList("qty", "string", true), Arrays.asList(qty.get("name"), qty.get("data_type"), qty.get("is_nullable")));

        // Three refusals follow: no class numbered E03, two classes numbered E02, and a scheme
        // other than account_event.
        assertEquals("编码为【E03】的会计事件没有配置。详情请查看菜单：财务云-会计事件库-会计事件管理-事件模型", refusal("account_event://E03"));
        assertEquals("编码为【E02】的会计事件有重复配置。详情请查看菜单：财务云-会计事件库-会计事件管理-事件模型", refusal("account_event://E02"));
        assertEquals("全名参数不正确，不支持同步全名为other://E01的加载服务", refusal("other://E01"));

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("number", "EV1");
        // invokeEvent answers a JSON text whose data list holds the id of the ai_event it saved.
        Map<String, Object> answer = (Map<String, Object>) Json.toObject((String) ServiceEventFactory.create("account_event://E01").invokeEvent(params));
        assertEquals(true, answer.get("success"));
        Object id = ((List<Map<String, Object>>) answer.get("data")).get(0).get("id");
        assertEquals("EV1", BusinessDataServiceHelper.loadSingle(id, "ai_event").get("number"));

        DataCopyOutputTest.register();
        params.put("number", "EV2");
        new DataCopyOutput(new DataCopyConsumer(DataCopyOutputTest.scheme("SERVICE", "account_event://E01"))).write(params);
        assertEquals(1, BusinessDataServiceHelper.load("ai_event", "number", new kd.bos.orm.query.QFilter[] {
            new kd.bos.orm.query.QFilter("number", "=", "EV2")}).length);
    }
}
