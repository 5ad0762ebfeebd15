/*
 * Checks NetSpeedTestUtil.speedTest against one database link record saved through the entity
 * store. For the saved link's id the result must succeed, and its message must report five 512KB
 * reads followed by the total time, the average time and an average speed. An id with no link must
 * fail with the error prefix.
 */
package kd.isc.iscb.platform.core.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.network.CheckResult;

public class NetSpeedTestUtilTest {

    @Test
    public void readsFiveTimes512KbThroughALinkedConnection() {
        // The request context is restored before any metadata is registered or saved, so the save
        // and the speed test both run inside it.
        RequestContextCreator.restoreForMQ(ContextUtil.createRequestContext("A1", "T1", "U1", "U1"));
        EntityMetadataCache.register(new MainEntityType("isc_database_link", "Database link", "number", "name", "type", "url", "user", "password"));
        EntityMetadataCache.register(new MainEntityType("isc_mq_server", "MQ server", "number", "name", "type"));
        DynamicObject link = new DynamicObject(EntityMetadataCache.getDataEntityType("isc_database_link"));
        link.set("number", "DB01");
        link.set("name", "Remote");
        link.set("type", "H2");
        link.set("url", "jdbc:h2:mem:remote");
        SaveServiceHelper.save(new DynamicObject[] {link});
        long id = (Long) link.getPkValue();

        CheckResult result = NetSpeedTestUtil.speedTest(id);
        assertTrue(result.getMessage(), result.isSuccess());
        String m = result.getMessage();
        // The (?s) flag lets the dots match across the CRLF line breaks, so a speed such as
        // 1.5MB/s or 900B/s must end the whole message.
        assertTrue(m, m.startsWith("连接配置[Remote]网速测试：\r\n第 1 次获取512KB数据，耗时：") && m.contains("第 5 次获取512KB数据")
                && m.contains("总耗时：") && m.contains("平均耗时：") && m.matches("(?s).*平均网速：[0-9.]+[KMG]?B/s"));

        // Only one link is saved in this test, so id + 1000 names no link and the lookup fails.
        CheckResult unknown = NetSpeedTestUtil.speedTest(id + 1000);
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage().startsWith("连接配置网速测试异常："));
    }
}
