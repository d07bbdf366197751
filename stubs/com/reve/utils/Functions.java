// Stand-in for the maker's com.reve.utils.Functions, which no registry serves: blocking reads of
// an exact byte count.
package com.reve.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class Functions {

    /**
     * Reads exactly length bytes. A socket timeout reaches the caller as the stream's
     * SocketTimeoutException; the end of the stream throws EOFException.
     */
    public static int readByte(InputStream inputStream, byte[] data, int offset, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int count = inputStream.read(data, offset + read, length - read);
            if (count < 0) {
                throw new EOFException("End of stream after " + read + " of " + length + " bytes");
            }
            read += count;
        }
        return read;
    }
}
