/*
 * Holds one connection record's id, number, name and type together with the licence verdict fixed
 * when it was built. Every field is final, so an instance never changes after construction.
 */
package kd.isc.iscb.platform.core.license.n;

/**
 * A connection of an account, and whether the licence server licenses it.
 */
public class ConnectionInfo {

    private final long id;
    private final String number;
    private final String name;
    private final String type;
    private final boolean valid;

    ConnectionInfo(long id, String number, String name, String type, boolean valid) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
        this.valid = valid;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        // Example: name "Src", number "C1", type "db", id 7 and valid true give "Src(C1, db, 7,
        // licensed)".
        return name + "(" + number + ", " + type + ", " + id + (valid ? ", licensed)" : ", not licensed)");
    }
}
