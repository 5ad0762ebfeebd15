// Stand-in for the host platform: the organisation tree holds only its root, whose id is the setting
// ISC_ROOT_ORG_ID (1 by default).
package kd.bos.servicehelper.org;

import kd.bos.stub.Settings;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        return Long.parseLong(Settings.get("ISC_ROOT_ORG_ID", "1"));
    }
}
