/*
 * Acts as the client delegate for a remote object. It holds the object's own reference plus an
 * optional forwarded reference, builds requests through the ORB's GIOPImpl against whichever one
 * is current, and interprets the replies. invoke(ClientRequest) sends the request and follows
 * location forwards in a bounded loop. invoke(Object, OutputStream) then turns the final reply
 * status into a result stream, an ApplicationException, a system exception, or a
 * RemarshalException after updating the target. call wraps both for built-in operations such as
 * _is_a and retries on each remarshal.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPImpl;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The client side of a remote object: makes GIOP requests to the object's
 * reference and turns the replies into results, exceptions or forwards.
 */
public class ClientDelegate extends ClientSubcontract implements com.ibm.CORBA.iiop.Delegate
{
    protected ORB orb;
    /** The object's own reference. */
    protected IOR ior;
    /** The reference a location forward pointed to, used instead of ior while set. */
    protected IOR locatedIOR;

    public void setOrb(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
    }

    public void setOrb(ORB orb, com.ibm.rmi.IOR ior)
    {
        // unmarshal runs before the ORB is set, and it also clears any earlier forward.
        unmarshal(ior);
        this.orb = orb;
    }

    public IOR marshal()
    {
        return ior;
    }

    public void unmarshal(IOR ior)
    {
        this.ior = ior;
        // A new reference discards any forward learned for the old one.
        this.locatedIOR = null;
    }

    /** The reference requests go to: the forwarded one while set, else the object's own. */
    public IOR target()
    {
        // Throws OBJECT_NOT_EXIST when neither reference is set.
        IOR t = (locatedIOR != null) ? locatedIOR : ior;
        if (t == null)
            throw new OBJECT_NOT_EXIST("No reference", 1229126660, CompletionStatus.COMPLETED_NO);
        return t;
    }

    private GIOPImpl giop()
    {
        // Requires the ORB to be this package's ORB; any other ORB fails the cast.
        return ((com.ibm.rmi.iiop.ORB) orb).getGIOP();
    }

    // Requests.

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected)
    {
        return giop().createRequest(target(), operation, responseExpected, self, this);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected,
                                       org.omg.CORBA.Request dii)
    {
        return giop().createRequest(target(), operation, responseExpected, self, this, dii);
    }

    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected)
    {
        return (OutputStream) createRequest(self, operation, responseExpected);
    }

    /** How many location forwards one request follows before the caller remarshals. */
    private static final int MAX_FORWARDS = 5;

    /**
     * Sends the request; a failure to send comes back inside the response. A
     * location forward is followed by sending the same request to the new reference.
     */
    public ClientResponse invoke(ClientRequest request) throws RemarshalException
    {
        // First raises any exception stored while building or sending the request. System and
        // runtime exceptions and errors propagate as they are; a ForwardRequest sets a new target
        // and raises RemarshalException; anything else is wrapped in INTERNAL with the original as
        // its cause.
        try {
            request.throwCachedException();
        } catch (SystemException se) {
            throw se;
        } catch (RuntimeException re) {
            throw re;
        } catch (Error e) {
            throw e;
        } catch (org.omg.PortableInterceptor.ForwardRequest fr) {
            // a client interceptor forwarded the request in send_request
            locatedIOR = orb.objectToIOR(fr.forward);
            throw new RemarshalException();
        } catch (Throwable t) {
            INTERNAL ie = new INTERNAL(t.toString(), 1229125051, CompletionStatus.COMPLETED_NO);
            ie.initCause(t);
            throw ie;
        }
        ClientResponse response = request.invoke();
        // Follows forwards in place while the request's retry count stays below MAX_FORWARDS; if
        // the count starts at 0, five resends are made. Once the limit is reached the forward
        // reply is returned, and the other invoke turns it into a remarshal.
        while (response != null && response.isLocationForward() && request.getRetryCount() < MAX_FORWARDS) {
            IOR forward = response.getForwardedIOR();
            // Client interceptors see each forwarded reply, and a forward they raise takes
            // precedence over the one in the reply.
            IOR raised = receive(request, response);
            if (raised != null)
                forward = raised;
            // Recorded so that later requests from this delegate also go to the new reference.
            locatedIOR = forward;
            request.incRetryCount();
            request.setRetryIOR(forward);
            request.reInvoke(forward);
            response = request.invoke();
        }
        return response;
    }

    /** Runs the client interceptors' receive points for a reply; returns a forward they raise. */
    private IOR receive(ClientRequest request, ClientResponse response)
    {
        // Only ClientRequestImpl carries interceptor info; other request types skip the receive
        // points.
        com.ibm.rmi.pi.ClientRequestInfoImpl info = (request instanceof com.ibm.rmi.iiop.ClientRequestImpl)
            ? ((com.ibm.rmi.iiop.ClientRequestImpl) request).getClientRequestInfo() : null;
        if (info != null) {
            try {
                orb.getInterceptorManager().iterateReceive(info, response);
            } catch (org.omg.PortableInterceptor.ForwardRequest fr) {
                return orb.objectToIOR(fr.forward);
            }
        }
        return null;
    }

    public InputStream invoke(org.omg.CORBA.Object self, OutputStream output)
        throws ApplicationException, RemarshalException
    {
        ClientRequest request = (ClientRequest) output;
        ClientResponse response = invoke(request);
        // Receive points run again on the final reply; a forward raised there retargets the
        // delegate and asks the caller to remarshal.
        IOR raised = receive(request, response);
        if (raised != null) {
            locatedIOR = raised;
            throw new RemarshalException();
        }
        // A oneway call returns null whatever the reply status.
        if (request.isOneWay())
            return null;
        switch (response.getReplyStatus()) {
            case 0: // NO_EXCEPTION
                return response.getInputStream();
            case 1: // USER_EXCEPTION
                throw new ApplicationException(response.getExceptionId(), response.getInputStream());
            case 2: // SYSTEM_EXCEPTION
                throw response.getSystemException();
            case 3: // LOCATION_FORWARD
            case 4: // LOCATION_FORWARD_PERM
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L, this, "invoke", "location forward");
                }
                locatedIOR = response.getForwardedIOR();
                throw new RemarshalException();
            case 5: { // NEEDS_ADDRESSING_MODE
                // The reply body holds the addressing disposition the server wants; storing it on
                // the connection lets the remarshalled request use it.
                short mode = response.getInputStream().read_short();
                Connection conn = ((com.ibm.rmi.iiop.ClientResponseImpl) response).getConnection();
                if (conn != null)
                    conn.setAddressingDisposition(mode);
                throw new RemarshalException();
            }
            default:
                // Any other status is reported as INTERNAL with COMPLETED_MAYBE.
                throw new INTERNAL("Bad reply status " + response.getReplyStatus(), 1229124997,
                                   CompletionStatus.COMPLETED_MAYBE);
        }
    }

    public void releaseReply(org.omg.CORBA.Object self, InputStream input)
    {
    }

    /** Sends a request with no arguments and returns its reply, following forwards. */
    private InputStream call(org.omg.CORBA.Object self, String operation, String arg)
    {
        // Repeats the whole request after each RemarshalException, so every forward or addressing
        // change is retried with a fresh stream.
        while (true) {
            try {
                OutputStream out = request(self, operation, true);
                if (arg != null)
                    out.write_string(arg);
                return invoke(self, out);
            } catch (RemarshalException e) {
                // forwarded: try again
            } catch (ApplicationException e) {
                // A user exception reply is turned into UNKNOWN, with its id in the message.
                throw new org.omg.CORBA.UNKNOWN("Unexpected user exception " + e.getId(), 1229127300,
                                                CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    // Object pseudo-operations.

    public boolean is_a_byRepid(org.omg.CORBA.Object self, String repositoryId)
    {
        // Checked locally first: the reference's type id, then the stub's own ids. Only if both
        // miss does is_a ask the server.
        if (ior != null && repositoryId.equals(ior.getTypeId()))
            return true;
        if (self instanceof ObjectImpl) {
            String[] ids = ((ObjectImpl) self)._ids();
            for (int i = 0; i < ids.length; i++)
                if (repositoryId.equals(ids[i]))
                    return true;
        }
        return false;
    }

    public boolean is_a_byServer(org.omg.CORBA.Object self, String repositoryId)
    {
        return call(self, "_is_a", repositoryId).read_boolean();
    }

    public boolean is_a(org.omg.CORBA.Object self, String repositoryId)
    {
        return is_a_byRepid(self, repositoryId) || is_a_byServer(self, repositoryId);
    }

    public boolean non_existent(org.omg.CORBA.Object self)
    {
        try {
            // An OBJECT_NOT_EXIST from the call means the object is gone, so the method answers
            // true instead of throwing.
            return call(self, "_non_existent", null).read_boolean();
        } catch (OBJECT_NOT_EXIST e) {
            return true;
        }
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
    {
        return call(self, "_interface", null).read_Object();
    }

    /** Sends a locate request and uses the reference it gives from now on. */
    public IOR locate()
    {
        // Compared by identity: when GIOPImpl returns a reference other than the current target,
        // that reference becomes the forward target.
        IOR located = giop().locate(target(), this);
        if (located != target())
            locatedIOR = located;
        return located;
    }

    // The rest of the Delegate.

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self)
    {
        return self;
    }

    public void release(org.omg.CORBA.Object self)
    {
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other)
    {
        if (other == self)
            return true;
        if (!(other instanceof ObjectImpl))
            return false;
        org.omg.CORBA.portable.Delegate d = ((ObjectImpl) other)._get_delegate();
        // Compares the own references of both delegates through IOR.equals, that is by stringified
        // form; forwarded targets are not considered.
        return (d instanceof ClientDelegate) && ior != null && ior.equals(((ClientDelegate) d).ior);
    }

    public int hash(org.omg.CORBA.Object self, int maximum)
    {
        // Without a reference, the stub's identity hash is used. The mask clears the sign bit so
        // the modulo gives a value from 0 to maximum; for example, h = -1 and maximum 9 give
        // 2147483647 % 10 = 7.
        int h = (ior == null) ? System.identityHashCode(self) : ior.hashCode();
        return (h & 0x7fffffff) % (maximum + 1);
    }

    public boolean equals(org.omg.CORBA.Object self, java.lang.Object other)
    {
        return (other instanceof org.omg.CORBA.Object) && is_equivalent(self, (org.omg.CORBA.Object) other);
    }

    public int hashCode(org.omg.CORBA.Object self)
    {
        return hash(self, Integer.MAX_VALUE);
    }

    public String toString(org.omg.CORBA.Object self)
    {
        return self.getClass().getName() + ":" + (ior == null ? "null" : ior.stringify());
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self)
    {
        return orb;
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String operation)
    {
        // A DII request with no context, an empty argument list, and an unnamed result holding an
        // empty Any.
        return create_request(self, null, operation, orb.create_list(0), orb.create_named_value("", orb.create_any(), 0));
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                                NVList args, NamedValue result)
    {
        return create_request(self, ctx, operation, args, result, null, null);
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                                NVList args, NamedValue result, ExceptionList exceptions,
                                                ContextList contexts)
    {
        return new RequestImpl(orb, self, ctx, operation, args, result, exceptions, contexts);
    }
}
