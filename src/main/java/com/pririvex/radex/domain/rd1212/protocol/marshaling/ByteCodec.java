/*
 * Reads and writes one raw byte; reading casts the int from IOTools.read down to a signed byte, so
 * callers here mask with 0xFF to get 0 to 255.
 */
package com.pririvex.radex.domain.rd1212.protocol.marshaling;

import com.pririvex.radex.infra.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteCodec {
    private ByteCodec() {
    }

    public static void writeValue(byte value, OutputStream stream) throws IOException {
        stream.write(value);
    }

    public static byte readValue(InputStream stream) throws IOException {
        return (byte) IOTools.read(stream);
    }
}
