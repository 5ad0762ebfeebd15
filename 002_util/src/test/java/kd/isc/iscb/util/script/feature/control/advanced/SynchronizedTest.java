/*
 * Tests the synchronized statement through an evaluator that Synchronized.analyze builds from a
 * key, a timeout in milliseconds and a body. One test runs a body under a lock and checks that
 * held_lock, read through get(), holds the key while the body runs and is null afterwards. Another
 * holds the lock in a second thread so that a short attempt gives up after its timeout. The last
 * checks the refusals for a nested lock, a null key and a timeout of zero.
 */
package kd.isc.iscb.util.script.feature.control.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.junit.Test;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.Constructor.Position;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Statement;

public class SynchronizedTest {

    private final ScriptContext ctx = new SimpleScriptContext();

    /**
     * Puts the three operands in a one-line statement whose first element is the keyword object,
     * and has a fresh Synchronized analyze it from position 0. The cast means analysis must yield
     * an Evaluator.
     */
    private static Evaluator sync(Object key, Object timeout, Object body) {
        Statement s = new Statement(1, new Synchronized(), key, timeout, body);
        return (Evaluator) new Synchronized().analyze(s, new Position(0));
    }

    /**
     * Returns the IscBizException message of an eval that must fail. The return after fail() is
     * never reached, because fail throws AssertionError, which this catch does not take.
     */
    private static String message(Evaluator e, ScriptContext ctx) {
        try {
            e.eval(ctx);
            fail();
            return null;
        } catch (IscBizException ex) {
            return ex.getMessage();
        }
    }

    @Test
    public void runsTheBodyUnderTheNamedLock() {
        // The key operand is itself an evaluator, so the lock name is computed at run time: "k" +
        // 1 gives "k1". The body returns the held key, which shows the lock was taken under that
        // name.
        Evaluator e = sync((Evaluator) c -> "k" + 1, 100, (Evaluator) c -> Synchronized.held_lock.get());
        assertEquals("k1", e.eval(ctx));
        assertNull(Synchronized.held_lock.get());
    }

    @Test
    public void aSecondThreadTimesOut() throws Exception {
        // held makes the main thread wait until the owner is inside the body, so the attempt below
        // surely meets a held lock. release then lets the owner finish well within its own 5 s
        // wait.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread owner = new Thread(() -> sync("k", 5000, (Evaluator) c -> {
            held.countDown();
            try {
                return release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }).eval(new SimpleScriptContext()));
        owner.start();
        assertTrue(held.await(5, TimeUnit.SECONDS));
        // Runs while the owner still holds k, so this attempt gives up after 50 ms. The message is
        // asserted only after the owner is released and joined.
        String m = message(sync("k", 50, "body"), ctx);
        release.countDown();
        owner.join();
        assertEquals("等待锁超时（50毫秒），锁标识：k", m);
        // Once the owner has ended, k is free again and the same short timeout succeeds.
        assertEquals("body", sync("k", 50, "body").eval(ctx));
    }

    @Test
    public void refusesNestedLocksNullKeysAndTimeoutsNotAboveZero() {
        // The inner sync is the outer one's body, so it runs while a is held and is refused before
        // it takes b.
        Evaluator nested = sync("a", 100, sync("b", 100, "inner"));
        assertEquals("当前线程已持有锁（a），不允许再次申请锁以防死锁！", message(nested, ctx));
        assertEquals("锁标识（null）是空值！", message(sync(null, 100, "x"), ctx));
        assertEquals("超时设置（0）不大于0！", message(sync("k", 0, "x"), ctx));
    }
}
