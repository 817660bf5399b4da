package com.ibm.compat;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a buffer, advancing its position. Never
 * blocks: an exhausted buffer reads as the end of the stream.
 */
public class ByteBufferInputStream extends InputStream {

    private final ByteBuffer buffer;

    public ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public int read() {
        return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0)
            return 0;
        if (!buffer.hasRemaining())
            return -1;
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }

    public int available() {
        return buffer.remaining();
    }
}
