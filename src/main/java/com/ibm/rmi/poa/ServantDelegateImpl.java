/*
 * Implements the servant-side delegate on top of one ORB, locating a servant's POA through
 * POAImpl.findPOA. Reference lookup falls back to the root POA, which it gets from the ORB's
 * initial references. Failures surface as OBJ_ADAPTER with COMPLETED_NO. Type checks use the
 * servant's own interface list plus the base CORBA Object id, and an interface definition is never
 * available.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.portable.Delegate;

/**
 * The delegate the POA gives its servants.
 */
public class ServantDelegateImpl implements Delegate
{
    private final com.ibm.rmi.iiop.ORB orb;

    public ServantDelegateImpl(com.ibm.rmi.iiop.ORB orb)
    {
        this.orb = orb;
    }

    public org.omg.CORBA.ORB orb(Servant self)
    {
        return orb;
    }

    /** The servant's reference; a servant not yet active is activated implicitly in the root POA. */
    public org.omg.CORBA.Object this_object(Servant self)
    {
        POAImpl poa = POAImpl.findPOA(orb, self);
        try {
            // Any exception here, including an OBJ_ADAPTER already raised by default_POA, is
            // wrapped again, so the caller sees its text in the message.
            return (poa != null ? poa : (POAImpl) default_POA(self)).servant_to_reference(self);
        } catch (Exception e) {
            throw new OBJ_ADAPTER(e.toString(), 1229126555, CompletionStatus.COMPLETED_NO);
        }
    }

    public POA poa(Servant self)
    {
        POAImpl poa = POAImpl.findPOA(orb, self);
        // Unlike this_object, there is no fallback to the root POA, so an inactive servant is an
        // error here.
        if (poa == null)
            throw new OBJ_ADAPTER("Servant is not active", 1229126555, CompletionStatus.COMPLETED_NO);
        return poa;
    }

    public byte[] object_id(Servant self)
    {
        try {
            // An OBJ_ADAPTER from poa(self) for an inactive servant is caught below and wrapped in
            // a new one.
            return poa(self).servant_to_id(self);
        } catch (Exception e) {
            throw new OBJ_ADAPTER(e.toString(), 1229126555, CompletionStatus.COMPLETED_NO);
        }
    }

    public POA default_POA(Servant self)
    {
        try {
            // A missing RootPOA name and a failed cast both end as OBJ_ADAPTER.
            return (POA) orb.resolve_initial_references("RootPOA");
        } catch (Exception e) {
            throw new OBJ_ADAPTER(e.toString(), 1229126555, CompletionStatus.COMPLETED_NO);
        }
    }

    public boolean is_a(Servant self, String repositoryId)
    {
        // The base Object id always matches without asking the servant. Any other id must equal
        // one returned by _all_interfaces, which is called with a null POA and object id.
        if ("IDL:omg.org/CORBA/Object:1.0".equals(repositoryId))
            return true;
        String[] ids = self._all_interfaces(null, null);
        for (int i = 0; i < ids.length; i++)
            if (ids[i].equals(repositoryId))
                return true;
        return false;
    }

    public boolean non_existent(Servant self)
    {
        // The answer is fixed: no POA or activation state is checked.
        return false;
    }

    public org.omg.CORBA.Object get_interface_def(Servant self)
    {
        throw new NO_IMPLEMENT("No interface repository", 1229124867, CompletionStatus.COMPLETED_NO);
    }
}
