package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * An incoming record. {@link #readFrom} reads one TLS record and hands it to
 * the connection's engine (see {@link KeyMaterial}), which checks, decrypts
 * and processes it. The record then shows what it brought: application data
 * (23), the peer's close_notify (21) or handshake progress (22); the
 * handshake replies have then been written out.
 */
final class TlsRecord extends InputStream {

    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private KeyMaterial digest;

    private EncryptionMode version = EncryptionMode.DEFAULT;

    private boolean checks;

    private byte type;

    private ByteBuffer data = EMPTY;

    /** The record holds application data for the reader. */
    boolean appDataValid;

    /** Sets the connection whose engine processes the records. */
    void setDigest(KeyMaterial digest) {
        this.digest = digest;
    }

    KeyMaterial getDigest() {
        return digest;
    }

    void setVersion(EncryptionMode version) {
        this.version = version;
    }

    EncryptionMode getVersion() {
        return version;
    }

    /** Refuses records whose header is not that of TLS. */
    void enableChecks() {
        checks = true;
    }

    void setAppDataValid(boolean valid) {
        appDataValid = valid;
    }

    void setReadable(boolean readable) {
        setAppDataValid(readable);
    }

    byte contentType() {
        return type;
    }

    byte getType() {
        return contentType();
    }

    /** Reads a record from a blocking stream; handshake replies go to out. */
    void readFrom(InputStream in, OutputStream out) throws IOException {
        byte[] replies = process(frame(in, false));
        if (replies.length != 0) {
            out.write(replies);
            out.flush();
        }
    }

    /**
     * Reads a record from buffered input; a partial record throws an
     * SSLException caused by a BufferUnderflowException. Handshake replies are
     * queued in out.
     */
    void readFrom(InputStream in, RecordLayer out) throws IOException {
        byte[] replies = process(frame(in, true));
        if (replies.length != 0) {
            out.add(replies);
            digest.wrote = true;
        }
    }

    private byte[] frame(InputStream in, boolean buffered) throws IOException {
        byte[] wire = new byte[5];
        fill(in, wire, 0, 5, buffered);
        if (checks && wire[1] != 3)
            throw new SSLProtocolException("not a TLS record");
        int length = ((wire[3] & 0xff) << 8) | (wire[4] & 0xff);
        wire = Arrays.copyOf(wire, 5 + length);
        fill(in, wire, 5, length, buffered);
        return wire;
    }

    private static void fill(InputStream in, byte[] b, int off, int len, boolean buffered) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                if (buffered)
                    throw new SSLException(new BufferUnderflowException());
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }

    private byte[] process(byte[] wire) throws IOException {
        digest.handshaker.configure();
        SSLEngineResult.HandshakeStatus before = digest.engine.getHandshakeStatus();
        ByteBuffer plain = ByteBuffer.allocate(digest.engine.getSession().getApplicationBufferSize());
        SSLEngineResult result = digest.engine.unwrap(ByteBuffer.wrap(wire), plain);
        while (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
            plain = ByteBuffer.allocate(plain.capacity() * 2);
            result = digest.engine.unwrap(ByteBuffer.wrap(wire), plain);
        }
        digest.note(result);
        plain.flip();
        if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
            // the peer's close_notify: a warning (1) of description 0
            type = 21;
            data = ByteBuffer.wrap(new byte[] {1, 0});
            return new byte[0];
        }
        boolean handshake = before != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                || result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
        type = (byte) (plain.hasRemaining() || !handshake ? 23 : 22);
        data = plain;
        return digest.handshakeOutput();
    }

    /** The engine has decrypted the record already. */
    void decrypt(KeyMaterial keys) throws BadPaddingException {
    }

    /** The engine has checked the MAC already. */
    boolean verifyMac(CipherSpec spec) {
        return true;
    }

    /** Is there more data than room for it? */
    boolean exceedsLimit(int room, CipherSpec spec) {
        return data.remaining() > room;
    }

    public int available() {
        return data.remaining();
    }

    public int read() {
        return data.hasRemaining() ? data.get() & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) {
        if (!data.hasRemaining())
            return len == 0 ? 0 : -1;
        int n = Math.min(len, data.remaining());
        data.get(b, off, n);
        return n;
    }

    public void close() {
        data = EMPTY;
        appDataValid = false;
    }
}
