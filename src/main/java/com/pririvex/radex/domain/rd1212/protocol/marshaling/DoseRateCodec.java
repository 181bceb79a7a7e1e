package com.pririvex.radex.domain.rd1212.protocol.marshaling;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DoseRateCodec {
    public static int readValue(InputStream stream) throws IOException {

        final int dv = ShortCodec.readLittleEndianValue(stream) & 0xFFFF;
        // The low ten bits hold the digits and the top four bits pick the scale.
        final int dr = dv & 0x03FF;

        final int KMASK = 0xF000;
        final int KOFS = 0xF000;
        // Example: 0xF00C gives 12 * 100 = 1200.
        if ((dv & KMASK) == KOFS)
            return dr * 100;

        final int OFS = 0x8000;
        // Example: 0x8019 has dr 25, giving 200 + 50 = 250.
        if ((dv & KMASK) == OFS) {
            return (dr / 10 * 100) + ((dr % 10) * 10);
        }

        return (dr / 100 * 100) + (dr % 100);
    }

    public static void writeValue(@SuppressWarnings("UnusedParameters") int value, OutputStream stream) throws IOException {

        // TODO: implement me
        ShortCodec.writeLittleEndianValue((short) 0, stream);
    }
}
