package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.iiop.ORB;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/*
 * ORB transport connection table
 */
public class ConnectionTableImpl implements ConnectionTable
{
    protected ORB orb;

    /**
     * A Hashtable with key class ConnectionKey to value class ORBConnection
     */
    protected Hashtable connectionCache;

    /**
     * The container of this transport component
     */
    protected Transport transport;

    /**
     * Read once from the ORB at construction. cleanUp does nothing while the table holds fewer
     * than lowWaterMark entries.
     */
    protected int lowWaterMark;
    /**
     * Trimming starts only when the size exceeds this mark (see checkConnectionTable).
     */
    protected int highWaterMark;

    /**
     * Upper bound on connections closed per cleanUp call. Each one costs a full scan of the table,
     * so a call scans it at most 5 times.
     */
    private static final int NCLEAN = 5;

    public ConnectionTableImpl(ORB orb, Transport transport)
    {
        connectionCache = new Hashtable();
        this.orb = orb;
        this.transport = transport;
        highWaterMark = orb.getHighWaterMark();
        lowWaterMark = orb.getLowWaterMark();
    }

    // Shutdown all the connections in the table.
    public void shutdown()
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "shutdown:120");
        }

        // We must make sure we process all connections. Entries may be
        // removed from the table while its keys are being enumerated,
        // so keep looping until the table is empty.
        while (!connectionCache.isEmpty()) {
            // A fresh enumeration on every pass, because the previous pass removed entries.
            Enumeration keys = connectionCache.keys();

            while (keys.hasMoreElements()) {
                ConnectionKey key = null;
                try {
                    key = (ConnectionKey)keys.nextElement();
                } catch (NoSuchElementException ex) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(4112L, this, "shutdown:150", ex.toString());
                    }
                    // Ends only this pass. The outer loop takes new keys and continues while
                    // entries remain.
                    break; // just process the connections remaining now.
                }

                if (key == null) {
                    break;
                }

                ORBConnection connection = (ORBConnection)connectionCache.get(key);
                // Busy connections stay in the table, so shutdown keeps looping until each one
                // becomes idle or is removed by another thread.
                if (connection != null && !connection.isBusy()) {
                    try {
                        // Removed before cleanUp so that a failing cleanUp still drops the entry.
                        // Otherwise the outer loop would retry that connection forever.
                        connectionCache.remove(key);
                        connection.cleanUp();
                    } catch (Exception e) {
                        if (ORBRas.isTrcLogging) {
                            ORBRas.orbTrcLogger.trace(4112L, this, "shutdown:156", e.toString());
                        }
                    }
                }
            } // end while hasMoreElements

            // The remaining connections are busy; yield before trying again.
            if (!connectionCache.isEmpty()) {
                Thread.yield();
            }
        } // end while not empty

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "shutdown:168");
        }
    }

    /**
     * Returns false when the table is below the low water mark or no idle connection is left.
     * Returns true otherwise, including after a full shutdown.
     */
    public boolean cleanUp()
    {
        // If the ORB is operational then don't do any closing
        int state = orb.getState();
        // Only in states 1 and 2 is the table trimmed. In any other state every connection is
        // closed, and the call blocks while any is busy.
        if (state == 1 || state == 2) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.entry(4100L, this, "cleanUp:191",
                                          "lowWaterMark=" + lowWaterMark + " highWaterMark=" + highWaterMark + " size=" + connectionCache.size());
            }

            // Don't do any cleanup if the table is below our low water mark.
            if (connectionCache.size() < lowWaterMark) {
                return false;
            }

            // close the NCLEAN most stale connections
            for (int i = 0; i < NCLEAN; i++) {
                // Rescanned on each round, since the previous round removed its pick.
                Enumeration keys = connectionCache.keys();

                ConnectionKey key = null;
                ORBConnection cleanupConn = null;

                // find the most stale connection in the table
                while (keys.hasMoreElements()) {
                    ConnectionKey nextKey = (ConnectionKey)keys.nextElement();
                    ORBConnection connection = (ORBConnection)connectionCache.get(nextKey);

                    // Save the most stale connection we have found thus far
                    if (connection != null && !connection.isBusy() &&
                        connection.isMoreStaleThan(cleanupConn)) {
                        cleanupConn = connection;
                        key = nextKey;
                    }
                } // end while hasMoreElements

                // no more connections to close
                if (cleanupConn == null) {
                    // Can return false after earlier rounds already closed some. With 3 idle
                    // connections, rounds 1 to 3 close them and round 4 returns false.
                    return false;
                }

                // remove it from the table if it used to be there. If it
                // already isn't, then some other thread must have closed
                // it for us.
                connectionCache.remove(key);

                try {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(4112L, this, "cleanUp:236",
                                                  "just before calling cleanUp on connection " + cleanupConn);
                    }
                    cleanupConn.cleanUp();
                } catch (Exception e) {
                    // The connection is being closed anyway, so just log the failure.
                    ORBRas.orbTrcLogger.exception(4104L, this, "cleanUp:250", e);
                }
            } // end for NCLEAN

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "cleanUp:259");
            }
            return true;
        } else {
            // The ORB is not operational.
            // Shutdown all remaining connections.
            shutdown();
            return true;
        }
    }

    public void checkConnectionTable()
    {
        // if over the High Water Mark, clean up the table.
        if (connectionCache.size() > this.highWaterMark) {
            // With lowWaterMark 100 and highWaterMark 240, the 241st entry triggers a call, which
            // closes at most 5 idle connections.
            cleanUp();
        }
    }

    /**
     * Utility method for writing out the cache content.
     */
    public String toString()
    {
        String s = getClass().getName() + '@' + Integer.toHexString(hashCode());
        synchronized (this) {
            s += " size=" + connectionCache.size();
            for (Enumeration elements = connectionCache.elements(); elements.hasMoreElements(); ) {
                s += '\n';
                s += elements.nextElement().toString();
            }
        }
        return s;
    }

    /**
     * Add a connection to the table
     */
    public void addConnection(ConnectionKey connectionKey,
                              ORBConnection connection)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "addConnection:307", connectionKey, connection);
        }

        // Give the connection knowledge of its corresponding table key
        // so that it can remove itself from the table upon its cleanup.
        if (connection instanceof com.ibm.rmi.iiop.Connection) {
            ((com.ibm.rmi.iiop.Connection)connection).setConnectionKey(connectionKey);
        }

        // Add the connection.
        connectionCache.put(connectionKey, connection);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "addConnection:319", "cache size is " + connectionCache.size());
        }
    }

    /**
     * Remove a connection from the table
     */
    public void removeConnection(ConnectionKey connectionKey)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "removeConnection:330", connectionKey);
        }

        // Removing a key that is not present leaves the table unchanged.
        connectionCache.remove(connectionKey);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "removeConnection:338", "cache size is " + connectionCache.size());
        }
    }

    /**
     * Get a connection from the table
     */
    public ORBConnection getConnection(ConnectionKey connectionKey)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "getConnection:348", connectionKey);
        }

        // Null when no connection is cached for this key.
        ORBConnection connection = (ORBConnection)connectionCache.get(connectionKey);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "getConnection:356", connection);
        }
        return connection;
    }
}
