package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBForTransports;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The socket side of a connection.
 */
public interface TransportConnection
{
    public void connect();

    public void removeConnection();

    public String getConnectionParameterString();

    public ConnectionKey createKey(String host, int port);

    public Socket createSocket(InetSocketAddress remoteAddress, InetSocketAddress localAddress) throws Exception;

    public Socket createSocket(String host, int port) throws Exception;

    public int getConnectTimeout();

    public Object getConnectionData();

    public ORBForTransports getORBForTransports();

    public Socket getSocket();

    public int getRemotePort();

    public String getRemoteHost();

    public String getRemoteHostName();

    public int getLocalPort();

    public String getLocalHost();

    public String getLocalHostName();

    public void preReply();

    public void preWrite(boolean newRequest);
}
