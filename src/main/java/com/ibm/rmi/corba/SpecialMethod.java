package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerResponse;

import org.omg.PortableServer.Servant;

/**
 * The Object pseudo-operations served by the ORB itself: _is_a, _interface and _non_existent.
 */
public abstract class SpecialMethod
{
    private static final SpecialMethod[] METHODS = { new IsA(), new GetInterface(), new NonExistent() };

    public abstract String getName();

    /** Reads the arguments, runs the operation on the servant and writes the reply. */
    public abstract ServerResponse invoke(Servant servant, com.ibm.rmi.iiop.ServerRequestImpl request);

    /** 0 = _is_a, 1 = _interface, 2 = _non_existent. */
    public static SpecialMethod getSpecialMethod(int index)
    {
        return METHODS[index];
    }

    public static SpecialMethod getSpecialMethod(String operation)
    {
        for (int i = 0; i < METHODS.length; i++)
            if (METHODS[i].getName().equals(operation))
                return METHODS[i];
        return null;
    }

    public static boolean isSpecialMethod(String operation)
    {
        return getSpecialMethod(operation) != null;
    }
}
