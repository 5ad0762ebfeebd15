// Stand-in for the host platform: the file services.
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService IMAGE = new FileService();

    public static FileService getImageFileService() {
        return IMAGE;
    }
}
