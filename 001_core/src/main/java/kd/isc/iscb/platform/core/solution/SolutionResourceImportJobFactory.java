/*
 * Restores a solution resource import job from its title alone; the stored param is ignored.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class SolutionResourceImportJobFactory implements JobFactory {

    @Override
    public Job restore(String title, String param) {
        return new SolutionResourceImportJob(title);
    }
}
