/*
 * Runs an accept loop on a server socket. Each accepted socket gets keep-alive as configured and
 * Nagle disabled, then goes with this thread to the transport to build a connection. Shutdown is
 * cooperative: setShutdownPending sets a volatile flag and closes the server socket, which
 * unblocks accept. The accept timeout also lets the loop recheck the flag periodically.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.Transport;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Accepts connections on a server socket and hands each to the transport.
 */
public class ListenerThread extends Thread
{
    private final Transport transport;
    private final ServerSocket serverSocket;
    private final int acceptTimeout;
    private final boolean keepAlive;
    /**
     * Volatile, so a flag set by another thread is seen by the loop without locking.
     */
    private volatile boolean shutdownPending = false;

    public ListenerThread(Transport transport, ServerSocket serverSocket,
                          int acceptTimeout, boolean keepAlive, String name)
    {
        super(name);
        this.transport = transport;
        this.serverSocket = serverSocket;
        this.acceptTimeout = acceptTimeout;
        this.keepAlive = keepAlive;
    }

    public void setShutdownPending(boolean pending)
    {
        shutdownPending = pending;
        if (pending) {
            try {
                // Closing makes a blocked accept throw, so run can end without waiting for the
                // timeout. Close errors are ignored.
                serverSocket.close();
            } catch (Exception e) {
            }
        }
    }

    public void run()
    {
        try {
            // If the timeout cannot be set, accept may block indefinitely; shutdown still works by
            // closing the socket.
            serverSocket.setSoTimeout(acceptTimeout);
        } catch (Exception e) {
        }
        while (!shutdownPending) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
                // A connection accepted just as shutdown began is closed instead of being handed
                // to the transport.
                if (shutdownPending) {
                    socket.close();
                    break;
                }
                socket.setKeepAlive(keepAlive);
                socket.setTcpNoDelay(true);
                transport.createTransportConnection(socket, this);
            } catch (SocketTimeoutException e) {
                // check the shutdown flag
            } catch (Exception e) {
                // A socket that failed during setup or hand-off is closed so it is not left open.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                }
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "run", e.toString());
                }
                // Only a closed server socket ends the loop; any other error, such as a failed
                // hand-off, is traced and listening continues.
                if (serverSocket.isClosed())
                    break;
            }
        }
    }
}
