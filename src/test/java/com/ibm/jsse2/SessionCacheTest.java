/*
 * Exercises SessionCache and SessionImpl. The first test covers timeout and size, lookup by id and
 * host, eviction on shrinking, and refusal of an expired session. The second covers the bind and
 * unbind events sent to listener values stored in a session. session() makes TLSv1.2 sessions on
 * port 443 with the given host and a null random source.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;

import org.junit.Test;

public class SessionCacheTest {

    static SessionImpl session(String host) {
        return new SessionImpl(new EncryptionMode("TLSv1.2"), new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"),
                (java.security.SecureRandom) null, host, 443);
    }

    @Test
    public void idsSizeAndTimeoutOfTheSessionContext() throws Exception {
        SessionCache cache = new SessionCache();
        // Session timeouts of SSLSessionContext are in seconds, so the 2100 ms sleep below
        // outlasts this one.
        cache.setSessionTimeout(2);
        assertEquals(2, cache.getSessionTimeout());
        SessionImpl expired = session("a");
        SessionImpl old = session("old");
        cache.putSession(expired);
        // Lets `expired` pass its timeout, while b and c, made afterwards, stay fresh.
        Thread.sleep(2100);
        SessionImpl b = session("b");
        SessionImpl c = session("c");
        cache.putSession(b);
        cache.putSession(c);
        assertSame(b, cache.findSessionByHost("b", 443));
        assertSame(c, cache.getSession(c.getId()));

        // shrinking the cache evicts, the expired entry first
        cache.setSessionCacheSize(2);
        assertEquals(2, cache.getSessionCacheSize());
        // Three entries shrink to two; b and c stay valid, so the expired entry is the one
        // dropped.
        assertFalse(expired.isValid());
        assertTrue(b.isValid() && c.isValid());
        assertEquals(2, Collections.list(cache.getIds()).size());

        // an expired session is not handed out and is invalidated
        cache.setSessionCacheSize(0);
        // Size 0 is set just before; with `old` already past its timeout, the id count stays at 2.
        cache.putSession(old);
        assertEquals(2, Collections.list(cache.getIds()).size());
        assertNull(cache.getSession(old.getId()));
        assertFalse(old.isValid());
    }

    @Test
    public void boundValuesGetTheirEvents() {
        final List<String> events = new ArrayList<String>();
        // A local listener that logs each event, with its name, into the captured list.
        class Listener implements SSLSessionBindingListener {
            public void valueBound(SSLSessionBindingEvent e) {
                events.add("bound " + e.getName());
            }

            public void valueUnbound(SSLSessionBindingEvent e) {
                events.add("unbound " + e.getName());
            }
        }
        SessionImpl session = session("h");
        Listener first = new Listener();
        session.putValue("k", first);
        assertSame(first, session.getValue("k"));
        // Replacing the value unbinds the first listener before the new one is bound.
        session.putValue("k", new Listener());
        assertArrayEquals(new String[] {"k"}, session.getValueNames());
        session.removeValue("k");
        assertNull(session.getValue("k"));
        // The expected order is: bind the first listener, unbind it when replaced, bind the
        // second, then unbind the second on removeValue.
        assertEquals(List.of("bound k", "unbound k", "bound k", "unbound k"), events);
    }
}
