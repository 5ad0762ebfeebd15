package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.MessageQueues;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;

/**
 * Publishes each record, as JSON text, to the platform's queue of the target's full name.
 */
public class MQueueWriter extends AbstractWriter {

    public MQueueWriter(DataCopyConsumer param) {
        super(param);
    }

    protected String getServer() {
        return "platform";
    }

    @Override
    public void write(Map<String, Object> data) {
        MessageQueues.publish(getServer(), param.getTargetFullName(), JSON.toJSONString(data));
    }
}
