package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * The text cut to at most maxLength characters; null stays null.
     */
    public static String trim(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        return s.substring(0, maxLength);
    }

    /**
     * The error with its stack trace, as printed.
     */
    public static String toString(Throwable e) {
        if (e == null) {
            return null;
        }
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * The messages of the error and of each of its causes, one a line.
     */
    public static String getCascadeMessage(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(t.getClass().getName()).append(": ").append(t.getMessage());
        }
        return sb.toString();
    }
}
