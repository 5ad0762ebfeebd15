package kd.isc.iscb.platform.core.datacomp.param;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The counts of a data comparison. Each compared source row counts once as success, failed (its
 * comparison raised an error) or not existing in the target; a successfully compared row whose
 * target is outdated or different also counts as not updated. The syn counts are those of the
 * compensation.
 */
public class Counter {

    final AtomicInteger total = new AtomicInteger();
    final AtomicInteger success = new AtomicInteger();
    final AtomicInteger failed = new AtomicInteger();
    final AtomicInteger notExist = new AtomicInteger();
    final AtomicInteger notUpdate = new AtomicInteger();
    final AtomicInteger synTotal = new AtomicInteger();
    final AtomicInteger synSuc = new AtomicInteger();
    final AtomicInteger synErr = new AtomicInteger();

    public int getTotal_count() {
        return total.get();
    }

    public int getSuccess_count() {
        return success.get();
    }

    public int getFailed_count() {
        return failed.get();
    }

    public int getNot_exist_count() {
        return notExist.get();
    }

    public int getNot_update_count() {
        return notUpdate.get();
    }

    public int getSyn_total_count() {
        return synTotal.get();
    }

    public int getSyn_suc_count() {
        return synSuc.get();
    }

    public int getSyn_err_count() {
        return synErr.get();
    }

    public void setTotal(int count) {
        total.set(count);
    }

    public void setSynTotal(int count) {
        synTotal.set(count);
    }

    public void incSuccess() {
        success.incrementAndGet();
    }

    public void incFailed() {
        failed.incrementAndGet();
    }

    public void incNotExist() {
        notExist.incrementAndGet();
    }

    public void incNotUpdate() {
        notUpdate.incrementAndGet();
    }

    public void incSynSuc() {
        synSuc.incrementAndGet();
    }

    public void incSynErr() {
        synErr.incrementAndGet();
    }
}
