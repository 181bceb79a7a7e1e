package com.pririvex.radex.domain.rd1212.protocol.messages;

/**
 * Marker of the messages exchanged with the device; ClientMessageCodec picks their codecs by
 * class.
 */
public interface Message {
}
