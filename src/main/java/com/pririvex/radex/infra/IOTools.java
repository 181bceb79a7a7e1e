package com.pririvex.radex.infra;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class IOTools {
    private IOTools() {
    }

    /**
     * One byte as 0 to 255; the end of the stream throws EOFException instead of returning -1.
     */
    public static int read(InputStream stream) throws IOException {
        int value = stream.read();
        if (value < 0) {
            throw new EOFException();
        }
        return value;
    }

    /**
     * Fills the whole buffer and returns it; EOFException when the stream ends first.
     */
    public static byte[] read(byte[] buffer, InputStream stream) throws IOException {
        for (int offset = 0; offset < buffer.length; ) {
            int count = stream.read(buffer, offset, buffer.length - offset);
            if (count < 0) {
                throw new EOFException();
            }
            offset += count;
        }
        return buffer;
    }
}
