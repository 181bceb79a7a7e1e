package com.pririvex.radex.domain.rd1212.protocol.messages;

/**
 * Asks for the serial number.
 */
public class DeviceSerialNumberRequest implements Message {
    @Override
    public String toString() {
        return "DeviceSerialNumberRequest {}";
    }
}
