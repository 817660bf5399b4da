package com.ibm.rmi;

/**
 * The server side of GIOP: the handler that serves received requests.
 */
public interface ServerGIOP
{
    public RequestHandler getRequestHandler();
}
