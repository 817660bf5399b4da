/*
 * Exercises GSSManagerImpl with the GssDemo mechanism: names, a context handshake with wrap and
 * unwrap, mechanism queries, error major codes and the useSubjectCredsOnly property. Before each
 * test a new manager is made and the demo provider is registered on it, so registrations from one
 * test never reach another. assertMajor runs a call and requires it to fail with a GSSException
 * that carries the given major code.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import examples.GssDemo;

import java.util.Arrays;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.Before;
import org.junit.Test;

public class GSSManagerImplTest {

    private GSSManagerImpl manager;
    private Oid mech;

    @Before
    public void setUp() throws Exception {
        mech = new Oid(GssDemo.DEMO_MECH);
        manager = new GSSManagerImpl();
        // The demo provider is added at the end of the list, for its one mechanism.
        manager.addProviderAtEnd(GssDemo.provider(), mech);
    }

    @Test
    public void namesCompareCanonicalizeAndExport() throws Exception {
        GSSName a = manager.createName("svc", GSSName.NT_HOSTBASED_SERVICE);
        assertTrue(a.equals(manager.createName("svc", GSSName.NT_HOSTBASED_SERVICE)));
        // The same string under a different name type gives an unequal name.
        assertFalse(a.equals(manager.createName("svc", GSSName.NT_USER_NAME)));
        assertFalse(a.isMN());

        // Canonicalizing makes a mechanism name, which is what export needs; the host-based
        // service gains the host localhost.
        GSSName mn = a.canonicalize(mech);
        assertTrue(mn.isMN());
        assertEquals("svc@localhost", mn.toString());
        // Importing the exported bytes gives back an equal name, with the same hash and the
        // original name type.
        GSSName back = manager.createName(mn.export(), GSSName.NT_EXPORT_NAME);
        assertTrue(back.equals(mn));
        assertEquals(mn.hashCode(), back.hashCode());
        assertEquals(GSSName.NT_HOSTBASED_SERVICE, back.getStringNameType());
    }

    @Test
    public void contextPairExchangesTokens() throws Exception {
        GSSName client = manager.createName("alice", GSSName.NT_USER_NAME);
        GSSName service = manager.createName("svc", GSSName.NT_HOSTBASED_SERVICE);
        GSSCredential cred = manager.createCredential(client, GSSCredential.DEFAULT_LIFETIME,
            mech, GSSCredential.INITIATE_ONLY);
        assertEquals(GSSCredential.INITIATE_ONLY, cred.getUsage());
        assertEquals("alice", cred.getName().toString());

        GSSContext init = manager.createContext(service, mech, cred, GSSContext.DEFAULT_LIFETIME);
        // A null credential makes the acceptor use its default credential.
        GSSContext accept = manager.createContext((GSSCredential) null);
        // The first token starts with 0x60, the tag that opens a GSS-API initial context token.
        byte[] token = init.initSecContext(new byte[0], 0, 0);
        assertEquals(0x60, token[0]);
        // Accepting establishes the acceptor at once and returns a reply; the initiator is
        // established only after it reads that reply, and then it has no further token to send.
        token = accept.acceptSecContext(token, 0, token.length);
        assertTrue(accept.isEstablished());
        assertFalse(init.isEstablished());
        assertNull(init.initSecContext(token, 0, token.length));
        assertTrue(init.isEstablished() && init.getMutualAuthState());
        assertEquals(mech, accept.getMech());
        assertEquals("alice", accept.getSrcName().toString());
        assertEquals("svc@localhost", accept.getTargName().toString());

        byte[] msg = {1, 2, 3};
        // QOP 0 without privacy; unwrap must give back the three original bytes.
        byte[] wrapped = init.wrap(msg, 0, 3, new MessageProp(0, false));
        assertArrayEquals(msg, accept.unwrap(wrapped, 0, wrapped.length, new MessageProp(0, false)));
    }

    @Test
    public void listsMechanismsAndNameTypes() throws Exception {
        // The demo mechanism is the only one registered, so it is the sole entry, and no mechanism
        // supports the anonymous name type.
        assertArrayEquals(new Oid[] {mech}, manager.getMechs());
        assertTrue(Arrays.asList(manager.getNamesForMech(mech)).contains(GSSName.NT_USER_NAME));
        assertArrayEquals(new Oid[] {mech}, manager.getMechsForName(GSSName.NT_HOSTBASED_SERVICE));
        assertEquals(0, manager.getMechsForName(GSSName.NT_ANONYMOUS).length);
    }

    @Test
    public void errorPaths() throws Exception {
        Oid other = new Oid("1.2.3.4");
        assertMajor(GSSException.BAD_MECH, () -> manager.addProviderAtFront(GssDemo.provider(), other));
        GSSName name = manager.createName("alice", GSSName.NT_USER_NAME);
        assertMajor(GSSException.BAD_MECH, () -> name.canonicalize(other));
        // the default mechanism's Oid is hidden: no default
        assertMajor(GSSException.BAD_MECH, () -> manager.createCredential(GSSCredential.ACCEPT_ONLY));
        // The name was never canonicalized, so export fails with NAME_NOT_MN.
        assertMajor(GSSException.NAME_NOT_MN, () -> name.export());
        assertMajor(GSSException.BAD_NAME, () -> manager.createName(new byte[] {4, 2, 0}, GSSName.NT_EXPORT_NAME));
        GSSContext accept = manager.createContext((GSSCredential) null);
        // Bytes without the initial-token framing give DEFECTIVE_TOKEN, and getMIC on a context
        // that was never established gives NO_CONTEXT.
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> accept.acceptSecContext(new byte[] {1, 2}, 0, 2));
        assertMajor(GSSException.NO_CONTEXT, () -> accept.getMIC(new byte[1], 0, 1, new MessageProp(false)));
    }

    @Test
    public void useSubjectCredsOnlyFollowsItsProperty() {
        String key = "javax.security.auth.useSubjectCredsOnly";
        try {
            // With the property cleared the method reports true; the strings false and true switch
            // it off and on.
            System.clearProperty(key);
            assertTrue(GSSManagerImpl.useSubjectCredsOnly());
            System.setProperty(key, "false");
            assertFalse(GSSManagerImpl.useSubjectCredsOnly());
            System.setProperty(key, "true");
            assertTrue(GSSManagerImpl.useSubjectCredsOnly());
        } finally {
            // Cleared again so later tests see the unset property.
            System.clearProperty(key);
        }
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, so GSS calls fit into lambdas.
     */
    interface Call {
        void run() throws Exception;
    }

    private static void assertMajor(int major, Call call) throws Exception {
        try {
            call.run();
            // fail throws an AssertionError, not a GSSException, so the catch below does not
            // swallow it.
            fail("no GSSException");
        } catch (GSSException e) {
            assertEquals(major, e.getMajor());
        }
    }
}
