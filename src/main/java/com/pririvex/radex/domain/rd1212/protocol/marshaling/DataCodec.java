/*
 * Contract for one message payload: write emits its bytes to a stream and read consumes the same
 * byte layout back into a value.
 */
package com.pririvex.radex.domain.rd1212.protocol.marshaling;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DataCodec<T> {
    public void write(T value, OutputStream stream) throws IOException;

    public T read(InputStream stream) throws IOException;
}
