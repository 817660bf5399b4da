/*
 * Serves the _interface pseudo-operation: invoke reads no arguments, asks the servant for its
 * interface definition, and writes that object reference as the whole reply body.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerResponse;

import org.omg.PortableServer.Servant;

/**
 * The _interface pseudo-operation.
 */
public class GetInterface extends SpecialMethod
{
    public String getName()
    {
        return "_interface";
    }

    public org.omg.CORBA.Object execute(Object servant)
    {
        // A POA Servant is asked directly; anything else must be a CORBA object, or the cast fails
        // with ClassCastException.
        if (servant instanceof Servant)
            return ((Servant) servant)._get_interface_def();
        return ((org.omg.CORBA.Object) servant)._get_interface_def();
    }

    public ServerResponse invoke(Servant servant, com.ibm.rmi.iiop.ServerRequestImpl request)
    {
        org.omg.CORBA.Object result = execute(servant);
        ServerResponse response = request.createResponse(null);
        ((org.omg.CORBA.portable.OutputStream) response).write_Object(result);
        return response;
    }
}
