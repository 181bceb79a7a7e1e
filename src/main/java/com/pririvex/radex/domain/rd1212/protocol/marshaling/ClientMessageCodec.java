/*
 * Frames outgoing messages and hands incoming payloads to per-class DataCodec entries kept in two
 * maps, one for writing and one for reading. A write finds the entry for the message's runtime
 * class, sends the two ID bytes, the version byte and the entry's code, then the codec's payload,
 * and flushes. A read never parses a header: the caller names the expected class and that class's
 * codec reads from the stream's current position.
 */
package com.pririvex.radex.domain.rd1212.protocol.marshaling;

import com.pririvex.radex.domain.rd1212.protocol.messages.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class ClientMessageCodec {
    private static final int VERSION = 1;
    private static final byte[] ID = new byte[]{18, 18};

    /**
     * Both maps are keyed by exact class, so a subclass of a registered message finds no entry and
     * gets IOException; registering the same class again replaces its earlier entry.
     */
    private final Map<Class, Entry> readingEntries = new HashMap<Class, Entry>();
    private final Map<Class, Entry> writingEntries = new HashMap<Class, Entry>();

    public ClientMessageCodec setReadingEntries(Entry... entries) {
        for (Entry entry : entries)
            this.readingEntries.put(entry.messageClass, entry);
        return this;
    }

    public ClientMessageCodec setWritingEntries(Entry... entries) {
        for (Entry entry : entries)
            this.writingEntries.put(entry.messageClass, entry);
        return this;
    }

    public void write(Message message, OutputStream stream) throws IOException {
        final Entry entry = entryFor(message);

        stream.write(ID);
        stream.write(VERSION);
        // OutputStream.write(int) sends only the low eight bits of the code, so a code of 256
        // would go out as 0.
        stream.write(entry.code);
        entry.codec.write(message, stream);
        stream.flush();
    }

    public Message read(InputStream stream, Class messageClass) throws IOException {
        final Entry entry = entryFor(messageClass);
        return entry.codec.read(stream);
    }

    private Entry entryFor(Message message) throws IOException {
        final Entry entry = this.writingEntries.get(message.getClass());
        if (entry == null)
            throw new IOException("Unsupported message: " + message.getClass());
        return entry;
    }

    private Entry entryFor(Class messageClass) throws IOException {
        final Entry entry = this.readingEntries.get(messageClass);
        if (entry == null)
            throw new IOException("Unsupported message class: " + messageClass);
        return entry;
    }

    public static class Entry {
        public final Class messageClass;
        public final int code;
        public final DataCodec<Message> codec;

        public Entry(Class messageClass, int code, DataCodec<Message> codec) {
            this.messageClass = messageClass;
            this.code = code;
            this.codec = codec;
        }

        public Entry(Class messageClass, DataCodec<Message> codec) {
            this(messageClass, 0, codec);
        }
    }
}
