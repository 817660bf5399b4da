/*
 * Supplies the plain-TCP pieces that the shared transport base class uses: key type, outbound
 * socket creation and connection data. The two constructors match two roles. One wraps a socket
 * already accepted by a listener; the other keeps a key, connection and profile for an outbound
 * socket opened later through createSocket.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.TransportConnectionBase;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A plain TCP connection.
 */
public class TCPTransportConnection extends TransportConnectionBase
{
    /** Server side: the socket comes from the listener; the connection joins the table and the readers. */
    public TCPTransportConnection(ConnectionTable table, Socket socket, ReaderPool readerPool,
                                  ORBForTransports orbForTransports)
    {
        super(table, socket, readerPool, orbForTransports);
        // The server side is activated only for an open socket; one closed before this point
        // leaves the connection inactive.
        if (!socket.isClosed())
            activateServer();
    }

    /** Client side: connect() opens the socket. */
    public TCPTransportConnection(ORBForTransports orbForTransports, ConnectionTable table,
                                  ConnectionKey key, ORBConnection conn, ReaderPool readerPool,
                                  Profile profile)
    {
        super(orbForTransports, table, key, conn, readerPool, profile);
    }

    public ConnectionKey createKey(String host, int port)
    {
        // Two connections to the same host string and port produce equal keys in the connection
        // table.
        return new ConnectionKeyImpl(host, port);
    }

    public Socket createSocket(String host, int port) throws Exception
    {
        // Creating an unconnected socket first lets getConnectTimeout bound the connect; under
        // java.net.Socket rules, zero means no limit.
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), getConnectTimeout());
        return socket;
    }

    public Object getConnectionData()
    {
        // For TCP, the connection data is the socket itself.
        return getSocket();
    }
}
