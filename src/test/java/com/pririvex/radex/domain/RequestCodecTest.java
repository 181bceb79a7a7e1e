/*
 * Checks the bytes the client codec writes for two requests: a fixed header, the command, then a
 * body padded with zeros to 14 bytes in all.
 */
package com.pririvex.radex.domain;

import static org.junit.Assert.assertArrayEquals;

import com.pririvex.radex.domain.rd1212.protocol.marshaling.ClientMessageCodec;
import com.pririvex.radex.domain.rd1212.protocol.marshaling.Messages;
import com.pririvex.radex.domain.rd1212.protocol.messages.DataRequest;
import com.pririvex.radex.domain.rd1212.protocol.messages.DeviceSerialNumberRequest;
import com.pririvex.radex.domain.rd1212.protocol.messages.Message;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RequestCodecTest {
    private static final ClientMessageCodec CODEC = Messages.init(new ClientMessageCodec());

    private static byte[] written(Message message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CODEC.write(message, out);
        return out.toByteArray();
    }

    @Test
    public void requestsHaveHeaderCommandAndLittleEndianBody() throws IOException {
        // 0x12 0x12 and version 1 come first, then command 2; 0x01020304 follows low byte first as
        // 04 03 02 01, then 100 in one byte and five zero bytes.
        assertArrayEquals(
                new byte[] {0x12, 0x12, 0x01, 0x02, 0x04, 0x03, 0x02, 0x01, 100, 0, 0, 0, 0, 0},
                written(new DataRequest(0x01020304, 100)));
        // Command 1 has no fields, so all ten body bytes are zero.
        assertArrayEquals(
                new byte[] {0x12, 0x12, 0x01, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                written(new DeviceSerialNumberRequest()));
    }
}
