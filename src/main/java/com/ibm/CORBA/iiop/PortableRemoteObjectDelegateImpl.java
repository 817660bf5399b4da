/*
 * Exports remote objects by registering a tie, turns exported objects into stubs, narrows
 * references to stub classes and connects objects to an ORB. toStub builds on the tie that
 * exportObject registered, connect uses toStub to find the source's ORB, and toStub and narrow
 * both make stubs through the private stub helper, which gives the new stub the delegate of the
 * existing reference.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The delegate of javax.rmi.PortableRemoteObject (property
 * javax.rmi.CORBA.PortableRemoteObjectClass). An exported object is served by its tie, the class
 * _Name_Tie beside its own, registered with javax.rmi.CORBA.Util; a stub is of the class that
 * Utility.loadStubClass finds, on the delegate of the reference it stands for.
 */
public class PortableRemoteObjectDelegateImpl implements PortableRemoteObjectDelegate
{
    public void exportObject(Remote obj) throws RemoteException
    {
        // Entry and exit traces are guarded by isTrcLogging; the exception traces below are not
        // guarded here, and ORBRas filters them itself.
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "exportObject", obj.getClass());

        Class cls = obj.getClass();
        String name = cls.getName();
        int dot = name.lastIndexOf('.');
        // The tie is named after the class within its package: com.x.Foo gives com.x._Foo_Tie;
        // with no package, dot is -1 and the name is _Foo_Tie.
        String tieName = name.substring(0, dot + 1) + "_" + name.substring(dot + 1) + "_Tie";
        try {
            // The tie class is loaded with the object's codebase and class loader; a missing or
            // non-instantiable tie surfaces as ExportException.
            Class tieClass = Utility.loadClassForClass(tieName, Util.getCodebase(cls), cls.getClassLoader(), cls, cls.getClassLoader());
            Util.registerTarget((Tie) tieClass.getDeclaredConstructor().newInstance(), obj);
        } catch (ReflectiveOperationException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "exportObject", e);
            throw new ExportException("No tie " + tieName, e);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "exportObject");
    }

    public Remote toStub(Remote obj) throws NoSuchObjectException
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "toStub", obj.getClass());

        Remote stub = obj;
        if (!(obj instanceof Stub)) {
            // Only objects registered through exportObject have a tie; any other object is
            // rejected.
            Tie tie = Util.getTie(obj);
            if (tie == null)
                throw new NoSuchObjectException("Object not exported: " + obj.getClass().getName());
            ObjectImpl ref = (ObjectImpl) tie.thisObject();
            try {
                // The stub class comes from the reference's first repository id and is loaded with
                // the object's class loader and no codebase, because no type is passed.
                stub = (Remote) stub(ref, ref._ids()[0], null, obj.getClass().getClassLoader());
            } catch (ReflectiveOperationException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "toStub", e);
                NoSuchObjectException nso = new NoSuchObjectException("No stub for " + ref._ids()[0]);
                nso.initCause(e);
                throw nso;
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "toStub", stub.getClass());
        return stub;
    }

    public void unexportObject(Remote obj) throws NoSuchObjectException
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "unexportObject", obj.getClass());

        Util.unexportObject(obj);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "unexportObject");
    }

    /**
     * An object of narrowTo as it is; else a reference that is_a narrowTo's repository id, as a
     * stub of narrowTo. Anything else gives ClassCastException.
     */
    public Object narrow(Object narrowFrom, Class narrowTo) throws ClassCastException
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "narrow", narrowFrom == null ? null : narrowFrom.getClass(), narrowTo);

        Object result = narrowFrom;
        // A null argument, or an object already of the wanted type, is returned as it is with no
        // repository id check.
        if (narrowFrom != null && !narrowTo.isInstance(narrowFrom)) {
            // The repository id is derived from narrowTo and serves both for the _is_a check and
            // for finding the stub class, which is loaded with narrowTo's codebase and loader.
            String id = RepositoryId.createForAnyType(narrowTo, false, null);
            if (!(narrowFrom instanceof ObjectImpl) || !((ObjectImpl) narrowFrom)._is_a(id))
                throw new ClassCastException(narrowFrom.getClass().getName() + " is not " + id);
            try {
                result = stub((ObjectImpl) narrowFrom, id, narrowTo, narrowTo.getClassLoader());
            } catch (ReflectiveOperationException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "narrow", e);
                ClassCastException cce = new ClassCastException("No stub for " + id);
                cce.initCause(e);
                throw cce;
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "narrow", result == null ? null : result.getClass());
        return result;
    }

    /** Connects target to the ORB of source, a stub or an exported object. */
    public void connect(Remote target, Remote source) throws RemoteException
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "connect", target.getClass(), source.getClass());

        try {
            // toStub yields the source's stub, whose ORB is the one that target joins; a source
            // that was never exported fails here with NoSuchObjectException.
            org.omg.CORBA.ORB orb = ((ObjectImpl) toStub(source))._orb();
            // A stub connects through its own connect; any other object goes to
            // Utility.autoConnect.
            if (target instanceof Stub)
                ((Stub) target).connect(orb);
            else
                Utility.autoConnect(target, orb, false);
        } catch (SystemException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "connect", e);
            // CORBA system exceptions reach the caller as RemoteException.
            throw Util.mapSystemException(e);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "connect");
    }

    private static Object stub(ObjectImpl ref, String repId, Class type, ClassLoader loader)
        throws ReflectiveOperationException
    {
        Class stubClass = Utility.loadStubClass(repId, type == null ? null : Util.getCodebase(type), type, loader);
        ObjectImpl stub = (ObjectImpl) stubClass.getDeclaredConstructor().newInstance();
        // The new stub takes the existing reference's delegate, so calls on it go through the same
        // delegate as ref.
        stub._set_delegate(ref._get_delegate());
        return stub;
    }
}
