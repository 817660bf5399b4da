package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

public abstract class TransportConnectionBase implements TransportConnection
{
    /**
     * Upper bound on extra connect attempts after the first. With 5, a retryable socket error can
     * cause at most 6 socket creations in one connect call.
     */
    private int MAX_SOCKET_RETRIES = 5;

    private Socket socket = null;
    private ConnectionKey key = null;
    private ORBConnection conn = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private ReaderPool readerPool = null;
    private ConnectionTable table = null;
    private Object readerHandle = null;
    private ORBForTransports orbForTransports = null;

    private String remoteHostName = null;
    private int remotePort = 0;
    private String remoteHost = null;
    private String localHostName = null;
    private int localPort = -1;
    private String localHost = null;
    private InetAddress localInetAddress = null;
    private int connectTimeout = 0;

    private static final String DEFAULT_LOCAL_HOST = "127.0.0.1";
    private static final String DEFAULT_LOCAL_HOST_NAME = "localHost";

      private static final String thisClassName = "com.ibm.CORBA.transport.TransportConectionBase";

    /**
     * Constructor used on the server-side
     * 
     * The socket is already connected (as it must have come from a ServerSocket.
     * We have to set the streams and then we are ready to go.
     */
    protected TransportConnectionBase(ConnectionTable table,
                                      Socket socket,
                                      ReaderPool readerPool,
                                      ORBForTransports orbForTransports)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "<init> (server-side):164", "Server-side constructor, socket=" + socket);

        try {

            this.table = table;
            this.socket = socket;
            this.readerPool = readerPool;
            this.orbForTransports = orbForTransports;

            // get the i/o streams...
            getIOStreams();

            //
            // on the server side we need to set the remote host/port from the socket
            //
            remoteHostName = socket.getInetAddress().getHostName();
            remotePort = socket.getPort();

            // Create the ORBConnection
            conn = orbForTransports.createORBConnectionForServer();

            // set the streams for the connection
            conn.setStreams(inputStream, outputStream, this);

        } catch (Exception e) {
            // On any failure the socket is closed and the constructor still returns normally.
            // Fields after the failing step keep their defaults, so conn stays null if stream
            // setup fails.
            ORBRas.orbTrcLogger.exception(4104L, this, "<init> (server-side):195", e);
            try {
                socket.close();
            } catch (Exception e1) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this, "<init> (server-side):204", e1.toString());
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "<init> (server-side):213");
    }

    protected TransportConnectionBase(ORBForTransports orbForTransports,
                                      ConnectionTable table,
                                      ConnectionKey key,
                                      ORBConnection conn,
                                      ReaderPool readerPool,
                                      Profile profile)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "<init> (client-side):254", "Client-side constructor, ConnectionKey=" + key);

        this.orbForTransports = orbForTransports;
        this.table = table;
        this.key = key;
        this.conn = conn;
        this.readerPool = readerPool;

        //
        // On the client side, we have the hostname and port from the profile
        //

        remoteHostName = profile.getHost();
        remotePort = profile.getPort();
        // Must run before connect, which picks the bind path by whether this is null.
        localInetAddress = getLocalInetAddress();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "<init> (client-side):275", "localHost=" + localInetAddress);

        connectTimeout = orbForTransports.getConnectTimeout();
    }

    /**
     * Returns the local address to bind client sockets to.
     *
     * The address is cached in the ORB transport data. If nothing is cached yet,
     * the user-specified local host (if any) is resolved; local host and local
     * host name are set from it, or to the defaults when there is none. The
     * result (possibly null) is then stored as the transport data.
     */
    private InetAddress getLocalInetAddress()
    {
        InetAddress addr = null;
        // The address is shared across connections through the ORB transport data. When it is
        // already cached, localHost and localHostName on this instance stay null, and the getters
        // fall back to the socket.
        Object data = orbForTransports.getTransportData();
        if (data == null) {
            String specifiedLocalHost = orbForTransports.getUserSpecifiedLocalHost();
            if (specifiedLocalHost != null && specifiedLocalHost.length() > 0) {
                try {
                    addr = InetAddress.getByName(specifiedLocalHost);
                    localHost = addr.getHostAddress();
                    localHostName = addr.getHostName();
                } catch (UnknownHostException e) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exception(8200L, this, "getLocalInetAddress:310", e);
                }
            }

            if (addr == null) {
                localHost = DEFAULT_LOCAL_HOST;
                localHostName = DEFAULT_LOCAL_HOST_NAME;
            } else {
                localHost = addr.getHostAddress();
                localHostName = addr.getHostName();
            }
            // A null address is stored as null, so the next lookup finds no data and resolves
            // again.
            orbForTransports.setTransportData(addr);
        } else {
            addr = (InetAddress) data;
        }

        return addr;
    }

    private void getIOStreams()
    {
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getIOStreams:347", e);

            // The stream failure is reported as TRANSIENT with COMPLETED_NO, keeping the original
            // exception as the cause.
            TRANSIENT se =
                new TRANSIENT(
                              e.toString() + ":socket=" + socket,
                              1229127173,
                              CompletionStatus.COMPLETED_NO);
            se.initCause(e);
            throw se;
        }
    }

    /*
     * On the client side, the host and port to connect to come in the Profile
     * for the IOR. Retryable socket errors are retried after the connection
     * table has been cleaned up.
     */
    public final void connect()
    {
        int retries = 0;
        while (true) {
            try {
                // With no configured local address, the transport picks the local side itself.
                if (localInetAddress == null) {
                    socket = createSocket(remoteHostName, remotePort);
                } else {
                    // bind the local side to the configured local host
                    socket =
                        createSocket(new InetSocketAddress(remoteHostName, remotePort), new InetSocketAddress(localInetAddress, 0));

                }

                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this, "connect:385", "Client side constructor, successfully created a new " + socket);

                // Keep-alive and no-delay failures are only traced and do not fail the connect.
                try {
                    socket.setKeepAlive(true);
                    socket.setTcpNoDelay(true);
                } catch (Exception e) {

                    if (ORBRas.isTrcLogging)
                      ORBRas.orbTrcLogger.trace(8208L, this, "connect:400", e.toString());

                }

                // get the i/o streams
                getIOStreams();

                // set the streams
                conn.setStreams(inputStream, outputStream, this);

                // Assigning readerHandle is synchronized with removeConnection, which reads and
                // clears it under the same lock.
                synchronized (this) {
                    readerHandle = readerPool.addConnection(conn);
                }
                return;

            } catch (Exception e) {

                // socket errors other than bind, refused and no-route failures may be retried
                boolean retryable = (((e instanceof SocketException) && !(e instanceof ConnectException) && !(e instanceof BindException) && !(e instanceof NoRouteToHostException)));

                // refused connections and timeouts are only logged when tracing
                if (ORBRas.isTrcLogging || !((e instanceof ConnectException) || (e instanceof SocketTimeoutException))) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "connect:429", e);
                }

                // A retry happens only if the error is retryable, the limit is not yet reached and
                // the table cleanup reports success. Retries start again immediately, with no
                // delay.
                if (retryable &&
                    retries != MAX_SOCKET_RETRIES &&
                    table.cleanUp())
                {
                    retries++;
                    continue;
                }

                // Once no retry is left, the key is dropped from the table and the connection is
                // aborted before throwing, so the failed entry cannot be picked up again.
                table.removeConnection(key);
                conn.abortConnection();

                // CORBA system exceptions, including the TRANSIENT from getIOStreams, pass through
                // unchanged. Every other failure is wrapped below.
                if (e instanceof SystemException)
                    throw (SystemException) e;

                // timeout vs. general connection failure
                int minorCode = (e instanceof SocketTimeoutException ? 1229127174 : 1229127170);
               
                TRANSIENT se =
                    new TRANSIENT(
                                  e.toString()
                                  + ":host=" + remoteHostName
                                  + ",port=" + remotePort,
                                  minorCode,
                                  CompletionStatus.COMPLETED_NO);
                se.initCause(e);
                throw se;

            } //catch
        } // while true
    }

    /**
     * 
     * Method to remove this connection.
     */
    public void removeConnection()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "removeConnection:482", "removing connection for " + socket);

        // First, remove it from the connection table so that no one else
        // sees it
        table.removeConnection(key);

        // remove from the reader pool
        synchronized (this) {
            readerPool.removeConnection(conn, readerHandle);
            readerHandle = null;
        }

        // close the socket
        try {
            // One try block covers all three closes, so if the socket close throws, the streams
            // are not closed here.
            socket.close();
            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
            //ignore exceptions... not much we can do anyway
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4104L, this, "removeConnection:510", e.toString());
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "removeConnection:518");
    }

    /*
     * Activate the server side.
     */
    protected void activateServer()
    {
        // add the connection to the connection table
        key = createKey(getRemoteHost(), remotePort);
        table.addConnection(key, conn);

        // The table is checked only after this connection has been added.
        table.checkConnectionTable();

        // we need to get a reader who will read from this connection 
        synchronized (this)
        {
            readerHandle = readerPool.addConnection(conn);
        }

    }

    private String theParameterString = null;

    /*
     * Builds (once) a short description: transport class name, remote address,
     * remote port and local port.
    */
    public String getConnectionParameterString()
    {
        // Built once and never refreshed. If it is first called before a socket exists, the local
        // port part stays -1.
        if (theParameterString == null) {
            StringTokenizer st = new StringTokenizer(this.getClass().getName(), ".");

            String transportName = "";
            // Keeps the last dotted token, for example "a.b.Foo" gives "Foo".
            while (st.hasMoreTokens())
                transportName = st.nextToken();

            theParameterString = transportName + "[addr=" + getRemoteHost() + ",port=" + getRemotePort() + ",local=" + getLocalPort() + "]";

        }

        return theParameterString;
    }

    public String toString()
    {
        return getClass().getName() + '@' + Integer.toHexString(hashCode()) + " socket=" + socket + " key=" + key;
    }

    /*
     * Here we create a set of wrapper methods
     * for creating connection keys and sockets.
     * These (createKey and createSocket) are the methods 
     * used to implement different transports
     */
    abstract public ConnectionKey createKey(String host, int port);

    /**
     * Creates a socket to the remote address. The default ignores the local
     * address and connects by host name and port.
     */
    public Socket createSocket(InetSocketAddress remoteAddress, InetSocketAddress localAddress) throws Exception
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "createSocket:622",
                                      "createSocket(InetAddress remote, InetAddress local) is not implemented by this transport." + " Using default values for local address.");

        // The local address is ignored here, so binding to the configured local host only takes
        // effect in transports that override this.
        return createSocket(remoteAddress.getHostName(), remoteAddress.getPort());

    }

    abstract public Socket createSocket(String host, int port) throws Exception;

    public int getConnectTimeout()
    {
        return connectTimeout;
    }

    /*
     * Transport-specific data for this connection.
     */
    abstract public Object getConnectionData();

    public ORBForTransports getORBForTransports()
    {
        return orbForTransports;
    }

    public Socket getSocket()
    {
        return socket;
    }

    /* 
     * On the client side the remote host name and port come from the IOR
     * profile; on the server side they come from the accepted socket.
    */
    public int getRemotePort()
    {
        return remotePort;
    }

    public String getRemoteHost()
    {
        // calling getRemoteHost means that we want the actual IP address, not name
        if (remoteHost == null && socket != null) {
            remoteHost = socket.getInetAddress().getHostAddress();
        }
        return remoteHost;
    }
    
    /*
     * Get the hostname used for remote connection to the socket so that it
     * "matches" the hostname used in the iiop Profile.
     *
     */
    public String getRemoteHostName()
    {
        return remoteHostName;
    }
    public int getLocalPort()
    {
        // -1 means not yet known. The value is read from the socket only once a socket exists.
        if (localPort < 0 && socket != null)
            localPort = socket.getLocalPort();

        return localPort;
    }

    // cached after the first lookup from the socket
    public String getLocalHost()
    {

        if (localHost == null) {
            if (socket != null) {
                localHost = socket.getLocalAddress().getHostAddress();

            } else {
                // The default is returned without being cached, so a later call after connecting
                // still reads the real address.
                return DEFAULT_LOCAL_HOST;
            }
        }

        return localHost;
    }

    public String getLocalHostName()
    {
        if (localHostName == null) {
            if (socket == null) {
                return DEFAULT_LOCAL_HOST_NAME;
            }
            try {

                localHostName = socket.getLocalAddress().getHostName();
            } catch (Throwable t) {
                // fall back to the default on any failure
                localHostName = DEFAULT_LOCAL_HOST_NAME;
            }
            if (localHostName == null)
                localHostName = DEFAULT_LOCAL_HOST_NAME;
        }
        return localHostName;
    }

    public void preReply()
    {
        // do nothing
    }

    /*
     * Hook called before a request is written.
     * <p>
     * The default implementation does nothing.
     */
    public void preWrite(boolean newRequest)
    {
        // do nothing
    }

}
