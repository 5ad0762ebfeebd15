/*
 * Data copy writer for service targets: it creates one service event per writer from the target's
 * full name and passes each record map to it as it is.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.self.serviceEvent.ServiceEvent;
import kd.isc.iscb.platform.core.connector.self.serviceEvent.ServiceEventFactory;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;

/**
 * Hands each record to the service of the target's full name.
 */
public class ServiceWriter extends AbstractWriter {

    private final ServiceEvent service;

    public ServiceWriter(DataCopyConsumer param) {
        super(param);
        service = ServiceEventFactory.create(param.getTargetFullName());
    }

    @Override
    public void write(Map<String, Object> data) {
        service.invokeEvent(data);
    }
}
