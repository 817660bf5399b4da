package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.RequestMessage;
import com.ibm.rmi.poa.POAImpl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.SystemException;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * The portable interceptors registered with an ORB by the ORB initializers named in the
 * org.omg.PortableInterceptor.ORBInitializerClass.* properties, the PICurrent slots, and the
 * iteration of the interception points over the request infos.
 *
 * Client states: 1 send_request, 3 receive_reply, 4 receive_exception, 5 receive_other.
 * Server states: 8 receive_request_service_contexts, 9 receive_request, 10 send_reply,
 * 11 send_exception, 12 send_other.
 */
public class InterceptorManager
{
    public static final String INITIALIZER_PREFIX = "org.omg.PortableInterceptor.ORBInitializerClass.";

    static final int SEND_REQUEST = 1, RECEIVE_REPLY = 3, RECEIVE_EXCEPTION = 4, RECEIVE_OTHER = 5;
    static final int RECEIVE_REQUEST_SERVICE_CONTEXTS = 8, RECEIVE_REQUEST = 9, SEND_REPLY = 10,
        SEND_EXCEPTION = 11, SEND_OTHER = 12;

    private final ORB orb;
    final List clientList = new ArrayList();
    final List serverList = new ArrayList();
    final List iorList = new ArrayList();
    private ClientRequestInterceptor[] client = new ClientRequestInterceptor[0];
    private ServerRequestInterceptor[] server = new ServerRequestInterceptor[0];
    private IORInterceptor[] ior = new IORInterceptor[0];
    int slotCount = 0;
    private final PICurrent current;

    public InterceptorManager(ORB orb)
    {
        this.orb = orb;
        this.current = new PICurrent();
    }

    /**
     * Runs pre_init and then post_init of every ORB initializer named in the properties or the
     * system properties. An initializer that cannot be loaded or fails is left out.
     */
    public void initialize(String[] args, Properties props)
    {
        List names = new ArrayList();
        addInitializerNames(names, props);
        addInitializerNames(names, System.getProperties());
        List initializers = new ArrayList();
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                Class c = Class.forName(name, true, cl != null ? cl : InterceptorManager.class.getClassLoader());
                initializers.add(c.getDeclaredConstructor().newInstance());
            } catch (Throwable t) {
                ORBRas.orbTrcLogger.exception(4104L, this, "initialize", t);
            }
        }
        ORBInitInfoImpl info = new ORBInitInfoImpl(orb, this, args);
        for (int i = 0; i < initializers.size(); i++)
            callInitializer((ORBInitializer) initializers.get(i), info, true);
        for (int i = 0; i < initializers.size(); i++)
            callInitializer((ORBInitializer) initializers.get(i), info, false);
        info.complete();
        client = (ClientRequestInterceptor[]) clientList.toArray(new ClientRequestInterceptor[0]);
        server = (ServerRequestInterceptor[]) serverList.toArray(new ServerRequestInterceptor[0]);
        ior = (IORInterceptor[]) iorList.toArray(new IORInterceptor[0]);
    }

    private static void addInitializerNames(List names, Properties props)
    {
        if (props == null)
            return;
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith(INITIALIZER_PREFIX)) {
                String name = key.substring(INITIALIZER_PREFIX.length());
                if (name.length() > 0 && !names.contains(name))
                    names.add(name);
            }
        }
    }

    private void callInitializer(ORBInitializer initializer, ORBInitInfoImpl info, boolean pre)
    {
        try {
            if (pre)
                initializer.pre_init(info);
            else
                initializer.post_init(info);
        } catch (Throwable t) {
            ORBRas.orbTrcLogger.exception(4104L, this, pre ? "pre_init" : "post_init", t);
        }
    }

    public boolean haveClientInterceptors()
    {
        return client.length > 0;
    }

    public boolean haveServerInterceptors()
    {
        return server.length > 0;
    }

    /** Colocated calls run the same interceptors as remote ones. */
    public boolean haveLocalClientInterceptors()
    {
        return haveClientInterceptors();
    }

    public boolean haveLocalServerInterceptors()
    {
        return haveServerInterceptors();
    }

    /** The PICurrent of this ORB ("PICurrent" initial reference). */
    public org.omg.PortableInterceptor.Current getPICurrent()
    {
        return current;
    }

    // PICurrent slots.

    Any[] getThreadCurrent()
    {
        Any[] table = (Any[]) current.table.get();
        if (table == null || table.length < slotCount) {
            Any[] t = new Any[slotCount];
            if (table != null)
                System.arraycopy(table, 0, t, 0, table.length);
            table = t;
            current.table.set(table);
        }
        return table;
    }

    /** Sets the PICurrent slots of this thread (the request's slots seen by the servant). */
    public void setThreadCurrent(Any[] slots)
    {
        current.table.set(slots);
    }

    /** The slots of a new request: the thread's slots, handed on by the configured copier. */
    Any[] newRequestCurrent(boolean fromThread)
    {
        return fromThread ? PICurrentTableCopierStrategy.DEFAULT.makeCopy(getThreadCurrent()) : new Any[slotCount];
    }

    private class PICurrent extends com.ibm.rmi.corba.LocalObjectImpl implements org.omg.PortableInterceptor.Current
    {
        final ThreadLocal table = new ThreadLocal();

        PICurrent()
        {
            super(InterceptorManager.this.orb);
        }

        public Any get_slot(int id) throws org.omg.PortableInterceptor.InvalidSlot
        {
            Any[] t = getThreadCurrent();
            if (id < 0 || id >= slotCount)
                throw new org.omg.PortableInterceptor.InvalidSlot();
            if (t[id] == null) {
                t[id] = orb.create_any();
                t[id].type(orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_null));
            }
            return t[id];
        }

        public void set_slot(int id, Any data) throws org.omg.PortableInterceptor.InvalidSlot
        {
            Any[] t = getThreadCurrent();
            if (id < 0 || id >= slotCount)
                throw new org.omg.PortableInterceptor.InvalidSlot();
            t[id] = data;
        }
    }

    // Client side.

    /** Request info for the client interceptors, with the thread's PICurrent slots. */
    public ClientRequestInfoImpl createClientInfo(ClientRequestImpl request, RequestMessage message,
                                                  ClientDelegate delegate, Object target, org.omg.CORBA.Request diiRequest,
                                                  Object connectionData, boolean isLocal)
    {
        ClientRequestInfoImpl info = new ClientRequestInfoImpl(orb, request, message, target, delegate,
                                                               delegate.target(), diiRequest, connectionData,
                                                               isLocal);
        info.setRequestCurrent(newRequestCurrent(true));
        // a dynamic invocation shows its arguments and result to the interceptors
        if (diiRequest != null)
            info.setParameters(diiRequest);
        return info;
    }

    /**
     * Runs send_request of each client interceptor in order. When one raises an exception or a
     * forward, the interceptors that already ran get receive_exception or receive_other, and the
     * outcome is thrown.
     */
    public void iterateSendRequest(ClientRequestInfoImpl info) throws ForwardRequest
    {
        info.setState(SEND_REQUEST);
        info.setLastIndex(0);
        for (int i = 0; i < client.length; i++) {
            try {
                client[i].send_request(info);
                info.setLastIndex(i + 1);
            } catch (ForwardRequest fr) {
                info.setLocationForward(fr.forward);
                iterateClientReceive(info, RECEIVE_OTHER, true);
                throw fr;
            } catch (SystemException se) {
                info.setException(se);
                iterateClientReceive(info, RECEIVE_EXCEPTION, true);
            }
        }
    }

    /**
     * Runs the client receive points for a reply (null for a oneway): receive_reply,
     * receive_exception or receive_other. Returns when the interceptors leave the outcome as it
     * is; an exception or a forward that they raise is thrown.
     */
    public void iterateReceive(ClientRequestInfoImpl info, ClientResponse response) throws ForwardRequest
    {
        info.setReply(response);
        int point = RECEIVE_OTHER;
        if (response != null) {
            switch (response.getReplyStatus()) {
                case 0:
                    point = RECEIVE_REPLY;
                    break;
                case 1:
                    info.setUserException(response.getExceptionId());
                    point = RECEIVE_EXCEPTION;
                    break;
                case 2:
                    info.setException(response.getSystemException());
                    point = RECEIVE_EXCEPTION;
                    break;
                case 3:
                case 4:
                    info.setLocationForward(null);
                    break;
            }
        }
        iterateClientReceive(info, point, false);
    }

    /** Receive points run in reverse order over the interceptors whose send_request completed. */
    void iterateClientReceive(ClientRequestInfoImpl info, int point, boolean raised) throws ForwardRequest
    {
        for (int i = info.getLastIndex() - 1; i >= 0; i--) {
            info.setState(point);
            try {
                if (point == RECEIVE_REPLY)
                    client[i].receive_reply(info);
                else if (point == RECEIVE_EXCEPTION)
                    client[i].receive_exception(info);
                else
                    client[i].receive_other(info);
            } catch (ForwardRequest fr) {
                info.setLocationForward(fr.forward);
                point = RECEIVE_OTHER;
                raised = true;
            } catch (SystemException se) {
                info.setException(se);
                point = RECEIVE_EXCEPTION;
                raised = true;
            }
        }
        if (raised) {
            if (info.replyStatus == SYSTEM_EXCEPTION.value)
                throw (SystemException) info.exception;
            if (info.replyStatus == LOCATION_FORWARD.value)
                throw new ForwardRequest(info.forwardRef);
        }
    }

    // Server side.

    /** Request info for the server interceptors, with new PICurrent slots. */
    public ServerRequestInfoImpl createServerInfo(com.ibm.CORBA.iiop.Request request,
                                                  com.ibm.CORBA.iiop.RequestMessage message,
                                                  Object connectionData, boolean isLocal)
    {
        ServerRequestInfoImpl info = new ServerRequestInfoImpl(orb, request, message, connectionData, isLocal);
        info.setRequestCurrent(newRequestCurrent(false));
        return info;
    }

    /** Runs receive_request_service_contexts; an exception or forward ends the request. */
    public void iterateReceiveRequestServiceContexts(ServerRequestInfoImpl info) throws ForwardRequest
    {
        iterateServerReceive(info, RECEIVE_REQUEST_SERVICE_CONTEXTS);
    }

    /** Runs receive_request of each server interceptor; an exception or forward ends the request. */
    public void iterateReceiveRequest(ServerRequestInfoImpl info) throws ForwardRequest
    {
        iterateServerReceive(info, RECEIVE_REQUEST);
    }

    private void iterateServerReceive(ServerRequestInfoImpl info, int point) throws ForwardRequest
    {
        info.setState(point);
        if (point == RECEIVE_REQUEST_SERVICE_CONTEXTS)
            info.setLastIndex(0);
        for (int i = 0; i < server.length; i++) {
            if (point == RECEIVE_REQUEST_SERVICE_CONTEXTS) {
                server[i].receive_request_service_contexts(info);
                info.setLastIndex(i + 1);
            } else {
                server[i].receive_request(info);
            }
        }
    }

    /**
     * Runs the server send points in reverse order over the interceptors whose
     * receive_request_service_contexts completed: send_reply when outcome is null, send_exception
     * for an exception, send_other for a forward. An interceptor that raises an exception or a
     * forward changes the point for the rest. Returns the final outcome (null, an exception or a
     * ForwardRequest).
     */
    public Object iterateSendPoints(ServerRequestInfoImpl info, Object outcome)
    {
        int point = setOutcome(info, outcome);
        for (int i = info.getLastIndex() - 1; i >= 0; i--) {
            info.setState(point);
            try {
                if (point == SEND_REPLY)
                    server[i].send_reply(info);
                else if (point == SEND_EXCEPTION)
                    server[i].send_exception(info);
                else
                    server[i].send_other(info);
            } catch (ForwardRequest fr) {
                point = setOutcome(info, outcome = fr);
            } catch (SystemException se) {
                point = setOutcome(info, outcome = se);
            }
        }
        return outcome;
    }

    private static int setOutcome(ServerRequestInfoImpl info, Object outcome)
    {
        if (outcome instanceof ForwardRequest) {
            info.setLocationForward(((ForwardRequest) outcome).forward);
            return SEND_OTHER;
        }
        if (outcome instanceof Throwable) {
            info.setException((Throwable) outcome);
            return SEND_EXCEPTION;
        }
        return SEND_REPLY;
    }

    // References.

    /**
     * Runs establish_components of each IOR interceptor for a new reference and adds the
     * components they give to its profile. An interceptor's exception is ignored.
     */
    public void establishComponents(Profile profile, Object target, POAImpl poa, ConnectionKey connKey)
    {
        if (ior.length == 0)
            return;
        IORInfoImpl info = new IORInfoImpl(orb, profile, target, poa, connKey);
        for (int i = 0; i < ior.length; i++) {
            try {
                ior[i].establish_components(info);
            } catch (Throwable t) {
                ORBRas.orbTrcLogger.exception(4104L, this, "establishComponents", t);
            }
        }
        Profile.TaggedComponent[] components = info.getComponents(0);
        for (int i = 0; i < components.length; i++)
            profile.addComponent(components[i].tag, components[i].data);
    }
}
