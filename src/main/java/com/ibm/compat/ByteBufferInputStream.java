package com.ibm.compat;

import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a buffer, advancing its position. Never
 * blocks: an exhausted buffer reads as the end of the stream.
 */
public class ByteBufferInputStream extends ByteBufferArrayInputStream {

    public ByteBufferInputStream(ByteBuffer buffer) {
        super(new ByteBuffer[] {buffer});
    }
}
