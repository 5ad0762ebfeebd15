/*
 * Runs one-shot delayed tasks on a shared pool of eight daemon threads named isc-schedule-N. Each
 * run installs the given request context and logs any failure instead of propagating it. It then
 * clears the context and the interrupt flag, so the next task on that pool thread inherits
 * neither.
 */
package kd.isc.iscb.platform.core.task;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs tasks after a delay on one scheduled executor, each under a request context.
 */
public class ScheduleManager {

    private static final Log LOGGER = LogFactory.getLog(ScheduleManager.class);

    private static final AtomicInteger THREADS = new AtomicInteger();

    private static final ScheduledExecutorService EXECUTOR = new ScheduledThreadPoolExecutor(8, r -> {
        Thread t = new Thread(r, "isc-schedule-" + THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    /**
     * Runs the task under the submitter's request context.
     */
    public static void submit(Runnable task, int seconds) {
        // The context is captured here on the calling thread, because RequestContext.get() would
        // otherwise be read on the pool thread at run time.
        submit(task, RequestContext.get(), seconds);
    }

    public static void submit(Runnable task, RequestContext ctx, int seconds) {
        EXECUTOR.schedule(() -> {
            RequestContextCreator.restoreForMQ(ctx);
            try {
                task.run();
            } catch (Throwable e) {
                LOGGER.error("task failed: " + task, e);
            } finally {
                RequestContextCreator.restoreForMQ(null);
                // Clearing the interrupt flag means a cancel aimed at this task, which
                // SignalManager detects through Thread.interrupted, cannot hit the next task run
                // on the same thread.
                Thread.interrupted();
            }
        }, seconds, TimeUnit.SECONDS);
    }
}
