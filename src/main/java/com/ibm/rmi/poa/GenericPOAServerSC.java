/*
 * Server-side delegate that dispatches incoming requests to servants held by POAs. dispatch
 * applies pending interceptor exceptions and the transient server id check, looks up the POA by
 * name and calls internalDispatch. internalDispatch obtains the servant with a cookie, records it
 * on the request for postinvoke, and passes it to dispatchToServant. dispatchToServant takes one
 * of three paths: a special method, an InvokeHandler skeleton, or a DynamicImplementation driven
 * through a ServerRequest. Exceptions from any stage become system exception, location forward or
 * unknown exception replies. locate runs the same key checks without invoking anything, and
 * createDelegate builds client references that lead back here.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.CancelRequestException;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * RMI-IIOP POA server subcontract.
 */
public class GenericPOAServerSC extends ServerDelegate
{
    /**
     * Static, so it is shared by every instance; filled lazily by getClientSubcontractClass
     * without locking, so concurrent first calls may each run classForName before one value is
     * kept.
     */
    static Class clientSubcontractClass;

    /**
     * Check if this is a transient server subcontract.
     *
     * @return if this is transient.
     */
    public boolean isTransient() {
        // Only subcontract id 21 counts as transient, and only then do dispatch and locate compare
        // the key's server id with the ORB's.
        return id == 21;
    }

    /**
     * Does nothing.
     */
    protected void setObjectManager() {}

    /**
     * Process a subcontract request.
     *
     * @param req the subcontract request.
     *
     * @return the response
     */
    public ServerResponse dispatch(ServerRequest req) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "dispatch:126");

        ServerResponse sres = null;
        Throwable exc = null;
        ServerRequestInfoImpl ri = null;

        com.ibm.rmi.iiop.ServerRequestImpl reqimpl = (com.ibm.rmi.iiop.ServerRequestImpl) req;
        InterceptorManager manager = orb.getInterceptorManager();

        // The request info is made thread-current before anything else, so interceptors running
        // later in this dispatch see this request.
        if (manager.haveServerInterceptors()) {
            ri = reqimpl.getServerRequestInfo();
            manager.setThreadCurrent(ri.getRequestCurrent());

            try {
                // Any exception recorded earlier for this request is captured rather than thrown
                // here, so it skips the server id check and service context handling and is then
                // turned into a reply by the shared handlers below.
                reqimpl.throwInterceptorException();
            } catch (Throwable t) {
                exc = t; // rethrown below inside the dispatch try block
            }
        }

        if (exc == null) {
            // If we are a transient servant, make sure it's the right one
            int theirId = reqimpl.getObjectKeyObject().getServerId();
            // For example, a key with server id 5 reaching an ORB whose transient id is 7 is
            // rejected with a message ending "0x5". The throw is outside the try, so no reply
            // object is built and no servant is returned.
            if (isTransient() && (theirId != orb.getTransientServerId())) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:159");
                throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (2):0x" + Integer.toHexString(theirId),
                        1229126659, CompletionStatus.COMPLETED_NO);
            }

            reqimpl.consumeServiceContexts();
        }

        // Read even on the interceptor-exception path, where poa stays null and the finally block
        // does nothing.
        ObjectKey okey = reqimpl.getObjectKeyObject();
        UserKey uKey = okey.getUserKeyObject();

        byte[] poaName = okey.getPOAName();
        POAImpl poa = null;

        try {
            // Rethrowing inside the try sends an interceptor exception through the same catch
            // clauses as a servant failure.
            if (exc != null) {
                throw exc;
            }

            // A null response means the POA was destroyed; look it up again.
            while (sres == null) {
                poa = (POAImpl) POAImpl.getPOA(this.getOrb(), poaName);
                sres = internalDispatch(poa, uKey, reqimpl, manager, ri);
            }
        } catch (CancelRequestException cre) {
            // pass it up unchanged
            throw cre;
        }
        // A wrapped CancelRequestException is unwrapped and rethrown
        catch (UnknownException ue) {
            // A CancelRequestException wrapped in an UnknownException is rethrown bare, so it is
            // handled like one thrown directly.
            if (ue.originalEx instanceof CancelRequestException) {
                throw (CancelRequestException) ue.originalEx;
            }
            ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:197", reqimpl.getOperationName(), ue.originalEx);
            sres = reqimpl.createUnknownExceptionResponse(ue);
        } catch (ThreadDeath td) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:208");
            throw td;
        } catch (Throwable uex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:216", reqimpl.getOperationName(), uex);
            // System exceptions become system exception replies and interceptor ForwardRequests
            // become location forwards; anything else is wrapped in UnknownException.
            if (uex instanceof SystemException)
                sres = reqimpl.createSystemExceptionResponse((SystemException) uex);
            else if (uex instanceof ForwardRequest) {
                org.omg.CORBA.Object target = (((ForwardRequest) uex).forward);
                sres = reqimpl.createLocationForward(orb.objectToIOR(target));
            } else if (uex instanceof com.ibm.rmi.pi.ForwardRequestWrapper) {
                // The wrapper carries a ForwardRequest, whose forward field is the new target.
                org.omg.CORBA.Object target = (((com.ibm.rmi.pi.ForwardRequestWrapper) uex).forward.forward);
                sres = reqimpl.createLocationForward(orb.objectToIOR(target));
            } else
                sres = reqimpl.createUnknownExceptionResponse(new UnknownException(uex));
        } finally {
            // poa holds the POA from the latest loop pass, so returnServant runs only for that
            // POA, including when the servant call failed.
            if (poa != null) {
                poa.returnServant(uKey.getBytes());
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:245");
        return sres;

    }

    /**
     * Invoke a method on the servant.
     *
     * @return the response, or null if the POA was destroyed
     */
    private ServerResponse internalDispatch(
            POAImpl poa, UserKey uKey,
            com.ibm.rmi.iiop.ServerRequestImpl ireq,
            InterceptorManager manager,
            ServerRequestInfoImpl ri) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "internalDispatch");
        Servant tie = null;

        String op = ireq.getOperationName();

        CookieHolder ch = new CookieHolder();

        // Tracks the stage reached: the first minor code applies if getServant fails, the second
        // once dispatch to the servant has begun; it is used only when a non-system throwable is
        // wrapped below.
        int corMinor = 1229126568;
        ServerResponse sres;

        try {
            tie = poa.getServant(uKey.getBytes(), ch, op);
            // Store Servant and POA so that postInvoke can be called
            ireq.setPostInvoke(this, poa, tie, ch);

            corMinor = 1229126570;
            sres = dispatchToServant(poa, tie, ireq, manager, ri);

        } catch (POADestroyed pe) {
            // Null tells dispatch to look the POA up again and retry.
            return null;
        } catch (org.omg.PortableServer.ForwardRequest fr) {
            // A servant manager forward is answered with the IOR that the forward reference's
            // client subcontract marshals; the reference must be an ObjectImpl whose delegate is a
            // ClientSubcontract.
            org.omg.CORBA.portable.ObjectImpl objimpl = (org.omg.CORBA.portable.ObjectImpl) fr.forward_reference;
            com.ibm.rmi.corba.ClientSubcontract sc = (com.ibm.rmi.corba.ClientSubcontract) objimpl._get_delegate();
            sres = ireq.createLocationForward(sc.marshal());
        } catch (ForwardRequest fr) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4104L, this, "internalDispatch:292", ireq.getOperationName(), fr);

            org.omg.CORBA.Object target = (fr.forward);
            sres = ireq.createLocationForward(orb.objectToIOR(target));
        } catch (SystemException sz) {
            ORBRas.orbTrcLogger.trace(4104L, this, "internalDispatch:300", ireq.getOperationName(), sz);
            // Rethrown unchanged so dispatch builds a system exception reply with the servant's
            // own minor code and completion status.
            throw sz;
        } catch (Throwable t) {
            ORBRas.orbTrcLogger.trace(4104L, this, "internalDispatch:308", ireq.getOperationName(), t);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "internalDispatch:315");
            // Other failures are reported as OBJ_ADAPTER marked COMPLETED_NO, with corMinor
            // showing which stage failed.
            throw new OBJ_ADAPTER(t.toString(), corMinor, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "internalDispatch:323");
        return sres;
    }

    /*
     * Now that we have a servant do the right thing
     */
    private ServerResponse dispatchToServant(
            POAImpl poa, Servant tie,
            com.ibm.rmi.iiop.ServerRequestImpl ireq,
            InterceptorManager manager,
            ServerRequestInfoImpl ri) throws Throwable {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "dispatchToServant:339");

        ServerResponse sres = null;

        String op = ireq.getOperationName();

        // Dispatch a special method if needed.
        if (SpecialMethod.isSpecialMethod(op)) {
            // Special methods are answered without calling the servant's own operations, and
            // receive_request interceptors still run first.
            if (manager.haveServerInterceptors()) {
                ri.setTarget(tie);
                ri.setPOA(poa);

                // No ServerRequest is created on this path, so the
                // receive_request interceptors are run here.
                manager.iterateReceiveRequest(ri);
            }

            SpecialMethod sm = SpecialMethod.getSpecialMethod(op);
            // The special method's reply is returned directly, without the exit trace at the end
            // of this method.
            return sm.invoke(tie, ireq);
        }

        // Call the servant
        else if (tie instanceof org.omg.CORBA.portable.InvokeHandler) {
            if (manager.haveServerInterceptors()) {
                ri.setTarget(tie);
                ri.setPOA(poa);

                // No ServerRequest is created on this path, so the
                // receive_request interceptors are run here.
                manager.iterateReceiveRequest(ri);
            }

            // The request acts as both input stream and ResponseHandler, so the skeleton reads its
            // arguments from ireq and writes its reply into a response created from it.
            sres = (ServerResponse) ((org.omg.CORBA.portable.InvokeHandler) tie)._invoke(op, ireq, ireq);
            return sres != null ? sres : ireq.createResponse(null); // null (a oneway) is no retry

        }

        // Call the servant using ServerRequest
        else {
            // Dynamic servants are called through a ServerRequest that carries the interceptor
            // manager and request info, so receive_request runs when the servant reads its
            // arguments.
            com.ibm.rmi.corba.ServerRequestImpl sr = new com.ibm.rmi.corba.ServerRequestImpl(ireq, orb, manager,
                    ri, tie);
            // Any servant that is neither a special-method target nor an InvokeHandler must be a
            // DynamicImplementation, or this cast throws ClassCastException.
            DynamicImplementation dimp = (DynamicImplementation) tie;
            try {
                dimp.invoke(sr);
            } catch (com.ibm.rmi.pi.ForwardRequestWrapper w) {
                // receive_request ran inside ServerRequest.arguments; forwarded like the other paths
                throw w.forward;
            }

            // Null means the servant completed normally; otherwise the Any holds the exception the
            // servant set.
            Any any = sr.checkResultCalled();
            if (any == null) {
                sres = ireq.createResponse(null);
                // The result and out parameters are written after the reply header that
                // createResponse produced.
                sr.marshalReplyParams((org.omg.CORBA.portable.OutputStream) sres);
            } else {
                // A system exception repository id gives a system exception reply decoded from the
                // Any; any other id gives a user exception reply with the Any's value written into
                // it.
                if (Utility.isSystemException(any.type().id())) {
                    sres = ireq.createSystemExceptionResponse(Utility
                            .readSystemException(any.create_input_stream()));

                } else {
                    sres = ireq.createUserExceptionResponse();
                    any.write_value((org.omg.CORBA.portable.OutputStream) sres);
                }
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "dispatchToServant:413");
        return sres;

    }

    /**
     * Creates a client delegate for the given object id in the given POA.
     */
    Delegate createDelegate(String idStr, byte[] adapterNameUTF8, byte[] objectID, POAImpl poaimpl) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "createDelegate:425");

        // The object key combines the user key with the adapter name, and the IOR uses this
        // server's IIOP profile, so calls on the new reference come back to this subcontract.
        UserKeyImpl key = new UserKeyImpl(objectID);
        ObjectKey oKey = constructSystemKey(key, adapterNameUTF8);
        IOR iorImpl = new IOR(orb, idStr, getServerIIOPProfile(), oKey, null, poaimpl);
        ClientSubcontract sc = null;
        try {
            // Requires a public no-argument constructor; reflection errors and setOrb failures are
            // all reported as OBJ_ADAPTER marked COMPLETED_NO.
            sc = (ClientSubcontract) getClientSubcontractClass().newInstance();
            sc.setOrb(orb, iorImpl);
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "createDelegate:443", e);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (4) " + e.getMessage(), 1229126542,
                    CompletionStatus.COMPLETED_NO);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "createDelegate:455");
        return sc;
    }

    /**
     *
     * Check if the key and POA combination are good, but don't actually
     * give up a servant to commit to the locate.
     *
     * @return null if the reference is good.
     */
    public com.ibm.CORBA.iiop.IOR locate(ObjectKey oKey) {

        // First check for an incarnation mismatch
        if (isTransient() && (oKey.getServerId() != orb.getTransientServerId())) {
            // As in dispatch, locate checks the server id only when this subcontract is
            // transient.
            throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (1) for key " + oKey,
                    1229126658, CompletionStatus.COMPLETED_NO);
        }

        // Second, check for an unknown POA
        byte[] poaId = oKey.getPOAName();
        POAImpl poa = null;
        try {
            // getPOA reports an unknown POA as OBJ_ADAPTER, which locate converts to
            // OBJECT_NOT_EXIST for the caller.
            poa = (POAImpl) POAImpl.getPOA(getOrb(), poaId);
        } catch (OBJ_ADAPTER ex) {
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (2) for key " + oKey, 1229126674,
                    CompletionStatus.COMPLETED_NO);
        }
        // Third, check for an unknown Servant
        if (!poa.canGetServant(oKey.getUserKeyObject().getBytes())) {
            // canGetServant tests whether the object id can be served without claiming a servant,
            // so no returnServant is needed here.
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (2a) for key " + oKey,
                    1229126674, CompletionStatus.COMPLETED_NO);
        }
        // Null means the reference is good and the client should not be forwarded.
        return null; // Not an IOR forward
    }

    /**
     * Get the client subcontract class associated with this
     * server delegate.
     *
     * @return the client subcontract class associated with this
     *         server delegate.
     */
    public Class getClientSubcontractClass() {
        // Loaded on the first call and reused through the static field afterwards.
        if (clientSubcontractClass == null) {
            Class cls = classForName("com.ibm.rmi.poa.GenericPOAClientSC");
            clientSubcontractClass = cls;
            return cls;
        } else {
            return clientSubcontractClass;
        }
    }

    public boolean isServantSupported() {
        // Direct servant access is not offered, and getServant, destroyObjref and createObjref
        // always throw OBJ_ADAPTER.
        return false;
    }

    public Object getServant(UserKey key) {
        throw new OBJ_ADAPTER("GenericPOAServerSC.getServant not implemented",
                1229126572, CompletionStatus.COMPLETED_MAYBE);
    }

    public void destroyObjref(Object objref) {
        throw new OBJ_ADAPTER("GenericPOAServerSC.destroyObjref not implemented",
                1229126572, CompletionStatus.COMPLETED_MAYBE);
    }

    public Object createObjref(UserKey key, Object servant) {
        throw new OBJ_ADAPTER("GenericPOAServerSC.creatObjref not implemented",
                1229126572, CompletionStatus.COMPLETED_MAYBE);
    }

    public void doPostinvoke(POA poa,
            ObjectKey okey, java.lang.Object servant, java.lang.Object cookie,
            java.lang.String operation) {

        POAImpl poaimpl = (POAImpl) poa;
        // The cookie must be the CookieHolder stored by setPostInvoke, and the object id is taken
        // again from the request's object key.
        poaimpl.postInvoke((Servant) servant, okey.getUserKey(), (CookieHolder) cookie, operation);
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException exx) {
            // A missing class is reported as NoClassDefFoundError, so callers need not handle a
            // checked exception.
            throw new NoClassDefFoundError(exx.getMessage());
        }
    }

}
