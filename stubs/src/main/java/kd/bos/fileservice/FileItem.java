// Stand-in for the host platform: a file to upload, with its name, path and content.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private final String path;
    private final InputStream in;
    private boolean createNewFileWhenExists;

    public FileItem(String name, String path, InputStream in) {
        this.path = path;
        this.in = in;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return in;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
