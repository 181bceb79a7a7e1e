/*
 * Writes a boolean as a single byte, 1 for true and 0 for false; reading treats any nonzero byte
 * as true, so 2 or 255 also give true.
 */
package com.pririvex.radex.domain.rd1212.protocol.marshaling;

import com.pririvex.radex.infra.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BooleanCodec {
    private BooleanCodec() {
    }

    public static void writeValue(boolean value, OutputStream stream) throws IOException {
        stream.write(value ? 1 : 0);
    }

    public static boolean readValue(InputStream stream) throws IOException {
        return IOTools.read(stream) != 0;
    }
}
