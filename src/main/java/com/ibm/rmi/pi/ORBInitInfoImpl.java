/*
 * Gives ORB initializers access to the interceptor manager. The add_*_interceptor methods append
 * to the manager's client, server and IOR lists after a name check, allocate_slot_id takes
 * PICurrent slot numbers from the manager's counter, and resolve_initial_references asks the ORB.
 * Once complete has been called, every method that calls check throws OBJECT_NOT_EXIST, so the
 * object only works before that point.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;

import java.util.List;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;

/**
 * What the ORB initializers are given in pre_init and post_init: they register interceptors and
 * allocate PICurrent slots with it. It is no longer usable once the ORB is initialized.
 */
class ORBInitInfoImpl extends LocalObjectImpl implements ORBInitInfo
{
    private final InterceptorManager manager;
    private final String[] args;
    private boolean complete;

    ORBInitInfoImpl(ORB orb, InterceptorManager manager, String[] args)
    {
        super(orb);
        this.manager = manager;
        // A null argument array is replaced by an empty one, so arguments never returns null.
        this.args = args == null ? new String[0] : args;
    }

    void complete()
    {
        complete = true;
    }

    private void check()
    {
        if (complete)
            throw new org.omg.CORBA.OBJECT_NOT_EXIST("ORBInitInfo used after ORB initialization", 1330446338,
                                                     CompletionStatus.COMPLETED_NO);
    }

    public String[] arguments()
    {
        check();
        // The stored array itself is returned, not a copy, so a caller that changes it changes
        // what later callers see.
        return args;
    }

    public String orb_id()
    {
        check();
        return "";
    }

    public CodecFactory codec_factory()
    {
        throw new NO_IMPLEMENT("No codec factory", 1229124867, CompletionStatus.COMPLETED_NO);
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName
    {
        throw new NO_IMPLEMENT("No initial reference registration", 1229124867, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName
    {
        check();
        try {
            return orb.resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            // The ORB's InvalidName is a different type from ORBInitInfo's, so it is rethrown as
            // the latter, carrying the requested id.
            throw new InvalidName(id);
        }
    }

    /** An interceptor with a name may be registered once; anonymous ones any number of times. */
    private void add(List list, Interceptor interceptor) throws DuplicateName
    {
        check();
        String name = interceptor.name();
        // Registering two interceptors named "log" in the same list throws DuplicateName("log") on
        // the second, while any number with a null or empty name are added; names in the other two
        // lists are not compared.
        if (name != null && name.length() > 0) {
            for (int i = 0; i < list.size(); i++)
                if (name.equals(((Interceptor) list.get(i)).name()))
                    throw new DuplicateName(name);
        }
        list.add(interceptor);
    }

    public void add_client_request_interceptor(ClientRequestInterceptor interceptor) throws DuplicateName
    {
        // The list is the manager's own field, so an added interceptor is visible to the manager
        // at once.
        add(manager.clientList, interceptor);
    }

    public void add_server_request_interceptor(ServerRequestInterceptor interceptor) throws DuplicateName
    {
        add(manager.serverList, interceptor);
    }

    public void add_ior_interceptor(IORInterceptor interceptor) throws DuplicateName
    {
        add(manager.iorList, interceptor);
    }

    public int allocate_slot_id()
    {
        check();
        // The caller gets the current count and the manager's counter goes up by one, so
        // successive calls return consecutive slot ids.
        return manager.slotCount++;
    }

    public void register_policy_factory(int type, PolicyFactory factory)
    {
        throw new NO_IMPLEMENT("No policy factories", 1229124867, CompletionStatus.COMPLETED_NO);
    }
}
