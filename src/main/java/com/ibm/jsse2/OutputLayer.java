package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The application's output of a connection, sent as records of at most 16K.
 * The socket writes {@link #record}; the engine fills the same writer
 * under the name {@link #writer}.
 */
final class OutputLayer extends OutputStream {

    final TlsRecordWriter record = new TlsRecordWriter((byte) 23);

    final TlsRecordWriter writer = record;

    private final TlsHandshakeListener listener;

    OutputLayer(TlsHandshakeListener listener) {
        this.listener = listener;
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = Math.min(len, 16384);
            record.reset();
            record.write(b, off, n);
            try {
                ((SSLSocketImpl) listener).writeRecord(record);
            } catch (Exception e) {
                ((SSLSocketImpl) listener).handleException(e);
            }
            off += n;
            len -= n;
        }
    }

    /** Each record is written at once; none waits for a flush. */
    void flushRecords() {
        // nothing is buffered
    }
}
