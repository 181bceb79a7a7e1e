/*
 * Encodes a display response as three raw bytes in the order byte0, byte1, byte2; each int field
 * is cut to its low eight bits on write and read back unsigned.
 */
package com.pririvex.radex.domain.rd1212.protocol.marshaling;

import com.pririvex.radex.domain.rd1212.protocol.messages.DisplayResponse;
import com.pririvex.radex.domain.rd1212.protocol.messages.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DisplayResponseCodec implements DataCodec<Message> {
    @Override
    public void write(Message message, OutputStream stream) throws IOException {
        final DisplayResponse response = (DisplayResponse) message;
        // A field of 256 writes as 0 and reads back as 0, so only values 0 to 255 round-trip
        // unchanged.
        ByteCodec.writeValue((byte) response.byte0, stream);
        ByteCodec.writeValue((byte) response.byte1, stream);
        ByteCodec.writeValue((byte) response.byte2, stream);
    }

    @Override
    public Message read(InputStream stream) throws IOException {
        final int byte0 = ByteCodec.readValue(stream) & 0xFF;
        final int byte1 = ByteCodec.readValue(stream) & 0xFF;
        final int byte2 = ByteCodec.readValue(stream) & 0xFF;

        return new DisplayResponse(byte0, byte1, byte2);
    }
}
