/*
 * Identifies a TCP connection by remote host string and port, as a value key for connection
 * lookups.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.transport.ConnectionKey;

/**
 * The key of a TCP connection: remote host and port.
 */
public class ConnectionKeyImpl implements ConnectionKey
{
    private final String host;
    private final int port;

    public ConnectionKeyImpl(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof ConnectionKeyImpl))
            return false;
        ConnectionKeyImpl key = (ConnectionKeyImpl) other;
        // Hosts compare as exact strings, so a host name and its numeric address give different
        // keys.
        return port == key.port && host.equals(key.host);
    }

    public int hashCode()
    {
        // Equal host and port always give equal hashes, as equals requires.
        return host.hashCode() ^ port;
    }

    public String toString()
    {
        return host + ":" + port;
    }
}
