package com.pririvex.radex.infra;

import java.io.InputStream;
import java.util.Arrays;

/**
 * A stream fed with blocks of bytes as they arrive. A reader marks where a message starts, reads,
 * and then either shrinks the stream (the message is consumed) or resets to the mark (the message
 * was partial and is read again once more bytes are put). read() returns -1 while no unread byte
 * is left. put() and clear() come from different threads, so every method is synchronized.
 */
public class BlockInputStream extends InputStream {
    private byte[] data = new byte[0];
    private int count;
    private int position;
    private int mark;

    public synchronized void put(byte[] block) {
        if (count + block.length > data.length) {
            data = Arrays.copyOf(data, Math.max(count + block.length, 2 * data.length));
        }
        System.arraycopy(block, 0, data, count, block.length);
        count += block.length;
    }

    public synchronized void mark() {
        mark = position;
    }

    @Override
    public synchronized void reset() {
        position = mark;
    }

    /**
     * Drops the bytes already read and keeps the unread ones.
     */
    public synchronized void shrink() {
        System.arraycopy(data, position, data, 0, count - position);
        count -= position;
        position = 0;
        mark = 0;
    }

    public synchronized void clear() {
        count = 0;
        position = 0;
        mark = 0;
    }

    @Override
    public synchronized int read() {
        return position < count ? data[position++] & 0xFF : -1;
    }
}
