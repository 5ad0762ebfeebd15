/*
 * Computes MurmurHash3 with seed 0: calc32 hashes UTF-8 text to a 32-bit value printed as 8 hex
 * digits, and calc hashes bytes with the x64 128-bit variant and returns its first 64 bits. Both
 * read whole blocks little-endian, fold in the leftover tail bytes, mix in the length and end with
 * an avalanche step.
 */
package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;

/**
 * MurmurHash3: the 32-bit hash of text (x86_32) and the 64-bit hash of bytes (the first half of
 * x64_128), both with seed 0.
 */
public final class Murmur {

    private Murmur() {
    }

    /**
     * The 32-bit hash of the text's UTF-8 bytes, as 8 hex digits.
     */
    public static String calc32(CharSequence text) {
        byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
        int h = 0;
        // Number of bytes in whole 4-byte blocks; for 7 bytes n is 4 and 3 tail bytes remain.
        int n = data.length / 4 * 4;
        for (int i = 0; i < n; i += 4) {
            int k = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | (data[i + 3] & 0xff) << 24;
            h ^= mix32(k);
            h = Integer.rotateLeft(h, 13) * 5 + 0xe6546b64;
        }
        int k = 0;
        // The tail is read backwards so the first tail byte lands in the lowest bits, as
        // little-endian order needs.
        for (int i = data.length - 1; i >= n; i--) {
            k = k << 8 | (data[i] & 0xff);
        }
        // An empty tail mixes nothing, so an empty string only goes through the length step and
        // the finalizer.
        h ^= data.length > n ? mix32(k) : 0;
        h ^= data.length;
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return String.format("%08x", h);
    }

    private static int mix32(int k) {
        return Integer.rotateLeft(k * 0xcc9e2d51, 15) * 0x1b873593;
    }

    private static final long C1 = 0x87c37b91114253d5L;
    private static final long C2 = 0x4cf5ad432745937fL;

    /**
     * The 64-bit hash of the bytes.
     */
    public static long calc(byte[] data) {
        long h1 = 0;
        long h2 = 0;
        // Number of bytes in whole 16-byte blocks; for 21 bytes n is 16 and tail indexes 16 to 20
        // all go to k1.
        int n = data.length / 16 * 16;
        for (int i = 0; i < n; i += 16) {
            h1 ^= mixK1(getLong(data, i));
            h1 = Long.rotateLeft(h1, 27) + h2;
            h1 = h1 * 5 + 0x52dce729;
            h2 ^= mixK2(getLong(data, i + 8));
            h2 = Long.rotateLeft(h2, 31) + h1;
            h2 = h2 * 5 + 0x38495ab5;
        }
        long k1 = 0;
        long k2 = 0;
        for (int i = data.length - 1; i >= n; i--) {
            // Tail bytes at offsets 8 to 15 feed k2, and the first 8 feed k1.
            if (i - n >= 8) {
                k2 = k2 << 8 | (data[i] & 0xffL);
            } else {
                k1 = k1 << 8 | (data[i] & 0xffL);
            }
        }
        // k2 is mixed only when the tail is longer than 8 bytes.
        h2 ^= data.length - n > 8 ? mixK2(k2) : 0;
        h1 ^= data.length > n ? mixK1(k1) : 0;
        h1 ^= data.length;
        h2 ^= data.length;
        h1 += h2;
        h2 += h1;
        h1 = fmix64(h1);
        h2 = fmix64(h2);
        // After both halves are finalized, their sum is the first 64 bits of the 128-bit result.
        return h1 + h2;
    }

    /**
     * Reads eight bytes at i as a little-endian long; the byte at the highest index is shifted in
     * first.
     */
    private static long getLong(byte[] data, int i) {
        long v = 0;
        for (int j = 7; j >= 0; j--) {
            v = v << 8 | (data[i + j] & 0xffL);
        }
        return v;
    }

    private static long mixK1(long k) {
        return Long.rotateLeft(k * C1, 31) * C2;
    }

    private static long mixK2(long k) {
        return Long.rotateLeft(k * C2, 33) * C1;
    }

    private static long fmix64(long k) {
        k ^= k >>> 33;
        k *= 0xff51afd7ed558ccdL;
        k ^= k >>> 33;
        k *= 0xc4ceb9fe1a85ec53L;
        k ^= k >>> 33;
        return k;
    }
}
