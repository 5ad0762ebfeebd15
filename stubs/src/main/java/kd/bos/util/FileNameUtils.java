// Stand-in for the host platform: the path of an uploaded file, its parts joined by '/'.
package kd.bos.util;

public class FileNameUtils {

    public static String getImageFileName(String tenantId, String accountId, String app, String entity, Object id, String fileName) {
        return tenantId + "/" + accountId + "/" + app + "/" + entity + "/" + id + "/" + fileName;
    }
}
