package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * The keys of a connection. They live in the JDK's own TLS engine, which does
 * the protocol work for this provider: a KeyMaterial holds that engine and
 * hands records to it. {@link #NULL} holds none: records go in the clear.
 */
final class KeyMaterial {

    static final KeyMaterial NULL = new KeyMaterial(null);

    static final KeyMaterial NULL_KEYS = NULL;

    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    final SSLEngine engine;

    /** The handshaker now working on this connection. */
    Handshaker handshaker;

    /** The engine has finished the current handshake. */
    boolean finished;

    /** Handshake records were queued since the handshaker's last step. */
    boolean wrote;

    KeyMaterial(SSLEngine engine) {
        this.engine = engine;
    }

    /** Notes the engine's progress; its delegated tasks run in this thread. */
    void note(SSLEngineResult result) {
        if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED)
            finished = true;
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null)
            task.run();
    }

    /** Wraps application data from src (or a handshake or close message) into wire bytes. */
    byte[] wrap(ByteBuffer src) throws SSLException {
        ByteBuffer net = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        SSLEngineResult result = engine.wrap(src, net);
        while (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
            net = ByteBuffer.allocate(net.capacity() * 2);
            result = engine.wrap(src, net);
        }
        note(result);
        return Arrays.copyOf(net.array(), net.position());
    }

    /** Wraps the handshake messages the engine has to send. */
    byte[] handshakeOutput() throws SSLException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
            byte[] wire = wrap(EMPTY);
            out.write(wire, 0, wire.length);
            if (engine.isOutboundDone())
                break;
        }
        return out.toByteArray();
    }

    /** Wraps the close_notify alert. */
    byte[] closeOutput() throws SSLException {
        engine.closeOutbound();
        return wrap(EMPTY);
    }
}
