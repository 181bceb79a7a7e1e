package com.pririvex.radex.domain.rd1212.protocol.messages;

/**
 * Asks for the firmware and memory state.
 */
public class DeviceInfoRequest implements Message {
    @Override
    public String toString() {
        return "DeviceInfoRequest {}";
    }
}
