/*
 * Runs a script body while holding a named lock. eval resolves the body and rejects the call if
 * this thread already holds a script lock. It then evaluates the lock key and the timeout,
 * acquires the lock, and records the key in the thread-local held_lock while the body runs.
 * Cleanup runs in reverse order, so a thread holds at most one such lock at a time and nested
 * synchronized blocks fail instead of deadlocking.
 */
package kd.isc.iscb.util.script.feature.control.advanced;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.LockFactory;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.Evaluator;

final class SynchronizedEvaluator extends DebuggableContainer implements Evaluator {

    /**
     * Both fields hold unevaluated script expressions, which are evaluated again on every eval
     * call.
     */
    private final Object lock;
    private final Object timeout;

    SynchronizedEvaluator(Object lock, Object timeout, Object body, int line) {
        super(body, line);
        this.lock = lock;
        this.timeout = timeout;
    }

    public Object eval(ScriptContext ctx) {
        Object body = super.getBody(ctx);
        // The check runs before the key is evaluated, so a nested synchronized block fails at
        // once, whatever key it names.
        checkThreadLock();
        String s = getLockString(lock, ctx);
        int t = getTimeout(timeout, ctx);
        return run(body, ctx, s, t);
    }

    private void checkThreadLock() {
        String key = Synchronized.held_lock.get();
        if (key != null) {
            throw new IscBizException(
                    String.format(ResManager.loadKDString("当前线程已持有锁（%s），不允许再次申请锁以防死锁！", "SynchronizedEvaluator_6",
                            "isc-iscb-util", new Object[0]), key));
        }
    }

    private String getLockString(Object lock, ScriptContext ctx) {
        String s = D.s(Util.eval(ctx, lock));
        if (s == null) {
            throw new IscBizException(
                    String.format(ResManager.loadKDString("锁标识（%s）是空值！", "SynchronizedEvaluator_7", "isc-iscb-util",
                            new Object[0]), lock));
        }
        return s;
    }

    private int getTimeout(Object timeout, ScriptContext ctx) {
        // The evaluated value is converted with D.i, and zero or a negative value, for example 0,
        // is rejected.
        int t = D.i(Util.eval(ctx, timeout));
        if (t <= 0) {
            throw new IscBizException(
                    String.format(ResManager.loadKDString("超时设置（%s）不大于0！", "SynchronizedEvaluator_8", "isc-iscb-util",
                            new Object[0]), timeout));
        }
        return t;
    }

    private Object run(Object body, ScriptContext ctx, String key, int timeout) {
        LockFactory.Lock lock = LockFactory.INSTANCE.get().getLock(key);
        try {
            return tryRunWithLock(ctx, key, timeout, lock, body);
        } finally {
            // close runs in finally, so the lock object is closed whether tryLock failed, the body
            // threw, or the body returned normally.
            lock.close();
        }
    }

    private Object tryRunWithLock(ScriptContext ctx, String key, int timeout, LockFactory.Lock lock, Object body) {
        // When tryLock returns false, the body never runs and LOCK_TIMEOUT is raised with the
        // timeout and the key.
        if (lock.tryLock(timeout)) {
            try {
                return runWithLock(ctx, lock, key, body);
            } finally {
                lock.unLock();
            }
        } else {
            throw CommonError.LOCK_TIMEOUT.create("" + timeout, key);
        }
    }

    private Object runWithLock(ScriptContext ctx, LockFactory.Lock lock, String key, Object body) {
        try {
            // The key is removed in finally, so the thread can take another lock afterwards even
            // when the body throws.
            Synchronized.held_lock.set(key);
            return Util.eval(ctx, body);
        } finally {
            Synchronized.held_lock.remove();
        }
    }

    @Override
    public String toString() {
        // Shows the unevaluated lock expression, not the key it evaluates to.
        return "synchronized(" + lock + ")" + super.directGetBody();
    }
}
