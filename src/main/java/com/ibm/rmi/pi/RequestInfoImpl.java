/*
 * Holds the state of one request as seen by portable request interceptors and answers the standard
 * RequestInfo queries from it. The ORB fills it through the set methods, which supply parameters,
 * result, reply, exception, forward target and slot table, and interceptors read it through the
 * OMG accessors. Argument, exception, context and operation-context lists are converted from the
 * CORBA DII types on first access and cached in the pi fields. Each of those accessors throws
 * NO_RESOURCES when its source was never set. reply_status reflects whichever of setReply,
 * setException or setLocationForward ran last.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.iiop.Response;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.corba.RequestImpl;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ParameterMode;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.RequestInfo;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.USER_EXCEPTION;

public abstract class RequestInfoImpl extends LocalObjectImpl
    implements RequestInfo
{
    /**
     * Assigned from the shared static counter in the constructor, so each instance gets the next
     * number.
     */
    protected int requestId = 0 ;
    protected int state ;
    protected Request request = null ;
    protected Response response = null ;
    protected Exception exception = null ;
    /**
     * Zero until setReply, setException or setLocationForward sets it.
     */
    protected short replyStatus = 0 ;
    /**
     * Table handed in by setRequestCurrent; get_slot fills its empty entries in place.
     */
    protected Any[] slotTable = null ;
    protected Object target = null ;
    protected RequestMessage header = null ;
    protected NVList arguments = null ;
    protected ExceptionList exceptions = null ;
    protected ContextList contexts = null ;
    protected Context context = null ;
    protected Any result = null ;
    protected org.omg.CORBA.Request diiRequest = null ;
    protected Object connData = null ;
    protected boolean isLocal = false ;
    /**
     * Caches of the converted arrays; each is reset to null when a conversion fails, so the next
     * call tries again.
     */
    protected Parameter[] piArguments = null ;
    protected TypeCode[] piExceptions = null ;
    protected String[] piContexts = null ;
    protected String[] piOpContext = null ;
    /**
     * Set directly by setLocationForward, or filled on demand from the response by
     * forward_reference.
     */
    protected org.omg.CORBA.Object forwardRef = null ;

    public RequestInfoImpl(ORB orb, Request request, RequestMessage header,
			   Object target, Object conn, boolean isLocal)
    {
        super(orb);
	this.request = request ;
	this.header = header ;
	this.target = target ;
	this.connData = conn ;
	this.isLocal = isLocal ;
	this.requestId = getNextRequestId();
    }

    public int request_id()
    {
	return requestId ;
    }

    public String operation()
    {
	return request.getOperationName() ;
    }

    public Parameter[] arguments()
    {
	// arguments is set only through setParameters, so calling before then gives NO_RESOURCES.
	if (arguments == null)
	    throw new NO_RESOURCES("pi arguments invalid operation",
                                   1330446337,
                                   CompletionStatus.COMPLETED_NO);

	if (piArguments == null) {
	    try {
		piArguments = new Parameter[arguments.count()] ;
		for (int i = 0 ; i < piArguments.length ; i++) {
		    NamedValue nv = arguments.item(i) ;
		    Parameter p = new Parameter() ;
		    p.argument = nv.value() ;
		    int mode = nv.flags() ;
		    // A flag that matches none of the three argument modes leaves p.mode unset.
		    switch (mode) {
			case ARG_IN.value :
			    p.mode = ParameterMode.PARAM_IN ;
			    break ;
			case ARG_OUT.value :
			    p.mode = ParameterMode.PARAM_OUT ;
			    break ;
			case ARG_INOUT.value :
			    p.mode = ParameterMode.PARAM_INOUT ;
			    break ;
		    }
		    piArguments[i] = p ;
		}
	    } catch (Exception e) {
		// Clearing the partial array lets a later call retry; system exceptions are rethrown as
		// is, and anything else becomes UNKNOWN with COMPLETED_MAYBE.
		piArguments = null ;
                ORBRas.orbTrcLogger.exception(4104L,
                                               this,
                                               "arguments:188",
                                               e);
		if (e instanceof SystemException)
		    throw (SystemException)e ;
		else
		    throw new UNKNOWN("pi arguments failure", 
                                      1229127314,
                                      CompletionStatus.COMPLETED_MAYBE);
	    }
	}

	return piArguments ;
    }

    public TypeCode[] exceptions()
    {
	if (exceptions == null)
	    throw new NO_RESOURCES("pi exceptions invalid operation",
                                   1330446337,
                                   CompletionStatus.COMPLETED_NO);

	// Built once from the ExceptionList and reused on later calls; failures are handled as in
	// arguments.
	if (piExceptions == null) {
	    try {
		piExceptions = new TypeCode[exceptions.count()] ;
		for (int i = 0 ; i < piExceptions.length ; i++) {
		    piExceptions[i] = exceptions.item(i) ;
		}
	    } catch (Exception e) {
		piExceptions = null ;
                ORBRas.orbTrcLogger.exception(4104L,
                                               this,
                                               "exceptions:213",
                                               e);
		if (e instanceof SystemException)
		    throw (SystemException)e ;
		else
		    throw new UNKNOWN("pi exceptions failure ",
                                      1229127315,
                                      CompletionStatus.COMPLETED_MAYBE);
	    }
	}

	return piExceptions ;
    }

    public String[] contexts()
    {
	if (contexts == null)
	    throw new NO_RESOURCES("pi contexts invalid operation",
                                   1330446337,
                                   CompletionStatus.COMPLETED_NO);

	if (piContexts == null) {
	    try {
		// Each entry is a context name string taken straight from the ContextList.
		piContexts = new String[contexts.count()] ;
		for (int i = 0 ; i < piContexts.length ; i++) {
		    piContexts[i] = contexts.item(i) ;
		}
	    } catch (Exception e) {
		piContexts = null ;
                ORBRas.orbTrcLogger.exception(4104L,
                                               this,
                                               "contexts:238",
                                               e);
		if (e instanceof SystemException)
		    throw (SystemException)e ;
		else
		    throw new UNKNOWN("pi contexts failure", 
                                      1229127316,
                                      CompletionStatus.COMPLETED_MAYBE);
	    }
	}

	return piContexts ;
    }

    public String[] operation_context()
    {
	// buildup operation context when needed
	if (context == null)
	    throw new NO_RESOURCES("pi operation_context invalid operation",
                                   1330446337,
                                   CompletionStatus.COMPLETED_NO);

	if (piOpContext == null) {
	    try {
		// The "*" pattern fetches every property of the context.
		NVList nv = context.get_values(null, 0, "*") ;
		// Flattens name/value pairs into one array: properties a=x and b=y give {a, x, b, y}, and
		// i / 2 picks the NVList item for each pair.
		piOpContext = new String[nv.count() * 2] ;
		for (int i = 0 ; i < piOpContext.length ; i+=2) {
		    piOpContext[i] = nv.item(i / 2).name() ;
		    // A value that is not a string makes extract_string throw a system exception, which
		    // the catch rethrows unchanged.
		    piOpContext[i + 1] = nv.item(i / 2).value().extract_string();
		}
	    } catch (Exception e) {
		piOpContext = null ;
                ORBRas.orbTrcLogger.exception(4104L,
                                               this,
                                               "operation_context:266",
                                               e);
		if (e instanceof SystemException)
		    throw (SystemException)e ;
		else
		    throw new UNKNOWN("pi operation_context failure", 
                                      1229127317,
                                      CompletionStatus.COMPLETED_MAYBE);
	    }
	}
	return piOpContext ;
    }

    public org.omg.CORBA.Any result()
    {
	// result is set by setResult, or by the DII setParameters when that request has a result.
	if (result == null)
	    throw new NO_RESOURCES("pi result invalid operation",
                                   1330446337,
                                   CompletionStatus.COMPLETED_NO);
	return result ;
    }

    public boolean response_expected()
    {
	return !request.isOneWay() ;
    }

    public short sync_scope()
    {
	// always SYNC_WITH_TRANSPORT
	return 1 ;
    }

    public short reply_status()
    {
	return replyStatus ;
    }

    public org.omg.CORBA.Object forward_reference()
    {
	// Only valid once the reply status is LOCATION_FORWARD; before that the call gives
	// BAD_INV_ORDER.
	if (replyStatus != LOCATION_FORWARD.value)
	    throw new BAD_INV_ORDER("pi forward_reference invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);

	// When setLocationForward gave no reference, the IOR carried by the response is converted once
	// and cached; with neither, null is returned.
	if ((forwardRef == null) && (response != null)) {
	    IOR ior = response.getForwardedIOR() ;
	    if (ior != null) {
		forwardRef = orb.IORToObject(ior) ;
	    }
	}
	return forwardRef ;
    }

    public Any get_slot(int id) throws InvalidSlot
    {
	Any slot ;

	// Valid ids run from 0 to slotTable.length - 1.
	if ((id < 0) || (id >= slotTable.length))
	    throw new InvalidSlot() ;
	else {
	    slot = slotTable[id] ;
	    // An empty slot is filled with an Any of type tk_null and stored, so later reads of that
	    // id return the same Any.
	    if (slot == null) {
		slot = orb.create_any() ;
		slot.type(orb.get_primitive_tc(TCKind.tk_null));
		slotTable[id] = slot ;
	    }
	}

	return slot ;
    }

    public ServiceContext get_request_service_context(int id)
    {
	// A missing context gives BAD_PARAM; a found one is copied into a standard IOP ServiceContext
	// with the same id and data.
	com.ibm.CORBA.iiop.ServiceContext sc = request.getServiceContext(id) ;
	if (sc == null) {
            throw new BAD_PARAM
                ("pi get_request_service_context - invalid_service_context",
                 1330446362,
                 CompletionStatus.COMPLETED_MAYBE);
        }

	ServiceContext result = new ServiceContext(sc.getId(),
                                                   sc.getContextData()) ;
	return result ;
    }

    public ServiceContext get_reply_service_context(int id)
    {
	com.ibm.CORBA.iiop.ServiceContext sc = null ;

	// Before setReply there is no response, so every id is reported as missing.
	if (response != null)
	    sc = response.getServiceContext(id) ;
	if (sc == null) {
            throw new BAD_PARAM
                ("pi get_reply_service_context - invalid_service_context",
                 1330446362,
                 CompletionStatus.COMPLETED_MAYBE);
        }

	ServiceContext result = new ServiceContext (sc.getId(),
                                                    sc.getContextData()) ;
	return result ;
    }

    public void   setTarget(Object target) {
        this.target = target;
    }

    public void setState(int state)
    {
	this.state = state ;
    }

    public void setRequestCurrent(Any[] table)
    {
	this.slotTable = table ;
    }
    
    public Any[] getRequestCurrent() {
        // Returns whatever the default copier strategy produces, so whether the caller shares the
        // table with this object depends on that strategy.
        return PICurrentTableCopierStrategy.DEFAULT.makeCopy(slotTable);
    }

    public void setParameters(org.omg.CORBA.Request req)
    {
	diiRequest = req ;
	// The argument, exception and context lists all come from the DII request, and the result is
	// taken only when the request has one.
	arguments = req.arguments() ;
	exceptions = req.exceptions() ;
	contexts = req.contexts() ;
	context = req.ctx() ;
	if (req.result() != null)
	    result = req.result().value() ;
    }

    /**
     * Leaves exceptions and contexts as they were, so those accessors keep throwing NO_RESOURCES
     * unless the DII overload set them earlier.
     */
    public void setParameters(NVList args, Context ctx)
    {
	arguments = args ;
	context = ctx ;
    }

    public void setResult(Any res)
    {
	result = res ;
    }

    public void setReply(Response reply)
    {
	response = reply ;
	// The status is set to SUCCESSFUL first; a later setException or setLocationForward replaces
	// it.
	replyStatus = SUCCESSFUL.value ;
	// Return values are unmarshalled into the DII request only for a normal reply to a DII call.
	if (diiRequest != null &&
	    (response != null) && !response.isSystemException() &&
	    !response.isUserException() && !response.isLocationForward()) {
	    // unmarshal the return values into the DII request
	    ((RequestImpl)diiRequest).unmarshalParams((InputStream)reply,
						      this) ;
	}
    }

    // 
    // Clears out the response and the target after
    // we're done with sending the reply.
    //
    public void clearResponse() {
        this.response = null;
        this.target = null;
    }

    public void setException(Throwable ex)
    {
	if (ex instanceof SystemException) {
	    replyStatus = SYSTEM_EXCEPTION.value ;
	    exception = (Exception)ex ;
	} else if (ex instanceof UserException) {
	    replyStatus = USER_EXCEPTION.value ;
	    exception = (Exception)ex ;
	} else {
	    // A throwable that is neither a CORBA system nor a user exception is replaced by a new
	    // UNKNOWN, and the original is not kept.
	    replyStatus = SYSTEM_EXCEPTION.value ;
	    exception = new UNKNOWN ("pi setException unknown",
                                     1229127312,
                                     CompletionStatus.COMPLETED_MAYBE);
	}
    }

    public void setLocationForward(org.omg.CORBA.Object forward)
    {
	replyStatus = LOCATION_FORWARD.value ;
	forwardRef = forward ;
    }

    /**
     * Static and synchronized, so ids are unique across instances sharing this counter. It starts
     * at 0, so the first id is 1, and past Integer.MAX_VALUE the int wraps to negative values.
     */
    private static synchronized int getNextRequestId()
    {
	return ++RequestInfoImpl.nextRequestId ;
    }

    private int lastInterceptorIndex ;

    //
    // Allow access to the last interceptor index
    //

    public void setLastIndex(int lastInterceptorIndex) {
        // Stored only so callers can read it back through getLastIndex; nothing here interprets
        // it.
        this.lastInterceptorIndex = lastInterceptorIndex;
    }

    public int getLastIndex() {
        return this.lastInterceptorIndex;
    }

    /**
     * Inverse of the isLocal flag given at construction.
     */
    public boolean notLocal() {
        return !isLocal;
    }

    // Static variables
    private static int nextRequestId = 0 ;
}
