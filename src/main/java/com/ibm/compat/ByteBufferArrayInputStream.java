package com.ibm.compat;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of several buffers in turn, advancing their
 * positions. Never blocks: exhausted buffers read as the end of the stream.
 */
public class ByteBufferArrayInputStream extends InputStream {

    private final ByteBuffer[] buffers;

    public ByteBufferArrayInputStream(ByteBuffer[] buffers) {
        this.buffers = buffers;
    }

    private ByteBuffer current() {
        for (int i = 0; i < buffers.length; i++) {
            if (buffers[i].hasRemaining())
                return buffers[i];
        }
        return null;
    }

    public int read() {
        ByteBuffer b = current();
        return b == null ? -1 : b.get() & 0xff;
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0)
            return 0;
        ByteBuffer buffer = current();
        if (buffer == null)
            return -1;
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }

    public int available() {
        int n = 0;
        for (int i = 0; i < buffers.length; i++)
            n += buffers[i].remaining();
        return n;
    }
}
