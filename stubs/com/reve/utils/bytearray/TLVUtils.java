// Stand-in for the maker's com.reve.utils.bytearray.TLVUtils, which no registry serves: writes
// one attribute as a 2-byte type, a 2-byte value length and the value.
package com.reve.utils.bytearray;

import java.nio.charset.StandardCharsets;

public class TLVUtils {

    /**
     * A null string is written as an empty value.
     */
    public static int appendAttribute(byte[] data, int index, int type, String value) {
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        return appendAttribute(data, index, type, bytes, 0, bytes.length);
    }

    public static int appendAttribute(byte[] data, int index, int type, byte[] value, int offset, int length) {
        index = ByteArrayUtil.putValue(data, index, type, 2);
        index = ByteArrayUtil.putValue(data, index, length, 2);
        if (length > 0) {
            System.arraycopy(value, offset, data, index, length);
        }
        return index + length;
    }

    public static int appendAttribute(byte[] data, int index, int type, long value, int len) {
        index = ByteArrayUtil.putValue(data, index, type, 2);
        index = ByteArrayUtil.putValue(data, index, len, 2);
        return ByteArrayUtil.putValue(data, index, value, len);
    }
}
