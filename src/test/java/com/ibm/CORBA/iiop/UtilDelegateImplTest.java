/*
 * Checks the RMI-IIOP utility delegate through Util's static methods. It covers mapping CORBA
 * system exceptions and other throwables to RemoteException types, and registering and unexporting
 * ties. It also covers the keep-alive thread that runs while targets are exported, class loading
 * with codebases, and copying of arguments for local calls. The keep-alive test expects the thread
 * to end once its own two targets are unexported.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.NotSerializableException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.transaction.TransactionRolledbackException;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;

/** Runs through javax.rmi.CORBA.Util, which the surefire configuration points at UtilDelegateImpl. */
public class UtilDelegateImplTest {

    @Test
    public void mapsSystemExceptions() {
        // Minor code 10 prints as 0xa and COMPLETED_NO as No, giving the 25-character prefix
        // "CORBA COMM_FAILURE 0xa No" compared below; the rest of the message is not checked.
        RemoteException e = Util.mapSystemException(new COMM_FAILURE("x", 10, CompletionStatus.COMPLETED_NO));
        assertTrue(e instanceof MarshalException);
        assertEquals("CORBA COMM_FAILURE 0xa No", e.getMessage().substring(0, 25));

        // Minor code -1 prints as unsigned 32-bit hex, 0xffffffff, and COMPLETED_MAYBE prints as
        // Maybe.
        TRANSACTION_ROLLEDBACK rolledBack = new TRANSACTION_ROLLEDBACK(-1, CompletionStatus.COMPLETED_MAYBE);
        e = Util.mapSystemException(rolledBack);
        assertTrue(e instanceof TransactionRolledbackException);
        // The mapped exception keeps the original system exception as its detail.
        assertSame(rolledBack, e.detail);
        assertTrue(e.getMessage().startsWith("CORBA TRANSACTION_ROLLEDBACK 0xffffffff Maybe"));

        // This BAD_PARAM minor code maps to an exception whose detail is a
        // NotSerializableException.
        e = Util.mapSystemException(new BAD_PARAM(0x4f4d0006, CompletionStatus.COMPLETED_YES));
        assertTrue(e.detail instanceof NotSerializableException);

        e = Util.mapSystemException(new NO_IMPLEMENT());
        // A system exception with no special mapping becomes exactly RemoteException, not a
        // subclass.
        assertEquals(RemoteException.class, e.getClass());

        Error error = new Error("server");
        // An UnknownException carrying an Error becomes a ServerError whose detail is that same
        // Error.
        e = Util.mapSystemException(new UnknownException(error));
        assertTrue(e instanceof ServerError);
        assertSame(error, e.detail);
    }

    @Test
    public void wrapsOtherExceptions() {
        // A system exception is mapped as above, an Error becomes ServerError, a RemoteException
        // is wrapped in ServerException, and a checked exception is wrapped in
        // UnexpectedException.
        assertTrue(Util.wrapException(new COMM_FAILURE()) instanceof MarshalException);
        assertTrue(Util.wrapException(new Error()) instanceof ServerError);
        assertTrue(Util.wrapException(new RemoteException()) instanceof ServerException);
        assertTrue(Util.wrapException(new Exception("checked")) instanceof UnexpectedException);
        IllegalStateException unchecked = new IllegalStateException();
        try {
            // An unchecked exception is thrown out of wrapException as the same instance instead
            // of being returned.
            Util.wrapException(unchecked);
            fail("a RuntimeException is thrown, not wrapped");
        } catch (IllegalStateException thrown) {
            assertSame(unchecked, thrown);
        }
    }

    /**
     * Scans every thread the JVM reports for a live KeepAlive and returns null when there is none.
     */
    private static Thread keepAliveThread() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof KeepAlive && t.isAlive())
                return t;
        return null;
    }

    @Test
    public void exportedTargetsKeepTheKeepAliveThreadRunning() throws Exception {
        Remote first = new Remote() {};
        Remote second = new Remote() {};
        TestTie firstTie = new TestTie();
        Util.registerTarget(firstTie, first);
        // Registering a second tie for the same target leaves the first in place, as getTie shows.
        Util.registerTarget(new TestTie(), first);
        Util.registerTarget(new TestTie(), second);
        assertSame(firstTie, Util.getTie(first));
        assertSame(first, firstTie.target);
        Thread keepAlive = keepAliveThread();
        // The thread must exist once targets are registered and must not be a daemon, so it keeps
        // the JVM running.
        assertTrue(keepAlive != null && !keepAlive.isDaemon());

        Util.unexportObject(first);
        assertTrue(firstTie.deactivated);
        assertNull(Util.getTie(first));
        // second is still exported, so the thread keeps running.
        assertTrue(keepAlive.isAlive());
        try {
            // A target that is already unexported raises NoSuchObjectException.
            Util.unexportObject(first);
            fail("an object exported no longer cannot be unexported");
        } catch (NoSuchObjectException expected) {
        }

        Util.unexportObject(second);
        // Waits at most 5000 ms for the thread to end, now that neither of this test's targets is
        // exported.
        keepAlive.join(5000);
        assertTrue(!keepAlive.isAlive());
    }

    public static class Plain {
    }

    @Test
    public void loadsAndNamesClasses() throws Exception {
        URL classes = Plain.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent leaves only the bootstrap loader above, so Plain is defined by this loader
        // and not found through the test's own.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null)) {
            // With a null codebase the given loader is used, and getCodebase then reports the
            // location the class came from.
            Class loaded = Util.loadClass(Plain.class.getName(), null, loader);
            assertSame(loader, loaded.getClassLoader());
            assertEquals(classes.toString(), Util.getCodebase(loaded));
        }
        // With no loader a bootstrap class still loads, while an unknown name throws
        // ClassNotFoundException.
        assertSame(String.class, Util.loadClass("java.lang.String", null, null));
        try {
            Util.loadClass("com.ibm.CORBA.iiop.NoSuchClass", null, null);
            fail();
        } catch (ClassNotFoundException expected) {
        }
    }

    @Test
    public void copiesValuesForLocalCalls() throws Exception {
        java.util.Properties props = new java.util.Properties();
        // These two properties select the ORB implementation used for the copy.
        props.put("org.omg.CORBA.ORBClass", "com.ibm.rmi.iiop.ORB");
        props.put("org.omg.CORBA.ORBSingletonClass", "com.ibm.rmi.iiop.ORBSingleton");
        ORB orb = ORB.init(new String[0], props);
        try {
            java.util.ArrayList list = new java.util.ArrayList(java.util.Arrays.asList("a", 1));
            // The same list is passed twice; the copy keeps that sharing, so both slots hold one
            // new list equal to the original.
            Object[] copy = Util.copyObjects(new Object[] { list, list }, orb);
            assertTrue(copy[0] != list && list.equals(copy[0]));
            assertSame(copy[0], copy[1]);
        } finally {
            orb.destroy();
        }
    }

    /**
     * Records setTarget and deactivate for the assertions; every other method returns null or does
     * nothing.
     */
    static class TestTie implements Tie {
        Remote target;
        boolean deactivated;

        public org.omg.CORBA.Object thisObject() { return null; }
        public void deactivate() { deactivated = true; }
        public ORB orb() { return null; }
        public void orb(ORB orb) { }
        public void setTarget(Remote target) { this.target = target; }
        public Remote getTarget() { return target; }
        public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) { return null; }
    }
}
