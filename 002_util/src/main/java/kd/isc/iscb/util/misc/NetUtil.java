package kd.isc.iscb.util.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.isc.iscb.util.dt.D;

public final class NetUtil {

    private NetUtil() {
    }

    /**
     * The rest of the stream as UTF-8 text; the stream stays open.
     */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), D.UTF_8);
    }
}
