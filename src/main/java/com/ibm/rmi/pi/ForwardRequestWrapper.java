package com.ibm.rmi.pi;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Carries an interceptor's ForwardRequest through code that throws only unchecked exceptions.
 */
public class ForwardRequestWrapper extends RuntimeException
{
    public final ForwardRequest forward;

    public ForwardRequestWrapper(ForwardRequest forward)
    {
        super(forward);
        this.forward = forward;
    }
}
