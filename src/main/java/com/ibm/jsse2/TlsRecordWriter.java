package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An outgoing record of one content type. Its content is sealed on output:
 * with the keys of a connection the connection's engine (see
 * {@link KeyMaterial}) protects it, without keys it goes in the clear.
 * Handshake records come from the engine already on the wire ({@link #framed}).
 */
final class TlsRecordWriter extends ByteArrayOutputStream {

    private final byte type;

    private KeyMaterial keys = KeyMaterial.NULL;

    /** The content is wire bytes already. */
    boolean framed;

    TlsRecordWriter(byte type) {
        this.type = type;
    }

    byte contentType() {
        return type;
    }

    boolean isEmpty() {
        return count == 0;
    }

    /** The engine chooses the version of the records it seals. */
    void setVersion(EncryptionMode version) {
    }

    void setProtocolVersion(EncryptionMode version) {
        setVersion(version);
    }

    void setEncryptionMode(EncryptionMode version) {
        setVersion(version);
    }

    void applyEncryptionMode(EncryptionMode version) {
        setVersion(version);
    }

    /** The engine adds the MAC when the record is sealed. */
    void addMac(CipherSpec spec) {
        setCipherState(spec);
    }

    /** The engine holds the cipher state. */
    void setCipherState(CipherSpec spec) {
    }

    void setKeys(KeyMaterial keys) {
        this.keys = keys;
    }

    /** Seals the content with the keys; it is then on the wire. */
    void encrypt(KeyMaterial keys) throws IOException {
        this.keys = keys;
        byte[] wire = seal();
        reset();
        write(wire, 0, wire.length);
        framed = true;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(seal());
        out.flush();
        reset();
    }

    void flushTo(RecordLayer layer) throws IOException {
        layer.add(seal());
        reset();
    }

    /** Would the sealed record need more than room bytes? */
    boolean wouldOverflow(int room, CipherSpec spec, KeyMaterial keys) {
        int overhead = 5;
        if (keys.engine != null)
            overhead = keys.engine.getSession().getPacketBufferSize() - keys.engine.getSession().getApplicationBufferSize();
        return count + overhead > room;
    }

    int readInto(ByteBuffer[] dst) throws IOException {
        byte[] wire = seal();
        RecordLayer.put(dst, wire);
        reset();
        return wire.length;
    }

    public void reset() {
        super.reset();
        framed = false;
    }

    private byte[] seal() throws IOException {
        if (framed || count == 0)
            return toByteArray();
        if (keys.engine == null) {
            // a record in the clear: type, version 3.3, length, content
            byte[] wire = new byte[5 + count];
            wire[0] = type;
            wire[1] = 3;
            wire[2] = 3;
            wire[3] = (byte) (count >> 8);
            wire[4] = (byte) count;
            System.arraycopy(buf, 0, wire, 5, count);
            return wire;
        }
        if (type == 21)
            return keys.closeOutput();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer src = ByteBuffer.wrap(buf, 0, count);
        while (src.hasRemaining()) {
            byte[] wire = keys.wrap(src);
            out.write(wire, 0, wire.length);
        }
        return out.toByteArray();
    }
}
