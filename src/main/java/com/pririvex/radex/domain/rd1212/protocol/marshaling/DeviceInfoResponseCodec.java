/*
 * Encodes a device info response as five header bytes (the family bytes, the ID bytes and a
 * version byte), then firmware version and ROM checksum as little-endian shorts, and the last
 * monitoring ID and language as single bytes, eleven bytes in all.
 */
package com.pririvex.radex.domain.rd1212.protocol.marshaling;

import com.pririvex.radex.domain.rd1212.protocol.messages.DeviceInfoResponse;
import com.pririvex.radex.domain.rd1212.protocol.messages.Message;
import com.pririvex.radex.infra.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeviceInfoResponseCodec implements DataCodec<Message> {
    private static final int VERSION = 1;
    private static final byte[] FAMILY = new byte[]{82, 68};
    private static final byte[] ID = new byte[]{18, 18};

    @Override
    public void write(Message message, OutputStream stream) throws IOException {
        final DeviceInfoResponse response = (DeviceInfoResponse) message;
        stream.write(FAMILY);
        stream.write(ID);
        stream.write(VERSION);
        ShortCodec.writeLittleEndianValue((short) response.firmwareVersion, stream);
        ShortCodec.writeLittleEndianValue((short) response.romChecksum, stream);
        ByteCodec.writeValue((byte) response.lastMonitoringId, stream);
        ByteCodec.writeValue((byte) response.language, stream);
    }

    @Override
    public Message read(InputStream stream) throws IOException {
        // The five header bytes are read and discarded without being compared to FAMILY, ID or
        // VERSION.
        IOTools.read(new byte[2], stream);
        IOTools.read(new byte[2], stream);
        IOTools.read(stream);

        // Masking with 0xFFFF keeps the values unsigned: bytes 34 12 read as 0x1234, and FF FF as
        // 65535 rather than -1.
        final int firmwareVersion = ShortCodec.readLittleEndianValue(stream) & 0xFFFF;
        final int romChecksum = ShortCodec.readLittleEndianValue(stream) & 0xFFFF;
        final int lastMonitoringId = ByteCodec.readValue(stream) & 0xFF;
        final int language = ByteCodec.readValue(stream) & 0xFF;

        return new DeviceInfoResponse(firmwareVersion, romChecksum, lastMonitoringId, language);
    }
}
