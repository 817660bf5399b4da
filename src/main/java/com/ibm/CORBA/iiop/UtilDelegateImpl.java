/*
 * Implements the RMI-IIOP utility delegate. It maps CORBA system exceptions to RMI remote
 * exceptions, writes and reads anys and remote or abstract objects, tracks exported servants with
 * their ties, caches codebases and copies call arguments. Static state is shared by every
 * instance. exportedServants maps each target to its Tie under a per-target lock.
 * exportedServantsCount is guarded by the class monitor: the first registration starts the
 * KeepAlive thread, and the unexport that brings the count back to zero stops it. The constructor
 * records the newest instance so doPassByReference can reach it.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.MPIdentityHashMap;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.Utility;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;
import javax.transaction.InvalidTransactionException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

/**
 * RMI-IIOP UtilDelegate implementation.
 */
public class UtilDelegateImpl implements UtilDelegate {
    /**
     * Keep-alive thread. It is non-null only between the first registration and the unexport that
     * brings the count back to zero.
     */
    private static KeepAlive keepAlive = null;
    /**
     * Maps each registered target to its Tie; every access here holds the lock object the map
     * returns for that target.
     */
    private static MPIdentityHashMap exportedServants =
                    new MPIdentityHashMap(31);
    /**
     * Successful registerTarget calls minus successful unexportObject calls; changed only while
     * holding the monitor of this class's Class object.
     */
    private static int exportedServantsCount = 0;
    /**
     * Weak keys let cached classes be unloaded; the synchronized wrapper allows concurrent
     * getCodebase calls. Values are codebase strings or NULL_OBJECT.
     */
    private static Map codeBaseCache =
        Collections.synchronizedMap(new WeakHashMap());
    /**
     * Sentinel cached for classes whose codebase is null, because a null from get means the class
     * has not been looked up yet.
     */
    private static Object NULL_OBJECT = new Object();

    /**
     * Overwritten by every constructor call, so it holds the most recently created delegate.
     */
    private static UtilDelegateImpl utilDelegate = null;

    /**
     * Lazily filled by the count helpers and used as their shared monitor.
     */
    static java.lang.Class utilDelegateImplClass;

    public UtilDelegateImpl() {
        utilDelegate = this;
    }


    public final RemoteException mapSystemException(SystemException ex) {
        if ( ex instanceof UnknownException ) {
            // The throwable carried from the server is tested in order: Error, RemoteException,
            // RuntimeException, other Exception, and finally any other Throwable.
            Throwable th = ((UnknownException)ex).originalEx;
            if (th instanceof Error)
                return new ServerError ("Error occurred in server thread",
                                            (Error)th);
            else if (th instanceof RemoteException)
                return new ServerException
                    ("RemoteException occurred in server thread",
                    (RemoteException)th);
            else if (th instanceof RuntimeException) {
                // Runtime exceptions are thrown, not returned; fillInStackTrace resets the stack
                // trace to this point before rethrowing.
                th.fillInStackTrace();
                throw (RuntimeException)th;
            } else if (th instanceof Exception)
                return new UnexpectedException
                    ("Exception occurred in server thread", (Exception)th);
            else
                return new java.rmi.RemoteException
                    ("Throwable occurred in server thread", th);
        }

        String className = ex.getClass().getName();

        RemoteException remoteEx = null;

        String completeNum;
        // Any completion value other than yes or no is reported as Maybe.
        switch (ex.completed.value()){
            case CompletionStatus._COMPLETED_YES:
                completeNum = "Yes";
                break;
            case CompletionStatus._COMPLETED_NO:
                completeNum = "No";
                break;
            case CompletionStatus._COMPLETED_MAYBE:
            default:
                completeNum = "Maybe";
                break;
        }

        StringBuffer textBuf = new StringBuffer();
        // Builds the message from the simple class name, the minor code in hex and the completion
        // status. For example, org.omg.CORBA.MARSHAL with minor 31 and COMPLETED_NO gives "CORBA
        // MARSHAL 0x1f No"; a negative minor such as -1 prints as ffffffff.
        textBuf.append("CORBA ").
            append(className.substring(className.lastIndexOf('.') + 1)).
            append(" 0x").
            append(Integer.toHexString(ex.minor)).
            append(" ").
            append(completeNum);

        String text = textBuf.toString();

        // Here is where we map a large number of system exception
        // to specific remote exceptions
        if (ex instanceof COMM_FAILURE) {
            remoteEx = new java.rmi.MarshalException(text, ex);
        }
        else if ((ex instanceof INV_OBJREF)) {
                // NoSuchObjectException is built from the message alone, so the CORBA exception is
                // attached through the public detail field.
                remoteEx = new NoSuchObjectException(text);
                remoteEx.detail = ex;
        }
        else if (ex instanceof NO_PERMISSION) {
            remoteEx = new AccessException ( text, ex ) ;
        }
        else if (ex instanceof MARSHAL) {
            remoteEx = new MarshalException ( text, ex ) ;
        }
        else if (ex instanceof OBJECT_NOT_EXIST) {
            remoteEx = new NoSuchObjectException(text);
            remoteEx.detail = ex;
        }
        else if ((ex instanceof TRANSACTION_REQUIRED) ) {
            // The transaction exceptions likewise take only a message, so detail carries the
            // original exception.
            remoteEx = new TransactionRequiredException(text);
            remoteEx.detail = ex;
        }
        else if ((ex instanceof TRANSACTION_ROLLEDBACK) ) {
            remoteEx = new TransactionRolledbackException(text);
            remoteEx.detail = ex;
        }
        else if ((ex instanceof INVALID_TRANSACTION) ) {
            remoteEx = new InvalidTransactionException(text);
            remoteEx.detail = ex;
        }
        else if ( ex instanceof BAD_PARAM ) {
            Exception nestedExcept = ex;
            // For this one minor code, the cause becomes a NotSerializableException with the CORBA
            // message, still wrapped in a MarshalException.
            if ( ex.minor == 1330446342 ) {
                nestedExcept = new NotSerializableException( ex.getMessage() );
            }

            remoteEx = new MarshalException(text, nestedExcept);
        }

        // If none of these worked, give the subclass mapping a try.
        if (remoteEx == null) {
            try {
                // Subclass hook for unmatched types. Anything it throws is logged and dropped,
                // except ThreadDeath, which is rethrown.
                remoteEx = this.mapSystemExceptionExtra(text, ex);
            } catch (Throwable t) {
                if (t instanceof ThreadDeath) {
                    throw (ThreadDeath)t;
                }else if (t instanceof Exception){
                    ORBRas.orbTrcLogger.exception(4104L, this, "mapSystemException:249", (Exception)t);
                }else{
                    ORBRas.orbTrcLogger.trace(4104L, this, "mapSystemException:253", t.getMessage(), t);
                }
            }

            // A result from the hook has its detail overwritten with ex. Without a result, a plain
            // RemoteException with ex as cause is used.
            if (remoteEx == null)
                remoteEx = new java.rmi.RemoteException(text, ex);
            else
                remoteEx.detail = ex;
        }

        return remoteEx;
    }

    /**
     * Map ORB PRODUCT specific exceptions.  This class has no
     * specific mappings, so we just return null.
     */
    protected RemoteException mapSystemExceptionExtra ( String text, SystemException ex ) {
        return null;
    }

    public final void writeAny(OutputStream os, Object ojb) {
        // CDR output streams use their own optimized any writer; any other stream gets an Any
        // built by hand.
        if ( os instanceof com.ibm.rmi.iiop.CDROutputStream ) {
            ((com.ibm.rmi.iiop.CDROutputStream)os).writeAnyOpt(ojb);
        }
        else {
            org.omg.CORBA.ORB orb = os.orb();
            Any aa= orb.create_any();
            // The object returned by autoConnect decides the content: null gives an any typed with
            // abstractBaseTC and no value, a CORBA object gives an object reference, and a
            // Serializable gives a value. Any other object goes to the not-serializable helper,
            // with the caller's original class name.
            Object obj = Utility.autoConnect(ojb, orb, false);

            if (obj == null) {
                aa.type(com.ibm.rmi.iiop.CDROutputStream.abstractBaseTC);
            } else if ( obj instanceof org.omg.CORBA.Object) {
                aa.insert_Object((org.omg.CORBA.Object) obj);
            } else if ( obj instanceof java.io.Serializable ) {
                aa.insert_Value((Serializable) obj);
            } else {
                Utility.throwNotSerializableForCorba(ojb.getClass().getName());
            }
            os.write_any(aa);
        }
    }

    public final Object readAny(InputStream is) {
        if ( is instanceof com.ibm.rmi.iiop.CDRInputStream ) {
            return ((com.ibm.rmi.iiop.CDRInputStream)is).readAnyOpt();
        }

        Any aa = is.read_any();
        // Only anys whose TypeCode kind is tk_objref are extracted as object references; every
        // other kind goes through extract_Value.
        if(aa.type().kind().value() == TCKind._tk_objref) {
            return aa.extract_Object();
        } else {
            return aa.extract_Value();
        }
    }

    public void writeRemoteObject(OutputStream out, Object obj) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "writeRemoteObject:376", obj);
        }

        // The cast requires autoConnect to return a CORBA object; anything else fails here with
        // ClassCastException.
        Object object = Utility.autoConnect(obj, out.orb(), false);
        out.write_Object((org.omg.CORBA.Object) object);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "writeRemoteObject:384", object);
        }
    }

    public final void writeAbstractObject(OutputStream out, Object obj) {
        // An INV_OBJREF from autoConnect is tolerated, so non-remote objects such as values can
        // still be written as abstract interfaces.
        try {
            obj = Utility.autoConnect(obj, out.orb(), false);
        } catch ( INV_OBJREF inv ) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "writeAbstractObject408",
                        "write object is not an exported RMI/IDL implementation");
            }
            // write the original object below
        }
        ((org.omg.CORBA_2_3.portable.OutputStream)out).write_abstract_interface(obj);
    }

    public final void registerTarget(Tie tie, Remote target) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "registerTarget:432", tie == null ? null : tie.getClass(), target == null ? null : target.getClass());
        }

        // The per-target lock makes the lookup and put atomic. Registering a target that already
        // has a tie changes nothing: the first tie is kept, setTarget is not called again and the
        // count does not grow.
        synchronized (exportedServants.getLockObject(target)) {
            if (lookupTie(target) == null) {
                exportedServants.put(target, tie);
                tie.setTarget(target);
                incrementExportedServantsCount();
            }
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "registerTarget:454");
        }
    }

     public final void unexportObject(Remote target) throws NoSuchObjectException {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "unexportObject:471", target == null ? null : target.getClass());
        }

        synchronized (exportedServants.getLockObject(target)) {
            // The tie is looked up before the entry is removed, because lookupTie needs the map
            // entry. A target that was never registered throws NoSuchObjectException and leaves
            // the count unchanged.
            Tie tie = lookupTie(target);
            if (exportedServants.remove(target) == null) {
             throw new NoSuchObjectException ("Tried to unexport an non-exported object");
            }

            try {
                // The four listed CORBA exceptions from deactivate are ignored so the count is
                // still decremented. Any other exception propagates and skips the decrement.
                tie.deactivate();
            } catch (BAD_OPERATION bad_op) {
                // ignored
            } catch (BAD_INV_ORDER inv_order) {
                // ignored
            } catch (OBJ_ADAPTER obj_adap) {
                // ignored
            } catch (OBJECT_NOT_EXIST obj_not_exist) {
                // ignored
            }

            decrementExportedServantsCount();
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "unexportObject:496");
        }
    }

    /**
     * Uses the Class object as a monitor shared by all instances. The change from zero to one
     * starts the keep-alive thread.
     */
    private void incrementExportedServantsCount() {
        java.lang.Class cl;
        if (utilDelegateImplClass == null) {
            cl = classForName("com.ibm.CORBA.iiop.UtilDelegateImpl");
            utilDelegateImplClass = cl;
        } else {
            cl = utilDelegateImplClass;
        }

        synchronized(cl) {
             exportedServantsCount++;
             if (exportedServantsCount == 1) {
                startKeepAliveThread();
             }
        }
    }

    /**
     * The change from one to zero stops the keep-alive thread; a later registration starts a new
     * one.
     */
    private void decrementExportedServantsCount() {
        java.lang.Class cl;
        if (utilDelegateImplClass == null) {
            cl = classForName("com.ibm.CORBA.iiop.UtilDelegateImpl");
            utilDelegateImplClass = cl;
        } else {
            cl = utilDelegateImplClass;
        }

        synchronized(cl) {
             exportedServantsCount--;
             if (exportedServantsCount == 0) {
                stopKeepAliveThread();
             }
        }
    }

    public Tie getTie(Remote target ) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "getTie:536", target == null ? null : target.getClass());
        }

        try {
            // Takes the same per-target lock as registration and unexport, so a half-finished
            // update is never seen.
            synchronized(exportedServants.getLockObject(target)) {
                return lookupTie(target);
            }
        }
        finally {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "getTie:548");
            }
        }
    }

    private Tie lookupTie(Remote target) {
        // Returns null for a target with no entry. A target that is itself a Tie and is present as
        // a key is returned as its own tie.
        Tie tie = (Tie)exportedServants.get(target);
        if (tie == null) {
            // Only check instanceof if the table has no Tie for the target.
            if (target instanceof Tie &&
                exportedServants.containsKey(target)) {
                tie = (Tie)target;
            }
        }
        return tie;
    }

    public final ValueHandler createValueHandler() {
        return ValueHandlerPool.createValueHandler();
    }

    /**
     * Results per class are memoized. On the first call for a class without a codebase,
     * NULL_OBJECT is stored, so later calls return null without asking JDKBridge again. A null
     * class bypasses the cache.
     */
    public String getCodebase(java.lang.Class clz) {
        String codebases = null;
        if ( clz != null ) {
            Object cached = codeBaseCache.get(clz);
            if(cached == null) {
                codebases = JDKBridge.getCodebase(clz);
                codeBaseCache.put(clz,
                                  (codebases != null) ? (Object)codebases :
                                                            NULL_OBJECT);
            } else if(cached != NULL_OBJECT) {
                codebases = (String)cached;
            }
        } else {
            codebases = JDKBridge.getCodebase(clz);
        }

        if (codebases != null && ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "getCodebase:603", "codebase for " + clz + ": " + codebases);

        return codebases;
    }

    public java.lang.Class loadClass(String className,
                                     String codebase,
                                     ClassLoader loader)
        throws ClassNotFoundException
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "loadClass:632", className, codebase);
        }

        // A ClassNotFoundException from JDKBridge propagates, skipping the exit trace.
        java.lang.Class clz = JDKBridge.loadClass(className, codebase, loader);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "loadClass:641", clz);
        }

        return clz;
    }

    public final boolean isLocal(Stub proxy) throws RemoteException {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "isLocal:666", proxy == null ? null : proxy.getClass());
        }

        try {
            // A SystemException is logged and then translated by Util.mapSystemException, which
            // goes through the installed delegate.
            boolean result = proxy._is_local();

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "isLocal:675", String.valueOf(result));
            }

            return result;
        } catch(SystemException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "isLocal:683", ex);

           throw Util.mapSystemException(ex);
        }
    }

    public final RemoteException wrapException (Throwable obj)
    {
        // A SystemException is mapped by mapSystemException, which can itself throw a
        // RuntimeException. Other throwables are checked in the same order as unknown server
        // exceptions. A checked exception becomes an UnexpectedException carrying only its
        // toString text, with no cause.
        if ( obj instanceof SystemException )
            return mapSystemException ((SystemException)obj);
        else if (obj instanceof Error)
            return new ServerError ("Error occurred in server thread", (Error)obj);
        else if (obj instanceof RemoteException)
            return new ServerException ("RemoteException occurred in server thread", (RemoteException)obj);
        else if (obj instanceof RuntimeException)
            throw (RuntimeException)obj;
        else
            return new UnexpectedException (obj.toString ());
    }

    /**
     * Returns true if the ORB's current proxy servant invocation
     * is flagged with a type mismatch, in which case copyObject
     * and copyObjects return their arguments unchanged.
     */
    private boolean isCopyByProxy (org.omg.CORBA.ORB orb)
    {
        // Only the product ORB can report a proxy servant invocation. Any other ORB yields false,
        // so arguments are copied.
        boolean result = false;
        if ( orb instanceof com.ibm.rmi.corba.ORB )
        {
            com.ibm.rmi.corba.ORB proprietaryOrb = (com.ibm.rmi.corba.ORB)orb;
            ServantObject proxyServantInvoke =
                                            proprietaryOrb.getProxyServantInvoke();
            if ( proxyServantInvoke != null )
                result = proxyServantInvoke.typeMismatch;
        }
        return result;
    }

    public final Object[] copyObjects (Object[] obj, org.omg.CORBA.ORB orb)
        throws RemoteException
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "copyObjects:756");
        }

        // A null array or a null ORB throws NullPointerException, while null elements inside the
        // array are passed on to the copy.
        if ( obj == null || orb == null ) {
            // any embedded nulls in the above array are ok, but not if the
            // array itself is null.
            throw new NullPointerException("Null reference encountered in copyObjects (1)");
        }

        // When the invocation is flagged with a type mismatch, the caller's own array is returned,
        // so later changes to it are visible to both sides.
        Object [] copy = obj ;
        if ( ! isCopyByProxy (orb) )
        {
            copy = ProxyUtil.copyObjects( obj, orb, null, null, null);
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "copyObjects:770");
        }

        return copy ;
    }

    public final Object copyObject (Object obj, org.omg.CORBA.ORB orb)
        throws RemoteException
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "copyObject:796", obj == null ? null : obj.getClass());
        }

        // Only the ORB is checked; a null obj is passed on to ProxyUtil.
        if ( orb == null ) {
            throw new NullPointerException("Null reference encountered in copyObjects (2)");
        }

        // Defaults to the argument itself; it is replaced only when a copy is made.
        Object copy = obj ;
        if ( ! isCopyByProxy (orb) )
        {
            copy = ProxyUtil.copyObject( obj, orb, null, null, null);
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "copyObject:811");
        }

        return copy ;
    }

    // Subclasses may override to pass objects by reference.
    protected boolean passByReference( Object obj, org.omg.CORBA.ORB orb )
    {
        // The base delegate never passes by reference.
        return false ;
    }

    protected synchronized void startKeepAliveThread() {
        if(keepAlive == null) {
            // The thread is created inside doPrivileged so its creation runs with this code's
            // permissions rather than the caller's. A new one is created only when none is
            // running.
            keepAlive = (KeepAlive)AccessController.doPrivileged(
                                           new PrivilegedAction() {
                public Object run()
                {
                    return new
                        KeepAlive();
                }
            });
            keepAlive.start();
        }
    }

    protected synchronized void stopKeepAliveThread() {
        if(keepAlive != null) {
            // The reference is cleared after quit so the next first registration creates a fresh
            // thread.
            keepAlive.quit();
            keepAlive = null;
        }
    }

    // Static access to passByReference of the most recently
    // created delegate.
    public static boolean doPassByReference( Object obj, org.omg.CORBA.ORB orb )
    {
        // Returns false until some instance has been constructed.
        if ( utilDelegate != null )
            return utilDelegate.passByReference( obj, orb ) ;
        else
            return false ;
    }

    static java.lang.Class classForName(String s)
    {
        try {
            // ClassNotFoundException is turned into NoClassDefFoundError, which is unchecked, so
            // callers need no throws clause.
            return Class.forName(s);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
