// Stand-in for the host platform: this is the only server, so a broadcast calls the static method here.
package kd.bos.mq.broadcast;

import java.lang.reflect.Method;

public class BroadcastService {

    public static void broadcastMessageWithApp(String app, String className, String methodName, Object[] params) {
        try {
            for (Method m : Class.forName(className).getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterTypes().length == params.length) {
                    m.invoke(null, params);
                    return;
                }
            }
            throw new NoSuchMethodException(className + "." + methodName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
