package com.pririvex.radex.domain.rd1212.protocol.messages;

/**
 * Asks for what the display shows.
 */
public class DisplayRequest implements Message {
    @Override
    public String toString() {
        return "DisplayRequest {}";
    }
}
