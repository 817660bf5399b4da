/*
 * Client-side delegate for references to objects held by a POA. It decides once per delegate
 * whether the target lives in this process, by comparing the profile host with the ORB server host
 * and the key's server id with the ORB's transient server id. For a local call, getLocalServant
 * fills a per-call POAServantObject with the method, object id, cookie holder, POA and servant.
 * returnLocalServant reads those same fields back to run postInvoke and then returnServant, so it
 * must follow a getLocalServant on the same object. The POA and user key are cached on the
 * delegate, and the POA cache is dropped and looked up again when the POA reports it was
 * destroyed.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * RMI-IIOP client side subcontract for POAs.
 */
public class GenericPOAClientSC extends ClientDelegate
{
    /**
     * Set after the first is_local call, so isLocal is computed once and then reused for the life
     * of this delegate.
     */
    private boolean checkedIsLocal;

    private boolean isLocal;

    // cached references
    private POAImpl poaimpl;

    private UserKey objId;

    public boolean is_local(org.omg.CORBA.Object target) {
        // Caching the check for local.
        if (!checkedIsLocal) {
            isLocal = isLocal(target);
            checkedIsLocal = true;
        }
        return isLocal;
    }

    /**
     * Determines whether or not server delegate is inside the same process.
     */
    private boolean isLocal(org.omg.CORBA.Object target) {
        Profile prof = ior.getProfile();
        // Both tests must pass: a profile on this host whose key carries a server id other than
        // the ORB's transient server id counts as remote.
        if (prof.getHost().equals(orb.getORBServerHost())) {
            return prof.getObjectKeyObject().getServerId() == ((ORB) orb).getTransientServerId();
        }
        return false;
    }

    public ObjectKey getObjectKeyObject() {
        return ior.getProfile().getObjectKeyObject();
    }

    protected ServantObject getServantObject() {
        // A new POAServantObject is created for every call.
        return new POAServantObject((ORB) orb);
    }

    protected Object getLocalServant(ServantObject po, String method) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getLocalServant:123", method,
                    po == null ? null : po.getClass());

        // The cast requires po to be the POAServantObject produced by getServantObject; any other
        // ServantObject fails with ClassCastException.
        POAServantObject pso = (POAServantObject) po;
        pso.method = method;

        // Get object key.
        pso.objectId = getObjectId();

        // Get Servant
        pso.cookieHolder = new CookieHolder();
        Servant servant = null;
        Object obj = null;
        try {
            pso.poaimpl = getPOA();
            servant = pso.poaimpl.getServant(pso.objectId, pso.cookieHolder, pso.method);
            // Kept so returnLocalServant can hand the same servant, object id and cookie to
            // postInvoke.
            pso.tie = servant; // for postinvoke
        } catch (POADestroyed pe) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getLocalServant:141", pe);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "getLocalServant:145");
            // Drop the cached POA and look it up again.
            poaimpl = null;
            // Clearing poaimpl makes getPOA look the POA up by name again, and the recursion
            // repeats for as long as POADestroyed keeps being thrown.
            return getLocalServant(po, method);
        } catch (ThreadDeath td) {
            // Rethrown unchanged so thread termination is not turned into an OBJ_ADAPTER by the
            // handler below.
            throw td;
        } catch (Throwable exc) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getLocalServant:154", exc);
            SystemException se;
            // System exceptions pass through as they are; any other throwable is wrapped in
            // OBJ_ADAPTER marked COMPLETED_NO, since no servant method has run yet.
            if (exc instanceof SystemException)
                se = (SystemException) exc;
            else
                se = new OBJ_ADAPTER(exc.getMessage(), 1229126555, CompletionStatus.COMPLETED_NO);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "getLocalServant:169", se.getMessage());
            throw se;
        }

        po.setLocalServantObject(createLocalServantObject(servant));

        obj = po.getLocalServantObject().servant;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getLocalServant:181", obj == null ? null : obj.getClass());
        return obj;
    }

    protected void returnLocalServant(ServantObject po) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "returnLocalServant:197", po == null ? null : po.getClass());

        POAServantObject pso = (POAServantObject) po;
        // Skipped when getPOA never assigned the POA, so no postInvoke or returnServant runs for a
        // lookup that failed.
        if (pso.poaimpl != null) {
            try {
                pso.poaimpl.postInvoke((Servant) pso.tie, pso.objectId, pso.cookieHolder, pso.method);
            } finally {
                // In a finally block so the servant is returned to the POA even when postInvoke
                // throws.
                pso.poaimpl.returnServant(pso.objectId);
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "returnLocalServant:213");
    }

    private POAImpl getPOA() {
        if (poaimpl == null) {
            byte[] poaName = ior.getProfile().getObjectKeyObject().getPOAName();
            // Looked up by the POA name in the object key; the result stays cached until
            // getLocalServant clears it after POADestroyed.
            poaimpl = (POAImpl) POAImpl.getPOA(orb, poaName);
        }
        return poaimpl;
    }

    private byte[] getObjectId() {
        if (objId == null) {
            // The user key object is cached, but its bytes are fetched from it on every call.
            objId = ior.getProfile().getObjectKeyObject().getUserKeyObject();
        }
        return objId.getBytes();
    }

    // Not supported for POA references.
    public java.lang.Object getCorbaServant() {
        throw new OBJ_ADAPTER("GenericPOAClientSC.getCorbaServant not implemented",
                1229126571, CompletionStatus.COMPLETED_MAYBE);
    }

    // Not supported for POA references.
    public final Object getTarget() {
        throw new OBJ_ADAPTER("GenericPOAClientSC.getTarget not implemented", 1229126571,
                CompletionStatus.COMPLETED_MAYBE);
    }

}
