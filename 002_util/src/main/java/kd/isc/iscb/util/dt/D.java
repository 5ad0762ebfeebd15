package kd.isc.iscb.util.dt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Plain conversions of loosely typed values, as scripts and records hand them on.
 */
public final class D {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private D() {
    }

    /**
     * The text of a value; null for null or blank text.
     */
    public static String s(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString();
        return s.trim().length() == 0 ? null : s;
    }

    /**
     * An int; 0 for null or blank text.
     */
    public static int i(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String s = s(value);
        return s == null ? 0 : Integer.parseInt(s.trim());
    }

    /**
     * A long; 0 for null or blank text.
     */
    public static long l(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = s(value);
        return s == null ? 0L : Long.parseLong(s.trim());
    }

    /**
     * A boolean: true for Boolean.TRUE, a non-zero number and the text "true" or "1".
     */
    public static boolean x(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String s = s(value);
        return s != null && ("true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim()));
    }

    /**
     * The error as an unchecked exception, so that callers can write "throw D.e(e)".
     */
    public static RuntimeException e(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new RuntimeException(e);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
