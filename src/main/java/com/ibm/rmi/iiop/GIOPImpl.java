package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.Request;

public class GIOPImpl
    implements ClientGIOP, ServerGIOP
{
    /**
     * The first id handed out is 6, and every id from this counter is even until the int wraps.
     */
    private int requestId = 4;

    /**
     * Synchronized so that concurrent callers never receive the same id from the shared counter.
     */
    private synchronized int getNextRequestId()
    {
      // request ids advance in steps of two
       return requestId += 2;
    }

    // meta operations get a request id with extra bits flipped
    private int getNextRequestId(String operationName) {
        // Counter ids are even, so the XOR always gives an odd id; for example, 6 becomes
        // 0x8000007. A null operation name throws here.
        if (operationName.equals("meta"))
            return getNextRequestId()^0x8000001;
        else
            return getNextRequestId();
    }

    protected TransportManager transportManager;
    protected ORB orb;
    private RequestHandler handler;

    public GIOPImpl(ORB orb, RequestHandler handler)
    {
        this.orb = orb;
        transportManager = new TransportManager(orb, this);
        setRequestHandler(handler);
    }

    public TransportManager getTransportManager() {
        return transportManager;
    }

    /**
     * A connection already held by the profile is reused. Only when it has none does the transport
     * manager supply one.
     */
    private Connection getConnection(Profile profile, ClientDelegate delegate, String operationName) {
	Connection con =profile.getConnection();
	if (con==null) con= transportManager.get(profile, delegate, operationName);
	return con;
    }

    public ClientRequest createRequest(IOR ior, String operationName, boolean responseExpected, org.omg.CORBA.Object target, ClientDelegate delegate)
    {
	return createRequest(ior, operationName, responseExpected, target, delegate, getNextRequestId(operationName), null);
    }

    public ClientRequest createRequest(IOR ior, String operationName, boolean responseExpected, org.omg.CORBA.Object target, ClientDelegate delegate, org.omg.CORBA.Request dii)
    {
	return createRequest(ior, operationName, responseExpected, target, delegate, getNextRequestId(operationName), dii);
    }

    public ClientRequest createRequest(IOR ior, String operationName, boolean responseExpected, org.omg.CORBA.Object target, ClientDelegate delegate, int nextRequestId, Request dii)
    {
	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.trace(4112L, this, "createRequest:133", "operationName=" + operationName + " target=" + (target==null?null:target.getClass()) + " oneway=" + responseExpected);
	}
	Profile prf = (Profile)ior.getProfile();
	// The minor version is capped to the ORB maximum before the addressing disposition and service
	// contexts are chosen.
	byte giop_version[] = GIOPFromIIOP(prf.getMajor(), prf.getMinor());
	byte giop_version_major = giop_version[0];
 	byte giop_version_minor = giop_version[1];
        byte streamFormatVersion = prf.getStreamFormatVersion();
	Connection con = getConnection(prf, delegate, operationName);
        short addressingDisposition;
        /*
         * The addressing disposition is determined based on the
         * negotiated GIOP version.  For GIOP 1.0 and 1.1 we use
         * KeyAddrDisposition (0); otherwise the addressing
         * disposition maintained by the Connection object is used.
         */
        if (giop_version_major == 1) {
            if (giop_version_minor < 2) {
                addressingDisposition = 0;
            } else {
                addressingDisposition = con.getAddressingDisposition();
            }
        } else {
            addressingDisposition = con.getAddressingDisposition();
        }

	// Service contexts are fetched for the capped GIOP version, not the version the profile
	// advertises.
	ClientRequest clientRequest = new ClientRequestImpl(ior, operationName, !responseExpected, con.getServiceContexts(ior, giop_version_major, giop_version_minor), nextRequestId, con, giop_version_major, giop_version_minor, streamFormatVersion, target, delegate, dii, addressingDisposition);
	return clientRequest;
    }

    /*
      This allocates a request id so the client can get a valid request ID even before the request is created.
    */
    public int allocateRequestId()
    {
	// Draws from the same counter as createRequest but never applies the meta flip.
	return getNextRequestId();
    }

    public void setRequestHandler(RequestHandler handler) {
	this.handler=handler;
    }

    public RequestHandler getRequestHandler(){
	return this.handler;
    }

    public IOR locate(IOR iorV, ClientDelegate delegate)
    {
	IOR replyIor;
 	Profile prf = (Profile)iorV.getProfile();
 	byte giop_version[] = GIOPFromIIOP(prf.getMajor(), prf.getMinor());
	byte giop_version_major = giop_version[0];
 	byte giop_version_minor = giop_version[1];

	// An empty operation name never matches "meta", so the transport lookup sees a plain
	// operation.
	Connection con = getConnection(prf, delegate, "");
        short addressingDisposition;

        /*
         * The addressing disposition is determined based on the
         * negotiated GIOP version.  For GIOP 1.0 and 1.1 we use
         * KeyAddrDisposition (0); otherwise the addressing
         * disposition maintained by the Connection object is used.
         */
        if (giop_version_major == 1) {
            if (giop_version_minor < 2) {
                addressingDisposition = 0;
            } else {
                addressingDisposition = con.getAddressingDisposition();
            }
        } else {
            addressingDisposition = con.getAddressingDisposition();
        }
	replyIor = con.locate(getNextRequestId(), iorV, giop_version_major, giop_version_minor, addressingDisposition);
	// if replyIor null, we return the iorV
	if (replyIor==null) replyIor=iorV;
	return replyIor;
    }

    /**
     * Convert iiop version to GIOP message version.
     * @param iiopMajor IIOP major version
     * @param iiopMinor IIOP minor version
     * @return GIOP message version
     */
    private byte[] GIOPFromIIOP(byte iiopMajor, byte iiopMinor)
    {
        byte[] giopSupported = new byte[2];
        // Only the minor version is capped; the major passes through unchanged.
        giopSupported[0] = iiopMajor;

        // now check that the iiop minor version does not exceed the
        // max orb GIOP minor set for the orb.
        if(iiopMinor > (byte)orb.getMaxGIOPMinor())
        {
            giopSupported[1] = (byte)orb.getMaxGIOPMinor();
        } else {
            giopSupported[1] = iiopMinor;
        }
        return giopSupported;
    }
}
