/*
 * Serializes a data request payload as a four-byte little-endian block number, one count byte and
 * five zero bytes, ten bytes in all; reading reverses this and discards the padding.
 */
package com.pririvex.radex.domain.rd1212.protocol.marshaling;

import com.pririvex.radex.domain.rd1212.protocol.messages.DataRequest;
import com.pririvex.radex.domain.rd1212.protocol.messages.Message;
import com.pririvex.radex.infra.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataRequestCodec implements DataCodec<Message> {
    @Override
    public void write(Message message, OutputStream stream) throws IOException {
        final DataRequest request = (DataRequest) message;
        IntCodec.writeLittleEndianValue(request.blockNumber, stream);
        // The cast keeps only the low eight bits, so a count of 300 goes out as 44; reading masks
        // with 0xFF to give 0 to 255.
        ByteCodec.writeValue((byte) request.numberOfMeasurements, stream);
        stream.write(new byte[5]);
    }

    @Override
    public Message read(InputStream stream) throws IOException {
        final int blockNumber = IntCodec.readLittleEndianValue(stream);
        final int numberOfMeasurements = ByteCodec.readValue(stream) & 0xFF;
        IOTools.read(new byte[5], stream);

        return new DataRequest(blockNumber, numberOfMeasurements);
    }
}
