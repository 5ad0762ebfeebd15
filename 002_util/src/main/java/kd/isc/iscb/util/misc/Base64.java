/*
 * Wraps the JDK's standard Base64 encoder and decoder; decode throws IllegalArgumentException on
 * input that is not Base64.
 */
package kd.isc.iscb.util.misc;

/**
 * Standard Base64 of bytes.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
