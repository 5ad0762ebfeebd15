package kd.isc.iscb.util.script.misc;

public final class SystemContext {

    private SystemContext() {
    }

    /**
     * Whether this is a production environment: the setting ISC_PROC_ENV, from a system property
     * first, then from an environment variable; false when unset.
     */
    public static boolean isProcEnv() {
        String s = System.getProperty("ISC_PROC_ENV");
        if (s == null) {
            s = System.getenv("ISC_PROC_ENV");
        }
        return "true".equalsIgnoreCase(s);
    }
}
