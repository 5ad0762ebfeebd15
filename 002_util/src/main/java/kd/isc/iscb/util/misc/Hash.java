package kd.isc.iscb.util.misc;

import kd.isc.iscb.util.script.encoding.Murmur;

/**
 * Hashes for ids and names, handed on to MurmurHash3.
 */
public final class Hash {

    private Hash() {
    }

    public static String mur32(String text) {
        return Murmur.calc32(text);
    }

    public static long mur64(byte[] data) {
        return Murmur.calc(data);
    }
}
