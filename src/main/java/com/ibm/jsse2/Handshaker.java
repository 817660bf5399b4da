package com.ibm.jsse2;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * Runs a handshake for a socket or an engine of this provider. The protocol
 * work is handed on to the JDK's own TLS engine: the handshaker makes one per
 * connection (a renegotiation reuses it) and joins it to the connection's
 * input record; the records then carry the handshake (see {@link TlsRecord}).
 * The finished session is kept in the context's session cache.
 */
class Handshaker {

    CipherSuiteList enabledCipherSuites;

    boolean newHandshake;

    /** The handshake's output; the engine writes each flight at once. */
    final OutputLayer recordOutput;

    final OutputLayer messageOutput;

    final OutputLayer layers;

    final OutputLayer recordLayer;

    private final TlsHandshakeListener listener;

    private final TlsTransport transport;

    private final boolean client;

    /** The connection whose engine does the work. */
    final KeyMaterial connection;

    private boolean started;

    private boolean writeInstalled;

    private SessionImpl session;

    Handshaker(TlsHandshakeListener listener, TlsTransport transport, ProtocolList protocols, boolean client) {
        this.listener = listener;
        this.transport = transport;
        this.client = client;
        recordOutput = messageOutput = layers = recordLayer = new OutputLayer(listener);
        TlsRecord input;
        String host;
        int port;
        if (listener instanceof SSLSocketImpl) {
            SSLSocketImpl socket = (SSLSocketImpl) listener;
            input = socket.getRecordInput().record;
            host = client ? socket.getHost() : socket.getPeerHostAddress();
            port = socket.getPort();
        } else {
            SSLEngineImpl engine = (SSLEngineImpl) listener;
            input = engine.getInputLayer().record;
            host = engine.getHostName();
            port = engine.getPort();
        }
        KeyMaterial previous = input.getDigest();
        if (previous != null && previous.finished) {
            connection = previous;
            connection.finished = false;
        } else {
            if (client && host != null && transport.clientCache.findSessionByHost(host, port) == null)
                forget(transport.context.getClientSessionContext(), host, port);
            SSLEngine engine = host == null ? transport.context.createSSLEngine()
                    : transport.context.createSSLEngine(host, port);
            engine.setUseClientMode(client);
            connection = new KeyMaterial(engine);
            input.setDigest(connection);
        }
        connection.handshaker = this;
        setEnabledProtocols(protocols);
    }

    /** Keeps the JDK from resuming a session that the client cache no longer holds. */
    private static void forget(SSLSessionContext sessions, String host, int port) {
        for (Enumeration ids = sessions.getIds(); ids.hasMoreElements();) {
            SSLSession session = sessions.getSession((byte[]) ids.nextElement());
            if (session != null && host.equalsIgnoreCase(session.getPeerHost()) && session.getPeerPort() == port)
                session.invalidate();
        }
    }

    /** Gives the engine its cipher suites before it starts. */
    void configure() {
        if (!started) {
            started = true;
            if (enabledCipherSuites != null)
                connection.engine.setEnabledCipherSuites(enabledCipherSuites.toStringArray());
        }
    }

    boolean isStarted() {
        return started;
    }

    /** Is the handshake finished and the write side protected? */
    boolean isDone() {
        return writeInstalled;
    }

    void setEnableSessionCreation(boolean enable) {
        connection.engine.setEnableSessionCreation(enable);
    }

    void setSessionCreation(boolean enable) {
        setEnableSessionCreation(enable);
    }

    void setEnabledProtocols(ProtocolList protocols) {
        connection.engine.setEnabledProtocols(protocols.toStringArray());
    }

    void setProtocols(ProtocolList protocols) {
        setEnabledProtocols(protocols);
    }

    /** Starts the handshake and sends the first flight. */
    void begin() throws IOException {
        configure();
        connection.engine.beginHandshake();
        send(connection.handshakeOutput());
    }

    void start() throws IOException {
        begin();
    }

    private void send(byte[] wire) throws IOException {
        if (wire.length == 0)
            return;
        TlsRecordWriter record = new TlsRecordWriter((byte) 22);
        record.write(wire, 0, wire.length);
        record.framed = true;
        if (listener instanceof SSLSocketImpl)
            ((SSLSocketImpl) listener).writeRecord(record);
        else
            ((SSLEngineImpl) listener).writeTo(record);
    }

    /** The engine has taken the record; once it has finished, the write side turns to it. */
    void processRecord(TlsRecord record) throws IOException {
        if (connection.finished && !writeInstalled) {
            writeInstalled = true;
            listener.installWriteCipher();
        }
    }

    /** Other warnings are handled by the engine and do not reach here. */
    void handleWarning(byte description) {
    }

    /** The engine's next step after a record was read. */
    ProtoSSLEngineResult.Status step() throws IOException {
        if (connection.finished)
            return ProtoSSLEngineResult.Status.HS_FINISHED;
        if (connection.wrote) {
            connection.wrote = false;
            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        }
        if (connection.engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP)
            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }

    /** Sends what the engine has to send, then tells the next step. */
    ProtoSSLEngineResult.Status stepWrap() throws IOException {
        configure();
        send(connection.handshakeOutput());
        connection.wrote = false;
        return step();
    }

    /** The engine's tasks run as it needs them. */
    Runnable delegatedTask() {
        return null;
    }

    KeyMaterial newReadCipher() throws NoSuchAlgorithmException {
        return connection;
    }

    CipherSpec newReadParams() throws NoSuchAlgorithmException {
        return CipherSpec.PROTECTED;
    }

    KeyMaterial newWriteCipher() throws NoSuchAlgorithmException {
        return connection;
    }

    CipherSpec newWriteParams() throws NoSuchAlgorithmException {
        return CipherSpec.PROTECTED;
    }

    KeyMaterial getReadKeys() throws NoSuchAlgorithmException {
        return newReadCipher();
    }

    CipherSpec getReadCipher() throws NoSuchAlgorithmException {
        return newReadParams();
    }

    KeyMaterial getWriteKeys() throws NoSuchAlgorithmException {
        return newWriteCipher();
    }

    CipherSpec getWriteCipher() throws NoSuchAlgorithmException {
        return newWriteParams();
    }

    /** The finished session, as cached by the context. */
    SessionImpl getSession() {
        if (session != null)
            return session;
        SSLSession done = connection.engine.getSession();
        SessionCache cache = client ? transport.clientCache : transport.serverCache;
        session = cache.findSession(done.getId());
        if (session == null) {
            session = new SessionImpl(new EncryptionMode(done.getProtocol()), new CipherSuite(done.getCipherSuite()),
                    new SessionId(done.getId()), done.getPeerHost(), done.getPeerPort());
            try {
                Certificate[] peer = done.getPeerCertificates();
                session.setPeerCertificates(Arrays.copyOf(peer, peer.length, X509Certificate[].class));
            } catch (SSLPeerUnverifiedException e) {
                // the peer sent no certificate
            }
            Certificate[] local = done.getLocalCertificates();
            if (local != null)
                session.setLocalCertificates(Arrays.copyOf(local, local.length, X509Certificate[].class));
            session.setResumable(true);
            if (done.getId().length != 0)
                cache.putSession(session);
        }
        return session;
    }
}
