package kd.isc.iscb.util.misc;

import java.math.BigInteger;

import kd.isc.iscb.util.dt.D;

/**
 * Plain RSA, without padding.
 */
public final class Rsa {

    private Rsa() {
    }

    /**
     * The UTF-8 text of the signature (hex digits) raised to the public exponent modulo the
     * modulus; the key is "modulus,exponent" in decimal. Null when the signature is not hex.
     */
    public static String decrypt(String sign, String key) {
        String[] parts = key.split(",");
        BigInteger c;
        try {
            c = new BigInteger(sign.trim(), 16);
        } catch (RuntimeException e) {
            return null;
        }
        byte[] bytes = c.modPow(new BigInteger(parts[1].trim()), new BigInteger(parts[0].trim())).toByteArray();
        int start = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        return new String(bytes, start, bytes.length - start, D.UTF_8);
    }
}
