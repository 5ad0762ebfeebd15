/*
 * Parsed finally clause; analyze returns the block itself, which Util.eval runs because a Block is
 * an Evaluator.
 */
package kd.isc.iscb.util.script.feature.control.err;

import kd.isc.iscb.util.script.statement.Block;

/**
 * The "finally { ... }" part of a statement.
 */
public class FinallyPart {

    private final Block body;

    public FinallyPart(Block body) {
        this.body = body;
    }

    Object analyze() {
        return body;
    }

    @Override
    public String toString() {
        return "finally" + body;
    }
}
