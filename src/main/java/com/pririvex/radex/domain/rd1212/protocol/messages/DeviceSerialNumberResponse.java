package com.pririvex.radex.domain.rd1212.protocol.messages;

import java.util.Arrays;

/**
 * The serial number as the device sends it, 8 raw bytes.
 */
public class DeviceSerialNumberResponse implements Message {
    public final byte[] serial;

    public DeviceSerialNumberResponse(byte[] serial) {
        this.serial = serial;
    }

    @Override
    public String toString() {
        return "DeviceSerialNumberResponse {serial=" + Arrays.toString(serial) + '}';
    }
}
