// Stand-in for the host platform's licence server. It always refuses: no connection is licensed and no
// licence is unused.
package kd.bos.stub;

public final class LicenseServer {

    private LicenseServer() {
    }

    public static boolean isLicensed(String tenantId, String accountId, long connectionId) {
        return false;
    }

    public static int getUnusedLicenseCount(String tenantId) {
        return 0;
    }
}
