/*
 * Holds a transport's open ORBConnections by ConnectionKey for adding, lookup and removal, with
 * the whole-table operations shutdown, cleanUp and checkConnectionTable.
 */
package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;

/**
 * The table of open connections of a transport.
 */
public interface ConnectionTable
{
    public void shutdown();

    public boolean cleanUp();

    public void checkConnectionTable();

    public void addConnection(ConnectionKey key, ORBConnection connection);

    public void removeConnection(ConnectionKey key);

    public ORBConnection getConnection(ConnectionKey key);
}
