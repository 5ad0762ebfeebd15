/*
 * Analyzes a synchronized statement into a SynchronizedEvaluator that gets the three operands
 * after the keyword (lock key, timeout in milliseconds and body) and the statement's line.
 */
package kd.isc.iscb.util.script.feature.control.advanced;

import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.LiteralBuilder;
import kd.isc.iscb.util.script.core.NotExpression;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.core.StatementBuilder;
import kd.isc.iscb.util.script.core.StatementEnd;
import kd.isc.iscb.util.script.core.StatementStart;

/**
 * synchronized takes a lock key, a timeout in milliseconds and a body.
 */
public class Synchronized implements Constructor, StatementStart, StatementEnd, NotExpression {

    /**
     * The key of the lock the current thread holds, if any.
     */
    static final ThreadLocal<String> held_lock = new ThreadLocal<String>();

    @Override
    public Object analyze(Statement statement, Position pos) {
        // Operands are taken by position, so at least three elements must follow the keyword or
        // Statement.get fails.
        return new SynchronizedEvaluator(pos.getOperand(statement, 0), pos.getOperand(statement, 1),
                pos.getOperand(statement, 2), statement.line());
    }

    /**
     * The keyword text that scripts write; toString returns the same text.
     */
    public String name() {
        return "synchronized";
    }

    public String toString() {
        return name();
    }

    public StatementBuilder getStatementBuilder() {
        return null;
    }

    public LiteralBuilder getLiteralBuilder() {
        return null;
    }
}
