package com.pririvex.radex.domain.rd1212.protocol.marshaling;

import com.pririvex.radex.infra.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntCodec {
    private IntCodec() {
    }

    /**
     * Four bytes, low byte first; write(int) keeps only the low eight bits of each shift.
     */
    public static void writeLittleEndianValue(int value, OutputStream stream) throws IOException {
        stream.write(value);
        stream.write(value >>> 8);
        stream.write(value >>> 16);
        stream.write(value >>> 24);
    }

    /**
     * Operands are evaluated left to right, so the first byte read is the lowest: 0x78 0x56 0x34
     * 0x12 give 0x12345678.
     */
    public static int readLittleEndianValue(InputStream stream) throws IOException {
        return IOTools.read(stream)
                | (IOTools.read(stream) << 8)
                | (IOTools.read(stream) << 16)
                | (IOTools.read(stream) << 24);
    }
}
