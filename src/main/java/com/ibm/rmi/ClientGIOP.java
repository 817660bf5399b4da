package com.ibm.rmi;

/**
 * The client side of GIOP (GIOPImpl makes requests and locates objects).
 */
public interface ClientGIOP
{
}
