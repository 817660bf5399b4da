package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.TransportConnection;

import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

public class TCPTransport
extends com.ibm.CORBA.transport.TransportBase
{
    protected com.ibm.CORBA.iiop.ORB fORB;

    protected ConnectionTable fConnectionTable;


    protected ORBForTransports fORBForTransports;

    protected long globalCounter = 0;

    /**
     * Stays null until initTransports has bound the listener.
     */
    protected Profile serverProfile = null;

    /**
     * Number of milliseconds a server socket's accept() method will
     * wait for a connection before timing out.
     */
    protected int acceptTimeout = 0;

    /**
     * Set of currently running listening threads.
     */
    protected Set listeners;

    /**
     * Called by the ORB to return control to the Transport.
     */
    public void init(com.ibm.CORBA.iiop.ORB orb)
    {
        this.fORB = orb;

        this.fConnectionTable = com.ibm.CORBA.iiop.ORB.createConnectionTable(fORB,this);

        fORBForTransports = orb.getORBForTransports();


        // Always accessed while synchronized on the set itself.
        listeners = new HashSet(1);

        try {
            // A missing or non-numeric property makes parseInt throw, leaving 0. Values outside
            // 0..5000 are clamped, so -1 and 7000 both become 5000.
            acceptTimeout = Integer.parseInt(fORB.getProperty("com.ibm.CORBA.AcceptTimeout"));
            if (acceptTimeout < 0 || acceptTimeout > 5000)
            {
                acceptTimeout = 5000;
            }
        } catch (Exception e) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, this, "init:108", e.toString());
            }
            acceptTimeout=0;
        }
    }

    /**
     * Returns the cached connection to the profile's host and port,
     * creating and connecting a new one if none is cached yet.
     */
    public ORBConnection getConnection(Profile profile,
                                       String operation, Delegate delegate)
    {
        String host = profile.getHost();
        int port = profile.getPort();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "getConnection:128",
                                      "host=" + host + ",port=" + port + ",operation=" + operation);
        }

        ConnectionKeyImpl key = new ConnectionKeyImpl(host,port);
        // An unlocked fast path. Most calls find a cached connection and never take the lock.
        ORBConnection connection = fConnectionTable.getConnection(key);

        if (connection != null) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "getConnection:139", connection);
            }
            return connection;
        }

        // This lookup and creation must be synchronized, since a race
        // between two threads could create two competing connections to
        // the same server endpoint, and only one can be in the connection
        // table.
        synchronized(this) {
            // Check first to see if there is an existing connection.
            connection = fConnectionTable.getConnection(key);

            if (connection != null)
                return connection;

            // The connection is not found - time to get a new one and cache
            // it.
            connection = fORBForTransports.createORBConnection();
            // Cached before it is connected, so other threads may obtain it while connect is still
            // in progress.
            fConnectionTable.addConnection(key,connection);
        }

        // Connect the new connection outside the synchronized block.
        new TCPTransportConnection(fORBForTransports,
                                   fConnectionTable,
                                   key, connection,
                                   fORB.getReaderPool(), profile).connect();

        // May close idle connections if this addition pushed the table over its high water mark.
        fConnectionTable.checkConnectionTable();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "getConnection:188", connection);
        }

        return connection;
    }

    /**
     * Tell the TransportComponent implementation to start listening for connections on behalf of the server.
     * The TransportComponent implementation will spawn its own thread(s) to listen for connections.
     */
    public void createListener(int port)
    {
        startListening(port);
    }


    /**
     * Creates a thread to listen for inbound messages on
     * the specified port.  Returns the actual port number.
     */
    public int startListening(int port)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "startListening:210", "port=" + port);
        }

        // Make the table final so it can be accessed within the doPrivilege block
        final ConnectionTable finalTable = fConnectionTable;
        final ServerSocket ss;
        try {
            // change for socket queue depth.
            int queueDepth = fORB.getSocketQueueDepth();
            // A depth of zero or less falls back to the ServerSocket default backlog.
            if (queueDepth > 0) {
                ss = new ServerSocket(port, queueDepth);
            } else {
                // Port 0 binds an ephemeral port, which is why the bound port is read back with
                // getLocalPort.
                ss = new ServerSocket(port);
            }
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "startListening:225",
                                          "new socket=" + ss);
            }
            // The listener thread is created within a doPrivileged block.
            // All local variables that are used in the privileged block must be final.
            final String finalThreadName = "P=" + fORB.orbLoadTime + ":" +
                "O=" + fORB.thisInstanceNumber + ":" +
                "port=" + ss.getLocalPort();
            final boolean bKeepAlive = fORB.getServerKeepAlive();
            // Creating the thread inside doPrivileged lets it depend on this code's permissions
            // rather than those of the calling code.
            Thread thread = (Thread)AccessController.doPrivileged(new
                                                                  PrivilegedAction()
            {
                public Object run()
                {
                    Thread thread = createListenerThread(finalTable, ss,acceptTimeout, bKeepAlive, finalThreadName);
                    // Daemon, so listener threads do not keep the JVM alive.
                    thread.setDaemon(true);
                    return thread;
                }
            });
            thread.start();
            // Registered only after a successful start, so shutdown signals only started threads.
            synchronized(listeners) { listeners.add(thread); }
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "startListening:252",
                                          "new listener=" + thread);
            }

        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "startListening:258", ex);
            // Any failure, such as a port already in use, reaches the caller as INTERNAL with
            // COMPLETED_NO and the original exception as its cause.
            INTERNAL ie = new INTERNAL(ex.toString(), 1229124996, CompletionStatus.COMPLETED_NO);
            ie.initCause(ex);
            throw ie;
        }

        // ss is assigned here, because every failure path above throws.
        return ss.getLocalPort();
    }

    /**
     * Initialize all the transport connection factories.
     */
    public void initTransports()
    {
        // Obtain the listener port from the ORB.
        int port = fORB.getListenerPort();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "initTransports:281",
                                      "ORB.getListenerPort() returned " + port);
        }

        // The real bound port, which differs from the requested one when that was 0.
        int serverSocketPort = startListening(port);

        // Reset the port in the profile to the actual value, since it can be different than the one supplied.
        serverProfile = com.ibm.CORBA.iiop.ORB.createProfile(fORB, fORB.getORBServerHost(), serverSocketPort);
    }

    public Profile getIIOPProfile()
    {
        return serverProfile;
    }


    public TransportConnection createTransportConnection(Socket socket, Thread listener) {
        return new TCPTransportConnection(fConnectionTable,
                                          socket, fORB.getReaderPool(),
                                          fORBForTransports);
    }

    /**
     * Only sets the flag on each listener. This method does not wait for the threads, empty the
     * set or close the connection table.
     */
    public void shutdown()
    {
        // set the flag on all listener threads to cause listener threads to die.
        synchronized(listeners) {
            for (Iterator i = listeners.iterator(); i.hasNext();) {
                ((ListenerThread)i.next()).setShutdownPending(true);
            }
        }
    }
}
