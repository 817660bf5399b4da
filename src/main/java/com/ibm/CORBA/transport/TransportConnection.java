/*
 * Declares what the socket side of a connection exposes: local and remote endpoints, opaque
 * connection data, a parameter string, removal, and hooks called before a reply and before each
 * write.
 */
package com.ibm.CORBA.transport;

/**
 * The socket side of a connection.
 */
public interface TransportConnection
{
    public void removeConnection();

    public String getConnectionParameterString();

    public Object getConnectionData();

    public int getRemotePort();

    public String getRemoteHost();

    public int getLocalPort();

    public String getLocalHost();

    public void preReply();

    public void preWrite(boolean newRequest);
}
