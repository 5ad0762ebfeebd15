/*
 * Checks white-list handling. registerTypes sets up the context and the entities each resource
 * type needs. check compares the id, hash and description computed for an object with values
 * rebuilt from its type, id, number, name and a type-specific feature, so each feature string
 * shows which fields of that type enter the hash. Further tests cover state refresh, the
 * preparation of entries for import, and a cloud job that imports entries served from a local
 * file.
 */
package kd.isc.iscb.platform.core.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.CloudApiServer;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobEngineTest;
import kd.isc.iscb.platform.core.job.JobLoader;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.script.encoding.Murmur;

public class IscWhiteListUtilTest {

    /**
     * Also used by IscLicenseUtilTest; it must run before any save or load of these entities.
     */
    static void registerTypes() {
        RequestContextCreator.restoreForMQ(ContextUtil.createRequestContext("A1", "T1", "U1", "U1"));
        EntityMetadataCache.register(new MainEntityType("isc_white_list", "White list", "type", "spk", "number", "name", "hash",
                "sign", "state", "description"));
        EntityMetadataCache.register(new MainEntityType("isc_res_entry", "Resource", "res_ref:isc_apic_webapi"));
        EntityMetadataCache.register(new MainEntityType("isc_data_source", "Data source", "number", "name"));
        // Each row holds an entity name followed by its extra properties; number and name are put
        // in front of every one.
        String[][] types = {{"isc_apic_script", "resources:isc_res_entry[]"}, {"isc_service_flow", "init_mode", "resources:isc_res_entry[]"},
            {"isc_metadata_schema", "group:isc_data_source", "full_name"}, {"isc_data_copy", "source_schema:isc_metadata_schema",
                "target_schema:isc_metadata_schema"}, {"isc_apic_for_external_api", "group:isc_data_source", "service"},
            {"isc_apic_webapi", "group:isc_data_source", "method", "url_prefix", "url_path"}};
        for (String[] t : types) {
            // Room for number and name plus the extras after the entity name: isc_apic_webapi's
            // row of 5 has 4 extras, giving 6 properties.
            String[] properties = new String[t.length + 1];
            properties[0] = "number";
            properties[1] = "name";
            System.arraycopy(t, 1, properties, 2, t.length - 1);
            EntityMetadataCache.register(new MainEntityType(t[0], t[0], properties));
        }
    }

    /**
     * Saves through IscLicenseUtilTest.save and loads the object back as stored.
     */
    private static DynamicObject load(String entity, Object... values) {
        return BusinessDataServiceHelper.loadSingle(IscLicenseUtilTest.save(entity, values), entity);
    }

    /**
     * The expected id is the absolute Murmur value of the id, a comma, a space and the type. The
     * hash is the upper-cased calc32 of type, id, N1 and Name joined by full-width commas, with
     * the feature appended as given, each feature starting with its own separator. So every object
     * checked here must be saved with number N1 and name Name.
     */
    private static void check(DynamicObject o, String feature, String description) {
        String type = o.getDataEntityType().getName();
        Object id = o.getPkValue();
        Map<String, String> item = IscWhiteListUtil.getWhiteListInfo(o);
        assertEquals(String.valueOf(Math.abs(Murmur.calc((id + ", " + type).getBytes(StandardCharsets.UTF_8)))), item.get("fid"));
        assertEquals(Murmur.calc32(type + "，" + id + "，N1，Name" + feature).toUpperCase(Locale.ENGLISH), item.get("fhash"));
        assertEquals(description, item.get("fdescription"));
    }

    @Test
    public void eachResourceTypeHasItsFeatureAndDescription() {
        registerTypes();
        DynamicObject source = load("isc_data_source", "number", "DS", "name", "Source");
        DynamicObject schema = load("isc_metadata_schema", "number", "N1", "name", "Name", "group", source, "full_name", "a.b");
        DynamicObject api = load("isc_apic_webapi", "number", "N1", "name", "Name", "group", source, "method", "GET", "url_prefix",
                "http://h", "url_path", "/p");
        // The entry is not saved on its own; it is added to the script's resources so the script
        // depends on the API.
        DynamicObject entry = new DynamicObject(EntityMetadataCache.getDataEntityType("isc_res_entry"));
        entry.set("res_ref", api);
        DynamicObject script = load("isc_apic_script", "number", "N1", "name", "Name");
        script.getDynamicObjectCollection("resources").add(entry);
        DynamicObject flow = load("isc_service_flow", "number", "N1", "name", "Name", "init_mode", "auto");

        // A script's feature lists its dependencies' ids, each followed by a comma, after a
        // full-width semicolon, and its description lists their names.
        check(script, "；" + api.getPkValue() + ",", "；依赖：Name; ");
        // A flow adds its init mode to the feature, and with no resources its description shows no
        // dependency.
        check(flow, "，auto；", "启动方式：auto；依赖：无");
        check(schema, "，" + source.getPkValue() + "，a.b", "数据源：Source，全名：a.b");
        // The unset target schema shows as null in both the feature and the description.
        check(load("isc_data_copy", "number", "N1", "name", "Name", "source_schema", schema), "，" + schema.getPkValue() + "，null",
                "源对象：Name，目标对象：null");
        // This API has no group, so the data source shows as null.
        check(load("isc_apic_for_external_api", "number", "N1", "name", "Name", "service", "svc"), "，null，svc", "数据源：null，接口标识：svc");
        check(api, "，" + source.getPkValue() + "，GET，http://h，/p", "数据源：Source，请求方式：GET，URL前缀：http://h，URL路径：/p");
    }

    @Test
    public void statesAreRefreshedAndEntriesPreparedForImport() {
        registerTypes();
        // Saved without method or URL, so its feature holds nulls; the hash used below is read
        // back from getWhiteListInfo, so that does not matter.
        DynamicObject api = load("isc_apic_webapi", "number", "W1", "name", "Web API");
        String hash = IscWhiteListUtil.getWhiteListInfo(api).get("fhash");
        // No entry has been saved yet, so the state is INVALID.
        assertEquals("INVALID", IscWhiteListUtil.getState("isc_apic_webapi", (Long) api.getPkValue(), hash, "1f2e3d", api));
        long entry = IscLicenseUtilTest.save("isc_white_list", "type", "isc_apic_webapi", "spk", String.valueOf(api.getPkValue()),
                "hash", hash, "sign", "1f2e3d", "state", "NORMAL");
        // refreshState returns true when it changes the stored state: NORMAL becomes INVALID, and
        // a second call changes nothing and returns false.
        assertTrue(IscWhiteListUtil.refreshState(entry));
        assertEquals("INVALID", BusinessDataServiceHelper.loadSingle(entry, "isc_white_list").get("state"));
        assertFalse(IscWhiteListUtil.refreshState(entry));

        // importPreCheckData fills the map with the existing entry's id and entity name and sets
        // the state to a space character, not a string.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", String.valueOf(entry));
        assertTrue(IscWhiteListUtil.importPreCheckData(map));
        assertEquals(entry, map.get("$id"));
        assertEquals("isc_white_list", map.get("$entityname"));
        assertEquals(' ', map.get("state"));
    }

    @Test
    public void theCloudJobImportsEachPageUntilAnEmptyOne() throws Exception {
        registerTypes();
        Path file = Files.createTempFile("white-list", ".json");
        StringBuilder json = new StringBuilder("[");
        // 101 valid entries with ids 9001 to 9101 and spk 101 to 201, then one whose id is not a
        // number, make 102 in all with one failure.
        for (int i = 1; i <= 101; i++) {
            json.append(String.format("{\"id\":%d,\"type\":\"isc_apic_webapi\",\"spk\":\"%d\",\"name\":\"W%d\",\"hash\":\"0\",\"sign\":\"1\"},",
                    9000 + i, 100 + i, i));
        }
        json.append("{\"id\":\"x\",\"name\":\"Bad\"}]");
        Files.write(file, json.toString().getBytes(StandardCharsets.UTF_8));
        // The URL returned by the server that serves the file is set as ISC_CLOUD_API_URL for the
        // job.
        System.setProperty("ISC_CLOUD_API_URL", CloudApiServer.start(file));

        UpdateCloudWhiteListJob job = new UpdateCloudWhiteListJob("White list", "");
        long id = JobEngine.submit(job, new Timestamp(System.currentTimeMillis()));
        JobLoader.notify(System.currentTimeMillis());
        assertEquals("COMPLETE", JobEngineTest.waitForEnd(id, 10000));
        assertEquals("云环境白名单总数：102；\n当前环境更新成功：101；\n失败：1", JobEngineTest.row(id).get("fsummary"));
        assertEquals("W101", BusinessDataServiceHelper.loadSingle(9101L, "isc_white_list").get("name"));
        // Completed also counts the failed entry: 102, not 101.
        assertEquals(102, job.getRealtimeProgress().getCompleted());
        // The progress text names Bad, the entry that failed.
        assertEquals("云资源更新：白名单（Bad)", job.refreshProgress());
    }
}
