package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

/**
 * The application's input of a connection: the data of its records.
 */
final class InputLayer extends InputStream {

    final TlsRecord record = new TlsRecord();

    private final TlsHandshakeListener listener;

    private boolean eof;

    InputLayer(TlsHandshakeListener listener) {
        this.listener = listener;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    /** Reads records (the socket's) until one brings data or the connection ends. */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        while (record.available() == 0) {
            if (eof)
                return -1;
            try {
                ((SSLSocketImpl) listener).readRecord(record);
            } catch (Exception e) {
                ((SSLSocketImpl) listener).handleException(e);
            }
            eof = !record.appDataValid;
        }
        return record.read(b, off, len);
    }

    public int available() {
        return record.available();
    }
}
