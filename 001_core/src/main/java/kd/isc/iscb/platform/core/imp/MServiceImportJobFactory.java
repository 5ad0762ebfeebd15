/*
 * Restores an MServiceImportJob, passing it the stored title and param unchanged.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class MServiceImportJobFactory implements JobFactory {

    @Override
    public Job restore(String title, String param) {
        return new MServiceImportJob(title, param);
    }
}
