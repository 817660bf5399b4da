package com.ibm.CORBA.iiop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.StubDelegate;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;

/**
 * The delegate of javax.rmi.CORBA.Stub (property javax.rmi.CORBA.StubClass): a stub is equal to
 * another for the same reference, and travels by value as its stringified reference, which
 * connect turns back into a connected stub.
 */
public class StubDelegateImpl implements StubDelegate
{
    /** The reference of a stub read by value and not connected yet (each stub has its own delegate). */
    private String unconnected;

    private String reference(Stub self)
    {
        try {
            return self._orb().object_to_string(self);
        } catch (BAD_OPERATION e) {
            return unconnected;
        }
    }

    public int hashCode(Stub self)
    {
        String ior = reference(self);
        return ior == null ? 0 : ior.hashCode();
    }

    public boolean equals(Stub self, Object obj)
    {
        if (self == obj)
            return true;
        if (!(obj instanceof Stub))
            return false;
        String ior = reference(self);
        try {
            return ior != null && ior.equals(((Stub) obj)._orb().object_to_string((Stub) obj));
        } catch (BAD_OPERATION notConnected) {
            // the other stub's reference is kept by its own delegate: a connected stub asks it
            return unconnected == null && obj.equals(self);
        }
    }

    public String toString(Stub self)
    {
        return self.getClass().getName() + "[" + reference(self) + "]";
    }

    public void connect(Stub self, ORB orb) throws RemoteException
    {
        try {
            if (self._orb() != orb)
                throw new RemoteException("Stub is connected to another ORB");
            return;
        } catch (BAD_OPERATION notConnected) {
        }
        if (unconnected == null)
            throw new RemoteException("Stub has no reference to connect");
        self._set_delegate(((org.omg.CORBA.portable.ObjectImpl) orb.string_to_object(unconnected))._get_delegate());
        unconnected = null;
    }

    public void readObject(Stub self, ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        unconnected = s.readUTF();
    }

    public void writeObject(Stub self, ObjectOutputStream s) throws IOException
    {
        String ior = reference(self);
        if (ior == null)
            throw new IOException("Stub has no reference");
        s.writeUTF(ior);
    }
}
