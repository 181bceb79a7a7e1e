/*
 * Carries a device serial number as eight raw bytes followed by six zero bytes of padding,
 * fourteen bytes in all; reading returns the first eight and discards the rest.
 */
package com.pririvex.radex.domain.rd1212.protocol.marshaling;

import com.pririvex.radex.domain.rd1212.protocol.messages.DeviceSerialNumberResponse;
import com.pririvex.radex.domain.rd1212.protocol.messages.Message;
import com.pririvex.radex.infra.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeviceSerialNumberResponseCodec implements DataCodec<Message> {
    @Override
    public void write(Message message, OutputStream stream) throws IOException {
        final DeviceSerialNumberResponse response = (DeviceSerialNumberResponse) message;
        // The array is written as is, so it has to hold exactly eight bytes for the fourteen-byte
        // layout that read expects.
        stream.write(response.serial);
        stream.write(new byte[6]);
    }

    @Override
    public Message read(InputStream stream) throws IOException {
        final byte[] serial = IOTools.read(new byte[8], stream);
        IOTools.read(new byte[6], stream);

        return new DeviceSerialNumberResponse(serial);
    }
}
