/*
 * Rebuilds an UpdateCloudWhiteListJob from its stored title and parameter, handing both unchanged
 * to its constructor.
 */
package kd.isc.iscb.platform.core.license;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class UpdateCloudWhiteListJobFactory implements JobFactory {

    @Override
    public Job restore(String title, String param) {
        return new UpdateCloudWhiteListJob(title, param);
    }
}
