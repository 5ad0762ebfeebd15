// Stand-in for the host platform: calls a service of another application. Only the operation web API
// ("OperationWebApi", "save") is served.
package kd.bos.servicehelper;

import kd.bos.stub.OperationWebApi;

public class DispatchServiceHelper {

    public static Object invokeBOSService(String app, String service, String method, Object... args) {
        if ("OperationWebApi".equals(service) && "save".equals(method)) {
            return OperationWebApi.save((String) args[0], (String) args[1]);
        }
        throw new UnsupportedOperationException(app + "." + service + "." + method);
    }
}
