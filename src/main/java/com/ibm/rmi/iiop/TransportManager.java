/*
 * Finds the client connection for a profile by asking the ORB's transport on each call and casting
 * its result to this package's Connection type.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;

/**
 * Gives the connection for a profile, through the ORB's transport.
 */
public class TransportManager
{
    private final ORB orb;

    public TransportManager(ORB orb, GIOPImpl giop)
    {
        this.orb = orb;
    }

    public Connection get(Profile profile, ClientDelegate delegate, String operation)
    {
        Transport transport = orb.getTransport();
        return (Connection) transport.getConnection(profile, operation, delegate);
    }
}
