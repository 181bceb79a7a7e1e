/*
 * Encodes a data response payload of eight bytes: a validity flag byte, a four-byte little-endian
 * time, a two-byte dose rate packed by DoseRateCodec and a one-byte period code.
 */
package com.pririvex.radex.domain.rd1212.protocol.marshaling;

import com.pririvex.radex.domain.rd1212.protocol.messages.DataResponse;
import com.pririvex.radex.domain.rd1212.protocol.messages.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataResponseCodec implements DataCodec<Message> {
    @Override
    public void write(Message message, OutputStream stream) throws IOException {
        final DataResponse response = (DataResponse) message;
        BooleanCodec.writeValue(response.dataValid, stream);
        IntCodec.writeLittleEndianValue((int) response.time, stream);
        DoseRateCodec.writeValue(response.doseRate, stream);
        ByteCodec.writeValue((byte) response.periodCode, stream);
    }

    @Override
    public Message read(InputStream stream) throws IOException {
        final boolean dataValid = BooleanCodec.readValue(stream);
        // Masking with 0xFFFFFFFFL widens the int unsigned, so bytes FF FF FF FF read as
        // 4294967295 rather than -1; write casts the long back to int, keeping only its low 32
        // bits.
        final long time = IntCodec.readLittleEndianValue(stream) & 0xFFFFFFFFL;
        final int doseRate = DoseRateCodec.readValue(stream);
        final int periodCode = ByteCodec.readValue(stream) & 0xFF;

        return new DataResponse(dataValid, time, doseRate, periodCode);
    }
}
