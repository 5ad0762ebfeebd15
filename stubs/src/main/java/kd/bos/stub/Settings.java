// Stand-in for the host platform: its settings, read from a system property first, then from an environment
// variable of the same name.
package kd.bos.stub;

public final class Settings {

    private Settings() {
    }

    public static String get(String name, String defaultValue) {
        String value = System.getProperty(name);
        if (value == null) {
            value = System.getenv(name);
        }
        return value == null ? defaultValue : value;
    }
}
