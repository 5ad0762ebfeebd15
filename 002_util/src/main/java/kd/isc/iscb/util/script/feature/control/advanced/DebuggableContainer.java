package kd.isc.iscb.util.script.feature.control.advanced;

/**
 * Holds the body of a keyword statement with the line the statement starts on.
 */
abstract class DebuggableContainer {

    private final Object body;
    private final int line;

    DebuggableContainer(Object body, int line) {
        this.body = body;
        this.line = line;
    }

    /**
     * The body to run in the context.
     */
    protected Object getBody(javax.script.ScriptContext ctx) {
        return body;
    }

    protected Object directGetBody() {
        return body;
    }

    public int line() {
        return line;
    }
}
