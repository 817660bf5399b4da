package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;

/**
 * An outstanding call: the reader thread sets the reply (or an exception) and
 * the calling thread waits for it.
 */
public class OutCallDesc
{
    private Object response;

    public synchronized Object getResponse()
    {
        return response;
    }

    public synchronized boolean isResponseSet()
    {
        return response != null;
    }

    public synchronized void setResponse(Object response)
    {
        this.response = response;
        notifyAll();
    }

    /** Waits up to <code>millis</code> (0 = without end) for the response. */
    public synchronized void waitForResponse(long millis) throws InterruptedException
    {
        if (response == null)
            wait(millis);
    }

    public synchronized SystemException getResponseException()
    {
        return (response instanceof SystemException) ? (SystemException) response : null;
    }
}
