package kd.isc.iscb.platform.core.job;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;

/**
 * The isc_job_mutex records: a mutex's jobs run only on the servers named in its scope (all when
 * it is empty), and at most max_threads of them at once (no limit when 0).
 */
public class JobMutex {

    public static boolean isExecutableOnThisServer(Set<Long> mutexIds) {
        for (Long id : mutexIds) {
            if (isExecutable(id)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isExecutableOnThisServer(Job job) {
        return isExecutable(job.getMutex());
    }

    private static boolean isExecutable(long mutexId) {
        DynamicObject mutex = mutexId == 0 ? null : BusinessDataServiceHelper.loadSingle(mutexId, "isc_job_mutex");
        if (mutex == null) {
            return true;
        }
        String scope = D.s(mutex.get("scope"));
        if (scope != null && !Arrays.asList(scope.trim().split("\\s*,\\s*")).contains(getServerName())) {
            return false;
        }
        int maxThreads = D.i(mutex.get("max_threads"));
        return maxThreads <= 0 || JobLoader.countRunning(mutexId) < maxThreads;
    }

    /**
     * This server's name: the setting ISC_SERVER_NAME; "localhost" when unset.
     */
    private static String getServerName() {
        String name = ContextUtil.getTenantProperty("ISC_SERVER_NAME");
        return name == null ? "localhost" : name;
    }
}
