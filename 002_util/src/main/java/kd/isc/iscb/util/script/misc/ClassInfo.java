/*
 * Opens the archive file that a "jar:" URL refers to, as a ZipFile.
 */
package kd.isc.iscb.util.script.misc;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipFile;

public final class ClassInfo {

    private ClassInfo() {
    }

    /**
     * The archive that a "jar:file:...!/..." URL points into.
     */
    public static ZipFile getZipFile(String url) throws IOException {
        int end = url.indexOf("!/");
        if (!url.startsWith("jar:") || end < 0) {
            throw new IOException("not in an archive: " + url);
        }
        try {
            // Drops the "jar:" prefix and everything from "!/" on, so
            // "jar:file:/a/b.jar!/c/D.class" becomes "file:/a/b.jar"; the caller owns the returned
            // ZipFile and must close it.
            return new ZipFile(new File(new URI(url.substring(4, end))));
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
