package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import java.util.List;
import java.util.Map;

/**
 * A service of the platform's own connector that data can be handed to.
 */
public interface ServiceEvent {

    /**
     * The service's schema, then the structs it uses.
     */
    List<Map<String, Object>> getServiceInfo();

    Object invokeEvent(Map<String, Object> params);
}
