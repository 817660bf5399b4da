/*
 * Declares, in terms of ORB types, what a transport offers: setup against an ORB, a client
 * connection looked up by profile, operation and delegate, an IIOP profile, the wrapping of a
 * socket together with its listener thread, and shutdown.
 */
package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Profile;

import java.net.Socket;

/**
 * A transport: makes client connections and listens for server connections.
 */
public interface Transport
{
    public void init(ORB orb);

    public ORBConnection getConnection(Profile profile, String operation, Delegate delegate);

    public void initTransports();

    public Profile getIIOPProfile();

    /**
     * Pairs a socket with the thread that listens for it, so the resulting connection knows which
     * listener it came from.
     */
    public TransportConnection createTransportConnection(Socket socket, Thread listener);

    public void shutdown();
}
