/*
 * Holds the protocol's message tables and installs them into a ClientMessageCodec. Writing entries
 * pair each request class with the code byte that ClientMessageCodec.write sends ahead of its
 * payload; reading entries map each response class to the codec that parses it.
 */
package com.pririvex.radex.domain.rd1212.protocol.marshaling;

import com.pririvex.radex.domain.rd1212.protocol.messages.DataRequest;
import com.pririvex.radex.domain.rd1212.protocol.messages.DataResponse;
import com.pririvex.radex.domain.rd1212.protocol.messages.DeviceInfoRequest;
import com.pririvex.radex.domain.rd1212.protocol.messages.DeviceInfoResponse;
import com.pririvex.radex.domain.rd1212.protocol.messages.DeviceSerialNumberRequest;
import com.pririvex.radex.domain.rd1212.protocol.messages.DeviceSerialNumberResponse;
import com.pririvex.radex.domain.rd1212.protocol.messages.DisplayRequest;
import com.pririvex.radex.domain.rd1212.protocol.messages.DisplayResponse;
import com.pririvex.radex.domain.rd1212.protocol.messages.EraseMemoryRequest;

public class Messages {
    private Messages() {
    }

    /**
     * These use the two-argument Entry constructor, so their code is 0, which is never consulted,
     * because ClientMessageCodec.read picks the codec by class alone.
     */
    public static final ClientMessageCodec.Entry[] READING_ENTRIES = new ClientMessageCodec.Entry[]{
            new ClientMessageCodec.Entry(DeviceInfoResponse.class, new DeviceInfoResponseCodec()),
            new ClientMessageCodec.Entry(DeviceSerialNumberResponse.class, new DeviceSerialNumberResponseCodec()),
            new ClientMessageCodec.Entry(DataResponse.class, new DataResponseCodec()),
            new ClientMessageCodec.Entry(DisplayResponse.class, new DisplayResponseCodec())
    };

    /**
     * Codes 0 to 4 are the only header bytes in a written frame that differ by request type, so
     * each request class needs its own distinct code.
     */
    public static final ClientMessageCodec.Entry[] WRITING_ENTRIES = new ClientMessageCodec.Entry[]{
            new ClientMessageCodec.Entry(DeviceInfoRequest.class, 0, new DeviceInfoRequestCodec()),
            new ClientMessageCodec.Entry(DeviceSerialNumberRequest.class, 1, new DeviceSerialNumberRequestCodec()),
            new ClientMessageCodec.Entry(DataRequest.class, 2, new DataRequestCodec()),
            new ClientMessageCodec.Entry(EraseMemoryRequest.class, 3, new EraseMemoryRequestCodec()),
            new ClientMessageCodec.Entry(DisplayRequest.class, 4, new DisplayRequestCodec())
    };

    /**
     * Registers both tables and returns the same codec it was given, so it can be chained straight
     * after construction.
     */
    public static ClientMessageCodec init(ClientMessageCodec codec) {
        return codec
                .setReadingEntries(READING_ENTRIES)
                .setWritingEntries(WRITING_ENTRIES);
    }
}
