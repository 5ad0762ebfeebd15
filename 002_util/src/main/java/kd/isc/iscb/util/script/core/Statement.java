package kd.isc.iscb.util.script.core;

/**
 * The elements of one statement of a script, with the line it starts on.
 */
public class Statement {

    private final int line;
    private final Object[] elements;

    public Statement(int line, Object... elements) {
        this.line = line;
        this.elements = elements;
    }

    public int line() {
        return line;
    }

    public int length() {
        return elements.length;
    }

    public Object get(int index) {
        return elements[index];
    }

    /**
     * A statement of the same kind and line that holds the given elements.
     */
    public Statement reconstruct(Object[] elements) {
        return new Statement(line, elements);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object e : elements) {
            sb.append(sb.length() == 0 ? "" : " ").append(e);
        }
        return sb.toString();
    }
}
