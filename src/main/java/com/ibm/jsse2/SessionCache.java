/*
 * Keeps established TLS sessions in memory under two indexes, one keyed by session identifier and
 * one by lowercased host and port, and serves lookups from both. Every lookup passes through
 * checkValid, which invalidates and hides a session once its creation time plus the timeout has
 * passed. putSession adds to both tables and binds the session to this cache, so a later
 * invalidate on the session calls removeSession here and drops both entries. When the size limit
 * is not zero, adding a session or lowering the limit evicts expired or least recently accessed
 * sessions until the count fits.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * Cache of SSL session objects with no persistence.
 * <p>
 * Note that the cache maintain mappings either from host and ports to sessions
 * or from session identifiers to sessions.
 */
final class SessionCache implements SSLSessionContext {

    /** Mapping from session identifier to session. */
    private Hashtable sessions;

    /** Mapping from host and port to session. */
    private Hashtable sessionsByHost;

    /** The size of the cache. */
    private int cacheSize;

    /** The timeout length in milliseconds. */
    private long timeoutMillis;

    /** Debug logger. */
    private static final Debug logger = Debug.getInstance(decode(""));

    SessionCache() {
        sessions = new Hashtable();
        sessionsByHost = new Hashtable();
        // The limit comes from a system property read inside a privileged action.
        cacheSize = readCacheSize();
        // 86400000 ms is 24 hours, so by default sessions expire a day after creation.
        timeoutMillis = 86400000L;
    }

    public SSLSession getSession(byte[] sessionId) {
        SessionId key = new SessionId(sessionId);
        // A missing entry gives null, and checkValid passes null through unchanged, so an unknown
        // identifier yields null.
        return checkValid((SSLSession) sessions.get(key));
    }

    public Enumeration getIds() {
        Vector ids = new Vector(sessions.size());
        Enumeration allSessions = sessions.keys();
        while (allSessions.hasMoreElements()) {
            SessionId next = (SessionId) allSessions.nextElement();
            // Expired sessions are skipped here but, unlike in getSession, they are not
            // invalidated or removed.
            if (isExpired((SSLSession) sessions.get(next))) continue;
            ids.addElement(next.getBytes());
        }
        return ids.elements();
    }

    public void setSessionTimeout(int seconds) throws IllegalArgumentException {
        if (seconds < 0) throw new IllegalArgumentException();
        // Multiplying by a long keeps large values from overflowing int: 3,000,000 seconds becomes
        // 3,000,000,000 ms. Zero turns off expiry in isExpired.
        timeoutMillis = seconds * 1000L;
        if (logger != null && Debug.isOn(decode("")))
            System.out.println(new StringBuffer().append(decode("")).append(seconds)
                    .append(decode("")).toString());
    }

    public int getSessionTimeout() {
        // The value always came from whole seconds or the 24-hour default, so dividing by 1000 and
        // casting back to int returns the stored seconds exactly.
        return (int) (timeoutMillis / 1000);
    }

    public void setSessionCacheSize(int size) throws IllegalArgumentException {
        if (size < 0) throw new IllegalArgumentException();
        cacheSize = size;
        if (logger != null && Debug.isOn(decode("")))
            System.out.println(new StringBuffer().append(decode("")).append(cacheSize).toString());
        // A limit of zero means no bound, so nothing is evicted; otherwise the table is cut down
        // to exactly the new limit.
        if (cacheSize != 0 && sessions.size() > cacheSize) {
            evictSessions(cacheSize);
        }
    }

    public int getSessionCacheSize() {
        return cacheSize;
    }

    SessionImpl findSession(byte[] sessionId) {
        return (SessionImpl) getSession(sessionId);
    }

    SessionImpl findSessionByHost(String peerHost, int peerPort) {
        // The key is built by hostKey, as in putSession, so letter case in the host name does not
        // affect the match.
        SessionImpl as = (SessionImpl) sessionsByHost.get(hostKey(peerHost, peerPort));
        return (SessionImpl) checkValid(as);
    }

    private String hostKey(String peerHost, int peerPort) {
        return new StringBuffer().append(peerHost).append("").append(String.valueOf(peerPort))
                .toString().toLowerCase();
    }

    void putSession(SessionImpl session) {
        // When the table is full, evict down to one below the limit first so the new entry brings
        // the count back to the limit: with a limit of 100 and 100 entries, eviction stops at 99
        // and the put makes 100.
        if (cacheSize != 0 && sessions.size() >= cacheSize) {
            evictSessions(cacheSize - 1);
        }
        sessions.put(session.getSessionId(), session);
        // A second session for the same host and port replaces the earlier one in this table,
        // while the earlier one stays in the identifier table.
        sessionsByHost.put(hostKey(session.getPeerHost(), session.getPeerPort()), session);
        // The context is set only if the session has none yet; invalidate uses it to call
        // removeSession.
        session.setSessionContext(this);
    }

    /**
     * Each pass scans the whole table, picks one victim and invalidates it, which removes it from
     * both tables through removeSession. Passes repeat until the counted size is at most evictMax:
     * with 3 entries, evictSessions(2) counts 3, invalidates one, sets the size to 2 and stops.
     */
    private synchronized void evictSessions(int evictMax) {
        int currentSize = sessions.size();
        if (evictMax < 0) return;
        while (currentSize > evictMax) {
            SessionImpl oldest = null;
            SessionImpl current = null;
            if (logger != null && Debug.isOn(decode("")))
                System.out.println(new StringBuffer().append(decode("")).append(cacheSize).toString());
            int count = 0;
            Enumeration allSessions = sessions.elements();
            while (allSessions.hasMoreElements()) {
                try {
                    current = (SessionImpl) allSessions.nextElement();
                } catch (NoSuchElementException ex) {
                    // the table shrank while it was being enumerated
                    break;
                }
                // An expired session is taken ahead of the age comparison, and among expired
                // sessions the last one seen is chosen.
                if (isExpired(current)) {
                    oldest = current;
                } else if (oldest == null || current.getLastAccessedTime() < oldest
                        .getLastAccessedTime()) {
                    oldest = current;
                }
                ++count;
            }
            if (oldest != null && count > evictMax) {
                if (logger != null && Debug.isOn(decode("")))
                    System.out.println(new StringBuffer().append(decode("")).append(oldest).toString());
                oldest.invalidate();
                // The decrement accounts for the removed victim, so the outer loop can end without
                // re-reading the table size.
                --count;
            }
            currentSize = count;
        }
    }

    /**
     * The host key is rebuilt from the stored session, so the session must be fetched before its
     * identifier entry is removed.
     */
    void removeSession(SessionId sessionId) {
        SessionImpl as = (SessionImpl) sessions.get(sessionId);
        sessions.remove(sessionId);
        sessionsByHost.remove(hostKey(as.getPeerHost(), as.getPeerPort()));
    }

    private int readCacheSize() {
        int size = 0;
        try {
            // Inside the anonymous action, the call to decode resolves to the action's own decode
            // method, which shadows the outer static one and uses its own key cycle.
            String value = (String) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return System.getProperty(decode(""));
                }

                /** Decodes an obfuscated string literal. */
                private String decode(String s) {
                    char[] compressed = s.toCharArray();
                    for (int i = 0, j = compressed.length; i < j; i++) {
                        int key;
                        switch (i % 5) {
                            case 0: key = 42; break;
                            case 1: key = 54; break;
                            case 2: key = 17; break;
                            case 3: key = 111; break;
                            default: key = 122; break;
                        }
                        compressed[i] = (char) (compressed[i] ^ key);
                    }
                    return new String(compressed);
                }
            });
            // An absent property gives 100; a value that fails to parse throws, and the exception
            // is caught with size still 0.
            size = (value != null) ? Integer.valueOf(value).intValue() : 100;
        } catch (Exception e) {}
        // Zero or negative values become 0, which putSession and setSessionCacheSize treat as no
        // limit.
        return (size > 0) ? size : 0;
    }

    SSLSession checkValid(SSLSession sess) {
        // isExpired returns false for null, so a null argument is returned as null.
        if (isExpired(sess)) {
            sess.invalidate();
            return null;
        }
        return sess;
    }

    boolean isExpired(SSLSession sess) {
        // A timeout of zero means sessions never expire.
        if (timeoutMillis == 0) return false;
        if (sess != null && sess.getCreationTime() + timeoutMillis <= System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /** Decodes an obfuscated string literal. */
    private static String decode(String s) {
        char[] compressed = s.toCharArray();
        // Each character is XORed with a key picked by its position modulo 5. Because XOR undoes
        // itself, applying the method twice returns the input.
        for (int i = 0, j = compressed.length; i < j; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 7; break;
                case 1: key = 91; break;
                case 2: key = 65; break;
                case 3: key = 104; break;
                default: key = 71; break;
            }
            compressed[i] = (char) (compressed[i] ^ key);
        }
        return new String(compressed);
    }

}
