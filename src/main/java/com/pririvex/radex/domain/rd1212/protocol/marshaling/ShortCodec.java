/*
 * Reads and writes 16-bit values as two bytes in either byte order, relying on OutputStream.write
 * to keep only the low eight bits of each int it is given.
 */
package com.pririvex.radex.domain.rd1212.protocol.marshaling;

import com.pririvex.radex.infra.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShortCodec {
    private ShortCodec() {
    }

    public static void writeBigEndianValue(short value, OutputStream stream) throws IOException {
        stream.write(value >>> 8);
        stream.write(value);
    }

    public static void writeLittleEndianValue(short value, OutputStream stream) throws IOException {
        stream.write(value);
        stream.write(value >>> 8);
    }

    /**
     * Java evaluates the two reads left to right, so incoming bytes 12 34 give 0x1234 here and
     * 0x3412 from readLittleEndianValue.
     */
    public static short readBigEndianValue(InputStream stream) throws IOException {
        return (short) ((IOTools.read(stream) << 8) | IOTools.read(stream));
    }

    public static short readLittleEndianValue(InputStream stream) throws IOException {
        return (short) (IOTools.read(stream) | (IOTools.read(stream) << 8));
    }
}
