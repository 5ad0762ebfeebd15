package kd.isc.iscb.util.script.core;

import javax.script.ScriptException;

/**
 * A keyword: it analyzes the statement it stands in into what runs it.
 */
public interface Constructor {

    String name();

    StatementBuilder getStatementBuilder();

    LiteralBuilder getLiteralBuilder();

    Object analyze(Statement statement, Position pos) throws ScriptException;

    /**
     * Where the keyword stands in its statement; its operands follow it.
     */
    final class Position {

        private final int index;

        public Position(int index) {
            this.index = index;
        }

        /**
         * The i-th operand after the keyword.
         */
        public Object getOperand(Statement statement, int i) {
            return statement.get(index + 1 + i);
        }

        @Override
        public String toString() {
            return String.valueOf(index);
        }
    }
}
