/*
 * Runs a TLS connection over either its own socket or an already connected one it wraps (the
 * delegate), and exposes it through SSLSocket methods. A single state field drives the lifecycle.
 * initStreams moves NEW to PENDING, and a finished handshake gives NEGOTIATING. Renegotiation
 * passes through NEGOTIATED_WAIT, and closes or fatal alerts lead to CLOSING, CLOSED_BY_ALERT,
 * CLOSED_WRITE and CLOSED. writeRecord MACs, encrypts and writes each outgoing record under
 * writeLock, while readRecord drives processRecords, which decrypts, checks and dispatches every
 * incoming record to the cipher switch, alert handling, the current Handshaker or the caller. The
 * first handshake starts lazily on first read or write, or through startHandshake, and fatal
 * errors funnel through fatalAlert, which records the first failure and closes the socket.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

final class SSLSocketImpl extends DelegatingSSLSocket implements TlsHandshakeListener {

     /**
      * The lifecycle states are compared numerically elsewhere: <= STATE_PENDING for an early EOF,
      * >= STATE_CLOSED_WRITE to suppress alerts, and < STATE_CLOSED_WRITE while waiting for a
      * close. Their order must be kept if states are added or renumbered.
      */
     private static final int STATE_NEW                 = 0;

     private static final int STATE_PENDING             = 1;

     private static final int STATE_NEGOTIATING         = 2;

     private static final int STATE_NEGOTIATED_WAIT     = 3;

     private static final int STATE_CLOSED_BY_ALERT     = 4;

     private static final int STATE_CLOSING             = 5;

     private static final int STATE_CLOSED_WRITE        = 6;

     private static final int STATE_CLOSED              = 7;

     /**
      * Alert levels written as the first byte of an outgoing alert record and compared against the
      * first byte of incoming alerts in handleAlert.
      */
     static final byte        LEVEL_NONE                = 0;

     static final byte        LEVEL_WARNING             = 1;

     static final byte        LEVEL_FATAL               = 2;

     /**
      * Current lifecycle state, one of the STATE_ constants; accessed through getState/setState or
      * inside code synchronized on this object, which closeInternal also uses to wait for and
      * signal the end of a close.
      */
     private int              state;

     /**
      * Set when a change_cipher_spec installs new read keys and cleared by the next handshake
      * record; while set, application data is rejected, so a handshake record must follow before
      * data is accepted again.
      */
     private boolean          receivedChangeCipherSpec;

     /**
      * First failure seen on this socket; once set, fatalAlert skips sending another alert and
      * rethrows this same exception, and canRead wraps it.
      */
     private SSLException     handshakeException;

     /**
      * Client authentication level: 0 none, 1 wanted, 2 needed, as written by setWantClientAuth
      * and setNeedClientAuth; both setters write this one field, so the last call wins.
      */
     private byte             clientAuthMode;

     private boolean          serverMode;

     private CipherSuiteList  enabledCipherSuites;

     private boolean          enableSessionCreation     = true;

     private String           hostName;

     /**
      * Only consulted for layered sockets: when false, closing leaves the wrapped socket open and,
      * on close(), reads records until the peer's close_notify arrives or reading fails.
      */
     private boolean          closeUnderlyingSocket     = true;

     /**
      * handshakeLock serializes beginHandshake, readLock serializes record reading in
      * processRecords, and writeLock serializes encryption and writing of outgoing records;
      * writeLock is package-visible and also handed out through getWriteLock.
      */
     private Object           handshakeLock;

     Object            writeLock;

     private Object           readLock;

     /**
      * Read-side MAC parameters and cipher, replaced together by installReadCipher on
      * change_cipher_spec; the write pair below is replaced by installWriteCipher. All four start
      * as the NULL instances assigned in initialize.
      */
     private CipherSpec       readParams;

     private CipherSpec       writeParams;

     private KeyMaterial      readCipher;

     private KeyMaterial      writeCipher;

     private TlsTransport      socketContext;

     /**
      * Starts as SessionImpl.NULL_SESSION and is replaced with the handshaker's session each time
      * a handshake completes.
      */
     private SessionImpl      session;

     /**
      * Set while a handshake is being prepared or run; processRecords drops it once it reports
      * done, and initHandshaker builds a fresh one for the next handshake.
      */
     private Handshaker       handshaker;

     /**
      * Maps each listener to the AccessControlContext captured at registration; kept null when
      * empty so record processing can skip creating a notifier.
      */
     private HashMap          handshakeListeners;

     private InputStream      rawInput;

     private OutputStream     rawOutput;

     /**
      * Application-facing streams returned by getInputStream/getOutputStream; appInput's record
      * also supplies digest and version for the private records built in beginHandshake and
      * drainHandshake.
      */
     private InputLayer       appInput;

     private OutputLayer      appOutput;

     private ProtocolList     supportedProtocols;

     /**
      * Version stamped on outgoing alerts and on a renegotiation handshaker's records; updated
      * through setProtocolVersion.
      */
     private EncryptionMode           protocolVersion           = EncryptionMode.DEFAULT;

     /**
      * Debug sink; every log statement checks it for null before consulting Debug.isOn.
      */
     private static final Debug LOG = Debug.getInstance(decodeText(""));

    /**
     * Keeps the given host name for getHost, then connects with no timeout, which also sets up
     * streams and the handshaker.
     */
    SSLSocketImpl(TlsTransport socketContext, String hostname, int port) throws IOException, UnknownHostException {
        hostName = hostname;
        initialize(socketContext, false);
        connect(new InetSocketAddress(hostName, port), 0);
    }

    /**
     * Without a host name, getHost later resolves one lazily from the connected address.
     */
    SSLSocketImpl(TlsTransport socketContext, InetAddress address, int port) throws IOException, UnknownHostException {
        initialize(socketContext, false);
        connect(new InetSocketAddress(address, port), 0);
    }

    /**
     * Binds the local address and port first, since a socket can only be bound before it connects.
     */
    SSLSocketImpl(TlsTransport socketContext, String hostname, int port, InetAddress clientAddress, int clientPort) throws IOException,
            UnknownHostException {
        hostName = hostname;
        initialize(socketContext, false);
        bind(new InetSocketAddress(clientAddress, clientPort));
        connect(new InetSocketAddress(hostName, port), 0);
    }

    SSLSocketImpl(TlsTransport socketContext, InetAddress address, int port, InetAddress clientAddress, int clientPort) throws IOException,
            UnknownHostException {
        initialize(socketContext, false);
        bind(new InetSocketAddress(clientAddress, clientPort));
        connect(new InetSocketAddress(address, port), 0);
    }

    /**
     * clientAuthMode and session creation are set before initialize, which leaves them alone,
     * while cipher suites and protocols are assigned after it because initialize overwrites both
     * with defaults. No connection is made here, so the state stays STATE_NEW until initStreams is
     * called.
     */
    SSLSocketImpl(TlsTransport socketContext, boolean serverMode, CipherSuiteList cipherSuites, byte clientAuthMode, boolean sessionCreation, ProtocolList protocols) throws IOException {
        this.clientAuthMode = clientAuthMode;
        enableSessionCreation = sessionCreation;
        initialize(socketContext, serverMode);
        enabledCipherSuites = cipherSuites;
        supportedProtocols = protocols;
    }

    /**
     * Unconnected socket; connect must be called first, because stream access and startHandshake
     * both throw in STATE_NEW.
     */
    SSLSocketImpl(TlsTransport socketContext) {
        initialize(socketContext, false);
    }

    /**
     * Layers TLS over an already connected socket handed to the superclass; the connection check
     * comes first because initStreams needs live streams. autoClose decides whether closing also
     * closes the wrapped socket.
     */
    SSLSocketImpl(TlsTransport socketContext, Socket socket, String hostname, int port, boolean autoClose) throws IOException {
        super(socket);
        if (!socket.isConnected()) {
            throw new SocketException(decodeText(""));
        }
        this.hostName = hostname;
        initialize(socketContext, false);
        this.closeUnderlyingSocket = autoClose;
        initStreams();
    }

    /**
     * Resets every per-connection field to its starting value: null session, NULL ciphers, default
     * suites and protocols, fresh locks and stream layers. It does not touch clientAuthMode,
     * enableSessionCreation, hostName or closeUnderlyingSocket, so constructors may set those on
     * either side of this call.
     */
    private void initialize(TlsTransport context, boolean isServer) {
        socketContext = context;
        session = SessionImpl.NULL_SESSION;
        serverMode = isServer;
        state = STATE_NEW;
        readCipher = KeyMaterial.NULL;
        readParams = CipherSpec.NULL;
        writeCipher = KeyMaterial.NULL;
        writeParams = CipherSpec.NULL;
        enabledCipherSuites = CipherSuiteList.getDefault();
        supportedProtocols = new ProtocolList(socketContext.defaultProtocols);
        handshakeLock = new Object();
        writeLock = new Object();
        readLock = new Object();
        appInput = new InputLayer(this);
        appOutput = new OutputLayer(this);
    }

    /**
     * Only allowed when this object is its own transport rather than a layer, and only with an
     * InetSocketAddress; after the plain connect, initStreams moves the state from NEW to PENDING
     * so the handshake starts lazily on first use.
     */
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        if (delegate != this) {
            throw new SocketException(decodeText(""));
        }
        if (!(endpoint instanceof InetSocketAddress))
            throw new SocketException(decodeText(""));
        super.connect(endpoint, timeout);
        initStreams();
    }

    /**
     * Takes raw streams from whichever socket carries the bytes, then calls initHandshaker, which
     * turns STATE_NEW into STATE_PENDING with a fresh handshaker.
     */
    void initStreams() throws IOException {
        if (delegate == this) {
            rawInput = super.getInputStream();
            rawOutput = super.getOutputStream();
        } else {
            rawInput = delegate.getInputStream();
            rawOutput = delegate.getOutputStream();
        }
        initHandshaker();
    }

    /**
     * Synchronized accessors so threads outside the monitor see a current state value.
     */
    private synchronized int getState() {
        return state;
    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * Only application data records are gated. PENDING runs the first handshake and re-checks;
     * NEGOTIATING and NEGOTIATED_WAIT let data through, even during renegotiation. CLOSED_BY_ALERT
     * rethrows the stored failure, closing states fail, and STATE_NEW is a protocol error.
     * Example: a write in PENDING calls beginHandshake, finds NEGOTIATING on the next pass and
     * leaves the loop.
     */
    public void writeRecord(TlsRecordWriter record) throws IOException {
        // application data (23) may only be sent once the handshake is done
        while (record.contentType() == 23) {
            switch (getState()) {
                case STATE_PENDING:
                    beginHandshake();
                    continue;

                case STATE_NEGOTIATING:
                case STATE_NEGOTIATED_WAIT:
                    break;

                // fatalAlert always ends in a throw, so this case leaves the method with the
                // stored failure and the continue is never reached.
                case STATE_CLOSED_BY_ALERT:
                    sendFatalAlert(alert_close_notify, decodeText(""));
                    continue;

                case STATE_CLOSING:
                case STATE_CLOSED_WRITE:
                case STATE_CLOSED:
                    if (handshakeException != null) {
                        throw handshakeException;
                    } else {
                        throw new SocketException(decodeText(""));
                    }

                default:
                    throw new SSLProtocolException(decodeText(""));
            }
            // Exits the loop after a state that allows sending; the break inside the switch only
            // leaves the switch.
            break;
        }
        // MAC, encryption and write of one record happen together under the write lock, so records
        // from concurrent writers never interleave and the write cipher state advances in send
        // order. Empty records are dropped without touching the cipher.
        synchronized (writeLock) {
            if (!record.isEmpty()) {
                record.addMac(writeParams);
                record.encrypt(writeCipher);
                record.writeTo(rawOutput);
            }
        }
    }

    /**
     * Starts the first handshake if it is still pending, then reads until one application data
     * record is ready in the given record or the socket closes.
     */
    public void readRecord(TlsRecord record) throws IOException {
        if (getState() == STATE_PENDING)
            beginHandshake();
        processRecords(record, true);
    }

    /**
     * Reads records from the raw stream until the state is a closed one or an application data
     * record is delivered. With clientData false, as used by beginHandshake, it returns as soon as
     * a handshake completes and rejects application data. Each record is read, decrypted and
     * MAC-checked, then dispatched by content type under this object's monitor. When the loop ends
     * because the socket closed, the record is closed before returning.
     */
    private void processRecords(TlsRecord record, boolean clientData) throws IOException {
        synchronized (readLock) {
            int lastState;
            while ((lastState = getState()) != STATE_CLOSED_WRITE && lastState != STATE_CLOSED_BY_ALERT && lastState != STATE_CLOSED) {
                try {
                    // Cleared before each read so a record left over from a previous pass is never
                    // taken for deliverable data.
                    record.setAppDataValid(false);
                    record.readFrom(rawInput, rawOutput);
                } catch (SSLProtocolException unparsable) {
                    try {
                        sendFatalAlertCause(alert_unexpected_message, unparsable);
                    } catch (IOException meh) {}
                    throw unparsable;
                } catch (EOFException eof) {
                    boolean endedInHandshake = getState() <= STATE_PENDING;
                    boolean reportEof = debug || endedInHandshake;
                    if (LOG != null && Debug.isOn(decodeText(""))) {
                        System.out.println(currentThreadName() + decodeText("") + (reportEof ? decodeText("") : decodeText("")));
                    }
                    if (reportEof) {
                        SSLException sslE = endedInHandshake ? new SSLHandshakeException(decodeText("")) : new SSLProtocolException(decodeText(""));
                        sslE.initCause(eof);
                        throw sslE;
                    } else {
                        closeInternal(false);
                        continue;
                    }
                }
                // On a padding failure the MAC is still computed, its result ignored, before the
                // fatal alert, which throws. The alert is handshake_failure for handshake records
                // and bad_record_mac otherwise.
                try {
                    record.decrypt(readCipher);
                } catch (BadPaddingException badPad) {
                    record.verifyMac(readParams);
                    fatalAlert(record.contentType() == 22 ? alert_handshake_failure : alert_bad_record_mac, decodeText(""), badPad);
                }
                // A MAC mismatch picks the alert the same way: handshake_failure for content type
                // 22, bad_record_mac for the rest.
                if (!record.verifyMac(readParams)) {
                    if (record.contentType() == 22) {
                        sendFatalAlert(alert_handshake_failure, decodeText(""));
                    } else {
                        sendFatalAlert(alert_bad_record_mac, decodeText(""));
                    }
                }
                synchronized (this) {
                    switch (record.contentType()) {
                        // change_cipher_spec
                        case 20:
                            // change_cipher_spec is accepted only while a handshake is in progress
                            // (PENDING or NEGOTIATED_WAIT) and only as a single byte of value 1.
                            // Any other case ends in a fatal unexpected_message alert, which
                            // throws before the new read cipher is installed.
                            if (state == STATE_PENDING || state == STATE_NEGOTIATED_WAIT) {
                                if (record.available() != 1 || record.read() != 1) {
                                    sendFatalAlert(alert_unexpected_message, decodeText("") + state);
                                }
                            } else {
                                sendFatalAlert(alert_unexpected_message, decodeText("") + state);
                            }
                            installReadCipher();
                            receivedChangeCipherSpec = true;
                            break;

                        // alert
                        case 21:
                            handleAlert(record);
                            break;

                        // handshake
                        case 22:
                            // A handshake record in NEGOTIATING means the peer started
                            // renegotiation, so initHandshaker creates a handshaker and moves to
                            // NEGOTIATED_WAIT; in PENDING or NEGOTIATED_WAIT the existing one is
                            // kept.
                            initHandshaker();
                            receivedChangeCipherSpec = false;
                            handshaker.processRecord(record);
                            // On completion the session is published, the handshaker dropped and
                            // the state returned to NEGOTIATING. Listeners are called from a new
                            // thread, so they never run on the record-reading thread.
                            if (handshaker.isDone()) {
                                session = handshaker.getSession();
                                handshaker = null;
                                state = STATE_NEGOTIATING;
                                if (handshakeListeners != null) {
                                    HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
                                    new HandshakeNotifier(handshakeListeners.entrySet(), event).start();
                                }
                            }
                            // The handshake-only reader stops here once the handshake is done,
                            // leaving any following application data for the next readRecord.
                            if (!clientData && state == STATE_NEGOTIATING)
                                return;
                            break;

                        // application data
                        case 23:
                            // Application data is valid only after a first handshake: in
                            // NEGOTIATING, in NEGOTIATED_WAIT during renegotiation, or in CLOSING
                            // while waiting for the peer's close. It is also refused between
                            // change_cipher_spec and the next handshake record, and the
                            // handshake-only reader never consumes it.
                            if (state != STATE_NEGOTIATING && state != STATE_NEGOTIATED_WAIT && state != STATE_CLOSING) {
                                throw new SSLProtocolException(decodeText("") + state);
                            }
                            if (receivedChangeCipherSpec) {
                                throw new SSLProtocolException(decodeText(""));
                            }
                            if (!clientData) {
                                throw new SSLException(decodeText(""));
                            }
                            record.setAppDataValid(true);
                            return;

                        // Unknown content types are logged and skipped, and reading continues.
                        default:
                            if (LOG != null && Debug.isOn(decodeText(""))) {
                                System.out.println(currentThreadName() + decodeText("") + record.contentType());
                            }
                            break;
                    }
                }
            }
            record.close();
        }
    }

    public InputLayer getRecordInput() {
        return appInput;
    }

    /**
     * Creates the handshaker if needed and returns it as a server handshaker; in client mode the
     * cast throws ClassCastException.
     */
    ServerHandshaker getHandshaker() throws SSLException {
        initHandshaker();
        return (ServerHandshaker) handshaker;
    }

    /**
     * Maps NEW to PENDING for the first handshake and NEGOTIATING to NEGOTIATED_WAIT for a
     * renegotiation, building a server or client handshaker with the current suites, protocols and
     * session-creation flag. A renegotiation handshaker writes with the version already
     * negotiated. PENDING and NEGOTIATED_WAIT keep the existing handshaker, so repeated calls
     * create nothing new; closing or closed states throw IllegalStateException.
     */
    private void initHandshaker() {
        switch (state) {
            case STATE_NEW:
            case STATE_NEGOTIATING:
                if (state == STATE_NEW) {
                    state = STATE_PENDING;
                } else {
                    state = STATE_NEGOTIATED_WAIT;
                }
                if (serverMode) {
                    handshaker = new ServerHandshaker(this, socketContext, supportedProtocols, clientAuthMode);
                } else {
                    handshaker = new ClientHandshaker(this, socketContext, supportedProtocols);
                }
                handshaker.enabledCipherSuites = enabledCipherSuites;
                handshaker.setEnableSessionCreation(enableSessionCreation);
                if (state == STATE_NEGOTIATED_WAIT) {
                    handshaker.recordOutput.record.setProtocolVersion(protocolVersion);
                }
                break;

            case STATE_PENDING:
            case STATE_NEGOTIATED_WAIT:
                break;

            default:
                throw new IllegalStateException(decodeText(""));
        }
    }

    /**
     * Runs the first handshake at most once across threads: the state is re-checked under
     * handshakeLock, so a thread that waited here finds NEGOTIATING and returns. It builds a
     * private record sharing appInput's digest and version, lets continueHandshake send the
     * opening message if this side speaks first, then reads in handshake-only mode until the
     * handshake completes.
     */
    private void beginHandshake() throws IOException {
        synchronized (handshakeLock) {
            if (getState() == STATE_PENDING) {
                TlsRecord preRead = new TlsRecord();
                preRead.setDigest(appInput.record.getDigest());
                preRead.setVersion(appInput.record.getVersion());
                preRead.enableChecks();
                continueHandshake();
                processRecords(preRead, false);
            }
        }
    }

    /**
     * ensureReadable rejects closed or failed sockets first. Any failure goes to handleException,
     * which sends a matching fatal alert and rethrows, so this method either completes or throws.
     */
    public void startHandshake() throws IOException {
        ensureReadable();
        try {
            if (getState() == STATE_PENDING)
                beginHandshake();
            else
                continueHandshake();
        } catch (Exception t) {
            handleException(t);
        }
    }

    /**
     * Decides whether this side sends the first handshake message. In PENDING a client begins and
     * a server waits for the client. In NEGOTIATING a new handshaker is created and either side
     * begins, a server flushing its message at once. NEGOTIATED_WAIT returns because renegotiation
     * is already running. Example: a server calling startHandshake in PENDING sends nothing here,
     * and beginHandshake then reads the client's first message.
     */
    private synchronized void continueHandshake() throws IOException {
        switch (state) {
            case STATE_NEW:
                throw new SocketException(decodeText(""));

            case STATE_PENDING:
                break;

            case STATE_NEGOTIATING:
                initHandshaker();
                break;

            case STATE_NEGOTIATED_WAIT:
                return;

            default:
                throw new SocketException(decodeText(""));
        }
        if (!handshaker.isStarted()) {
            if (handshaker instanceof ClientHandshaker) {
                handshaker.begin();
            } else if (state != STATE_PENDING) {
                handshaker.begin();
                handshaker.messageOutput.flush();
            }
        }
    }

    /**
     * Only close() sets STATE_CLOSED, so the other closed states do not count as closed here.
     */
    public boolean isClosed() {
        return getState() == STATE_CLOSED;
    }

    /**
     * Returns false while a handshake is running or a close is under way. Once writing has shut
     * down (CLOSED_WRITE or CLOSED_BY_ALERT) it returns true, or throws the stored failure wrapped
     * in an SSLException. STATE_NEW and STATE_CLOSED throw outright.
     */
    public boolean canRead() throws IOException {
        switch (getState()) {
            case STATE_NEW:
                throw new SocketException(decodeText(""));

            case STATE_PENDING:
            case STATE_NEGOTIATING:
            case STATE_NEGOTIATED_WAIT:
            case STATE_CLOSING:
                return false;

            case STATE_CLOSED:
                throw new SocketException(decodeText(""));

            default:
                if (handshakeException == null) {
                    return true;
                }
                IOException ioe = new SSLException(decodeText("") + handshakeException);
                ioe.initCause(handshakeException);
                throw ioe;
        }
    }

    /**
     * Passes only for PENDING, NEGOTIATING and NEGOTIATED_WAIT, where canRead is false and the
     * state is not CLOSING. Example: in CLOSED_WRITE with no stored failure canRead returns true
     * and this throws SocketException; with a stored failure canRead itself throws the wrapped
     * exception.
     */
    public void ensureReadable() throws IOException {
        if (!canRead() && getState() != STATE_CLOSING) {
            return;
        }
        throw new SocketException(decodeText(""));
    }

    /**
     * Closes whichever socket carries the bytes, regardless of closeUnderlyingSocket.
     */
    private void closeSocket() throws IOException {
        if (LOG != null && Debug.isOn(decodeText(""))) {
            System.out.println(currentThreadName() + decodeText(""));
        }
        if (delegate == this) {
            super.close();
        } else {
            delegate.close();
        }
    }

    /**
     * Runs the close with notify set, so this thread may wait for a concurrent closer or drain the
     * peer's reply, then marks the socket fully closed.
     */
    public void close() throws IOException {
        if (LOG != null && Debug.isOn(decodeText(""))) {
            System.out.println(currentThreadName() + decodeText(""));
        }
        closeInternal(true);
        setState(STATE_CLOSED);
    }

    /**
     * Sends close_notify once and then closes the transport; notify says whether the caller may
     * block. NEW, CLOSED_WRITE and CLOSED need nothing, and CLOSED_BY_ALERT only closes the
     * socket. The state is re-read under the monitor, so exactly one thread sends close_notify and
     * moves to CLOSING. Every exit, early returns and exceptions included, passes the finally
     * block, which sets CLOSED_WRITE (keeping CLOSED) and wakes threads waiting in the CLOSING
     * branch.
     */
    private void closeInternal(boolean notify) throws IOException {
        if (LOG != null && Debug.isOn(decodeText(""))) {
            System.out.println(currentThreadName() + decodeText("") + notify + "");
        }
        int lastState = getState();
        try {
            switch (lastState) {
                case STATE_NEW:
                case STATE_CLOSED_WRITE:
                case STATE_CLOSED:
                    return;

                case STATE_CLOSED_BY_ALERT:
                    closeSocket();
                    return;

                default:
                    synchronized (this) {
                        lastState = getState();
                        if (lastState == STATE_CLOSED_WRITE || lastState == STATE_CLOSED_BY_ALERT || lastState == STATE_CLOSED)
                            return;
                        if (lastState != STATE_CLOSING) {
                            sendWarningAlert(alert_close_notify);
                            state = STATE_CLOSING;
                        }
                    }
                    // The thread that sent close_notify closes its own socket, or the wrapped one
                    // when allowed. If the wrapped socket must stay open, a notifying close reads
                    // records until the peer's close_notify arrives, while a non-notifying close
                    // just returns.
                    if (lastState != STATE_CLOSING) {
                        if (delegate == this) {
                            super.close();
                        } else if (closeUnderlyingSocket) {
                            delegate.close();
                        } else if (notify) {
                            drainHandshake(false);
                        } else {
                            return;
                        }
                    } else {
                        if (LOG != null && Debug.isOn(decodeText(""))) {
                            System.out.println(currentThreadName() + decodeText("") + getState());
                        }
                        if (!notify) {
                            return;
                        }
                        synchronized (this) {
                            while (state < STATE_CLOSED_WRITE) {
                                try {
                                    wait();
                                } catch (InterruptedException meh) {}
                            }
                        }
                        if (LOG != null && Debug.isOn(decodeText(""))) {
                            System.out.println(currentThreadName() + decodeText("") + getState());
                        }
                        return;
                    }
            }
        } finally {
            synchronized (this) {
                state = state == STATE_CLOSED ? STATE_CLOSED : STATE_CLOSED_WRITE;
                notifyAll();
            }
        }
    }

    /**
     * Reads and discards records until a closed state is reached, reusing one record that shares
     * appInput's digest; application data returned by processRecords is overwritten by the next
     * read. Read errors end the drain and are rethrown only when waitAlert is set.
     */
    public void drainHandshake(boolean waitAlert) throws IOException {
        if (LOG != null && Debug.isOn(decodeText(""))) {
            System.out.println(currentThreadName() + decodeText("") + getState());
        }
        try {
            TlsRecord record = new TlsRecord();
            record.setDigest(appInput.record.getDigest());
            while (true) {
                int lastState = getState();
                if (lastState == STATE_CLOSED_WRITE || lastState == STATE_CLOSED_BY_ALERT || lastState == STATE_CLOSED) {
                    return;
                }
                processRecords(record, true);
            }
        } catch (IOException e) {
            if (LOG != null && Debug.isOn(decodeText(""))) {
                System.out.println(currentThreadName() + decodeText("") + e);
            }
            if (waitAlert) {
                throw e;
            }
        }
    }

    /**
     * Turns a handshake-path exception into an alert and always ends in a throw. Interrupted I/O
     * passes through untouched, leaving state and connection as they were, and after an earlier
     * failure nothing new is sent. A plain IOException gets a best-effort unexpected_message alert
     * and is rethrown. Otherwise SSLHandshakeException maps to handshake_failure, other
     * SSLExceptions to unexpected_message and anything else to internal_error, and fatalAlert
     * throws.
     */
    public synchronized void handleException(Exception e) throws IOException {
        if (LOG != null && Debug.isOn(decodeText(""))) {
            System.out.println(currentThreadName() + decodeText("") + e.toString());
        }
        if (e instanceof InterruptedIOException) {
            throw (IOException) e;
        } else if (handshakeException != null) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw createAlertException(alert_internal_error, e, decodeText(""));
            }
        }
        byte description;
        boolean sslE = e instanceof SSLException;
        if (!sslE && e instanceof IOException) {
            try {
                sendFatalAlertCause(alert_unexpected_message, e);
            } catch (IOException meh) {}
            throw (IOException) e;
        }
        if (sslE) {
            description = (e instanceof SSLHandshakeException) ? alert_handshake_failure : alert_unexpected_message;
        } else {
            description = alert_internal_error;
        }
        sendFatalAlertCause(description, e);
    }

    /**
     * Warnings never throw, because sendAlert only logs write failures.
     */
    public void sendWarningAlert(byte description) {
        sendAlert(LEVEL_WARNING, description);
    }

    /**
     * Both fatal variants take this object's monitor and end in fatalAlert, which throws.
     */
    public synchronized void sendFatalAlert(byte description, String message) throws IOException {
        fatalAlert(description, message, null);
    }

    public synchronized void sendFatalAlertCause(byte description, Throwable e) throws IOException {
        fatalAlert(description, null, e);
    }

    /**
     * Shuts the connection down after a fatal error and always throws. The input record is closed,
     * the session invalidated so it cannot be resumed, and the state set to CLOSED_BY_ALERT, which
     * still lets sendAlert write. Only the first failure sends an alert and records its exception:
     * an SSLException cause is kept, anything else is wrapped with the description. During the
     * first handshake unread raw input is skipped first. The state ends at CLOSED_WRITE, or CLOSED
     * if it was CLOSED.
     */
    public synchronized void fatalAlert(byte description, String message, Throwable e) throws IOException {
        if (appInput != null && appInput.record != null) {
            appInput.record.close();
        }
        session.invalidate();
        int lastState = state;
        state = STATE_CLOSED_BY_ALERT;
        if (handshakeException == null) {
            if (lastState == STATE_PENDING) {
                rawInput.skip(rawInput.available());
            }
            sendAlert(LEVEL_FATAL, description);
            if (e instanceof SSLException) {
                handshakeException = (SSLException) e;
            } else {
                handshakeException = createAlertException(description, e, message);
            }
        }
        closeSocket();
        state = lastState == STATE_CLOSED ? STATE_CLOSED : STATE_CLOSED_WRITE;
        throw handshakeException;
    }

    /**
     * Reads the level and description bytes of an incoming alert. A warning close_notify during
     * the first handshake is fatal; afterwards it starts a non-blocking close that answers with
     * close_notify if this side has not sent one. Other warnings go to the current handshaker, if
     * any. Any other level, fatal or unknown, stores an exception built from the peer's
     * description; because handshakeException is then set, fatalAlert sends nothing back and just
     * closes and throws it.
     */
    private void handleAlert(TlsRecord record) throws IOException {
        byte level = (byte) record.read();
        byte description = (byte) record.read();
        // A description byte that casts to -1 is rejected with illegal_parameter.
        if (description == -1) {
            sendFatalAlert(alert_illegal_parameter, decodeText(""));
        }
        if (LOG != null && (Debug.isOn(decodeText("")) || Debug.isOn(decodeText("")))) {
            synchronized (System.out) {
                System.out.print(currentThreadName());
                System.out.print(decodeText("") + protocolVersion + decodeText(""));
                if (level == LEVEL_FATAL) {
                    System.out.print(decodeText(""));
                } else if (level == LEVEL_WARNING) {
                    System.out.print(decodeText(""));
                } else {
                    System.out.print(decodeText("") + (0xff & level) + decodeText(""));
                }
                System.out.println(describeAlert(description));
            }
        }
        if (level == LEVEL_WARNING) {
            // close_notify
            if (description == alert_close_notify) {
                if (state == STATE_PENDING) {
                    sendFatalAlert(alert_unexpected_message, decodeText(""));
                } else {
                    closeInternal(false);
                }
            } else if (handshaker != null) {
                handshaker.handleWarning(description);
            }
        } else {
            String msg = decodeText("") + describeAlert(description);
            if (handshakeException == null) {
                handshakeException = createSSLException(description, msg);
            }
            sendFatalAlert(alert_unexpected_message, msg);
        }
    }

    /**
     * Builds a two-byte alert record (level, description) stamped with protocolVersion. Nothing is
     * sent once the state is CLOSED_WRITE or CLOSED, but CLOSED_BY_ALERT still sends, which
     * fatalAlert relies on. Because the content type is 21, writeRecord skips its handshake gate,
     * and write errors are only logged.
     */
    private void sendAlert(byte level, byte description) {
        if (state >= STATE_CLOSED_WRITE) {
            return;
        }
        TlsRecordWriter record = new TlsRecordWriter((byte) 21);
        record.setVersion(protocolVersion);
        boolean debug = LOG != null && Debug.isOn(decodeText(""));
        if (debug) {
            synchronized (System.out) {
                System.out.print(currentThreadName());
                System.out.print(decodeText("") + protocolVersion + decodeText(""));
                if (level == LEVEL_FATAL) {
                    System.out.print(decodeText(""));
                } else if (level == LEVEL_WARNING) {
                    System.out.print(decodeText(""));
                } else {
                    System.out.print(decodeText("") + (0xff & level) + decodeText(""));
                }
                System.out.println(decodeText("") + describeAlert(description));
            }
        }
        record.write(level);
        record.write(description);
        try {
            writeRecord(record);
        } catch (IOException e) {
            if (debug) {
                System.out.println(currentThreadName() + decodeText("") + e);
            }
        }
    }

    /**
     * New read keys come from the handshaker only in PENDING or NEGOTIATED_WAIT, the states in
     * which initHandshaker has created one; a missing algorithm surfaces as SSLException with the
     * original as cause.
     */
    private void installReadCipher() throws SSLException {
        if (state != STATE_PENDING && state != STATE_NEGOTIATED_WAIT) {
            throw new SSLProtocolException(decodeText(""));
        }
        try {
            readCipher = handshaker.newReadCipher();
            readParams = handshaker.newReadParams();
        } catch (NoSuchAlgorithmException meh) {
            throw (SSLException) new SSLException(decodeText("")).initCause(meh);
        }
    }

    /**
     * Write-side counterpart; records passed to writeRecord afterwards are protected with the new
     * pair.
     */
    public void installWriteCipher() throws SSLException {
        if (state != STATE_PENDING && state != STATE_NEGOTIATED_WAIT) {
            throw new SSLProtocolException(decodeText(""));
        }
        try {
            writeCipher = handshaker.newWriteCipher();
            writeParams = handshaker.newWriteParams();
        } catch (NoSuchAlgorithmException meh) {
            throw (SSLException) new SSLException(decodeText("")).initCause(meh);
        }
    }

    /**
     * Keeps alerts and the application output record on the same negotiated version.
     */
    public synchronized void setProtocolVersion(EncryptionMode version) {
        protocolVersion = version;
        appOutput.record.setVersion(version);
    }

    /**
     * Falls back to a reverse lookup of the connected address when no host name was given, and
     * caches the result.
     */
    public synchronized String getHost() {
        if (hostName == null) {
            hostName = getInetAddress().getHostName();
        }
        return hostName;
    }

    /**
     * Both streams are refused before connection (STATE_NEW) and after close(); in other states
     * they are returned, and using them starts a pending handshake.
     */
    public synchronized InputStream getInputStream() throws IOException {
        if (isClosed())
            throw new SocketException(decodeText(""));
        if (state == STATE_NEW)
            throw new SocketException(decodeText(""));
        return appInput;
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        if (isClosed())
            throw new SocketException(decodeText(""));
        if (state == STATE_NEW)
            throw new SocketException(decodeText(""));
        return appOutput;
    }

    /**
     * A pending first handshake is started here; a failure is only logged, so the caller may
     * receive the initial NULL_SESSION or an invalidated session instead of an exception.
     */
    public SSLSession getSession() {
        if (getState() == STATE_PENDING) {
            try {
                startHandshake();
            } catch (IOException e) {
                if (LOG != null && Debug.isOn(decodeText(""))) {
                    System.out.println(currentThreadName() + decodeText("") + e);
                }
            }
        }
        synchronized (this) {
            return session;
        }
    }

    /**
     * Settings changed here reach the current handshaker only if it has not started; otherwise
     * they apply from the next handshaker initHandshaker builds.
     */
    public synchronized void setEnableSessionCreation(boolean enable) {
        enableSessionCreation = enable;
        if (handshaker != null && !handshaker.isStarted()) {
            handshaker.setEnableSessionCreation(enableSessionCreation);
        }
    }

    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    /**
     * true stores 2 and false stores 0; since want shares the field, setNeedClientAuth(false) also
     * clears a prior want. The new mode is pushed only to a server handshaker that has not
     * started.
     */
    public synchronized void setNeedClientAuth(boolean need) {
        clientAuthMode = (byte) (need ? 2 : 0);
        if (handshaker == null || !(handshaker instanceof ServerHandshaker) || handshaker.isStarted())
            return;
        ((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
    }

    public synchronized boolean getNeedClientAuth() {
        return clientAuthMode == 2;
    }

    /**
     * true stores 1; for example setNeedClientAuth(true) followed by setWantClientAuth(true)
     * leaves mode 1, so getNeedClientAuth then returns false.
     */
    public synchronized void setWantClientAuth(boolean want) {
        clientAuthMode = (byte) (want ? 1 : 0);
        if (handshaker == null || !(handshaker instanceof ServerHandshaker) || handshaker.isStarted())
            return;
        ((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
    }

    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == 1;
    }

    /**
     * Mode can change before connection, or in PENDING while the handshaker is unstarted: the
     * state is reset to NEW so initHandshaker rebuilds the handshaker for the new side and returns
     * to PENDING. In PENDING with a started handshaker the call does nothing; later states throw
     * IllegalArgumentException.
     */
    public synchronized void setUseClientMode(boolean clientMode) {
        switch (state) {
            case STATE_NEW:
                serverMode = !clientMode;
                break;

            case STATE_PENDING:
                if (handshaker != null && !handshaker.isStarted()) {
                    serverMode = !clientMode;
                    state = STATE_NEW;
                    initHandshaker();
                }
                break;

            default:
                if (LOG != null && Debug.isOn(decodeText(""))) {
                    System.out.println(currentThreadName() + decodeText("") + state);
                }
                throw new IllegalArgumentException(decodeText(""));
        }
    }

    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    public String[] getSupportedCipherSuites() {
        CipherSuiteList.prepare();
        return CipherSuiteList.getSupported().toStringArray();
    }

    /**
     * The list object is replaced rather than edited, so a started handshaker keeps the suites it
     * began with.
     */
    public synchronized void setEnabledCipherSuites(String[] cipherSuites) {
        enabledCipherSuites = new CipherSuiteList(cipherSuites);
        if (handshaker != null && !handshaker.isStarted()) {
            handshaker.enabledCipherSuites = enabledCipherSuites;
        }
    }

    public synchronized String[] getEnabledCipherSuites() {
        return enabledCipherSuites.toStringArray();
    }

    public String[] getSupportedProtocols() {
        return ProtocolList.supported().toStringArray();
    }

    public synchronized void setEnabledProtocols(String[] protocols) {
        supportedProtocols = new ProtocolList(protocols);
        if (handshaker != null && !handshaker.isStarted()) {
            handshaker.setEnabledProtocols(supportedProtocols);
        }
    }

    public synchronized String[] getEnabledProtocols() {
        return supportedProtocols.toStringArray();
    }

    /**
     * Applies the timeout to whichever socket actually reads, so a layered socket times out on the
     * wrapped one.
     */
    public void setSoTimeout(int millis) throws SocketException {
        if (LOG != null && Debug.isOn(decodeText(""))) {
            System.out.println(currentThreadName() + decodeText("") + millis + decodeText(""));
        }
        if (delegate == this) {
            super.setSoTimeout(millis);
        } else {
            delegate.setSoTimeout(millis);
        }
    }

    /**
     * Each listener is stored with the caller's AccessControlContext, under which
     * HandshakeNotifier later calls it. Adding the same listener again replaces its context and
     * still yields one call per handshake.
     */
    public synchronized void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException(decodeText(""));
        }
        if (handshakeListeners == null) {
            handshakeListeners = new HashMap(4);
        }
        handshakeListeners.put(listener, AccessController.getContext());
    }

    /**
     * Removing from an empty registry or removing an unknown listener throws; the map is dropped
     * when empty so completed handshakes start no notifier thread.
     */
    public synchronized void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (handshakeListeners == null) {
            throw new IllegalArgumentException(decodeText(""));
        }
        if (handshakeListeners.remove(listener) == null) {
            throw new IllegalArgumentException(decodeText(""));
        }
        if (handshakeListeners.isEmpty()) {
            handshakeListeners = null;
        }
    }

    private static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * Hex identity hash, the session's cipher suite, and the transport socket's own string form.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(80);
        sb.append(Integer.toHexString(hashCode()));
        sb.append("");
        sb.append(session.getCipherSuite());
        sb.append(decodeText(""));
        if (delegate == this) {
            sb.append(super.toString());
        } else {
            sb.append(delegate.toString());
        }
        sb.append("");
        return sb.toString();
    }

    /**
     * Exposes the lock writeRecord takes, so other code can hold it across several writes with no
     * other records in between.
     */
    public Object getWriteLock() {
        return writeLock;
    }

    /**
     * Numeric address of the connected peer, with no name lookup.
     */
    public String getPeerHostAddress() {
        return getInetAddress().getHostAddress();
    }

    /**
     * Thread that delivers one HandshakeCompletedEvent to each registered listener in turn.
     */
    private static class HandshakeNotifier extends Thread {
        private Set                      listeners;

        private HandshakeCompletedEvent  event;

        HandshakeNotifier(Set listeners, HandshakeCompletedEvent e) {
            super(decodeText(""));
            this.listeners = listeners;
            this.event = e;
        }

        public void run() {
            for (Iterator i = listeners.iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                final HandshakeCompletedListener key = (HandshakeCompletedListener) entry.getKey();
                AccessControlContext acc = (AccessControlContext) entry.getValue();
                // doPrivileged with the saved context intersects this code's permissions with
                // those captured at registration, so a listener gains nothing beyond what its
                // registering caller had.
                PrivilegedAction action = new PrivilegedAction() {
                    private final HandshakeCompletedListener  listener;

                    {
                        listener = key;
                    }

                    public Object run() {
                        listener.handshakeCompleted(event);
                        return null;
                    }
                };
                AccessController.doPrivileged(action, acc);
            }
        }

        // XOR-decodes an obfuscated string literal
        private static String decodeText(String s) {
            // Same scheme as the outer decodeText but with its own five-value key cycle; this copy
            // names the notifier thread.
            if (s.length() == 0) return s;
            char[] c = s.toCharArray();
            int len = c.length;
            int i = 0;
            boolean fu = len > 1;
            while (true) {
                if (fu) {
                    if (i >= len)
                        return new String(c);
                    fu = false; continue;
                }
                char _c = c[i];
                char _cs = 0;
                switch (i % 5) {
                    case 0 : _cs = 3; break;
                    case 1 : _cs = 101; break;
                    case 2 : _cs = 3; break;
                    case 3 : _cs = 42; break;
                    case 4 : _cs = 40; break;
                }
                c[i] = (char) (_c ^ _cs);
                ++i;
                if (len != 0)
                    fu = true;
            }
        }
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeText(String s) {
        // Each character is XORed with one of five key values chosen by its index modulo 5. The
        // flag alternates an end check with each transform, so every character is changed whatever
        // the length; a one-character input is transformed once and then returned.
        if (s.length() == 0) return s;
        char[] c = s.toCharArray();
        int len = c.length;
        int i = 0;
        boolean fu = len > 1;
        while (true) {
            if (fu) {
                if (i >= len)
                    return new String(c);
                fu = false; continue;
            }
            char _c = c[i];
            char _cs = 0;
            switch (i % 5) {
                case 0 : _cs = 63; break;
                case 1 : _cs = 90; break;
                case 2 : _cs = 30; break;
                case 3 : _cs = 59; break;
                case 4 : _cs = 61; break;
            }
            c[i] = (char) (_c ^ _cs);
            ++i;
            if (len != 0)
                fu = true;
        }
    }
}
