/*
 * Lets callers drive an SSLEngineImpl through the standard SSLEngine API. wrap gathers up to one
 * application buffer of source data, lets the engine wrap it, then advances the caller's sources
 * by the consumed count. unwrap has the engine decrypt into the private pending buffer and copies
 * what fits into the caller's destinations, keeping the rest for later calls. The last mapped
 * handshake status is kept in a field; getHandshakeStatus reports it, or NEED_UNWRAP while pending
 * data waits.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Presents the provider's engine ({@link SSLEngineImpl}) as a
 * javax.net.ssl.SSLEngine: it maps its results to SSLEngineResult status and
 * handshake status, and hands out the data that its unwrap leaves between
 * position and limit as the javax contract wants (advancing positions).
 */
final class SSLEngineAdapter extends SSLEngine {

    private final SSLEngineImpl engine;

    /** Application data unwrapped and not yet handed out. */
    private final ByteBuffer pending;

    private SSLEngineResult.HandshakeStatus handshakeStatus = SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;

    SSLEngineAdapter(SSLEngineImpl engine, String host, int port) {
        super(host, port);
        this.engine = engine;
        // pending is sized to the engine's application buffer and starts empty (limit 0), so the
        // first unwrap goes to the engine.
        pending = ByteBuffer.allocate(engine.getApplicationBufferSize());
        pending.limit(0);
    }

    public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException {
        // at most one record of data, taken from the sources in turn
        ByteBuffer data = ByteBuffer.allocate(engine.getApplicationBufferSize());
        // Copies from duplicates so the caller's positions stay put until the engine says how much
        // it consumed; a source larger than the room left is cut to fit, e.g. room 100 and sources
        // of 60 and 70 give 60 plus 40.
        for (int i = offset; i < offset + length && data.hasRemaining(); i++) {
            ByteBuffer src = srcs[i].duplicate();
            if (src.remaining() > data.remaining())
                src.limit(src.position() + data.remaining());
            data.put(src);
        }
        data.flip();
        // While the engine is handshaking it gets null instead of the gathered data.
        ProtoSSLEngineResult result = engine.wrap(engine.isHandshaking() ? null : data, dst);
        int consumed = result.inBytesConsumed();
        // Advances the sources in order by the consumed count: 80 consumed from sources of 60 and
        // 70 moves them by 60 and 20.
        for (int i = offset; consumed > 0; i++) {
            int n = Math.min(consumed, srcs[i].remaining());
            srcs[i].position(srcs[i].position() + n);
            consumed -= n;
        }
        return result(result, result.inBytesConsumed(), result.outBytesProduced());
    }

    public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
        ProtoSSLEngineResult result = null;
        int consumed = 0;
        // The engine is asked again only once everything from the previous unwrap has been handed
        // out; otherwise src is untouched and this call only drains pending.
        if (!pending.hasRemaining()) {
            pending.clear();
            result = engine.unwrap(src, pending);
            consumed = result.inBytesConsumed();
            // The engine wrote from index 0, so position 0 and limit at the produced count leave
            // exactly the new data readable.
            pending.position(0);
            pending.limit(result.outBytesProduced());
        }
        int produced = 0;
        // Destinations too small to take it all leave the rest in pending for the next call.
        for (int i = offset; i < offset + length && pending.hasRemaining(); i++) {
            ByteBuffer part = pending.duplicate();
            int n = Math.min(part.remaining(), dsts[i].remaining());
            part.limit(part.position() + n);
            dsts[i].put(part);
            pending.position(pending.position() + n);
            produced += n;
        }
        // A drain-only call reports OK, nothing consumed, and the current handshake status.
        if (result == null)
            return new SSLEngineResult(SSLEngineResult.Status.OK, getHandshakeStatus(), 0, produced);
        return result(result, consumed, produced);
    }

    /**
     * HS_ codes map to status OK and set the remembered handshake status; HS_FINISHED is reported
     * once as FINISHED while the field returns to NOT_HANDSHAKING.
     */
    private SSLEngineResult result(ProtoSSLEngineResult result, int consumed, int produced) {
        SSLEngineResult.Status status = SSLEngineResult.Status.OK;
        ProtoSSLEngineResult.Status proto = result.getStatus();
        if (proto == ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW) {
            status = SSLEngineResult.Status.BUFFER_UNDERFLOW;
        } else if (proto == ProtoSSLEngineResult.Status.BUFFER_OVERFLOW) {
            status = SSLEngineResult.Status.BUFFER_OVERFLOW;
        } else if (proto == ProtoSSLEngineResult.Status.CLOSED) {
            status = SSLEngineResult.Status.CLOSED;
            handshakeStatus = SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
        } else if (proto == ProtoSSLEngineResult.Status.HS_NEED_WRAP) {
            handshakeStatus = SSLEngineResult.HandshakeStatus.NEED_WRAP;
        } else if (proto == ProtoSSLEngineResult.Status.HS_NEED_UNWRAP) {
            handshakeStatus = SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
        } else if (proto == ProtoSSLEngineResult.Status.HS_FINISHED) {
            handshakeStatus = SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
            return new SSLEngineResult(status, SSLEngineResult.HandshakeStatus.FINISHED, consumed, produced);
        } else if (!engine.isHandshaking()) {
            handshakeStatus = SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
        }
        return new SSLEngineResult(status, getHandshakeStatus(), consumed, produced);
    }

    public SSLEngineResult.HandshakeStatus getHandshakeStatus() {
        // Data left in pending shows as NEED_UNWRAP, so callers keep calling unwrap until it is
        // drained.
        return pending.hasRemaining() && handshakeStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                ? SSLEngineResult.HandshakeStatus.NEED_UNWRAP : handshakeStatus;
    }

    public void beginHandshake() throws SSLException {
        engine.beginHandshake();
        // A client has to write first, a server has to read first.
        if (engine.isHandshaking())
            handshakeStatus = engine.getUseClientMode() ? SSLEngineResult.HandshakeStatus.NEED_WRAP
                    : SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
    }

    public Runnable getDelegatedTask() {
        return engine.getDelegatedTask();
    }

    public void closeInbound() throws SSLException {
        engine.closeInbound();
    }

    public boolean isInboundDone() {
        // Inbound counts as done only after pending is drained too.
        return engine.isInboundDone() && !pending.hasRemaining();
    }

    public void closeOutbound() {
        engine.closeOutbound();
        // While the engine still has output to send, callers are told to wrap once more.
        if (!engine.isOutboundDone())
            handshakeStatus = SSLEngineResult.HandshakeStatus.NEED_WRAP;
    }

    public boolean isOutboundDone() {
        return engine.isOutboundDone();
    }

    public String[] getSupportedCipherSuites() {
        return engine.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites() {
        return engine.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] suites) {
        engine.setEnabledCipherSuites(suites);
    }

    public String[] getSupportedProtocols() {
        return engine.getSupportedProtocols();
    }

    public String[] getEnabledProtocols() {
        return engine.getEnabledProtocols();
    }

    public void setEnabledProtocols(String[] protocols) {
        engine.setEnabledProtocols(protocols);
    }

    public SSLSession getSession() {
        return engine.getSession();
    }

    public void setUseClientMode(boolean mode) {
        engine.setUseClientMode(mode);
    }

    public boolean getUseClientMode() {
        return engine.getUseClientMode();
    }

    public void setNeedClientAuth(boolean need) {
        engine.setNeedClientAuth(need);
    }

    public boolean getNeedClientAuth() {
        return engine.getNeedClientAuth();
    }

    public void setWantClientAuth(boolean want) {
        engine.setWantClientAuth(want);
    }

    public boolean getWantClientAuth() {
        return engine.getWantClientAuth();
    }

    public void setEnableSessionCreation(boolean enable) {
        engine.setEnableSessionCreation(enable);
    }

    public boolean getEnableSessionCreation() {
        return engine.getEnableSessionCreation();
    }
}
