/*
 * Schedules itself when the class loads. After each run it resubmits with the tenant property
 * isc_job_coordinate_interval, or 5 when that is unreadable or not positive. notifyOtherServer
 * records a job's mutex under the current account and tenant. run swaps that map out through
 * takeMutexes and broadcasts one mqNotifyJobLoader message per account. The handler wakes the
 * local JobLoader only when JobMutex.isExecutableOnThisServer accepts the ids. The shared static
 * map is touched only inside synchronized methods. mqSstartImmediately is a second broadcast entry
 * that restores one job by id.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

/**
 * Gathers job mutex ids per account and on each interval broadcasts them, so that servers able to
 * run those jobs wake their JobLoader; on each interval it also wakes this server's JobLoader.
 */
public class JobCoordinator implements DaemonTask {
	private String id = UUID.randomUUID().toString();
	/**
	 * Keyed by account id, and each value pairs the tenant id with the mutex ids gathered since
	 * the last run. takeMutexes replaces the map instead of clearing it, so run loops over a map
	 * no other thread writes.
	 */
	private static Map<String, Pair<String, Set<Long>>> mutexes = new HashMap<String, Pair<String, Set<Long>>>();
	static {
		// Loading the class starts the cycle, and every later submission comes from run's finally
		// block.
		ScheduleManager.submit(new JobCoordinator(), 5);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		try {
			// Jobs that have become due, or whose mutex has a free slot again, are loaded here.
			JobLoader.notify(System.currentTimeMillis());
			for (Map.Entry<String, Pair<String, Set<Long>>> e : takeMutexes().entrySet()) {
				String account = e.getKey();
				String tenant = e.getValue().getKey();
				Set<Long> mutexIds = e.getValue().getValue();
				Object[] params = new Object[] {account, tenant, mutexIds};
				String clazz = JobCoordinator.class.getName();
				BroadcastService.broadcastMessageWithApp("iscb", clazz, "mqNotifyJobLoader", params);
			}
		} finally {
			// Resubmitting in finally keeps the cycle going even when notify or a broadcast
			// throws.
			ScheduleManager.submit(this, getInterval());
		}
	}

	private int getInterval() {
		int interval;
		try {
			// Any Throwable from reading or converting the property falls back to 5. A value such
			// as "0" or "-3" also ends as 5 below.
			interval = D.i(ContextUtil.getTenantProperty("isc_job_coordinate_interval"));
		} catch (Throwable e) {
			interval = 5;
		}
		return interval <= 0 ? 5 : interval;
	}

	// MQ入口方法
	public static void mqNotifyJobLoader(String account, String tenant, Set<Long> mutexIds) {
		// The task is submitted with a context built from the broadcast's account and tenant, so
		// JobMutex and JobLoader run under that account.
		final RequestContext ctx = ContextUtil.createRequestContext(account, tenant);
		ScheduleManager.submit(new DaemonTask() {
			private String id = UUID.randomUUID().toString();
			@Override
			public String getId() {
				return id;
			}
			@Override
			public void run() {
				if (JobMutex.isExecutableOnThisServer(mutexIds)) {
					JobLoader.notify(System.currentTimeMillis());
				}
			}
		}, ctx, 1);
	}

	private static synchronized Map<String, Pair<String, Set<Long>>> takeMutexes() {
		Map<String, Pair<String, Set<Long>>> current = mutexes;
		// On an idle interval no new map is allocated, and the shared one stays in place.
		if (current.isEmpty()) {
			return Collections.emptyMap();
		}
		mutexes = new HashMap<String, Pair<String, Set<Long>>>();
		return current;
	}

	static synchronized void notifyOtherServer(Job job) {
		RequestContext ctx = RequestContext.get();
		String account = ctx.getAccountId();
		Pair<String, Set<Long>> p = mutexes.get(account);
		if (p == null) {
			p = new Pair<String, Set<Long>>(ctx.getTenantId(), new HashSet<Long>());
			mutexes.put(account, p);
		}
		// The HashSet collapses duplicates, so many jobs sharing one mutex send that id once per
		// interval.
		p.getValue().add(job.getMutex());
	}
	
	private static synchronized void clear() {
		mutexes.clear();
	}
	
	// MQ入口方法：按jobId恢复任务，可在本服务器执行时直接入队
	public static void mqSstartImmediately(String tenant,String account,String userId, String userName, long jobId) {
        RequestContext ctx = ContextUtil.createRequestContext(account, tenant, userId, userName);
        RequestContextCreator.restoreForMQ(ctx);
        Job job = JobLoader.restore(jobId);
        // Unlike mqNotifyJobLoader, this runs on the receiving thread and enqueues the restored
        // job directly instead of waking the loader.
        if (JobMutex.isExecutableOnThisServer(job)) {
            JobLoader.enqueueDirectly(jobId, job);
        }
    }
}
