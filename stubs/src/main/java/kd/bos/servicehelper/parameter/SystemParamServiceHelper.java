// Stand-in for the host platform: an application parameter is the setting of its name.
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;
import kd.bos.stub.Settings;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return Settings.get(key, null);
    }
}
