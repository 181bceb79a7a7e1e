package com.pririvex.radex.domain.rd1212.protocol.messages;

/**
 * Asks the device to erase its stored records; it sends no reply.
 */
public class EraseMemoryRequest implements Message {
    @Override
    public String toString() {
        return "EraseMemoryRequest {}";
    }
}
