package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.rmi.pi.InterceptorManager;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The CORBA part of this ORB: references, delegates and the
 * per-thread proxy servant of colocated calls.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB
{
    private final ThreadLocal proxyServantInvoke = new ThreadLocal();
    private InterceptorManager interceptorManager = new InterceptorManager(this);
    private org.omg.CORBA.portable.Delegate disconnectedDelegate;

    public abstract SubcontractRegistry getSubcontractRegistry();

    public abstract String getORBServerHost();

    /** The delegate of objects that are no longer connected: every call gives OBJECT_NOT_EXIST. */
    public synchronized org.omg.CORBA.portable.Delegate getDisconnectedDelegate()
    {
        if (disconnectedDelegate == null)
            disconnectedDelegate = new DisconnectedDelegate(this);
        return disconnectedDelegate;
    }

    public ServantObject getProxyServantInvoke()
    {
        return (ServantObject) proxyServantInvoke.get();
    }

    public void setProxyServantInvoke(ServantObject so)
    {
        proxyServantInvoke.set(so);
    }

    public InterceptorManager getInterceptorManager()
    {
        return interceptorManager;
    }

    /** The reference of an object made by this ORB. */
    public IOR objectToIOR(org.omg.CORBA.Object obj)
    {
        if (obj instanceof ObjectImpl) {
            org.omg.CORBA.portable.Delegate d = ((ObjectImpl) obj)._get_delegate();
            if (d instanceof ClientSubcontract)
                return ((ClientSubcontract) d).marshal();
        }
        throw new BAD_PARAM("Not an object of this ORB: " + obj, 1330446339, CompletionStatus.COMPLETED_NO);
    }

    /** An object (a stub with a client delegate) for a reference. */
    public abstract org.omg.CORBA.Object IORToObject(IOR ior);
}
