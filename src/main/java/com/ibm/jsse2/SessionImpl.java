package com.ibm.jsse2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLPermission;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;

/**
 * Implementation of the SSLSession interface used to hold information about
 * each established TLS session. This includes the parameters used in creating
 * the session and additional state generated as part of the session.
 * <p>
 * SessionImpls are found using a SessionId or host/port mapping held within a
 * SessionCache.
 */
final class SessionImpl implements SSLSession {

    private static final byte zeroByte = 0;

    /** An incomplete session. */
    static final SessionImpl NULL_SESSION = new SessionImpl();

    /** The protocol specifications. */
    private final EncryptionMode protocol;

    /** The internal session identifier. */
    private final SessionId sessionId;

    /** The peer certificate chain. */
    private X509Certificate[] peerCertificates;

    /** The state of the session. */
    private byte state;

    /** The selected cipher suite for this session. */
    private final CipherSuite cipherSuite;

    /** The secret for this session. */
    private byte[] secret;

    // The time this session was created.
    private final long creationTime = System.currentTimeMillis();

    // The last time this session was accessed.
    private long lastAccessedTime = 0;

    /** The host we are connected to. */
    private final String peerHost;

    /** The port we are connected to. */
    private final int peerPort;

    /** The SessionContext used by this session. */
    private SessionCache sessionContext;

    /** Serial number that identifies this session in debug output. */
    private int serial;

    /** Is this session suitable for resumption? */
    private boolean resumable;

    /** The session has been invalidated. */
    private boolean invalidated;

    /** The local certificates. */
    private X509Certificate[] localCertificates;

    /** Counter to generate the debug serial number. */
    private static int sessionCounter = 0;

    /** Whether new sessions get a generated identifier. */
    private static boolean useRandomId = true;

    /** Debug logger. */
    private static final Debug logger = Debug.getInstance(decode(""));

    /** Holds generic value bindings. */
    private Hashtable values = new Hashtable();

    private SessionImpl() {
        // for the NULL_SESSION
        this(EncryptionMode.NONE, CipherSuites.NONE, new SessionId(false,
                null), null, -1);
    }

    SessionImpl(EncryptionMode protocol, CipherSuite suite, SecureRandom prng, String peerHost,
            int peerPort) {
        this(protocol, suite, new SessionId(useRandomId, prng), peerHost, peerPort);
    }

    SessionImpl(EncryptionMode protocol, CipherSuite suite, SessionId id, String peerHost,
            int peerPort) {
        this.protocol = protocol;
        this.sessionId = id;
        this.peerCertificates = null;
        this.state = (byte) 0;
        this.cipherSuite = suite;
        this.secret = null;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        this.serial = ++sessionCounter;
        if (logger != null && Debug.isOn(decode("")))
            System.out.println(new StringBuffer().append(decode("")).append(this)
                    .toString());
    }

    void setSecret(byte[] bytes) {
        if (this.secret == null) {
            this.secret = bytes;
        }
    }

    byte[] getSecret() {
        return secret;
    }

    void setPeerCertificates(X509Certificate[] certificates) {
        if (this.peerCertificates == null) {
            this.peerCertificates = certificates;
        }
    }

    void setLocalCertificates(X509Certificate[] certificates) {
        this.localCertificates = certificates;
    }

    boolean isUsable() {
        return ((sessionId != null) && (sessionId.length() != 0) && !invalidated);
    }

    public byte[] getId() {
        return sessionId.getBytes();
    }

    boolean isResumable() {
        return resumable;
    }

    void setResumable(boolean resume) {
        this.resumable = resume;
    }

    public SSLSessionContext getSessionContext() {
        {
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                sm.checkPermission(new SSLPermission(decode("")));
            }
        }
        return sessionContext;
    }

    SessionId getSessionId() {
        return sessionId;
    }

    CipherSuite getCipherSuiteSpec() {
        return cipherSuite;
    }

    public String getCipherSuite() {
        return getCipherSuiteSpec().name;
    }

    EncryptionMode getProtocolSpec() {
        return protocol;
    }

    public String getProtocol() {
        return getProtocolSpec().name;
    }

    byte getState() {
        return state;
    }

    /**
     * Returns a hash code value for the session identifier.
     * 
     * @return A hash code value for this object.
     */
    public int hashSessionId() {
        return sessionId.hashCode();
    }

    /**
     * Determine if this session's id is equal to the one in the supplied
     * SessionImpl obj.
     * 
     * @param obj SSLSession object to compare against
     * @return true if ids match, false otherwise
     */
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if (obj instanceof SessionImpl) {
            SessionImpl as = (SessionImpl) obj;
            return ((sessionId != null) && sessionId.equals(as.getSessionId()));
        } else {
            return false;
        }
    }

    /*
     * Methods from JSSE SSLSession
     */
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        Certificate[] certs = peerCertificates;
        if (certs == null)
            throw new SSLPeerUnverifiedException(decode(""));
        else
            return certs.clone();
    }

    public Certificate[] getLocalCertificates() {
        if (localCertificates == null)
            return null;
        else
            return localCertificates.clone();
    }

    public javax.security.cert.X509Certificate[] getPeerCertificateChain()
            throws SSLPeerUnverifiedException {
        if (peerCertificates == null) 
            throw new SSLPeerUnverifiedException(decode(""));

        javax.security.cert.X509Certificate[] chain = new javax.security.cert.X509Certificate[peerCertificates.length];

        for (int i = 0; i < peerCertificates.length; i++) {
            try {
                chain[i] = javax.security.cert.X509Certificate.getInstance(peerCertificates[i].getEncoded());
            }
            catch (CertificateEncodingException ex) {
                throw new SSLPeerUnverifiedException(ex.getMessage());
            }

            catch (CertificateException ex) {
                throw new SSLPeerUnverifiedException(ex.getMessage());
            }

        }
        return chain;
    }

    public X509Certificate[] getPeerX509Certificates() throws SSLPeerUnverifiedException {
        X509Certificate[] certs = peerCertificates;
        if (certs == null)
            throw new SSLPeerUnverifiedException(decode(""));
        else
            return certs.clone();
    }

    /*
     * All the get/set methods
     */
    public long getCreationTime() {
        return creationTime;
    }

    public long getLastAccessedTime() {
        return (lastAccessedTime != 0) ? lastAccessedTime : creationTime;
    }

    void setLastAccessedTime(long time) {
        this.lastAccessedTime = time;
    }

    public InetAddress getPeerAddress() {
        try {
            return InetAddress.getByName(peerHost);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public String getPeerHost() {
        return peerHost;
    }

    public int getPeerPort() {
        return peerPort;
    }

    public boolean isValid() {
        return isUsable();
    }

    public java.security.Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return getPeerX509Certificates()[0].getSubjectX500Principal();
    }

    public java.security.Principal getLocalPrincipal() {
        return localCertificates == null ? null : localCertificates[0].getSubjectX500Principal();
    }

    public int getPacketBufferSize() {
        return 18 * 1024;
    }

    public int getApplicationBufferSize() {
        return 16 * 1024;
    }

    void setSessionContext(SessionCache sessionContext) {
        if (this.sessionContext == null) {
            this.sessionContext = sessionContext;
        }
    }

    public synchronized void invalidate() {
        /*
         * The NULL_SESSION cannot be invalidated.
         */
        if (this == NULL_SESSION) {
            return;
        }

        invalidated = true;
        if (logger != null && Debug.isOn(decode("")))
            System.out.println(new StringBuffer().append(decode("")).append(this)
                    .toString());

        if (sessionContext != null) {
            sessionContext.removeSession(sessionId);
            sessionContext = null;
        }
    }

    public void putValue(String name, Object value) {
        if (name == null || value == null) {
            throw new IllegalArgumentException(decode(""));
        }
        SessionValueKey key = new SessionValueKey(name);
        Object prev = values.put(key, value);

        if (prev instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener) prev).valueUnbound(event);
        }
        if (value instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener) value).valueBound(event);
        }
    }

    public Object getValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException(decode(""));
        }
        SessionValueKey key = new SessionValueKey(name);
        return values.get(key);
    }

    public void removeValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException(decode(""));
        }
        SessionValueKey key = new SessionValueKey(name);
        Object value = values.remove(key);
        if (value instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener) value).valueUnbound(event);
        }
    }

    public String[] getValueNames() {
        Vector v = new Vector();
        Object cookie = SessionValueKey.currentContext();
        Enumeration e = values.keys();
        while (e.hasMoreElements()) {
            SessionValueKey key = (SessionValueKey) e.nextElement();
            if (cookie.equals(key.getContext())) {
                v.addElement(key.getName());
            }
        }
        String[] valueNames = new String[v.size()];
        v.copyInto(valueNames);
        return valueNames;
    }

    /**
     * Get a string representation of this SSLSession.
     * 
     * @return string representation of this SSLSession.
     */
    public String toString() {
        StringBuffer tostr = new StringBuffer();
        tostr.append(decode(""));
        tostr.append(serial);
        tostr.append(decode(""));
        tostr.append(getCipherSuite());
        tostr.append("");
        return tostr.toString();
    }

    public void finalize() {
		/*
		 * Call removeValue() for all bindings so that listeners listening for
		 * this event are appropriately notified.
		 */

		String[] names = getValueNames();
		for (int i = 0; i < names.length; i++) {
			removeValue(names[i]);
		}
	}

    /** Decodes an obfuscated string literal. */
    private static String decode(String s) {
        char[] compressed = s.toCharArray();
        for (int i = 0, j = compressed.length; i < j; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 107; break;
                case 1: key = 65; break;
                case 2: key = 85; break;
                case 3: key = 57; break;
                default: key = 83; break;
            }
            compressed[i] = (char) (compressed[i] ^ key);
        }
        return new String(compressed);
    }

}
