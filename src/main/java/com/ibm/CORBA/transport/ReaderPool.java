/*
 * Starts a reader thread for each added connection and returns the thread as an opaque handle;
 * removeConnection flags that handle so the reader stops at its next loop check.
 */
package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.ORBRas;

/**
 * The reader threads: one daemon thread per connection, reading GIOP messages
 * with doReaderWorkOnce until the connection closes or is removed.
 */
public class ReaderPool
{
    private final String name;

    public ReaderPool(String name)
    {
        this.name = name;
    }

    private static class Reader extends Thread
    {
        private final ORBConnection conn;
        /**
         * Volatile so that a flag set by removeConnection on another thread is seen; it is checked
         * only between doReaderWorkOnce calls, so a call in progress runs to its end.
         */
        private volatile boolean removed = false;

        Reader(ORBConnection conn, String name)
        {
            super(name);
            this.conn = conn;
            setDaemon(true);
        }

        public void run()
        {
            try {
                while (!removed && !conn.isClosed()) {
                    conn.doReaderWorkOnce();
                }
            } catch (Throwable t) {
                // Any failure ends this reader; it is only traced, never rethrown.
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "run", t.toString());
                }
            }
        }
    }

    public Object addConnection(ORBConnection conn)
    {
        Reader reader = new Reader(conn, name + ":reader");
        reader.start();
        return reader;
    }

    public void removeConnection(ORBConnection conn, Object handle)
    {
        // The connection argument is unused; only a handle returned by addConnection stops a
        // reader.
        if (handle instanceof Reader)
            ((Reader) handle).removed = true;
    }
}
