// Stand-in for the maker's com.reve.utils.bytearray.ByteArray, which no registry serves: a
// plain byte buffer with the window the project reads and writes.
package com.reve.utils.bytearray;

public class ByteArray {
    public byte[] data;
    public int offset;
    public int length;

    public ByteArray(int size) {
        data = new byte[size];
    }
}
