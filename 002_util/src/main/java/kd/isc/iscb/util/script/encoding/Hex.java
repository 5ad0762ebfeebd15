package kd.isc.iscb.util.script.encoding;

public final class Hex {

    private Hex() {
    }

    /**
     * Whether the text is a non-empty run of the digits 0 to 9.
     */
    public static boolean isNumber(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }
}
