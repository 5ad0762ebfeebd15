/*
 * Hashes a string with MD5 or SHA-256 and returns the digest as Base64 text. encrypt chooses the
 * algorithm by its exact name and gets a fresh MessageDigest. innerDigest then feeds in the UTF-8
 * bytes plus one trailing zero byte before it encodes the result.
 */
package kd.isc.iscb.util.script.encoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;

/**
 * <pre>
 * <b>加密工具类。</b>
 * <b>Encryption tools。</b>
 * </pre>
 */
public class EncryptUtil {

    private static final String MD5 = "MD5";

    private static final String SHA256 = "SHA-256";

    /**
     * 对字符串进行加密。
     * 
     * @param sourceStr
     *            源字符串
     * @return 加密后的字符串。
     */
    public static String encrypt(String sourceStr, String algorithm) {
        // Names are compared exactly and case-sensitively, so "md5" or "SHA256" falls through to
        // the unsupported-algorithm error.
        if (MD5.equals(algorithm)) {
            MessageDigest md = getMd5Instance();
            return innerDigest(sourceStr, md);
        } else if (SHA256.equals(algorithm)) {
            MessageDigest md = getSha256Instance();
            return innerDigest(sourceStr, md);
        } else {
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString("暂不支持加密算法：%s", "EncryptUtil_1", "isc-iscb-util", new Object[0]), algorithm));
        }

    }

    private static String innerDigest(String sourceStr, MessageDigest md) {
        // sourceStr must not be null, because calling getBytes on null throws a
        // NullPointerException.
        md.update(sourceStr.getBytes(D.UTF_8));
        // The zero byte is part of the hashed input, so the result differs from a plain digest of
        // the same string.
        md.update((byte) 0x0);
        byte[] btDigest = md.digest();
        return new String(kd.isc.iscb.util.misc.Base64.encode(btDigest), D.UTF_8);
    }

    private static MessageDigest getMd5Instance() {
        try {
            return MessageDigest.getInstance(MD5);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is wrapped in the common hash-algorithm error, which carries the
            // algorithm name.
            throw CommonError.NO_SUCH_HASH_ALGO.create(e, MD5);
        }
    }

    private static MessageDigest getSha256Instance() {
        try {
            return MessageDigest.getInstance(SHA256);
        } catch (NoSuchAlgorithmException e) {
            throw CommonError.NO_SUCH_HASH_ALGO.create(e, SHA256);
        }
    }
}
