/*
 * Gives every transport one shared way to make its listener: a ListenerThread bound to this
 * transport and the given server socket, accept timeout, keep-alive flag and thread name.
 */
package com.ibm.CORBA.transport;

import com.ibm.rmi.transport.ListenerThread;

import java.net.ServerSocket;

/**
 * The common part of the transports: the listener threads.
 */
public abstract class TransportBase implements Transport
{
    protected Thread createListenerThread(ConnectionTable table, ServerSocket serverSocket,
                                          int acceptTimeout, boolean keepAlive, String name)
    {
        return new ListenerThread(this, serverSocket, acceptTimeout, keepAlive, name);
    }
}
