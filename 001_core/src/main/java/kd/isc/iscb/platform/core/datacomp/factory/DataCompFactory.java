/*
 * Rebuilds a data comparison job: param must be a decimal long, passed with the title to a new
 * DataCompThread; other text throws NumberFormatException.
 */
package kd.isc.iscb.platform.core.datacomp.factory;

import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class DataCompFactory implements JobFactory {

    @Override
    public Job restore(String title, String param) {
        return new DataCompThread(Long.parseLong(param), title);
    }
}
