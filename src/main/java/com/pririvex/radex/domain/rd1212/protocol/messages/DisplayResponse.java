/*
 * Immutable holder for the three display bytes, kept as ints in the order received. They are not
 * interpreted here.
 */
package com.pririvex.radex.domain.rd1212.protocol.messages;

/**
 * The three display bytes.
 */
public class DisplayResponse implements Message {
    public final int byte0;
    public final int byte1;
    public final int byte2;

    public DisplayResponse(int byte0, int byte1, int byte2) {
        this.byte0 = byte0;
        this.byte1 = byte1;
        this.byte2 = byte2;
    }

    @Override
    public String toString() {
        return "DisplayResponse {byte0=" + byte0 + ", byte1=" + byte1 + ", byte2=" + byte2 + '}';
    }
}
