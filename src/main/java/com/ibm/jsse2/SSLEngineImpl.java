/*
 * Runs a TLS connection over caller-supplied ByteBuffers. wrap turns application data, or queued
 * handshake and alert output, into records; unwrap reads one incoming record and handles it by its
 * content type. An integer state (new, connected, handshake-wait, renegotiating, closing, closed)
 * decides what each call does, and a Handshaker built per handshake supplies the messages and the
 * keys that become the read and write cipher state. Handshake and alert records wait in a
 * RecordLayer queue and are drained into the destination over several wrap calls; finishedPending
 * holds a completed handshake until that queue empties. Fatal errors invalidate the session, send
 * a fatal alert and keep the first failure, which checkFailure rethrows on later calls.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import com.ibm.compat.ByteBufferArrayInputStream;
import com.ibm.compat.ByteBufferInputStream;

/**
 * Implements the SSLEngine API.
 */

final class SSLEngineImpl extends ProtoSSLEngine
    implements TlsHandshakeListener
{
        
    /**
     * Engine states are plain ints, and their order matters: sendAlertRecord treats any value at
     * or above STATE_CLOSED as closed, and the EOF handler in unwrapRecords compares against
     * STATE_NEW with >=. NEW is the initial handshake, reported by isHandshaking and the only
     * state in which application data is refused.
     */
    private static final int STATE_NEW = 1;

    /**
     * Reached when a handshake completes. The first application data in either direction moves it
     * on to STATE_HANDSHAKE_WAIT, so in this state a wrap with no data just returns OK with
     * nothing produced.
     */
    private static final int STATE_CONNECTED = 2;

    /**
     * A fresh handshaker is running on an established connection. It is entered from
     * beginHandshake, or when a handshake record arrives in STATE_HANDSHAKE_WAIT. Application data
     * is still wrapped and unwrapped under the current cipher state while it runs.
     */
    private static final int STATE_RENEGOTIATING = 3;
    
    /**
     * Application data is flowing. A handshake record from the peer, or a call to beginHandshake,
     * starts a renegotiation from here.
     */
    private static final int STATE_HANDSHAKE_WAIT = 4;
    
    private static final int STATE_AWAITING_ACK = 5;
    
    /**
     * Set by markInboundClosed or markOutboundClosed from any state other than NEW, whichever side
     * closes. wrap may still send data here while outboundDone is false; otherwise it only drains
     * queued records.
     */
    private static final int STATE_CLOSING_OUTBOUND = 6;
    
    /**
     * Set by either close method when the engine is still in STATE_NEW. wrap ignores application
     * data here and only drains the record queue before closing fully.
     */
    private static final int STATE_CLOSING_INBOUND = 7;
    
    /**
     * Terminal state, set only by closeConnection. Every later wrap and unwrap returns CLOSED, and
     * isOutboundDone turns true.
     */
    private static final int STATE_CLOSED = 8;
    
    /**
     * At most 16384 application bytes are taken per wrap; getApplicationBufferSize reports the
     * same figure.
     */
    private static final int APP_BUFFER_SIZE = 16 * 1024;
    
    /**
     * Sizes the RecordLayer and is reported by getPacketBufferSize; it is 2048 bytes larger than
     * APP_BUFFER_SIZE, which leaves room for a full plaintext record plus its record overhead.
     */
    private static final int PACKET_BUFFER_SIZE = 18 * 1024;
    
    /** host and port of the peer, if known */
    private String peerHost;
    
    /**
     * Stays 0 when the engine is built with the single-argument constructor.
     */
    private int peerPort;
    
    /* alert levels */
    static final byte ALERT_LEVEL_NONE = (byte)0;

    /**
     * Wire value of a warning alert, as in the TLS alert protocol. A warning close_notify ends the
     * connection; other warnings are passed to the handshaker.
     */
    static final byte ALERT_LEVEL_WARNING = (byte) 1;

    /**
     * Wire value of a fatal alert. Receiving any level other than warning is handled as fatal by
     * processAlertRecord.
     */
    static final byte ALERT_LEVEL_FATAL = (byte) 2;
     
    /**
     * Holds one of the STATE_ constants. Almost every branch in wrap, unwrap and the close methods
     * is chosen from it.
     */
    private int state;
    
    /** has an alert been sent on this connection? */
    private boolean alertSent;
    
    /** set after a change_cipher_spec until the next handshake record arrives */
    private boolean awaitingHandshakeRecord;
    
    /** true once the inbound side is closed */
    private boolean inboundDone;
    
    /** true once the outbound side is closed */
    private boolean outboundDone;
    
    /** the first fatal failure, rethrown on later calls */
    private SSLException failure;
    
    /** client authentication mode */
    private byte clientAuthMode;
    
    /** cipher suite preference list */
    private CipherSuiteList enabledCipherSuites;
    
    /** Should we allow the sockets to create sessions? */
    private boolean sessionCreationEnabled = true;
    
    /** true when acting as the server */
    private boolean serverMode;

    /** guards record writing */
    private Object handshakeLock;
        
    /**
     * Cipher state used for incoming records.
     */
    private CipherSpec readCipherState;

    /**
     * Cipher state used for outgoing records.
     */
    private CipherSpec writeCipherState;
    
    /**
     * Keys used to decrypt incoming records.
     */
    private KeyMaterial readKeys;
    
    /**
     * Keys used to encrypt outgoing records.
     */
    private KeyMaterial writeKeys;
    
    /** transport settings handed to the handshakers */
    private TlsTransport transport;
    
    /** handshake finished while output records are still queued */
    private boolean finishedPending;
    
    /** current session */
    private SessionImpl session;
    
    /**
     * Null after a handshake finishes, until createHandshaker runs again. For that reason
     * getDelegatedTask, the setters and processAlertRecord test it before use.
     */
    private Handshaker handshaker;
    
    /**
     * Queue of finished records. writeTo fills it, wrap drains it with readInto, and isEmpty
     * answers whether output is still pending, which decides between HS_NEED_WRAP and finishing or
     * closing.
     */
    private RecordLayer recordLayer;
    
    /**
     * Its record object is reused by every unwrap call as the place to parse the next incoming
     * record.
     */
    private InputLayer inputLayer;
    
    /**
     * Its writer collects application bytes in wrapRecords and receives the encryption mode from
     * setEncryptionMode.
     */
    private OutputLayer outputLayer;
    
    /**
     * Replaced wholesale by setEnabledProtocols. It reaches only an unstarted handshaker, or the
     * next one built.
     */
    private ProtocolList enabledProtocols;
    
    /**
     * Starts as NONE. A new handshaker's writer gets it only when the handshaker is built during a
     * renegotiation.
     */
    private EncryptionMode encryptionMode;
    
    /**
     * Without peer details, peerHost stays null and peerPort 0. encryptionMode is set before
     * initialize because initialize ends by building the handshaker.
     */
    SSLEngineImpl(TlsTransport t) {
        this.encryptionMode = EncryptionMode.NONE;
        initialize(t);
    }
    
    /**
     * Stores the peer before initialize runs. These values are only reported back, through
     * getPeerHost, getPeerPort and getPeerAddress.
     */
    SSLEngineImpl(TlsTransport t,
                    String peerHost, 
                    int peerPort) {
        this.encryptionMode = EncryptionMode.NONE;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        initialize(t);
    }
    
    /**
     * The mode can change only in STATE_NEW before the handshaker has started. A real change swaps
     * in the other kind of handshaker, built from the current settings; asking for the mode
     * already in use does nothing. For example, the default client engine becomes a server when
     * setUseClientMode(false) is called, which gets it a ServerHandshaker.
     */
    public synchronized void setUseClientMode(boolean clientMode) {
        switch (state) {
        case STATE_NEW:
            if (! handshaker.isStarted()) {
                // serverMode holds the opposite of client mode, so this tests whether the
                // requested mode differs from the current one.
                if (serverMode != ! clientMode) {
                    serverMode = ! clientMode;
                    createHandshaker();
                }
                return;
            }
            // Still in STATE_NEW, but the handshaker has already started, so its role can no
            // longer change.
            throw new IllegalArgumentException( decryptString("") );

        default:
            // can't change the mode anymore
            if ( Debug.isEnabled( decryptString("") ) )
                Debug.log( Debug.logger, decryptString("")+state );
            
            // Any state past STATE_NEW refuses the change.
            throw new IllegalArgumentException( decryptString("") );
        }
    }//setUseClientMode()
    
    /**
     * True only during the initial handshake; a renegotiation in progress reports false.
     */
    public boolean isHandshaking(){
        if(STATE_NEW == state) return true;
        return false;
    }//isHandshaking()
    
    /**
     * Sets every field to its starting value. The read and write sides begin with null keys and
     * the null cipher spec, so the first records go out unprotected until a change_cipher_spec
     * installs real ones. The layers get this engine, and createHandshaker runs last because it
     * reads the suites, protocols, mode and state set above.
     */
    private void initialize(TlsTransport controller) {
        transport = controller;
        
        enabledCipherSuites = CipherSuiteList.defaults();
        
        enabledProtocols = new ProtocolList(controller.protocols);
        
        session = SessionImpl.NULL_SESSION;
        
        state = STATE_NEW;
        
        /* encryption state */
        readKeys = KeyMaterial.NULL_KEYS;
        // Real values replace these only through installReadCipher and installWriteCipher.
        readCipherState = CipherSpec.NULL_SPEC;
        writeKeys = KeyMaterial.NULL_KEYS;
        writeCipherState = CipherSpec.NULL_SPEC;
        
        handshakeLock = new Object();
        
        // The record queue's capacity comes from the packet buffer size (18K).
        recordLayer = new RecordLayer(getPacketBufferSize());
        
        inputLayer = new InputLayer(this);
        outputLayer = new OutputLayer(this);
        
        createHandshaker();
    }//initialize()
    
    /**
     * Synchronized so that callers outside the engine monitor, such as checkReady and
     * checkFailure, see the latest state.
     */
    private synchronized int getState()
    {
        return state;
    }//getState()
    
    /**
     * Throws when checkFailure reports a problem or the engine is closed. Because checkFailure
     * returns true in every state past the active ones, this also throws in the closing states.
     * checkFailure may itself throw first, with the stored failure chained as its cause.
     */
    public void checkReady()
    throws IOException
    {
        if (checkFailure() || (getState() == STATE_CLOSED))
            throw new IOException( decryptString("") );
    }

    /**
     * Does nothing; incoming records are handled in unwrapRecords instead.
     */
    public void handleRecord( TlsRecord r ) throws IOException
    {
    }

    /**
     * Returns the same object that writeTo and wrapRecords lock, so other code can write records
     * in order with them.
     */
    public Object getLock()
    {
        return handshakeLock;
    }

    /**
     * Synchronized setter, the counterpart of getState.
     */
    private synchronized void setState(int state)
    {
        this.state = state;
    }//setState()
    
    /**
     *  caller must hold this connection's lock
     */
    public void writeTo( TlsRecordWriter writer )
    throws IOException
    {
        // Holding handshakeLock keeps records from different writers from interleaving in
        // recordLayer. An empty writer returns early and queues nothing. The cipher state and keys
        // are read at write time, so anything written after installWriteCipher is protected with
        // the new keys.
        synchronized( handshakeLock )
        {
            if (writer.isEmpty())
                return;

            writer.setCipherState( writeCipherState );
            writer.setKeys( writeKeys );
            
            writer.flushTo( recordLayer );
            recordLayer.flush();
        }
    }

    /**
     * Returns false in the four active states without looking at failure. In any other state it
     * throws a new SSLException chaining the first stored failure, or returns true when none was
     * stored. For example, after fatalErrorWith has stored a failure and moved the engine to a
     * closing state, every checkReady call throws.
     */
    public boolean checkFailure() throws IOException
    {
        switch (getState())
        {
        case STATE_NEW:
        case STATE_CONNECTED:
        case STATE_RENEGOTIATING:
        case STATE_HANDSHAKE_WAIT:
            return false;

        default:
            // this one is sticky.  once fail, all fail
            if ( failure != null )
            {
                SSLException ex = new SSLException( decryptString("") + failure );
                ex.initCause( failure );

                throw ex;
            }
            return true;
        }
    }

    /**
     * Reads one record from src, processes it according to its type and
     * copies any application data into dst.
     *  
     * @param rec     The record to read into.
     * @param src     The buffers to read from.
     * @param dst     The buffers receiving application data.
     * @return        The result of processing the record.
     * @throws IOException 
     */
    private ProtoSSLEngineResult unwrapRecords(TlsRecord rec, 
                                             ByteBuffer[] src, 
                                             ByteBuffer[] dst)
        throws IOException
    {
        // status stays null when the engine is closed or the record type matches no case below,
        // and the caller receives that null status.
        ProtoSSLEngineResult.Status status = null;
        int consumed = 0;
        int produced = 0;
        int available = 0;
        InputStream in = null;
        
        /* record the buffer positions to go back when overflow happens */
        int[] positions;
        
        /* total room left in the destination buffers */
        for (int i = 0; i < dst.length; i++) {
            // Total free space across all destinations, which exceedsLimit uses to decide whether
            // the decrypted record can fit. For example, two buffers with 1000 and 500 bytes
            // remaining give 1500.
            available += dst[i].remaining();
        }
        
        // Saves each source position so that an underflow or overflow can rewind the input,
        // leaving the caller's bytes unconsumed for a retry.
        if (src.length == 1) {
            in = new ByteBufferInputStream(src[0]);
            positions = new int[]{src[0].position()};
        } else {
            in = new ByteBufferArrayInputStream(src);
            positions = new int[src.length];
            for (int i = 0; i < src.length; i++) {
                positions[i] = src[i].position();
            }
        }
        
        // In the closed state nothing is read; the result then reports zero consumed and zero
        // produced.
        if (getState() != STATE_CLOSED) {
            try {
                // The record is marked unreadable while it is loaded. Only the application-data
                // branch marks it readable again, just before copying its bytes out.
                rec.setReadable( false );
                rec.readFrom(in, recordLayer);
            }
            catch(SSLHandshakeException she){
                // If records are still queued for output, only the inbound side is closed and the
                // error is rethrown, so the caller can still wrap what is queued. Otherwise the
                // error becomes a fatal alert.
                if(!recordLayer.isEmpty()){
                    /* output is still queued: close inbound and rethrow */
                    markInboundClosed(false);
                    throw she;
                }
                else{
                    fatalErrorCause(DelegatingSSLSocket.alert_unexpected_message, she);
                }
            }
            catch( SSLException sslex ){
                Throwable t = sslex.getCause();
                // An underflow cause means the input holds only part of a record. The sources are
                // rewound and BUFFER_UNDERFLOW is returned so the caller can supply more bytes.
                if (null != t && t instanceof BufferUnderflowException) {
                    for (int i = 0; i < src.length; i++) {
                        src[i].position(positions[i]);
                    }
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW,0,0);
                }
                // Every other SSLException turns into a fatal unexpected_message; fatalErrorCause
                // always throws, so control never continues from here.
                fatalErrorCause(DelegatingSSLSocket.alert_unexpected_message, sslex);
            }
            catch( EOFException eofex ){
                SSLException ex;
                // States start at 1, so this test matches only STATE_NEW. An end of input then
                // counts as a failed handshake, and otherwise as a protocol error.
                if (STATE_NEW >= getState() ) {
                    ex = new SSLHandshakeException( decryptString("") );
                } else {
                    ex = new SSLProtocolException( decryptString("") );
                }
                throw ex;
            }
            
            /* fail if the destination has no room for the incoming record */
            if (rec.exceedsLimit(available, readCipherState)) {
                for (int i = 0; i < src.length; i++) {
                    src[i].position(positions[i]);
                }
                IOException ie = new IOException();
                ie.initCause(new BufferOverflowException());
                throw ie;
            }
            
            try {
                // A padding failure is reported as bad_record_mac, through fatalErrorWith, which
                // always throws.
                rec.decrypt(readKeys);
            }
            catch (BadPaddingException be) {
                fatalErrorWith(
                    DelegatingSSLSocket.alert_bad_record_mac, decryptString(""), be );
            }
            
            // A MAC failure on a handshake record (type 22) becomes handshake_failure; on any
            // other type it becomes bad_record_mac.
            if ( ! rec.verifyMac(readCipherState) )
            {
                if (22 == rec.getType()) {
                    fatalError(DelegatingSSLSocket.alert_handshake_failure,
                        decryptString(""));
                } else {
                    fatalError(DelegatingSSLSocket.alert_bad_record_mac,
                        decryptString(""));
                }
            }

            // Handling a record can change state, session, handshaker and finishedPending, so the
            // dispatch runs under the engine monitor.
            synchronized (this) {
                
                /* Now we can process based on the record type */
                switch (rec.getType()) {
                case 20: // change_cipher_spec
                    // Accepted only during a handshake, and only as a single byte of value 1.
                    // Short-circuit evaluation means read() runs only once exactly one byte is
                    // known to be available, and it consumes that byte.
                    if ((STATE_NEW != state
                        && STATE_RENEGOTIATING != state)
                        || 1 != rec.available() || 1 != rec.read() ) {
                        fatalError(DelegatingSSLSocket.alert_unexpected_message,
                            decryptString("") + state);
                    }
                    // The new read keys take effect at once. The flag then makes any application
                    // data received before the next handshake record fail, and HS_NEED_UNWRAP
                    // tells the caller more handshake input is expected.
                    installReadCipher();
                    awaitingHandshakeRecord = true;
                    
                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    break;
                    
                case 21: // alert
                    if(Debug.isEnabled(decryptString("")))
                    {
                        Debug.log(Debug.logger, decryptString(""));
                    }
                    // processAlertRecord either returns a status or throws for fatal alerts.
                    status = processAlertRecord( rec );
                    break;
                    
                case 22: // handshake
                    // A handshake record while application data is flowing means the peer has
                    // started a renegotiation, so a fresh handshaker takes over.
                    if (STATE_HANDSHAKE_WAIT == state) {
                        /* the peer started a renegotiation */
                        state = STATE_RENEGOTIATING;
                        createHandshaker();
                    }
                    
                    // A handshake record has arrived, so application data is allowed again.
                    awaitingHandshakeRecord = false;
                    
                    try {
                        handshaker.processRecord(rec);
                    } catch (IOException e) {
                        throw e;
                    }
                    // The handshaker's status after taking the record becomes this call's status.
                    status = handshaker.step();
                    
                    /* finished, but records are still waiting to be sent */
                    if ( (ProtoSSLEngineResult.Status.HS_FINISHED == status)
                    && !recordLayer.isEmpty() ){
                        finishedPending = true;
                        status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    }
                    
                    // With nothing left to send, the handshake finishes at once: the new session
                    // becomes current, the handshaker is dropped, and the engine is connected.
                    if (ProtoSSLEngineResult.Status.HS_FINISHED == status) {
                        session = handshaker.getSession();
                        handshaker = null;
                        state = STATE_CONNECTED;
                    }
                    break;
                    
                case 23: // application_data
                    // The first application record after a handshake moves CONNECTED to
                    // HANDSHAKE_WAIT. Application data is also accepted while renegotiating or
                    // closing, but in STATE_NEW it is a protocol error.
                    if (STATE_CONNECTED == state) {
                        state = STATE_HANDSHAKE_WAIT;
                    } else if (state != STATE_HANDSHAKE_WAIT
                                        && state != STATE_RENEGOTIATING
                                        && state != STATE_CLOSING_OUTBOUND
                                        && state != STATE_CLOSING_INBOUND) {
                                        
                        throw new SSLProtocolException( decryptString("")+state );
                    }
					
                    if(awaitingHandshakeRecord){
                        throw new SSLProtocolException(decryptString(""));
                    }

                    // avail is the plaintext length of the decrypted record, all of which must be
                    // delivered in this call.
                    rec.setReadable(true);
                    int avail = rec.available();
          
                    if (dst.length == 1) {
                        // With a single destination, its own remaining space must hold the whole
                        // record. Otherwise the input is rewound and the overflow is reported, so
                        // the record is read again later.
                        if (dst[0].remaining() < avail) {
                            /* overflow occurred, throw an exception */
                            for (int i = 0; i < src.length; i++) {
                                src[i].position(positions[i]);
                            }
                            IOException ie = new IOException();
                            ie.initCause(new BufferOverflowException());
                            throw ie;
                        }
                        int p = dst[0].position();
                        // For a heap buffer, the bytes go straight into the backing array at
                        // arrayOffset plus position, which leaves the buffer position unchanged. A
                        // direct buffer has no usable array, so the bytes go through a temporary
                        // array, and put advances its position.
                        if (! dst[0].isDirect()) {
                            rec.read( 
                                dst[0].array(),
                                dst[0].arrayOffset()+p, 
                                avail);
                        } else {
                            // direct byte buffer
                            byte[] bb = new byte[rec.available()];
                            rec.read(bb, 0, bb.length);
                            dst[0].put(bb,0,bb.length);
                        }
                        
                        // The buffer is left holding exactly the new bytes, ready for the caller
                        // to read. For example, with p = 100 and avail = 40 the position is 100
                        // and the limit is 140, whichever copy path was used.
                        dst[0].limit(p+avail);
                        dst[0].position(p);
                        status = ProtoSSLEngineResult.Status.OK;
                        produced = avail;
                    } else {
                        
                        /* spread the record's data over the destination buffers */
                        int len = 0;
                        boolean unsafeBuf = false;
                        
                        for (int i = 0; i < dst.length; i++) {
                            len += dst[i].remaining();
                        }
                        
                        if (len < avail) {
                            for (int i = 0; i < src.length; i++) {
                                src[i].position(positions[i]);
                            }
                            IOException ie = new IOException();
                            ie.initCause(new BufferOverflowException());
                            throw ie;
                        }
                        
                        // A single direct buffer sends the whole copy through the temporary-array
                        // path below.
                        for (int i = 0; i<dst.length; i++) {
                            if ((unsafeBuf = dst[i].isDirect())) {
                                break;
                            }
                        }
                        
                        int[] pos = new int[dst.length];
                        for (int i = 0; i < dst.length; i++) {
                            pos[i] = dst[i].position();
                        }
                        
                        // Each heap buffer takes as much as it has room for, gets its limit set at
                        // the end of what was written, and keeps its old position; buffers past
                        // the data get an empty window. For example, avail = 1500 over buffers
                        // with 1000 and 800 free puts 1000 in the first and 500 in the second.
                        if (!unsafeBuf) {
                            int cnt = avail;
                            for (int i = 0; i < dst.length; i++) {
                                pos[i] = dst[i].position();
                                int lim = dst[i].remaining();
                                if (lim > cnt)
                                    lim = cnt;
                                if (cnt > 0) {
                                    rec.read(dst[i].array(), pos[i]+dst[i].arrayOffset(), lim);
                                    dst[i].limit(pos[i] + lim);
                                    dst[i].position(pos[i]);
                                    cnt -= lim;
                                } else {
                                    dst[i].limit(dst[i].position());
                                }
                            }
                        } else {
                            /* at least one direct buffer: copy through a byte array */
                            byte[] bb = new byte[rec.available()];
                            rec.read(bb, 0, bb.length);
                            int totalLen = 0;
                            for (int i = 0; i < dst.length; i++) {
                                int count = dst[i].remaining();
                                pos[i] = dst[i].position();
                                if (bb.length - totalLen < count)
                                    count = bb.length - totalLen;
                                dst[i].put(bb, totalLen, count);
                                totalLen += count;
                                dst[i].limit(dst[i].position());
                                dst[i].position(pos[i]);
                            }
                        }
                        status = ProtoSSLEngineResult.Status.OK;
                        produced = avail;
                    }//else
                    break;
                    
                default:
                    break;
                }
            }//synch
        }
        
        // Bytes consumed are how far each source position moved from its saved value. For example,
        // one buffer moving from 0 to 517 reports 517.
        for (int i = 0; i < src.length; i++) {
            consumed += src[i].position() - positions[i];
        }
        return new ProtoSSLEngineResult(status,consumed,produced);
    }
    
    public InputLayer getInputLayer() {
        return inputLayer;
    }
    
    /**
     * Builds a server or client handshaker according to serverMode; only the server one gets the
     * client-auth mode. The current suites and session-creation flag are copied in, and during a
     * renegotiation the encryption mode is passed to its writer. Clearing finishedPending keeps a
     * finish left over from the previous handshake from completing this one.
     */
    private void createHandshaker()
    {
        if (serverMode) {
            handshaker =
                new ServerHandshaker(this, transport,
                                         enabledProtocols,
                                         clientAuthMode);
        } else {
            handshaker =
                new ClientHandshaker(this, transport,
                                         enabledProtocols);
        }
        
        handshaker.newHandshake = true;
        
        handshaker.enabledCipherSuites = enabledCipherSuites;
        handshaker.setSessionCreation(sessionCreationEnabled);
        
        if ( STATE_RENEGOTIATING == state ) {
            handshaker.layers.writer.applyEncryptionMode(encryptionMode);
        }
        
        finishedPending = false;
    }
    
    /**
     * In NEW it keeps the existing handshaker, during a renegotiation it returns at once, and in
     * HANDSHAKE_WAIT it builds a new handshaker without changing state. Any other state throws a
     * SocketException. An unstarted client handshaker is started right away; a server handshaker
     * is started and flushed only outside STATE_NEW.
     */
    private synchronized void continueHandshake()
    throws IOException
    {
        switch (getState())
        {
        case STATE_NEW:
            break;
            
        case STATE_RENEGOTIATING:
            return;
            
        case STATE_HANDSHAKE_WAIT:
            createHandshaker();
            break;
            
        default:
            throw new SocketException( decryptString("") );
        }
        
        if ( ! handshaker.isStarted() ) {
            
            /* the client starts at once, the server only when renegotiating */
            if (handshaker instanceof ClientHandshaker) {
                handshaker.start();
            } else {
                if (getState() != STATE_NEW ) {
                    handshaker.start();
                    handshaker.recordLayer.flushRecords();
                }
            }
        }
    } //continueHandShake()
    
    /**
     * Always sends at warning level, with the given description.
     */
    public void sendAlert( byte description ) throws IOException
    {
        sendAlertRecord(ALERT_LEVEL_WARNING, description );
    }//sendAlert()
    
    /**
     * Delegates with a message and no cause; like every fatalError variant it always throws.
     */
    public synchronized void fatalError( byte description, String mess )
                            throws SSLException
    {
        fatalErrorWith(description, mess, null);
    }
    
    /**
     * Delegates with a cause and no message. When the cause is an SSLException, fatalErrorWith
     * keeps that exception itself as the failure.
     */
    public synchronized void fatalErrorCause( byte description, Throwable cause )
    throws SSLException
    {
        fatalErrorWith(description, null, cause);
    }
    
    /**
     * The session is always invalidated first. A second fatal error closes both sides without
     * another alert and rethrows the first failure. The first fatal error closes the inbound side,
     * moving to a closing state that is still below CLOSED so the alert can be sent. If sending
     * fails with nothing queued, the connection closes fully. The failure is then stored and
     * thrown.
     */
    public synchronized void fatalErrorWith( byte description, String mess, Throwable cause )
    throws SSLException
    {
        // fatal error invalidates session
        session.invalidate();
        
        if (null != failure) {
            closeConnection();
        }
        else {
            markInboundClosed( false );
            try {
                sendAlertRecord( ALERT_LEVEL_FATAL, description);
            } catch (IOException ex) {
                if (recordLayer.isEmpty()) {
                    closeConnection();
                }
            }
            
            if (cause instanceof SSLException) {
                failure = (SSLException)cause;
            } else {
                // A cause that is not an SSLException is wrapped, together with the alert
                // description and the message, into a new alert exception.
                failure = TlsUtil.createAlertException( description, cause, mess );
            }
        }
        throw failure;
    }
    
    /**
     * Both sides are marked closed without alerts, which passes briefly through a closing state,
     * and then CLOSED overrides whatever those calls chose.
     */
    void closeConnection() {
        if (Debug.isEnabled(decryptString(""))) {
            Debug.log(Debug.logger, decryptString(""));
        }
        markInboundClosed(false);
        markOutboundClosed(false);
        state = STATE_CLOSED;
    }
    
    /**
     * Nothing is sent once the engine is closed. The alert is a type-21 record holding two bytes,
     * level then description, queued through writeTo under the current write keys. alertSent is
     * set only after writeTo succeeds, so a close_notify is still tried later if an earlier alert
     * failed.
     */
    private void sendAlertRecord( byte level, byte description )
    throws IOException
    {
        if (state >= STATE_CLOSED)
            return;
        TlsRecordWriter alert = new TlsRecordWriter( (byte) 21 );

        boolean dbg = Debug.isEnabled( decryptString("") );
        if (dbg)
        {
            Debug.log( Debug.logger,
                currentThreadName()+decryptString("")+encryptionMode+decryptString(""));
            if(ALERT_LEVEL_FATAL == level){
                Debug.logDetail(Debug.logger, decryptString(""));
            }
            else if(ALERT_LEVEL_WARNING == level){
                Debug.logDetail(Debug.logger, decryptString(""));
            }
            else{
                // An unknown level is logged as an unsigned value; for example, a level byte of -1
                // prints as 255.
                Debug.logDetail( Debug.logger,
                    decryptString("") + (0xFF & level) + decryptString("") );
            }

            Debug.log(Debug.logger, decryptString("") + TlsUtil.describeAlert( description ));
        }//dbg

        alert.write( level );
        alert.write( description );
        try {
            writeTo( alert );
        } catch (IOException ex) {
            if(dbg)
                Debug.log(Debug.logger, decryptString("")+ex);
            throw ex;
        }
        alertSent = true;
    }
    
    /**
     * Makes the handshaker's pending read keys and cipher state active.
     */
    private void installReadCipher() throws SSLException
    {
        // Allowed only during a handshake. The handshaker's pending read keys and cipher become
        // active, and a missing algorithm surfaces as an SSLException with the lookup failure as
        // its cause.
        if (STATE_NEW == state
             || STATE_RENEGOTIATING == state) {
            
            try {
                readKeys = handshaker.getReadKeys();
                readCipherState = handshaker.getReadCipher();
            } catch (NoSuchAlgorithmException nsa) {
                throw (SSLException)( new SSLException(decryptString("")).initCause(nsa) );
            }
        } else {
            throw new SSLProtocolException( decryptString("") );
        }
    }//installReadCipher()
    
    /**
     * Same rules as the read side. Because writeTo reads the write state on each call, every
     * record written after this call uses the new keys.
     */
    public void installWriteCipher() throws SSLException
    {
        if (STATE_NEW == state
             || STATE_RENEGOTIATING == state) {
            try {
                writeKeys = handshaker.getWriteKeys();
                writeCipherState = handshaker.getWriteCipher();
            } catch (NoSuchAlgorithmException nsa) {
                throw (SSLException)( new SSLException(decryptString("")).initCause(nsa) );
            }
        } else {
            throw new SSLProtocolException( decryptString("") );
        }
    }//installWriteCipher()
    
    /**
     * Sets the encryption mode and passes it on to the record writer.
     */
    public synchronized void setEncryptionMode(EncryptionMode mode)
    {
        // Kept for handshakers built later during a renegotiation, and pushed to the current
        // output writer at once.
        this.encryptionMode = mode;
        outputLayer.writer.setEncryptionMode(mode);
    }//setEncryptionMode()
    
    /**
     * NULL_SESSION until the first handshake completes; it is replaced each time a handshake
     * finishes in unwrapRecords or wrap.
     */
    public SSLSession getSession() {
        synchronized (this) {
            return session;
        }
    }
    
    public synchronized void setNeedClientAuth(boolean flag) {
        // clientAuthMode is 2 for need, 1 for want and 0 for none, so each setter overwrites the
        // other. For example, setWantClientAuth(true) followed by setNeedClientAuth(false) leaves
        // 0. The value reaches only an unstarted server handshaker, or the next one built.
        clientAuthMode = (byte)(flag ? 2 : 0);
        if (handshaker != null
                && handshaker instanceof ServerHandshaker
                && ! handshaker.isStarted()) {
            ((ServerHandshaker)handshaker).setClientAuth(clientAuthMode);
        }
    }
    
    public synchronized boolean getNeedClientAuth() {
        return (clientAuthMode == 2);
    }
    
    public synchronized void setWantClientAuth(boolean flag) {
        // Same shared field as setNeedClientAuth: true stores 1, false stores 0 even if need had
        // been set.
        clientAuthMode = (byte)(flag ? 1 : 0);
        if (handshaker != null
                && handshaker instanceof ServerHandshaker
                && ! handshaker.isStarted()) {
            ((ServerHandshaker)handshaker).setClientAuth(clientAuthMode);
        }
    }
    
    public synchronized boolean getWantClientAuth() {
        return (clientAuthMode == 1);
    }
    
    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }
    
    /**
     * The suite list is loaded before the supported set is read.
     */
    public String[] getSupportedCipherSuites() {
        CipherSuiteList.load();
        return CipherSuiteList.supported().toArray();
    }
    
    public synchronized void setEnabledCipherSuites(String[] ss) {
        // Applies to the current handshaker only if it has not started; a running handshake keeps
        // its suites and the next handshaker picks up the new list.
        enabledCipherSuites = new CipherSuiteList(ss);
        if (null != handshaker && ! handshaker.isStarted()) {
            handshaker.enabledCipherSuites = enabledCipherSuites;
        }
    }
    
    public synchronized String[] getEnabledCipherSuites() {
        return enabledCipherSuites.toArray();
    }
    
    public String[] getSupportedProtocols() {
        return ProtocolList.supported().toArray();
    }
    
    public synchronized void setEnabledProtocols(String[] ss) {
        // Same rule as the cipher suites: the list is pushed only to a handshaker that has not
        // started.
        enabledProtocols = new ProtocolList(ss);
        if (null != handshaker && ! handshaker.isStarted()) {
            handshaker.setProtocols(enabledProtocols);
        }
    }
    
    public synchronized String[] getEnabledProtocols() {
        return enabledProtocols.toArray();
    }
    
    /**
     * Used only to tag debug output with the calling thread.
     */
    private static String currentThreadName() {
        return Thread.currentThread().getName();
    } //currentThreadName
    
    /**
     * Starts a renegotiation on a connected engine.
     */
    public void beginHandshake() {
        // From CONNECTED or HANDSHAKE_WAIT it enters RENEGOTIATING with a new, unstarted
        // handshaker. The next wrap without data finds it unstarted and calls resetHandshake,
        // which builds and starts yet another. A second call while renegotiating does nothing,
        // STATE_NEW falls through to the default with no effect, and closing or closed engines
        // throw IllegalStateException.
        switch (state) {
            case STATE_CONNECTED:
            case STATE_HANDSHAKE_WAIT:
                state = STATE_RENEGOTIATING;
                createHandshaker();
                break;
                
            case STATE_RENEGOTIATING:
                return;
                
            case STATE_CLOSING_OUTBOUND:
            case STATE_CLOSING_INBOUND:
            case STATE_CLOSED:
                throw new IllegalStateException(decryptString(""));
            default:
        }
    }
    
    /**
     * Produces handshake, alert or application records into the
     * destination buffer, depending on the engine state.
     *
     * @param raw - application data, may be null,
     * @param encrypted - the buffer receiving the records.
     *
     * @return SSLEngineResult
     */
    public ProtoSSLEngineResult wrap(ByteBuffer raw, ByteBuffer encrypted) throws SSLException, ReadOnlyBufferException {
        // Any non-null raw counts as application data, even one with no bytes remaining, unlike
        // the array form. It moves CONNECTED to HANDSHAKE_WAIT and is rejected in STATE_NEW before
        // the destination is checked.
        if (null != raw) {
            if (STATE_CONNECTED == state) {
                state = STATE_HANDSHAKE_WAIT;
            } else if (STATE_NEW == state) {
                throw new SSLProtocolException(decryptString(""));
            }
        }
        // The destination must be present and writable before any record is produced into it.
        if (null == encrypted) {
            throw new NullPointerException();
        } else if (encrypted.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }
        ProtoSSLEngineResult res = null;
        int producedBytes = 0;
        ProtoSSLEngineResult.Status status = null;
        switch (state) {
            case STATE_NEW:
            case STATE_RENEGOTIATING:
                // Reached only while renegotiating, since data in STATE_NEW threw above; the data
                // goes out under the write state currently installed.
                if (null != raw) {
                    try {
                        res = wrapRecords(new ByteBuffer[] {raw}, new ByteBuffer[] {encrypted});
                    } catch (BufferOverflowException boe) {
                        if (Debug.isEnabled(decryptString(""))) {
                            Debug.logDetail(Debug.logger, decryptString("") + boe.toString());
                            boe.printStackTrace();
                        }
                        res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
                    }
                } else if (null != handshaker && handshaker.isStarted()) {
                    // Queued handshake records are drained first. HS_FINISHED is reported only
                    // once the last queued byte has gone out and finishedPending is set; the
                    // session then becomes current and the engine is connected.
                    if (!recordLayer.isEmpty()) {
                        /* finish writing the queued handshake records */
                        try {
                            producedBytes = recordLayer.readInto(encrypted);
                        } catch (IOException ioe) {
                            if (Debug.isEnabled(decryptString(""))) {
                                Debug.logDetail(Debug.logger, decryptString("") + ioe.toString());
                                ioe.printStackTrace();
                            }
                            // Not enough room for the queued bytes, so BUFFER_OVERFLOW is
                            // returned. handleException below always throws for any other error.
                            if (ioe.getCause() instanceof BufferOverflowException) {
                                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            }
                            handleException(ioe);
                        }
                        if (!recordLayer.isEmpty()) {
                            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        } else {
                            if (finishedPending) {
                                status = ProtoSSLEngineResult.Status.HS_FINISHED;
                                /* extract finished session */
                                session = handshaker.getSession();
                                /* forget the old negotiator */
                                handshaker = null;
                                state = STATE_CONNECTED;
                            } else {
                                try {
                                    status = handshaker.step();
                                    // The handshaker finished with nothing left to send. The
                                    // finish is kept pending and HS_NEED_UNWRAP returned, so a
                                    // later wrap with an empty queue completes it.
                                    if (ProtoSSLEngineResult.Status.HS_FINISHED == status) {
                                        finishedPending = true;
                                        status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                                    }
                                } catch (IOException ioe) {
                                    if (Debug.isEnabled(decryptString(""))) {
                                        Debug.logDetail(Debug.logger, decryptString("") + ioe.toString());
                                        ioe.printStackTrace();
                                    }
                                    handleException(ioe);
                                }
                            }
                        }
                        res = new ProtoSSLEngineResult(status, 0, producedBytes);
                    } else {
                        /* let the handshaker produce its next output */
                        try {
                            // With nothing queued, the handshaker produces its next records, which
                            // are drained at once. If some stay queued after a finish, the finish
                            // waits in finishedPending until they are sent.
                            status = handshaker.stepWrap();
                            producedBytes = recordLayer.readInto(encrypted);
                            if (ProtoSSLEngineResult.Status.HS_FINISHED == status
                            && !recordLayer.isEmpty()) {
                                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                                finishedPending = true;
                            }
                        } catch (IOException ioe) {
                            if (Debug.isEnabled(decryptString(""))) {
                                Debug.logDetail(Debug.logger, decryptString("") + ioe.toString());
                                ioe.printStackTrace();
                            }
                            if (ioe.getCause() instanceof BufferOverflowException) {
                                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            }
                            handleException(ioe);
                        }
                        res = new ProtoSSLEngineResult(status, 0, producedBytes);
                    }
                } else {
                    /* restart the handshake and send its first records */
                    try {
                        // No started handshaker: a new one is built and started, and whatever
                        // start queued is drained into the destination. For example, a client
                        // engine's first wrap in STATE_NEW takes this path and returns
                        // HS_NEED_UNWRAP.
                        resetHandshake();
                        producedBytes = recordLayer.readInto(encrypted);
                        res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, producedBytes);
                    } catch (IOException ioe) {
                        if (Debug.isEnabled(decryptString(""))) {
                            Debug.logDetail(Debug.logger, decryptString("") + ioe.toString());
                            ioe.printStackTrace();
                        }
                        if (ioe.getCause() instanceof BufferOverflowException) {
                            res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        } else
                            handleException(ioe);
                    }
                }
                break;
            case STATE_CONNECTED:
                // Any data would already have moved the state to HANDSHAKE_WAIT, so here raw is
                // null and there is nothing to produce.
                res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
                break;
            case STATE_HANDSHAKE_WAIT:
                try {
                    // A null raw produces nothing; otherwise up to 16K of data is wrapped, and a
                    // destination that is too small gives BUFFER_OVERFLOW.
                    res = null == raw ? new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0)
                            : wrapRecords(new ByteBuffer[] {raw}, new ByteBuffer[] {encrypted});
                } catch (BufferOverflowException boe) {
                    res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;
            case STATE_CLOSING_OUTBOUND:
                // Data can still be sent while the outbound side is open. Without data the code
                // falls through into draining the queue, like STATE_CLOSING_INBOUND.
                if (!outboundDone && null != raw && 0 != raw.remaining()) {
                    try {
                        res = wrapRecords(new ByteBuffer[] {raw}, new ByteBuffer[] {encrypted});
                    } catch (BufferOverflowException boe) {
                        if (Debug.isEnabled(decryptString(""))) {
                            Debug.logDetail(Debug.logger, decryptString("") + boe.toString());
                            boe.printStackTrace();
                        }
                        res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    break;
                }
            case STATE_CLOSING_INBOUND:
                /* fall through, src will be ignored, just drain the queue */
                if (!recordLayer.isEmpty()) {
                    try {
                        producedBytes = recordLayer.readInto(encrypted);
                    } catch (IOException ioe) {
                        if (Debug.isEnabled(decryptString(""))) {
                            Debug.logDetail(Debug.logger, decryptString("") + ioe.toString());
                            ioe.printStackTrace();
                        }
                        // A short destination keeps the queue for a retry; any other drain failure
                        // closes the engine and throws.
                        if (ioe.getCause() instanceof BufferOverflowException) {
                            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        }
                        closeConnection();
                        throw (SSLException) (new SSLException(ioe.toString()).initCause(ioe));
                    }
                    if (!recordLayer.isEmpty()) {
                        status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    } else {
                        // With the queue fully drained, including a close_notify, the engine
                        // closes and reports CLOSED.
                        closeConnection();
                        status = ProtoSSLEngineResult.Status.CLOSED;
                    }
                    res = new ProtoSSLEngineResult(status, 0, producedBytes);
                } else {
                    closeConnection();
                    res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
                }
                break;
            case STATE_CLOSED:
                res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
                break;
            default:
                break;
        }
        if (Debug.isEnabled(decryptString(""))) {
            Debug.log(Debug.logger, decryptString("")
                    + res.inBytesConsumed() + decryptString("")
                    + res.outBytesProduced() + decryptString("")
                    + res.getStatus());
        }
        return res;
    }
    
    
    /**
     * Produces handshake, alert or application records into the
     * destination buffers, depending on the engine state. At most 16K of
     * application data is consumed per call.
     *
     * @param raw - the buffers holding application data,
     * @param encrypted - the buffers receiving the records.
     *
     * @return SSLEngineResult
     */
    public ProtoSSLEngineResult wrap(ByteBuffer[] raw,ByteBuffer[] encrypted) throws SSLException, ReadOnlyBufferException {
        /* is there any application data to send? */
        boolean hasData = false;
        ByteBuffer[] src = raw;
        // hasData is true when any element is non-null with bytes remaining. For example, {null,
        // empty, 10 bytes} counts as having data.
        if ( null != raw && raw.length>0) {
            for (int i = 0; i<raw.length; i++) {
                if ((null == raw[i]) || !raw[i].hasRemaining()) {
                    continue;
                } else {
                    hasData = true;
                    break;
                }
            }
        }
        if (hasData) {
            /* drop null buffers */
            int validBufs = 0;
            for (int i=0; i<raw.length; i++) {
                if (null != raw[i]) {
                    validBufs++;
                }
            }
            // Null elements are squeezed out in order: jj steps back on a null, so the next
            // non-null fills the same slot. For example, {a, null, b} becomes {a, b}. This runs
            // only when there is data; otherwise src stays as given and is not used.
            if (validBufs < raw.length) {
                int ii = 0;
                int jj = 0;
                src = new ByteBuffer[validBufs];
                while (ii < raw.length) {
                    if (raw[ii] != null) {
                        src[jj] = raw[ii];
                    } else {
                        jj--;
                    }
                    ii++;
                    jj++;
                }
            }
            
            // Same transition as the single-buffer form: data moves CONNECTED to HANDSHAKE_WAIT
            // and is refused in STATE_NEW.
            if (STATE_CONNECTED == state) {
                state = STATE_HANDSHAKE_WAIT;
            } else if (STATE_NEW == state) {
                throw new SSLProtocolException(decryptString(""));
            }
        }//hasData
        
        // Every destination element must be non-null and writable; a null or empty destination
        // array throws NullPointerException.
        if (null != encrypted && 0 != encrypted.length) {
            for (int i=0; i<encrypted.length; i++) {
                if (null == encrypted[i]) {
                    throw new NullPointerException();
                }
                if (encrypted[i].isReadOnly()) {
                    throw new ReadOnlyBufferException();
                }
            }
        } else {
            throw new NullPointerException();
        }
        
        ProtoSSLEngineResult res = null;
        int producedBytes = 0;
        ProtoSSLEngineResult.Status status = null;
        // The same state handling as the single-buffer wrap, applied to the compacted sources and
        // to every destination buffer.
        switch (state) {
            case STATE_NEW:
            case STATE_RENEGOTIATING:
                if (hasData) {
                    try {
                        res = wrapRecords(src,encrypted);
                    } catch (BufferOverflowException boe) {
                        if (Debug.isEnabled(decryptString(""))) {
                            Debug.logDetail(Debug.logger, decryptString("") + boe.toString());
                            boe.printStackTrace();
                        }
                        res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
                    }
                } else if (null != handshaker && handshaker.isStarted()) {
                    if (!recordLayer.isEmpty()) {
                        /* finish writing the queued handshake records */
                        try {
                            producedBytes = recordLayer.readInto(encrypted);
                        } catch (IOException ioe) {
                            if (Debug.isEnabled(decryptString(""))) {
                                Debug.logDetail(Debug.logger, decryptString("") + ioe.toString());
                                ioe.printStackTrace();
                            }
                            if (ioe.getCause() instanceof BufferOverflowException) {
                                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            }
                            handleException(ioe);
                        }
                        if (!recordLayer.isEmpty()) {
                            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        } else {
                            if (finishedPending) {
                                status = ProtoSSLEngineResult.Status.HS_FINISHED;
                                /* extract finished session */
                                session = handshaker.getSession();
                                /* forget the old negotiator */
                                handshaker = null;
                                state = STATE_CONNECTED;
                            } else {
                                try {
                                    status = handshaker.step();
                                    if (ProtoSSLEngineResult.Status.HS_FINISHED == status) {
                                        finishedPending = true;
                                        status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                                    }
                                } catch (IOException ioe) {
                                    if (Debug.isEnabled(decryptString(""))) {
                                        Debug.logDetail(Debug.logger, decryptString("") + ioe.toString());
                                        ioe.printStackTrace();
                                    }
                                    handleException(ioe);
                                }
                            }
                        }
                        res = new ProtoSSLEngineResult(status, 0, producedBytes);
                    } else {
                        /* let the handshaker produce its next output */
                        try {
                            // The handshaker's next records go into the queue, and readInto
                            // spreads them over the destination buffers.
                            status = handshaker.stepWrap();
                            producedBytes = recordLayer.readInto(encrypted);
                            if (ProtoSSLEngineResult.Status.HS_FINISHED == status
                            && !recordLayer.isEmpty()) {
                                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                                finishedPending = true;
                            }
                        } catch (IOException ioe) {
                            if (Debug.isEnabled(decryptString(""))) {
                                Debug.logDetail(Debug.logger, decryptString("") + ioe.toString());
                                ioe.printStackTrace();
                            }
                            if (ioe.getCause() instanceof BufferOverflowException) {
                                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            }
                            handleException(ioe);
                        }
                        res = new ProtoSSLEngineResult(status, 0, producedBytes);
                    }
                } else {
                    /* restart the handshake and send its first records */
                    try {
                        resetHandshake();
                        producedBytes = recordLayer.readInto(encrypted);
                        res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, producedBytes);
                    } catch (IOException ioe) {
                        if (Debug.isEnabled(decryptString(""))) {
                            Debug.logDetail(Debug.logger, decryptString("") + ioe.toString());
                            ioe.printStackTrace();
                        }
                        if (ioe.getCause() instanceof BufferOverflowException) {
                            res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        } else
                            handleException(ioe);
                    }
                }
                break;
            case STATE_CONNECTED:
                res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
                break;
            case STATE_HANDSHAKE_WAIT:
                // Without data, nothing is produced and OK is returned.
                if (hasData) {
                    try {
                        res = wrapRecords(src,encrypted);
                    } catch (BufferOverflowException boe) {
                        if (Debug.isEnabled(decryptString(""))) {
                            Debug.logDetail(Debug.logger, decryptString("") + boe.toString());
                            boe.printStackTrace();
                        }
                        res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                } else res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK,0,0); //no data
                break;
            case STATE_CLOSING_OUTBOUND:
                // A closing engine whose outbound side is still open sends the data; otherwise it
                // falls through into draining the queue.
                if (!outboundDone && hasData) {
                    try {
                        res = wrapRecords(src,encrypted);
                    } catch (BufferOverflowException boe) {
                        if (Debug.isEnabled(decryptString(""))) {
                            Debug.logDetail(Debug.logger, decryptString("") + boe.toString());
                            boe.printStackTrace();
                        }
                        res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    break;
                }
            case STATE_CLOSING_INBOUND:
                /* fall through, src will be ignored, just drain the queue */
                if (!recordLayer.isEmpty()) {
                    try {
                        producedBytes = recordLayer.readInto(encrypted);
                    } catch (IOException ioe) {
                        if (Debug.isEnabled(decryptString(""))) {
                            Debug.logDetail(Debug.logger, decryptString("") + ioe.toString());
                            ioe.printStackTrace();
                        }
                        if (ioe.getCause() instanceof BufferOverflowException) {
                            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        }
                        closeConnection();
                        throw (SSLException) (new SSLException(ioe.toString()).initCause(ioe));
                    }
                    if (!recordLayer.isEmpty()) {
                        status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    } else {
                        // Empty queue after draining: the engine moves to CLOSED and the result
                        // says so.
                        closeConnection();
                        status = ProtoSSLEngineResult.Status.CLOSED;
                    }
                    res = new ProtoSSLEngineResult(status, 0, producedBytes);
                } else {
                    closeConnection();
                    res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
                }
                break;
            case STATE_CLOSED:
                res = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
                break;
            default:
                break;
        }
        if (Debug.isEnabled(decryptString(""))) {
            Debug.log(Debug.logger, decryptString("")
                    + res.inBytesConsumed() + decryptString("")
                    + res.outBytesProduced() + decryptString("")
                    + res.getStatus());
        }
        return res;
    } //wrap
    
    /**
     * Processes incoming records, depending on the engine state.
     *
     * @param encrypted  - the buffer holding received records,
     * @param raw  - the buffer for application data.
     *
     * @return SSLEngineResult
     */
    public ProtoSSLEngineResult unwrap(ByteBuffer encrypted, ByteBuffer raw) throws SSLException, ReadOnlyBufferException {
        ProtoSSLEngineResult res = null;
        // While closing, input is still processed if the inbound side is open and bytes are
        // present. Otherwise a pending queue asks the caller to wrap, and an empty one closes the
        // engine and returns CLOSED.
        switch (state) {
            case STATE_CLOSING_OUTBOUND:
            case STATE_CLOSING_INBOUND:
                /* still accept input while the inbound side is open */
                if (!inboundDone && null != encrypted && 0 != encrypted.remaining()) {
                    break;
                } else {
                    if (!recordLayer.isEmpty()) {
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
                    } else {
                        closeConnection();
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
                    }
                }
            case STATE_CLOSED:
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            default:
                break;
        }
        
        // No input outside the initial handshake is an underflow. In STATE_NEW, queued output asks
        // for a wrap; otherwise the handshaker's step status is returned so the caller learns what
        // it needs next. handleException always throws.
        if (null == encrypted || 0 == encrypted.remaining()) {
            if (STATE_NEW != state) {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW,0,0);
            } else {
                /* no input, but the handshake may still have work to do */
                if (! recordLayer.isEmpty()) {
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP,0,0);
                } else {
                    try {
                        return new ProtoSSLEngineResult(handshaker.step(),0,0);
                    } catch (IOException ioe) {
                        if (Debug.isEnabled(decryptString(""))) {
                            Debug.logDetail(Debug.logger, decryptString("") + ioe.toString());
                            ioe.printStackTrace();
                        }
                        handleException(ioe);
                    }
                }
            }
        }
        // Decrypted data cannot go into a read-only buffer.
        if (raw != null && raw.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }

        try {
            if (Debug.isEnabled(decryptString(""))) {
                Debug.log(Debug.logger,decryptString(""));
            }
           
            // Both buffers are wrapped as one-element arrays so the shared record routine serves
            // both forms.
            res = unwrapRecords( inputLayer.record,
                                            new ByteBuffer[]{encrypted},
                                            new ByteBuffer[]{raw});
        } catch (IOException ioe) {
            if (Debug.isEnabled(decryptString(""))) {
                Debug.logDetail(Debug.logger, decryptString("") + ioe.toString());
                ioe.printStackTrace();
            }

            Throwable cause = ioe.getCause();
            if (cause != null) {
                // unwrapRecords has already rewound the input before signalling an overflow, so
                // BUFFER_OVERFLOW here reports nothing consumed.
                if (cause instanceof BufferOverflowException) {
                    return new ProtoSSLEngineResult(
                    ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                // Every other failure becomes a fatal alert through handleException, which always
                // throws, so res is set whenever control reaches the log below.
                handleException(ioe);
            } else {
                handleException(ioe);
            }
        }

        if (Debug.isEnabled(decryptString(""))) {
            Debug.log(Debug.logger, decryptString("")
                    + res.inBytesConsumed() + decryptString("")
                    + res.outBytesProduced() + decryptString("")
                    + res.getStatus());
        }
        return res;
    } //unwrap(ByteBuffer, ByteBuffer)
    
    public ProtoSSLEngineResult unwrap(ByteBuffer[] encrypted, ByteBuffer[] raw) throws SSLException, ReadOnlyBufferException {
        ProtoSSLEngineResult res = null;
        ByteBuffer[] src = encrypted;
        boolean emptySrc = true;
        
        // emptySrc is true for a null or empty array, or when every element is null or exhausted.
        if (src == null || 0 == src.length) {
            emptySrc = true;
        } else {
            for (int ii=0; ii<src.length; ii++) {
                if ((null == src[ii]) || (0 == src[ii].remaining())) {
                    emptySrc = true;
                } else {
                    emptySrc = false;
                    break;
                }
            }
            if (!emptySrc) {
                /* drop null buffers */
                int validBufs = 0;
                for (int ii=0; ii<src.length; ii++) {
                    if (null != src[ii]) {
                        validBufs++;
                    }
                }
                // Same null-squeezing as wrap, walking the original array while filling the
                // shorter copy.
                if (validBufs < src.length) {
                    int ii = 0;
                    int jj = 0;
                    src = new ByteBuffer[validBufs];
                    while (ii < encrypted.length) {
                        if (encrypted[ii] != null) {
                            src[jj] = encrypted[ii];
                        } else {
                            jj--;
                        }
                        ii++;
                        jj++;
                    }
                }
            }
        }
        
        // Same closing-state rules as the single-buffer unwrap, with emptySrc in place of the
        // remaining-bytes test.
        switch (state) {
            case STATE_CLOSING_OUTBOUND:
            case STATE_CLOSING_INBOUND:
                /* still accept input while the inbound side is open */
                if (!inboundDone && !emptySrc) {
                    break;
                } else {
                    if (!recordLayer.isEmpty()) {
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
                    } else {
                        closeConnection();
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
                    }
                }
            case STATE_CLOSED:
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            default:
                break;
        }
        
        // Same empty-input handling as the single-buffer form: underflow outside STATE_NEW,
        // otherwise a wrap request or the handshaker's step status.
        if (emptySrc) {
            if (STATE_NEW != state) {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW,0,0);
            } else {
                /* no input, but the handshake may still have work to do */
                if (! recordLayer.isEmpty()) {
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP,0,0);
                } else {
                    try {
                        return new ProtoSSLEngineResult(handshaker.step(),0,0);
                    } catch (IOException ioe) {
                        if (Debug.isEnabled(decryptString(""))) {
                            Debug.logDetail(Debug.logger, decryptString("") + ioe.toString());
                            ioe.printStackTrace();
                        }
                        handleException(ioe);
                    }
                }
            }
        }
        
        // Every destination element is checked before any record is read, so a read-only buffer is
        // rejected before input is consumed.
        if (null != raw) {
            for (int ii=0; ii<raw.length; ii++) {
                if (raw[ii].isReadOnly()) {
                    throw new ReadOnlyBufferException();
                }
            }
        }
        
        try {
            if (Debug.isEnabled(decryptString(""))) {
                Debug.log(Debug.logger, decryptString(""));
            }
            
            res = unwrapRecords( inputLayer.record, src, raw);
        } catch (IOException ioe) {
            if (Debug.isEnabled(decryptString(""))) {
                Debug.logDetail(Debug.logger, decryptString("") + ioe.toString());
                ioe.printStackTrace();
            }
            // An overflow leaves the input where it was; other errors end in handleException,
            // which always throws.
            if (ioe.getCause() instanceof BufferOverflowException) {
                return new ProtoSSLEngineResult(
                ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            }
            handleException(ioe);
        }

        if (Debug.isEnabled(decryptString(""))) {
            Debug.log(Debug.logger, decryptString("")
                    + res.inBytesConsumed() + decryptString("")
                    + res.outBytesProduced() + decryptString("")
                    + res.getStatus());
        }
        return res;
    } //unwrap(ByteBuffer[], ByteBuffer[])
    
    /**
     * Returns the handshaker's next delegated task, or null if there is
     * no handshaker.
     *
     *@return null or the next task.
     */
    public Runnable getDelegatedTask() {
        // Returns null whenever no handshaker exists, which is the case after each completed
        // handshake.
        if (handshaker != null) {
            return handshaker.delegatedTask();
        }
        else {
            return null;
        }
    }

    /**
     * Builds a new handshaker, then starts it: a client always, a server only outside STATE_NEW,
     * with its records flushed. A server in the initial handshake therefore waits for the peer's
     * first records.
     */
    private void resetHandshake() throws IOException
    {
        createHandshaker();

        if (handshaker instanceof ClientHandshaker)
        {
            handshaker.start();
        }
        else if (state != STATE_NEW)
        {
            handshaker.start();
            handshaker.recordLayer.flushRecords();
        }
    }// resetHandshake()

    /**
     * Fixed at 16K, the same cap wrapRecords applies to the data it takes per call.
     */
    public int getApplicationBufferSize()
    {
        return APP_BUFFER_SIZE;
    }//getApplicationBufferSize()
    
    /**
     * Fixed at 18K, matching the capacity given to the record queue.
     */
    public int getPacketBufferSize()
    {
        return PACKET_BUFFER_SIZE;
    }//getPacketBufferSize()

    /**
     * Retrieves the name of the remote host.
     *
     * @return name of remote host.
     */
    public String getPeerHost() 
    {
        return peerHost;
    }// getPeerHost()

    /**
     * Retrieves the port number of the remote host.
     *
     * @return port number
     */
    public int getPeerPort()
    {
        return peerPort;
    }// getPeerPort()
    
    public boolean isInboundDone() 
    {
        // Set by markInboundClosed, which closeInbound, closeConnection and fatalErrorWith all
        // reach.
        return inboundDone;
    }// isInboundDone()
    
    public boolean isOutboundDone() 
    {
        // True only once the state is CLOSED, and it records outboundDone as a side effect. After
        // closeOutbound this still returns false until a wrap has drained the close_notify and
        // closed the engine.
        if (state == STATE_CLOSED) {
            outboundDone = true;
            return true;
        }
        return false;
    
    }//isOutboundDone()

    public void closeOutbound()
    {
        // Requests a close_notify, unless an alert was already sent.
        markOutboundClosed(true);
    }
    
    private void markOutboundClosed(boolean alert)
    {
        // Acts only on the first call. The closing state is chosen only by whether the engine was
        // still in STATE_NEW, not by which side is closing, and it overwrites any earlier closing
        // state. A failed close_notify is ignored, so closing never throws.
        if (!outboundDone) {
            if (STATE_NEW == state) {
                state = STATE_CLOSING_INBOUND;
            } else {
                state = STATE_CLOSING_OUTBOUND;
            }
            outboundDone = true;
            if (alert & ! alertSent)
            {
                try {
                    // warning close_notify
                    sendAlertRecord( ALERT_LEVEL_WARNING, DelegatingSSLSocket.alert_close_notify );
                } catch (IOException ignore) {}
            }
        }
    }//markOutboundClosed

    public void closeInbound()
    {
        // Requests a close_notify, unless an alert was already sent.
        markInboundClosed(true);
    }
    
    private void markInboundClosed(boolean alert)
    {
        // Mirrors markOutboundClosed, flag for flag, but sets inboundDone; the states chosen are
        // the same.
        if (!inboundDone) {
            if (STATE_NEW == state) {
                state = STATE_CLOSING_INBOUND;
            } else {
                state = STATE_CLOSING_OUTBOUND;
            }
            inboundDone = true;
            if (alert & ! alertSent)
            {
                try {
                    // warning close_notify
                    sendAlertRecord( ALERT_LEVEL_WARNING, DelegatingSSLSocket.alert_close_notify );
                } catch (IOException ignore) {}
            }
        }
    }//markInboundClosed

    /**
     * Sets whether this engine can establish new SSL Sessions.
     */
    public synchronized void setEnableSessionCreation(boolean flag) {
        // Applies at once only to a handshaker that has not started; otherwise the next one built
        // receives it.
        sessionCreationEnabled = flag;
        if (null != handshaker && ! handshaker.isStarted()) {
            handshaker.setSessionCreation(sessionCreationEnabled);
        }
    }//setEnableSessionCreation()

    /**
     * Asks if this engine can establish new SSL Sessions.
     */
    public synchronized boolean getEnableSessionCreation() {
        return sessionCreationEnabled;
    }//getEnableSessionCreation()
    
    /*
     * Handles a received alert: a warning close_notify closes the
     * connection, other warnings go to the handshaker, fatal alerts fail.
     */
    private ProtoSSLEngineResult.Status processAlertRecord( TlsRecord rec )
    throws IOException
    {
        ProtoSSLEngineResult.Status ret = null;

        // The alert body is two bytes, level then description. The check below treats -1 as a
        // missing byte.
        byte level = (byte)rec.read();
        byte description = (byte)rec.read();

        if ( -1 == description ) // description byte missing
            fatalError( DelegatingSSLSocket.alert_illegal_parameter, decryptString("") );

        if ( Debug.isEnabled( decryptString("") ) ) {
            Debug.logDetail(Debug.logger,currentThreadName());
            Debug.logDetail(Debug.logger,decryptString("")+encryptionMode+decryptString(""));

            if(ALERT_LEVEL_FATAL == level){
                Debug.logDetail(Debug.logger, decryptString(""));
            }
            else if(ALERT_LEVEL_WARNING == level){
                Debug.logDetail(Debug.logger, decryptString(""));
            }
            else{
                Debug.logDetail(Debug.logger, decryptString("")+(0xFF&level)+decryptString(""));
            }

            Debug.log(Debug.logger, TlsUtil.describeAlert( description ));
        }
        
        if (ALERT_LEVEL_WARNING == level)
        {
            // A warning close_notify during the initial handshake is a fatal unexpected_message.
            // Otherwise both sides close and CLOSED is returned.
            if ( description == DelegatingSSLSocket.alert_close_notify ) {
                if ( STATE_NEW == state ) {
                    fatalError(DelegatingSSLSocket.alert_unexpected_message, decryptString(""));
                } else {
                    closeConnection();
                    ret = ProtoSSLEngineResult.Status.CLOSED;
                }
            } else {
                // Other warnings go to the handshaker, if one exists, and more input is requested.
                if (null != handshaker) {
                    handshaker.handleWarning(description);
                }
                ret = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
            }
                
        }
        else
        {
            // Any level other than warning is fatal. The failure built from the received
            // description is stored before fatalError runs, so fatalErrorWith takes its
            // already-failed path: it closes both sides without sending an alert and throws this
            // stored failure.
            String mess = decryptString("") + TlsUtil.describeAlert( description );
            if (null == failure)
                failure = TlsUtil.createSSLException( description, mess );
            fatalError( DelegatingSSLSocket.alert_unexpected_message, mess );
        }
        return ret;
    } // processAlertRecord()

    /**
     * Does nothing for this engine.
     */
    public void onRecordDone(boolean last)
    throws IOException { }

    public String getHostName()
    {
        return getPeerHost();
    }//getHostName()
    
    public int getPort()
    {
        return getPeerPort();
    }//getPort()
    
    public int getLocalPort()
    {
        // Returns -1 because this engine exposes no local socket port.
        return -1;
    }//getLocalPort()
    
    public void close()
    {
        // Closes both sides without sending an alert.
        closeConnection();
    }//close()
    
    public String getPeerAddress()
    {
        try {
            // Resolves the peer host name, which may block on a name lookup. An unknown host gives
            // null rather than an exception.
            return InetAddress.getByName(getHostName()).getHostAddress();
        } catch (UnknownHostException uhe) {
            return null;
        }
    }//getPeerAddress()
    
    /**
     * Sends a fatal alert for the given failure and throws it. Once the
     * engine is closing, the failure is only wrapped in an SSLException.
     */
    public void handleException(Exception e)
    throws SSLException 
    {
        // Once closing or closed, the exception is only wrapped in an SSLException and no alert is
        // sent. Otherwise it becomes a fatal alert, and every path of this method throws.
        if         ((state == STATE_CLOSING_OUTBOUND)
        || (state == STATE_CLOSING_INBOUND)
        || (state == STATE_CLOSED)) {
            
            throw (SSLException)(new SSLException( e.toString()).initCause(e));
        }
        boolean isSSL = (e instanceof SSLException);
        // A plain IOException becomes unexpected_message. The SSLException thrown by
        // fatalErrorCause is caught here, since SSLException is an IOException, and rethrown with
        // the original exception's text.
        if (!isSSL && (e instanceof IOException)) {
            try {
                fatalErrorCause(DelegatingSSLSocket.alert_unexpected_message, e);
            } catch (IOException ioe) {
                throw (SSLException) (new SSLException(e.toString()).initCause(ioe));
            }
        }
        // SSLExceptions map to unexpected_message; other exceptions, such as runtime errors, map
        // to internal_error.
        fatalErrorCause(isSSL 
                                            ? DelegatingSSLSocket.alert_unexpected_message
                                            : DelegatingSSLSocket.alert_internal_error, e);
    }//handleException
    
    /**
     * Writes up to 16K of application data from src as records into dst.
     * The source positions are restored if the records do not fit.
     *
     * @param src the application data
     * @param dst the buffers receiving the records
     */
    private ProtoSSLEngineResult wrapRecords(ByteBuffer[] src,ByteBuffer[] dst)
    throws SSLException
    {
        int consumed = 0;
        // Saves the source positions so they can be restored if the records do not fit.
        // dstRemaining is the total free space across all destinations.
        int[] offsets = new int[src.length];
        for (int i = 0; i<src.length; i++) {
            offsets[i] = src[i].position();
        }
        
        int outbytesproduced = 0;
        int dstRemaining = 0;
        for (int i = 0; i<dst.length; i++) {
            dstRemaining += dst[i].remaining();
        }
        try{
            synchronized(handshakeLock) {
                
                // Takes at most 16K in total across the sources. For example, sources with 10000
                // and 9000 bytes remaining give 10000 and then 6384, for 16384 consumed, and the
                // loop stops.
                for(int i=0; i<src.length && consumed < APP_BUFFER_SIZE; i++)
                {
                    /* take what still fits in the record */
                    int len = Math.min(src[i].remaining(), APP_BUFFER_SIZE - consumed);
                    consumed += len;

                    // The backing array is written directly, so the position is advanced by hand;
                    // a direct buffer's get advances it on its own.
                    if(src[i].hasArray()){
                        outputLayer.writer.write(src[i].array(),
                        src[i].position()+src[i].arrayOffset(),
                        len);
                        src[i].position(src[i].position()+len);
                    }
                    else{
                        byte[] db = new byte[len];
                        src[i].get(db,0,db.length);
                        outputLayer.writer.write(db);
                    }
                }//for
                
                // Checked after the data is buffered. On overflow the writer is reset, discarding
                // the data, and the exception is caught below, which restores the sources and
                // returns BUFFER_OVERFLOW.
                if( outputLayer.writer.wouldOverflow(dstRemaining, writeCipherState, writeKeys)){
                    outputLayer.writer.reset();
                    throw new BufferOverflowException();
                }
                
                // The write state is read now, so the records use whatever keys installWriteCipher
                // last set.
                outputLayer.writer.setCipherState( writeCipherState );
                outputLayer.writer.setKeys( writeKeys );
                
                outbytesproduced = outputLayer.writer.readInto(dst);
            }
        }//try
        catch(IOException ioe){
            // Write failures become a fatal alert through handleException.
            handleException(ioe);
            for(int i=0; i<src.length; i++){
                src[i].position(offsets[i]);
            }
        }
        catch( RuntimeException ex ){
            // Source positions are restored first, so an overflow or any other runtime failure
            // leaves the caller's data unconsumed.
            for(int i=0; i<src.length; i++){
                src[i].position(offsets[i]);
            }
            if (ex instanceof BufferOverflowException) {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            }
            handleException(ex);
        }
        // consumed counts the application bytes taken, and outbytesproduced the record bytes
        // written to the destinations.
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK,consumed,outbytesproduced);
    }//wrapRecords()

    /**
     * Returns a copy of the input with each character XORed against one of five fixed keys, chosen
     * by its index modulo 5. Because XOR reverses itself, applying the method twice gives back the
     * input.
     */
    private static String decryptString(String encoded)
    {
        char[] str = encoded.toCharArray();
        char ch = 0x00;
        int len = str.length;
        int key = 0x00;

        for (int i = 0; i < len; i++)
        {
            switch(i % 5)
            {
                case 0:
                    key = 0x56;
                    break;
                case 1:
                    key = 0x36;
                    break;
                case 2:
                    key = 0x59;
                    break;
                case 3:
                    key = 0x58;
                    break;
                default:
                    key = 0x2e;
            }

            ch = str[i];
            ch = (char)(ch ^ key);
            str[i] = ch;
        }

        return ( new String( str ) );
    } // decryptString

}//SSLEngineImpl.java
