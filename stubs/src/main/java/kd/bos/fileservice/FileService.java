// Stand-in for the host platform: the file service. Files are kept under the folder of the setting
// ISC_FILE_ROOT (default: isc-files in the temporary folder).
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.stub.Settings;

public class FileService {

    /**
     * Writes the file at its path and answers that path; a file already there is kept unless the
     * item asks for a new one, which then gets a free name beside it.
     */
    public String upload(FileItem item) {
        File root = new File(Settings.get("ISC_FILE_ROOT", new File(System.getProperty("java.io.tmpdir"), "isc-files").getPath()));
        String path = item.getPath();
        File file = new File(root, path);
        for (int i = 1; file.exists() && item.isCreateNewFileWhenExists(); i++) {
            path = item.getPath() + "." + i;
            file = new File(root, path);
        }
        try {
            file.getParentFile().mkdirs();
            Files.copy(item.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return path;
    }
}
