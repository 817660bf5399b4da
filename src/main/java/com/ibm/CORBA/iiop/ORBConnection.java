/*
 * Lets a transport attach socket streams to a GIOP connection, drive its reading one step at a
 * time, and check, compare for staleness, abort or clean it up.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.TransportConnection;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A GIOP connection as seen by the transports.
 */
public interface ORBConnection
{
    public void setStreams(InputStream in, OutputStream out, TransportConnection conn);

    public void abortConnection();

    public boolean isBusy();

    public void cleanUp() throws Exception;

    public boolean isMoreStaleThan(ORBConnection other);

    public boolean isClosed();

    /**
     * ReaderPool's reader thread calls this in a loop until isClosed is true or the connection is
     * removed.
     */
    public void doReaderWorkOnce() throws Exception;
}
