/*
 * Serves the _is_a pseudo-operation: invoke reads the repository id string from the request, asks
 * the servant whether it supports that id, and writes the boolean answer as the reply body.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerResponse;

import org.omg.PortableServer.Servant;

/**
 * The _is_a pseudo-operation.
 */
public class IsA extends SpecialMethod
{
    public String getName()
    {
        return "_is_a";
    }

    public boolean execute(Object servant, String repositoryId)
    {
        // A POA Servant is asked directly; anything else must be a CORBA object whose own _is_a
        // answers.
        if (servant instanceof Servant)
            return ((Servant) servant)._is_a(repositoryId);
        return ((org.omg.CORBA.Object) servant)._is_a(repositoryId);
    }

    public ServerResponse invoke(Servant servant, com.ibm.rmi.iiop.ServerRequestImpl request)
    {
        boolean result = execute(servant, request.read_string());
        ServerResponse response = request.createResponse(null);
        ((org.omg.CORBA.portable.OutputStream) response).write_boolean(result);
        return response;
    }
}
