package kd.isc.iscb.platform.core.dc.e;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.dt.D;

/**
 * Publishes each record to the queue of the target's full name on the scheme's MQ server
 * connection, which needs a licence as every connection does.
 */
public class MMQueueWriter extends MQueueWriter {

    private final DynamicObject server;

    public MMQueueWriter(DataCopyConsumer param) {
        super(param);
        server = param.getTargetMqServer();
        if (!ConnectionManager.hasResLicense() && !IscLicenseUtil.mqHasLicense(D.l(server.getPkValue()))) {
            throw ConnectorError.NO_LICENSE.create(server.getString("name"));
        }
    }

    @Override
    protected String getServer() {
        return server.getString("number");
    }
}
