/*
 * The delegate a stub gets once its object is disconnected: it reports the object as nonexistent
 * and refuses to marshal a reference, raising OBJECT_NOT_EXIST instead.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;

/**
 * The delegate of an object that was disconnected or unexported.
 */
public class DisconnectedDelegate extends ClientDelegate
{
    public DisconnectedDelegate(ORB orb)
    {
        this.orb = orb;
    }

    public com.ibm.CORBA.iiop.IOR marshal()
    {
        throw new OBJECT_NOT_EXIST("Object is disconnected", 1229126660, CompletionStatus.COMPLETED_NO);
    }

    public boolean non_existent(org.omg.CORBA.Object self)
    {
        return true;
    }
}
