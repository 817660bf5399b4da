package com.ibm.rmi.pi;

/**
 * The request info handed to client interceptors. There are no client
 * interceptors yet (see InterceptorManager), so nothing makes one.
 */
public class ClientRequestInfoImpl
{
}
