/*
 * Parsed catch clause holding the bound name and its block; analyze turns it into a CatchEvaluator
 * sharing both, for TryCatchFinallyEvaluator.
 */
package kd.isc.iscb.util.script.feature.control.err;

import kd.isc.iscb.util.script.statement.Block;

/**
 * The "catch (name) { ... }" part of a statement.
 */
public class CatchPart {

    private final String name;
    private final Block body;

    public CatchPart(String name, Block body) {
        this.name = name;
        this.body = body;
    }

    CatchEvaluator analyze() {
        return new CatchEvaluator(name, body);
    }

    @Override
    public String toString() {
        return "catch(" + name + ")" + body;
    }
}
