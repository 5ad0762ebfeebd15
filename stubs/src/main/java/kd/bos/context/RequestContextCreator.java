// Stand-in for the host platform: makes a request context the current thread's.
package kd.bos.context;

public class RequestContextCreator {

    public static void restoreForMQ(RequestContext ctx) {
        RequestContext.set(ctx);
    }
}
