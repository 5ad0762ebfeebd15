/*
 * Replays data copy execution log records by id as a job, one record at a time. Each record is
 * loaded from isc_data_copy_exec_log. Records with a source data tag are retried through
 * ExecutionLogRetry, and the others are marked omitted through DataCopyTask. Success, omitted and
 * failed counts sit in atomic counters and feed the summary and the progress texts. A failure that
 * is not a HandledException is written back to its log and remembered, and after every id has been
 * processed it is rethrown so that the job ends with an error.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.misc.StringUtil;

public class ExecutionLogRedoJob implements Job {

	public final static JobFactory FACTORY = new ExecutionLogRedoJobFactory();
	private static Log logger = LogFactory.getLog(ExecutionLogRedoJob.class);

	private List<Object> logIds;
	private transient AtomicInteger success = new AtomicInteger(0);
	private transient AtomicInteger failed = new AtomicInteger(0);
    private transient AtomicInteger omitted = new AtomicInteger(0);
	/**
	 * Taken from the judgefields column of the record now in hand and shown by
	 * getRealtimeProgress. It is overwritten for each record and keeps the last value after run
	 * ends.
	 */
	private transient volatile String judgefields;
    /**
     * Only the latest unhandled failure is kept; each new one overwrites the earlier.
     */
    private Throwable error;

	public ExecutionLogRedoJob(List<Object> logIds) {
        this.logIds = logIds;
    }

    @Override
	public String getParam() {
		return ExecutionLogRedoJobFactory.getParam(logIds);
	}

	@Override
	public String getTitle() {
		return String.format(ResManager.loadKDString("日志重做（%s）", "ExecutionLogRedoJob_11", "isc-iscb-platform-core", new Object[0]), logIds.size());
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

    /**
     * 逐条重做日志，没有数据来源标记的日志直接忽略
     */
    @Override
    public void run() {
		for (Object id : logIds) {
			// Cancellation is checked before each record, so a cancel takes effect between records
			// and never inside a retry.
			SignalManager.checkCancelSignal();
			DynamicObject log = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_exec_log");
			judgefields = D.s(log.getString("judgefields"));
			if (D.s(log.get("source_data_tag")) != null) {
				retry(log);
			} else {
				omit(log);
			}
		}
        // Thrown only after the whole list is done, so one failing record does not stop the rest.
        if (error != null) {
            throw D.e(error);
        }
    }

	private void omit(DynamicObject log) {
		DataCopyTask.omitLog(log);
		omitted.incrementAndGet();
	}

	private void retry(DynamicObject log) {
		try {
			ExecutionLogRetry.execute(log);
			success.incrementAndGet();
		} catch (Throwable e) {
			failed.incrementAndGet();
			logger.error("日志重试执行出错：" + StringUtil.getCascadeMessage(e), e);
			// A HandledException is counted and logged, but it is neither written back to the log
			// nor rethrown.
			if (!(e instanceof HandledException)) {
				error = e;
				DataCopyTask.updateLog(log, e);
			}
		}
	}
	
	@Override
	public String getJobSummary() {
		StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("本次处理了 ", "ExecutionLogRedoJob_1", "isc-iscb-platform-core", new Object[0])).append(logIds.size())
				.append(ResManager.loadKDString(" 条日志，其中：", "ExecutionLogRedoJob_2", "isc-iscb-platform-core", new Object[0]));
		appendStat(sb);
		return sb.toString();
	}

	private void appendStat(StringBuilder sb) {
        if (success.get() > 0) {
            sb.append(ResManager.loadKDString("成功 ", "ExecutionLogRedoJob_3", "isc-iscb-platform-core", new Object[0])).append(success)
						.append(ResManager.loadKDString("条，", "ExecutionLogRedoJob_4", "isc-iscb-platform-core", new Object[0]));
        }
        if (omitted.get() > 0) {
            sb.append(ResManager.loadKDString("忽略 ", "ExecutionLogRedoJob_5", "isc-iscb-platform-core", new Object[0])).append(omitted)
                    .append(ResManager.loadKDString("条，", "ExecutionLogRedoJob_4", "isc-iscb-platform-core", new Object[0]));
        }
        if (failed.get() > 0) {
            sb.append(ResManager.loadKDString("失败 ", "ExecutionLogRedoJob_6", "isc-iscb-platform-core", new Object[0])).append(failed)
						.append(ResManager.loadKDString("条，", "ExecutionLogRedoJob_4", "isc-iscb-platform-core", new Object[0]));
        }
        // Swaps the trailing separator of the last appended count for a full stop, for example "成功
        // 3条，失败 1条。". When all three counts are zero, it trims the last character of the text
        // before it instead.
        sb.deleteCharAt(sb.length() - 1).append('。');
	}	
	
	@Override
	public String refreshProgress() {
		StringBuilder sb = new StringBuilder();
        // Processed count over total, e.g. 4/10.
        sb.append(getCount()).append('/').append(logIds.size())
                .append(ResManager.loadKDString("，其中：", "ExecutionLogRedoJob_7", "isc-iscb-platform-core", new Object[0]));
		appendStat(sb);
		return sb.toString();
	}

	private int getCount() {
		return success.get() + omitted.get() + failed.get();
	}

	@Override
	public Progress getRealtimeProgress() {
		StringBuilder sb = new StringBuilder();
        if (judgefields != null) {
            sb.append(ResManager.loadKDString("正在处理：", "ExecutionLogRedoJob_8", "isc-iscb-platform-core", new Object[0])).append(judgefields).append("...\r\n");
        }
        sb.append(ResManager.loadKDString("已处理 ", "ExecutionLogRedoJob_9", "isc-iscb-platform-core", new Object[0])).append(getCount())
                .append(ResManager.loadKDString("条，其中：", "ExecutionLogRedoJob_10", "isc-iscb-platform-core", new Object[0]));
		appendStat(sb);
		// Built from the total number of ids and the count processed so far.
		return new Progress(logIds.size(), getCount(), sb.toString());
	}

}
