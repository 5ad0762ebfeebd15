package kd.isc.iscb.platform.core.job;

/**
 * A background job. JobEngine records it in t_isc_job_inst with its factory and param, from which
 * JobLoader restores and runs it once its time has come.
 */
public interface Job extends Runnable {

    String getTitle();

    /**
     * What the job's factory restores the job from.
     */
    String getParam();

    JobFactory getFactory();

    String getJobSummary();

    Progress getRealtimeProgress();

    default String refreshProgress() {
        return null;
    }

    /**
     * The owner of the job, such as the resource it works on; 0 for none.
     */
    default long getOwnerId() {
        return 0L;
    }

    /**
     * The isc_job_mutex record that limits where and how many such jobs run; 0 for none.
     */
    default long getMutex() {
        return 0L;
    }

    /**
     * The id of the job's t_isc_job_inst row; null to have a new one.
     */
    default String getId() {
        return null;
    }

    class Progress {

        private final int total;
        private final int completed;
        private final String description;

        public Progress(int total, int completed, String description) {
            this.total = total;
            this.completed = completed;
            this.description = description;
        }

        public int getTotal() {
            return total;
        }

        public int getCompleted() {
            return completed;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return completed + "/" + total + " " + description;
        }
    }
}
