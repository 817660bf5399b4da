package com.ibm.rmi.corba;

/**
 * Marks stubs that never need a proxy servant for colocated calls.
 */
public interface ProxyStub
{
}
