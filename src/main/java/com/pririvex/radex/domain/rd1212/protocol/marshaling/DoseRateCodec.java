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

    /**
     * The inverse of readValue: the digits go into the low ten bits with the smallest scale that
     * holds them. Example: 250 gives 0x00FA, 1200 gives 0x8078; a value no scale holds exactly
     * loses its lowest digits, 12345 gives 0xF07B (12300).
     */
    public static void writeValue(int value, OutputStream stream) throws IOException {

        final int dv;
        if (value <= 0x03FF)
            dv = value;
        else if (value / 10 <= 0x03FF)
            dv = 0x8000 | (value / 10);
        else
            dv = 0xF000 | Math.min(value / 100, 0x03FF);

        ShortCodec.writeLittleEndianValue((short) dv, stream);
    }
}
