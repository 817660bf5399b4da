/*
 * Serves the _non_existent pseudo-operation: invoke reads no arguments, asks the servant whether
 * its object no longer exists, and writes that boolean as the reply body.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerResponse;

import org.omg.PortableServer.Servant;

/**
 * The _non_existent pseudo-operation.
 */
public class NonExistent extends SpecialMethod
{
    public String getName()
    {
        return "_non_existent";
    }

    public boolean execute(Object servant)
    {
        // A POA Servant is asked directly; anything else must be a CORBA object.
        if (servant instanceof Servant)
            return ((Servant) servant)._non_existent();
        return ((org.omg.CORBA.Object) servant)._non_existent();
    }

    public ServerResponse invoke(Servant servant, com.ibm.rmi.iiop.ServerRequestImpl request)
    {
        boolean result = execute(servant);
        ServerResponse response = request.createResponse(null);
        ((org.omg.CORBA.portable.OutputStream) response).write_boolean(result);
        return response;
    }
}
