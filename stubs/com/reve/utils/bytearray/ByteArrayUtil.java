// Stand-in for the maker's com.reve.utils.bytearray.ByteArrayUtil, which no registry serves:
// big-endian numbers and strings in byte arrays.
package com.reve.utils.bytearray;

import java.nio.charset.StandardCharsets;

public class ByteArrayUtil {

    /**
     * Writes the low len bytes of value, most significant first, and returns index + len.
     */
    public static int putValue(byte[] data, int index, long value, int len) {
        for (int i = len - 1; i >= 0; i--) {
            data[index + i] = (byte) value;
            value >>>= 8;
        }
        return index + len;
    }

    public static int getIntValue(byte[] data, int index, int len) {
        return (int) getLongValue(data, index, len);
    }

    public static long getLongValue(byte[] data, int index, int len) {
        long value = 0;
        for (int i = 0; i < len; i++) {
            value = (value << 8) | (data[index + i] & 0xFF);
        }
        return value;
    }

    public static String getString(byte[] data, int index, int len) {
        return new String(data, index, len, StandardCharsets.UTF_8);
    }
}
