/*
 * Folds a TryPart and the CatchPart and/or FinallyPart right after it into one
 * TryCatchFinallyEvaluator. It takes the first TryPart and searches after it for catch and
 * finally, stopping at the next TryPart. It then checks that the parts sit directly in try, catch,
 * finally order and analyzes each one. When other elements surround the group, the statement is
 * rebuilt with the evaluator in place of the group and analyzed again, so each pass folds one
 * group until no TryPart is left.
 */
package kd.isc.iscb.util.script.feature.control.err;

import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.core.Analyzer;
import kd.isc.iscb.util.script.core.Statement;

public class TryCatchFinallyAnalyzer implements Analyzer {

    @Override
    public Object analyze(Statement statement) throws ScriptException {
        int tryIndex = findTryPart(statement);
        if (tryIndex < 0) {
            // With no TryPart left, the statement is returned unchanged, which also ends the
            // recursion.
            return statement;
        }
        int catchIndex = findCatchPart(statement, tryIndex);
        int finallyIndex = findFinallyPart(statement, tryIndex);
        checkIndex(tryIndex, catchIndex, finallyIndex);
        Object tryPart = ((TryPart)statement.get(tryIndex)).analyze();
        // A missing catch or finally is passed to the evaluator as null.
        CatchEvaluator catchPart = (catchIndex < 0 ? null : ((CatchPart)statement.get(catchIndex)).analyze());
        Object finallyPart = (finallyIndex < 0 ? null : ((FinallyPart)statement.get(finallyIndex)).analyze());
        TryCatchFinallyEvaluator e = new TryCatchFinallyEvaluator(tryPart, catchPart, finallyPart);
        // The direct return applies when the try starts the statement and its last part, catch
        // or finally, ends it.
        if (tryIndex == 0 && Math.max(catchIndex, finallyIndex) == statement.length() - 1) {
            return e;
        }
        // For example, [x, try, catch, y] has tryIndex 1, catchIndex 2 and finallyIndex -1, so it
        // becomes [x, e, y] and is analyzed again for further try groups.
        Object[] buffer = copyElements(statement, tryIndex, catchIndex, finallyIndex, e);
        return analyze(statement.reconstruct(buffer));
    }
    
    private void checkIndex(int tryIndex, int catchIndex, int finallyIndex) throws ScriptException {
        // At least one of catch or finally must exist, and each part present must sit right after
        // the one before it, so try, finally needs finallyIndex == tryIndex + 1.
        if (catchIndex < 0) {
            if (finallyIndex < 0) {
                throw new ScriptException(ResManager.loadKDString("try没有对应的catch或finally！", "TryCatchFinallyAnalyzer_0", "isc-iscb-util", new Object[0]));
            }
            if (finallyIndex != tryIndex + 1) {
                throw new ScriptException(ResManager.loadKDString("finally不在try之后！", "TryCatchFinallyAnalyzer_1", "isc-iscb-util", new Object[0]));
            }
        } else {
            if (catchIndex != tryIndex + 1) {
                throw new ScriptException(ResManager.loadKDString("catch不在try之后！", "TryCatchFinallyAnalyzer_2", "isc-iscb-util", new Object[0]));
            }
            if (finallyIndex >= 0 && finallyIndex != catchIndex + 1) {
                throw new ScriptException(ResManager.loadKDString("finally不在catch之后！", "TryCatchFinallyAnalyzer_3", "isc-iscb-util", new Object[0]));
            }
        }
    }

    private Object[] copyElements(Statement statement, int tryIndex, int catchIndex, int finallyIndex, TryCatchFinallyEvaluator e) {
        int last = Math.max(finallyIndex, catchIndex);
        // The group spans tryIndex to last and shrinks to one slot, giving n - (last - tryIndex +
        // 1) + 1 = n - last + tryIndex; for [x, try, catch, y] that is 4 - 2 + 1 = 3.
        Object[] buffer = new Object[statement.length() - last + tryIndex];
        for (int i = 0; i < tryIndex; i++) {
            buffer[i] = statement.get(i);
        }
        buffer[tryIndex] = e;
        int i = last + 1;
        int j = tryIndex + 1;
        while (i < statement.length()) {
            buffer[j] = statement.get(i);
            i++;
            j++;
        }
        return buffer;
    }

    private int findTryPart(Statement statement) {
        for (int i = 0; i < statement.length(); i++) {
            if (statement.get(i) instanceof TryPart) {
                return i;
            }
        }
        return -1;
    }

    private int findCatchPart(Statement statement, int tryIndex) {
        // The search stops at a later TryPart, so a catch that belongs to another try is never
        // claimed.
        for (int i = tryIndex + 1; i < statement.length(); i++) {
            Object e = statement.get(i);
            if (e instanceof CatchPart) {
                return i;
            }
            if (e instanceof TryPart) {
                return -1;
            }
        }
        return -1;
    }

    private int findFinallyPart(Statement statement, int tryIndex) {
        for (int i = tryIndex + 1; i < statement.length(); i++) {
            Object e = statement.get(i);
            if (e instanceof FinallyPart) {
                return i;
            }
            // As with catch, a finally found after a later TryPart is left for that try's own
            // pass.
            if (e instanceof TryPart) {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public int priority() {
        return -3;
    }

}
