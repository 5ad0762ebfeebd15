package kd.isc.iscb.util.script.feature.control.err;

import kd.isc.iscb.util.script.statement.Block;

/**
 * The "try { ... }" part of a statement, until TryCatchFinallyAnalyzer joins it with its catch and
 * finally.
 */
public class TryPart {

    private final Block body;

    public TryPart(Block body) {
        this.body = body;
    }

    Object analyze() {
        return body;
    }

    @Override
    public String toString() {
        return "try" + body;
    }
}
