package com.ibm.jsse2;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * The engine's queue of outgoing records, handed out whole.
 */
final class RecordLayer {

    private final LinkedList records = new LinkedList();

    /** size: the largest record the queue hands out, the engine's packet size. */
    RecordLayer(int size) {
    }

    void add(byte[] wire) {
        if (wire.length != 0)
            records.addLast(wire);
    }

    /** Records are queued whole as they come; none waits for a flush. */
    void flush() {
    }

    boolean isEmpty() {
        return records.isEmpty();
    }

    int readInto(ByteBuffer dst) throws IOException {
        return readInto(new ByteBuffer[] {dst});
    }

    /** Moves the records that fit into dst; throws when not even the first fits. */
    int readInto(ByteBuffer[] dst) throws IOException {
        int room = 0;
        for (int i = 0; i < dst.length; i++)
            room += dst[i].remaining();
        int n = 0;
        while (!records.isEmpty() && ((byte[]) records.getFirst()).length <= room - n) {
            byte[] wire = (byte[]) records.removeFirst();
            put(dst, wire);
            n += wire.length;
        }
        if (n == 0 && !records.isEmpty())
            throw (IOException) new IOException().initCause(new BufferOverflowException());
        return n;
    }

    /** Spreads b over the buffers. */
    static void put(ByteBuffer[] dst, byte[] b) throws IOException {
        int off = 0;
        for (int i = 0; i < dst.length && off < b.length; i++) {
            int n = Math.min(dst[i].remaining(), b.length - off);
            dst[i].put(b, off, n);
            off += n;
        }
        if (off < b.length)
            throw (IOException) new IOException().initCause(new BufferOverflowException());
    }
}
