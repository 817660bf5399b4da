package com.ibm.rmi.iiop;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The object string_to_object gives: a plain stub with the reference's type id.
 */
public class CORBAObjectImpl extends ObjectImpl
{
    private final String[] ids;

    public CORBAObjectImpl(String typeId)
    {
        ids = (typeId == null || typeId.length() == 0)
            ? new String[] { "IDL:omg.org/CORBA/Object:1.0" }
            : new String[] { typeId, "IDL:omg.org/CORBA/Object:1.0" };
    }

    public String[] _ids()
    {
        return ids.clone();
    }
}
