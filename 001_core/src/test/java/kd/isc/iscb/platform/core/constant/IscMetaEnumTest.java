/*
 * Checks how IscMetaEnum turns a record into the number, name, schemaid and desc map it describes
 * after an operation. It covers the default mapping and the fallback to default_meta for an
 * unknown or null entity name. It covers the reload of a record passed with only its id, so that a
 * referenced message queue supplies number and name. It also covers the mutex description that a
 * save produces and a delete does not.
 */
package kd.isc.iscb.platform.core.constant;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscMetaEnumTest {

    /**
     * Only the operation key is set; the tests pass save or delete to see which operation adds a
     * desc.
     */
    private static final AfterOperationArgs SAVE = new AfterOperationArgs("save");

    @BeforeClass
    public static void setUp() {
        EntityMetadataCache.register(new MainEntityType("isc_data_comp", "Data comparison", "number", "name"));
        EntityMetadataCache.register(new MainEntityType("isc_job_mutex", "Job mutex", "number", "name", "max_threads", "scope"));
        EntityMetadataCache.register(new MainEntityType("isc_message_queue", "Queue", "number", "name"));
        EntityMetadataCache.register(new MainEntityType("isc_mq_data_received", "Received", "message_queue:isc_message_queue"));
    }

    private static DynamicObject obj(String entity, Object... values) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Builds the expected map, where schemaid is the record's id rather than its number.
     */
    private static Map<String, Object> expected(Object number, Object name, Object schemaId, Object desc) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("number", number);
        map.put("name", name);
        map.put("schemaid", schemaId);
        map.put("desc", desc);
        return map;
    }

    @Test
    public void defaultMappingAndUnknownTypes() {
        IscMetaEnum meta = IscMetaEnum.getMeta("isc_data_comp");
        // Under the default mapping, desc is an empty string rather than null.
        assertEquals(expected("C1", "Comp", 5L, ""), meta.getProperties(obj("isc_data_comp", "id", 5L, "number", "C1", "name", "Comp"), SAVE));
        assertEquals(IscMetaEnum.default_meta, IscMetaEnum.getMeta("isc_nothing"));
        assertEquals(IscMetaEnum.default_meta, IscMetaEnum.getMeta(null));
    }

    @Test
    public void reloadsTheRecordAndReadsItsReference() {
        DynamicObject queue = obj("isc_message_queue", "number", "Q1", "name", "Orders");
        SaveServiceHelper.save(new DynamicObject[] {queue});
        DynamicObject received = obj("isc_mq_data_received", "message_queue", queue);
        SaveServiceHelper.save(new DynamicObject[] {received});
        // The passed record holds only the id, so Q1 and Orders can come only from reloading the
        // saved record and following its message_queue reference.
        DynamicObject passed = obj("isc_mq_data_received", "id", received.getPkValue());
        assertEquals(expected("Q1", "Orders", received.getPkValue(), ""), IscMetaEnum.isc_mq_data_received.getProperties(passed, SAVE));
    }

    @Test
    public void saveDescribesTheMutex() {
        DynamicObject mutex = obj("isc_job_mutex", "id", 9L, "number", "M1", "name", "Mutex", "max_threads", 4, "scope", "s1");
        // A save describes max_threads and scope on two lines, while a delete of the same record
        // leaves desc empty.
        assertEquals(expected("M1", "Mutex", 9L, "最大线程数：4\n范围：s1"), IscMetaEnum.getMeta("isc_job_mutex").getProperties(mutex, SAVE));
        assertEquals(expected("M1", "Mutex", 9L, ""), IscMetaEnum.isc_job_mutex.getProperties(mutex, new AfterOperationArgs("delete")));
    }
}
