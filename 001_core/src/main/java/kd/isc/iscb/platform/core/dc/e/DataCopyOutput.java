/*
 * Writes the rows of a data copy run to a target writer that is chosen lazily from the consumer
 * settings: a message queue, a handler class, a script, a batch or row table writer, a business
 * object writer or a service writer. write calls prepare, which builds the writer once under the
 * object lock, and then hands each row to the writer. When the cause chain reports a deadlock, the
 * write is retried with a random wait. Creation time, write time and the JSON byte size of each
 * row go to the consumer counter. commit, rollback and dispose pass through to the writer once it
 * exists.
 */
package kd.isc.iscb.platform.core.dc.e;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectWriter;

public class DataCopyOutput {
    private DataCopyConsumer param;
    /**
     * Null until prepare builds it, unless it was passed to the constructor, in which case prepare
     * never builds one.
     */
    private volatile ObjectWriter<Map<String, Object>> writer;
    private IscRuntimeInfo info = IscRuntimeInfo.get();
    /**
     * Set only inside createWriter and cleared again for queue targets, so write totals and
     * failures reach the runtime info only for non-queue writers built here, never for a writer
     * passed to the constructor.
     */
    private volatile boolean needsRPC = false;

    public DataCopyOutput(DataCopyConsumer param) {
        this(param, null);
    }

    public DataCopyOutput(DataCopyConsumer param, ObjectWriter<Map<String, Object>> writer) {
        this.param = param;
        this.writer = writer;
    }

    public void write(Map<String, Object> data) {
        this.prepare();
        long beforeWriteTick = System.currentTimeMillis();
        try {
            writeAndIncCounter(data);
        } finally {
            // These run in finally, so load time and bytes are counted even when the write fails.
            // The byte count is the UTF-8 length of the whole row as JSON; for example {"a":1}
            // adds 7.
            this.param.getCounter().incLoadTime(System.currentTimeMillis() - beforeWriteTick);
            this.param.getCounter().incLoadBytes(JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8).length);
        }
    }

    private void writeAndIncCounter(Map<String, Object> data) {
        try {
            writeAndHandleDeadLock(data);
        } catch (Throwable e) {
            // The failure is counted and then rethrown unchanged, so the caller still sees the
            // original error.
            if (needsRPC) {
                info.incDataCopyWriteFailedCount();
            }
            throw e;
        } finally {
            if (needsRPC) {
                info.incDataCopyWriteTotalCount();
            }
        }
    }

    /**
     * Shared by all instances; it only spreads out the retry waits.
     */
    private static Random rnd = new Random();

    private void writeAndHandleDeadLock(Map<String, Object> data) {
        int count = 0;
        while (true) {
            try {
                writer.write(data);
                return;
            } catch (Exception e) {
                // 遇到死锁时随机等待后重试，最多重试3次
                if (isDeadLock(e)) {
                    // count grows only on deadlocks. A row is written at most four times: three
                    // deadlocks give three waits of 500 to 5499 ms each, and a fourth deadlock is
                    // rethrown.
                    if (++count <= 3) {
                        D.sleep(rnd.nextInt(5000) + 500);
                        continue;
                    }
                }
                // Any other exception, or a deadlock after the third retry, leaves the loop at
                // once.
                throw e;
            }
        }
    }

    /**
     * Walks the cause chain looking for a deadlock message. The set stops the walk on a cyclic
     * chain. A link without a message is passed over, so a deeper cause can still match.
     */
    private boolean isDeadLock(Exception e) {
        HashSet<Throwable> errors = new HashSet<Throwable>(16);
        Throwable err = e;
        while (err != null) {
            if (!errors.add(err)) return false;
            String message = err.getMessage();
            if (message != null && message.contains("Deadlock found")) return true;
            err = err.getCause();
        }
        return false;
    }


    /**
     * Synchronized so that concurrent callers build a single writer. The volatile writer lets
     * later calls see it and return early. Load time is charged only when a writer is actually
     * created.
     */
    public synchronized void prepare() {
        if (this.writer != null) {
            return;
        }
        long beforeWriteTick = System.currentTimeMillis();
        try {
            createWriter();
        } finally {
            param.getCounter().incLoadTime(System.currentTimeMillis() - beforeWriteTick);
        }
    }

    private void createWriter() {
        // If the chosen branch throws, needsRPC stays true and writer stays null, so the next
        // write tries to create it again.
        needsRPC = true;
        // The first matching branch wins. For example, a batch-mode configuration that also has a
        // target script gets a script writer, not DataBatchWriter.
        if (this.param.targetToMQ()) {
            writer = prepareMQueueWriter();
            needsRPC = false;
        } else if (this.param.getTargetDataHandler() != null) {
            writer = prepareDataHandlerWriter();
        } else if (this.param.getTargetDataScript() != null) {
            writer = prepareTargetScriptWriter();
        } else if (this.param.isBatchMode()) {
            writer = new DataBatchWriter(param);
        } else if (this.param.targetIsTable()) {
            writer = new DataRowWriter(param);
        } else if (this.param.targetIsEntity()) {
            writer = prepareBizObjectWriter();
        } else if (this.param.targetIsService()) {
            writer = prepareServiceWriter();
        } else {
            // The message shows the "type" value of the target schema.
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持目标单类型（%s)，可以通过配置目标处理类或处理脚本来使用该类型目标单",
                    "DataCopyOutput_9", "isc-iscb-platform-core", new Object[0]), this.param.getTargetSchema().get("type")));
        }
    }

    private ObjectWriter<Map<String, Object>> prepareMQueueWriter() {
        // Queue output rejects rollback-on-error mode; MQS targets get MMQueueWriter and other
        // queues get MQueueWriter.
        if (!this.param.isRollbackOnError()) {
            if (this.param.targetIsMQS()) {
                return new MMQueueWriter(this.param);
            }
            return new MQueueWriter(this.param);
        }
        throw new UnsupportedOperationException(ResManager.loadKDString("消息队列输出暂不支持单事务模式。",
                "DataCopyOutput_2", "isc-iscb-platform-core", new Object[0]));
    }

    private AbstractWriter prepareTargetScriptWriter() {
        if (!this.param.isRollbackOnError()) {
            if (this.param.isBatchMode()) {
                return new DataBatchScriptWriter(this.param);
            }
            return new TargetScriptWriter(this.param);
        }
        throw new UnsupportedOperationException(ResManager.loadKDString("数据处理脚本不支持单事务模式。",
                "DataCopyOutput_3", "isc-iscb-platform-core", new Object[0]));
    }

    private ServiceWriter prepareServiceWriter() {
        // The entry-table check comes first, so a service target with entry tables reports the
        // mixing error even when rollback-on-error is also set.
        if (this.param.getTargetEntryTables().size() == 0) {
            if (!this.param.isRollbackOnError()) {
                return new ServiceWriter(this.param);
            }
            throw new UnsupportedOperationException(ResManager.loadKDString("目标单是服务时不支持单个事务模式。",
                    "DataCopyOutput_4", "isc-iscb-platform-core", new Object[0]));
        }
        throw new UnsupportedOperationException(ResManager.loadKDString("目标单不支持服务与分录表混用！",
                "DataCopyOutput_5", "isc-iscb-platform-core", new Object[0]));
    }

    private DataHandlerWriter prepareDataHandlerWriter() {
        if (!this.param.isRollbackOnError()) {
            return new DataHandlerWriter(this.param);
        }
        throw new UnsupportedOperationException(ResManager.loadKDString("数据处理类不支持单个事务模式。",
                "DataCopyOutput_6", "isc-iscb-platform-core", new Object[0]));
    }

    private ObjectWriter<Map<String, Object>> prepareBizObjectWriter() {
        if (this.param.getTargetEntryTables().size() == 0) {
            if (!this.param.isRollbackOnError()) {
                // With no entry tables and no rollback-on-error, the entity writer is the batch
                // one when the consumer supports batch business actions, and the single-object one
                // otherwise.
                if (this.param.supportsBizBatchAction()) {
                    return new BizBatchWriter(this.param);
                }
                return new BizObjectWriter(this.param);
            }
            throw new UnsupportedOperationException(ResManager.loadKDString("目标单是实体时不支持单个事务模式。",
                    "DataCopyOutput_7", "isc-iscb-platform-core", new Object[0]));
        }
        throw new UnsupportedOperationException(ResManager.loadKDString("目标单不支持单据对象与分录表混用！",
                "DataCopyOutput_8", "isc-iscb-platform-core", new Object[0]));
    }

    public synchronized void commit() {
        // No-op when no writer was ever created, that is, when neither write nor prepare ran.
        if (this.writer == null) {
            return;
        }
        this.writer.commit();
    }

    public synchronized boolean rollback(Throwable error) {
        if (this.writer == null) {
            // Reports true when there is no writer to roll back.
            return true;
        }
        return this.writer.rollback(error);
    }

    public synchronized void dispose() {
        DbUtil.close(this.writer);
    }

}
