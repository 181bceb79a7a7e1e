/*
 * A display request has no fields: write sends ten zero bytes, and read consumes and discards ten
 * bytes before returning a new empty request, keeping the payload length fixed.
 */
package com.pririvex.radex.domain.rd1212.protocol.marshaling;

import com.pririvex.radex.domain.rd1212.protocol.messages.DisplayRequest;
import com.pririvex.radex.domain.rd1212.protocol.messages.Message;
import com.pririvex.radex.infra.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DisplayRequestCodec implements DataCodec<Message> {
    @Override
    public void write(Message message, OutputStream stream) throws IOException {
        stream.write(new byte[10]);
    }

    @Override
    public Message read(InputStream stream) throws IOException {
        IOTools.read(new byte[10], stream);
        return new DisplayRequest();
    }
}
