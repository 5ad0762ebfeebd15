/*
 * Runs one data comparison execution as a scheduled job, keyed by its execution id. run takes a
 * distributed lock on that id. The lock holder loads the execution record, builds a runner, moves
 * the task to starting, runs it, and writes the final job-instance state (COMPLETE, TERMINATED or
 * FAILED). A caller that cannot get the lock marks the task waiting and resubmits itself 15
 * seconds later. The runner's counter feeds the progress and summary methods, which return empty
 * or placeholder values until init has created the runner.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.datacomp.factory.DataCompFactory;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.util.IProgressRefresher;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompThread implements Job {
	private DynamicObject execution;
	private long executionId;
	private DataCompRunner runner;
	/**
	 * Passed with the id to DataCompTaskState.setStarting and setWaiting; it becomes W once
	 * setWaiting succeeds, so a rescheduled run of this same object passes W.
	 */
	private String state = "C";
	private String number = "";
	private String title;
	public static final DataCompFactory FACTORY = new DataCompFactory();

	/**
	 * The execution id as text, returned by getParam and used in getTitle.
	 */
	private String param;
	

	public DataCompThread(long executionId, String title) {
		this.executionId = executionId;
		param = String.valueOf(executionId);
		this.title = title;
	}

	public DataCompThread(long executionId) {
		this(executionId, ResManager.loadKDString("数据对比", "DataCompThread_0", "isc-iscb-platform-core"));
	}

	@Override
	public String refreshProgress() {
		Counter counter = getCounter();
		if (counter != null) {
			int successCount = counter.getSuccess_count();
			int failedCount = counter.getFailed_count();
			int notExistCount = counter.getNot_exist_count();
			int completed_count = successCount + failedCount + notExistCount;
			int total_count = counter.getTotal_count();
			int count = completed_count;
			// With compensation on, completed rows are halved while comparing; once completed
			// equals total, compensation counts are added. For example, total 100 and completed 60
			// gives 30/100, while completed 100 with 20 compensation rows, 5 succeeded and 1
			// failed gives 106/120.
			if (runner.getParam().isFlag()) {// 开启了补偿动作
				count = completed_count / 2;
				if (completed_count == total_count) {// 对比已结束，进入补偿
					total_count += counter.getSyn_total_count();
					count = completed_count + counter.getSyn_err_count() + counter.getSyn_suc_count();
				}
			}
			return count + "/" + total_count;
		}
		return "";
	}

	/**
	 * Returns null until init has built the runner, which callers treat as no progress yet.
	 */
	private Counter getCounter() {
		if (runner == null) {
			return null;
		}
		return runner.getParam().getCounter();
	}

	@Override
	public String getJobSummary() {
		Counter counter = getCounter();
		if (counter == null) {
			return "";
		}
		int srcTotal = counter.getTotal_count();
		int noExist = counter.getNot_exist_count();
		int noUpdate = counter.getNot_update_count();

		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("源单行数： ", "DataCompThread_1", "isc-iscb-platform-core"))
				.append(srcTotal).append("; ");
		sb.append(ResManager.loadKDString("目标单缺失行数：", "DataCompThread_3", "isc-iscb-platform-core"))
				.append(noExist).append("; ");
		sb.append(ResManager.loadKDString("目标单未更新行数：", "DataCompThread_4", "isc-iscb-platform-core"))
				.append(noUpdate).append(". ").append("\r\n");

		// runner is non-null here because a non-null counter came from it.
		if (runner.getParam().isFlag()) {// 补偿动作
			int syn_total_count = counter.getSyn_total_count();
			int syn_suc_count = counter.getSyn_suc_count();
			int syn_err_count = counter.getSyn_err_count();
			sb.append(ResManager.loadKDString("补偿行数： ", "DataCompThread_6", "isc-iscb-platform-core"))
					.append(syn_total_count).append("; ");
			sb.append(ResManager.loadKDString("补偿成功行数：", "DataCompThread_7", "isc-iscb-platform-core"))
					.append(syn_suc_count).append("; ");
			sb.append(ResManager.loadKDString("补偿失败行数：", "DataCompThread_8", "isc-iscb-platform-core"))
					.append(syn_err_count).append(". ");
		}
		return sb.toString();
	}

	@Override
	public Progress getRealtimeProgress() {
		Counter counter = getCounter();
		if (counter==null) {
			// Before the runner exists, this reports 0 out of a placeholder total of 10000.
			return new Progress(10000, 0,ResManager.loadKDString("数据对比进行中...", "DataCompThread_10", "isc-iscb-platform-core"));
		}
		int successCount = counter.getSuccess_count();
		int failedCount = counter.getFailed_count();
		int notExistCount = counter.getNot_exist_count();
		int completed_count = successCount + failedCount + notExistCount;
		int total_count = counter.getTotal_count();
		// 查询进度，补偿
		String desc = ResManager.loadKDString("数据对比进行中...", "DataCompThread_10", "isc-iscb-platform-core");
		int count = completed_count;
		if (runner.getParam().isFlag()) {// 开启了补偿动作
			count = completed_count / 2;
			if (completed_count == total_count) {// 对比已结束，进入补偿
				desc = ResManager.loadKDString("数据补偿进行中...", "DataCompThread_11", "isc-iscb-platform-core");
				total_count += counter.getSyn_total_count();
				count = completed_count + counter.getSyn_err_count() + counter.getSyn_suc_count();
			}
		}
		// A zero total is replaced by the same 10000 placeholder used before the runner exists.
		return new Progress(total_count == 0 ? 10000 : total_count, count, desc);
	}

	@Override
	public String getParam() {
		return param;
	}

	@Override
	public String getTitle() {
		return String.format(ResManager.loadKDString("数据对比_%s", "DataCompThread_16", "isc-iscb-platform-core"), param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}
	
	/**
	 * Sets only the id and param: the refresher is not stored, and title stays null.
	 */
	public DataCompThread(long taskId, IProgressRefresher refresher) {
		executionId = taskId;
		param = String.valueOf(executionId);
	}

	@Override
	public void run() {
		// The lock path contains the execution id, so concurrent runs of the same execution
		// contend for one lock; try-with-resources releases it after either branch.
		try (DLock lock = DLock.create("/isc/iscb/data_comp/" + executionId).fastMode()) {
			if (lock.tryLock()) {
				doDataComp();
			} else {
				delay();
			}
		}
	}
	
	/**
	 * Writes the state and a remark trimmed to 255 characters into the job instance row, on its
	 * own connection that is closed in finally.
	 */
	private void setParsed(long id, String state, String remark) {
		String sql = "UPDATE t_isc_job_inst SET fstate=?, fremark=? WHERE fid=?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, Arrays.asList(new Object[] { state, StringUtil.trim(remark, 255), id }),
					Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT));

		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * init must come first because doJob needs the runner. A TaskCancelException records
	 * TERMINATED with no further handling, while any other error records FAILED and also marks the
	 * task failed. Both cases rethrow, so the caller still sees the error.
	 */
	private void doDataComp() {
		try {
			init();
			doJob();
			setParsed(executionId, "COMPLETE", ResManager.loadKDString("对比完成。。。", "DataCompThread_13", "isc-iscb-platform-core"));
		} catch (Throwable e) {
			if (e instanceof TaskCancelException) {
				setParsed(executionId, "TERMINATED", ResManager.loadKDString("对比撤销。。。", "DataCompThread_14", "isc-iscb-platform-core"));
			} else {
				setParsed(executionId, "FAILED", ResManager.loadKDString("对比失败。。。", "DataCompThread_15", "isc-iscb-platform-core"));
				handleUnexpectedError(e);
			}
			throw e;
		}
	}

	private void doJob() {
		// If setStarting rejects the transition, nothing runs but doDataComp still records
		// COMPLETE.
		if (DataCompTaskState.setStarting(executionId, state)) {
			execute();
		}
	}

	/**
	 * Errors here are handled rather than thrown, so a failed wait or reschedule does not escape
	 * run.
	 */
	private void delay() {
		try {
			if (setWaiting()) {
				reschedule();
			}
		} catch (Throwable e) {
			handleUnexpectedError(e);
		}
	}

	private void handleUnexpectedError(Throwable e) {
		logger.warn("data_comp_exection_unexpected_failure. id=" + executionId + ", number=" + number, e);
		// If the direct state change returns false, setFailed is tried again on a separately
		// scheduled light task.
		if (!DataCompTaskState.setFailed(executionId)) {
			asyncTrySetFailed(executionId, execution, e);
		}
	}

	private void execute() {
		// The DataCompTaskState task is submitted before runner.run, so it is scheduled while the
		// comparison is in progress.
		ScheduleManager.submit(new DataCompTaskState(runner), 2);
		try {
			runner.run();
			DataCompTask.setSuccess(runner.getParam());
		} catch (Throwable error) {
			// Saves the error log and marks the run failed, then rethrows so doDataComp also
			// records FAILED.
			errorHandle(execution, runner, error);
			throw error;
		}
	}

	private void init() {
		// Loads the execution only once, so a repeat run of this object reuses the existing runner
		// and its counter.
		if (runner == null) {
			execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_comp_exe");
			number = execution.getString("number");
			runner = new DataCompRunner(execution);
		}
	}

	private void errorHandle(DynamicObject execution, DataCompRunner runner, Throwable error) {
		DataCompTask.saveErrorLog(runner.getParam(), error, null, null,null, null);
		DataCompTask.setFailed(runner.getParam(), error, true);
	}

	private static void asyncTrySetFailed(final long executionId, final DynamicObject execution, final Throwable error) {
		ScheduleManager.submit(new LightTask() {
			@Override
			public void run() {
				DataCompTaskState.setFailed(executionId);
			}

			@Override
			public String getId() {
				return id;
			}

			// Each submitted task gets its own random UUID as its id.
			private String id = UUID.randomUUID().toString();
		}, 3);
	}

	private void reschedule() {
		// Resubmits this same job 15000 ms, that is 15 seconds, from now.
		long scheduledTime = System.currentTimeMillis() + 15000;
		JobEngine.submit(this, new Timestamp(scheduledTime));
	}

	private boolean setWaiting() {
		if (DataCompTaskState.setWaiting(executionId, state)) {
			state = "W";
			return true;
		}
		return false;
	}

	private static Log logger = LogFactory.getLog(DataCompThread.class);

	@Override
	public String toString() {
		// Shows the execution number once init has loaded it, and the raw id before that.
		return D.s(execution == null ? executionId : execution.get("number"));
	}

	public String getId() {
		return String.valueOf(executionId);
	}

    public long getExecutionId() {
        return executionId;
    }


}
