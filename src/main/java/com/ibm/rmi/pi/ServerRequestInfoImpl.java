/*
 * Gives server-side interceptors the request data for each interception point, built on the
 * RequestInfoImpl base state. Most standard accessors check the shared state field and throw
 * BAD_INV_ORDER when the value is not available in that state. They then delegate to the
 * superclass, with trace entry and exit calls when tracing is on. Server-specific data comes from
 * the request's object key and adapter id, the POA found in the constructor or given through
 * setPOA, and the current target. Reply service contexts go to the response, when there is one,
 * and to a local map keyed by id. The exception being sent is turned into a cached Any, and
 * setException clears that cache.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableServer.Servant;

/**
 * ServerRequestInfo object passed to server interceptors.
 * RequestInfo methods return server interception point appropriate info.
 */
public class ServerRequestInfoImpl extends RequestInfoImpl 
                                   implements ServerRequestInfo, ExtendedServerRequestInfo {
    
    // cached Any holding the sending exception, so that repeated
    // calls to sending_exception return the same object
    private Any sentException = null;

    // Reply service contexts added through add_reply_service_context,
    // keyed by service context id.
    private Map replyCtx = null;
    
    // POA for retrieving server policies, possibly null 
    private POAImpl poaImpl = null;
      
    /**
     * Creates a new ServiceRequestInfo instance, and sets fields to 
     * param list values.
     */
    public ServerRequestInfoImpl(ORB orb,
                                 Request request, 
                                 RequestMessage header,  
                                 Object connectionData,
                                 boolean isLocalRequest) {

	// Passes null as the fourth base-class argument. The POA lookup below runs only for requests
	// that are not connectionless. poaImpl stays null when there is no object key or the key has
	// no POA name, and get_server_policy then throws INV_POLICY.
	super(orb, request, header, null, connectionData, isLocalRequest);
        if (!request.isConnectionless()) {
            // look up the POA from the object key, if there is one
            ObjectKey objKey = request.getObjectKeyObject();
            if (objKey != null) {
                byte[] pName = objKey.getPOAName();
                if (pName != null) {
                    // The lookup result is cast directly to POAImpl, so whatever POAImpl.getPOA
                    // returns for this name must be that type or null.
                    poaImpl = (POAImpl) POAImpl.getPOA(orb, pName);
                }
            }
        }
    }
    
    /** 
     * Sets the POA used for retrieving server policies.
     */
    public void setPOA(POAImpl pi) {
        // Replaces any POA found by the constructor. Passing null makes every later
        // get_server_policy call fail with INV_POLICY.
        poaImpl = pi;
    }

    //===================================================================
    // Server Request Info attributes and operations
    //===================================================================
    
    public int request_id() {
        // Like the other plain accessors here, this only wraps the superclass value in trace entry
        // and exit calls. No state check is made in this class.
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "request_id:141" );
        }
        int ret = super.request_id();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "request_id:148", Integer.toString(ret) );
        }
        return ret;
    }

    public String operation() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "operation:157" );
        }
        String ret = super.operation();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "operation:164", ret );
        }
        return ret;
    }

    public boolean response_expected() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "response_expected:173" );
        }
        boolean ret = super.response_expected();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "response_expected:180", Boolean.toString(ret) );
        }
        return ret;
    }

    public short sync_scope() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "sync_scope:189" );
        }
        short ret = super.sync_scope();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "sync_scope:196", Short.toString(ret) );
        }
	return ret;
    }

    public Any get_slot( int id ) 
        throws InvalidSlot {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "get_slot:205", Integer.toString(id) );
        }
        // Slot reads go straight to the superclass. set_slot in this class does its own range
        // check against slotTable.
        Any ret = super.get_slot(id);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "get_slot:212", ret );
        }
        return ret;
    }

    public ServiceContext get_request_service_context ( int id ) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "get_request_service_context:221", "0x"+Integer.toHexString(id) );
        }
        // This goes through the superclass, while getRequestServiceContext further down reads the
        // request directly and skips any state rule.
        ServiceContext ret = super.get_request_service_context ( id );
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "get_request_service_context:228");
        }
        return ret;
    }

    public org.omg.Dynamic.Parameter[] arguments() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "arguments:243" );
        }
        // Arguments are only available when state is 9 or 10; every other state raises
        // BAD_INV_ORDER with COMPLETED_NO. All the state checks on the standard accessors here use
        // this same minor code.
        if ((state != 9) && (state != 10)) {
            String err = "pi arguments invalid";
            throw new BAD_INV_ORDER(err, 1330446350,
                                    CompletionStatus.COMPLETED_NO);
        }
        Parameter[] ret = super.arguments();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "arguments:254" );
        }
        return ret;
    }

    public TypeCode[] exceptions() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "exceptions:263" );
        }
        // exceptions and contexts share one rule: they are refused only in state 8 and allowed in
        // every other state.
        if (state == 8) {
            String err = "pi exceptions invalid";
            throw new BAD_INV_ORDER(err, 1330446350,
                                    CompletionStatus.COMPLETED_NO);
        }
        TypeCode[] ret = super.exceptions();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "exceptions:273" );
        }
        return ret;
    }

    public String[] contexts() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "contexts:282" );
        }
        if (state == 8) {
            String err = "pi contexts invalid";
            throw new BAD_INV_ORDER(err, 1330446350,
                                    CompletionStatus.COMPLETED_NO);
        }
        String[] ret = super.contexts();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "contexts:292" );
        }
        return ret;
    }

    public String[] operation_context() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "operation_context:301" );
        }
        // Same allowed states as arguments, 9 and 10.
        if ((state != 9) && (state != 10)) {
            String err = "pi operation_context invalid";
            throw new BAD_INV_ORDER(err, 1330446350,
                                    CompletionStatus.COMPLETED_NO);
        }
        String[] ret = super.operation_context();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "operation_context:312" );
        }
        return ret;
    }

    public Any result() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "result:321" );
        }
        // The result is readable only in state 10, a narrower window than arguments, which also
        // accepts 9.
        if (state != 10) {
            String err = "pi result invalid";
            throw new BAD_INV_ORDER(err, 1330446350,
                                    CompletionStatus.COMPLETED_NO);
        }
        Any ret = super.result();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "result:331", ret );
        }
        return ret;
    }
    
    public short reply_status() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "reply_status:340" );
        }
        // reply_status and get_reply_service_context reject states 8 and 9 and accept all others.
        if ((state == 8) || (state == 9)) {
            String err = "pi reply_status invalid";
            throw new BAD_INV_ORDER(err, 1330446350,
                                    CompletionStatus.COMPLETED_NO);
        }
        short ret = super.reply_status();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "reply_status:351", Short.toString(ret) );
        }
	return ret;
    }

    public org.omg.CORBA.Object forward_reference() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "forward_reference:360" );
        }
        // Available only in state 12. The trace exit logs the reference's class rather than the
        // reference itself, and handles a null result.
        if (state != 12) {
            String err = "pi forward_reference invalid";
            throw new BAD_INV_ORDER(err, 1330446350,
                                    CompletionStatus.COMPLETED_NO);
        }
        org.omg.CORBA.Object ret = super.forward_reference();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "forward_reference:370",
                    ret == null ? null : ret.getClass() );
        }
        return ret;
    }

    public ServiceContext get_reply_service_context ( int id ) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "get_reply_service_context:380", "0x"+Integer.toHexString(id) );
        }
        // The superclass supplies the reply context here, whereas getReplyServiceContext reads the
        // response object directly.
        if ((state == 8) || (state == 9)) {
            String err = "pi get_reply_service_context invalid";
            throw new BAD_INV_ORDER(err, 1330446350,
                                    CompletionStatus.COMPLETED_NO);
        }
        ServiceContext ret = super.get_reply_service_context( id );
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "get_reply_service_context:391" );
        }
        return ret;
    }

    public Any sending_exception() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "sending_exception:404" );
        }
        // Only state 11 allows this call. The Any is built lazily below and kept in sentException.
        if (state != 11) {
            String err = "pi sending_exception invalid";
            throw new BAD_INV_ORDER(err, 1330446350,
                                    CompletionStatus.COMPLETED_NO);
        }

        // Building the Any once means repeated calls return the same object. setException sets
        // sentException back to null, so a new exception gets a new Any instead of the old one.
        if (sentException == null) {
            // cache any so same obj returned each time
            sentException = orb.create_any();

            // A SystemException is written with its own minor code and completion status. Any
            // other throwable, such as a user exception, is replaced by an UNKNOWN with
            // COMPLETED_MAYBE, so the Any always holds a system exception.
            if (exception instanceof SystemException) {
                insertSystemException(sentException, 
                                      (SystemException) exception);
            } else {
                // user exceptions are reported as UNKNOWN
                UNKNOWN unk =
                    new UNKNOWN("pi Server "
                                + " sending_exception "
                                + " unknown user exception", 
                                1330446337, 
                                CompletionStatus.COMPLETED_MAYBE);

                insertSystemException(sentException, unk);
            }
        }
        
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "sending_exception:431", sentException );
        }
	return sentException;
    }

    public byte[] object_id() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "object_id:440" );
        }
        // Refused only in state 8. The object id from the request's object key is returned.
        if (state == 8) {
            String err = "pi object_id invalid";
            throw new BAD_INV_ORDER(err, 1330446350,
                                    CompletionStatus.COMPLETED_NO);
        }
        // The object id is the user-key part of the request's object key. adapter_id below instead
        // reads the adapter id straight from the request.
        byte[] ret = request.getObjectKeyObject().getUserKey();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "object_id:450" );
        }
        return ret;
    }

    public byte[] adapter_id() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "adapter_id:459" );
        }
        if (state == 8) {
            String err = "pi adapter_id invalid";
            throw new BAD_INV_ORDER(err, 1330446350,
                                    CompletionStatus.COMPLETED_NO);
        }
        // Same state rule as object_id: rejected only in state 8.
        byte[] ret = request.getAdapterId();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "adapter_id:469" );
        }
        return ret;
    }

    public String target_most_derived_interface() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "target_most_derived_interface:478" );
        }
        // Allowed only in state 9, the same window as target_is_a.
        if (state != 9) {
            String err = "pi target_most_derived_interface invalid";
            throw new BAD_INV_ORDER(err, 1330446350,
                                    CompletionStatus.COMPLETED_NO);
        }

        String ret;
        // The most derived interface is the first repository id the target reports. A Servant is
        // asked through _all_interfaces with null arguments, and any other target through _ids.
        // With no target, the generic CORBA Object id is returned.
        if (target != null) {
            if (target instanceof Servant) {
                Servant tgt = (Servant) target;
                ret = tgt._all_interfaces(null, null)[0];
            } else {
                // Any non-Servant target must be an ObjectImpl here, or the cast throws
                // ClassCastException.
                ObjectImpl objImpl = (ObjectImpl) target;
                ret = objImpl._ids()[0];
            }
        } else {
            ret = "IDL:omg.org/CORBA/Object:1.0";
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "target_most_derived_interface:496", ret );
        }
        return ret;
    }

    public Policy get_server_policy(int type) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "get_server_policy:506", Integer.toString(type) );
        }

        // No state check is made. The only failures are a missing POA or a policy type the POA
        // returns null for, both raised as INV_POLICY with COMPLETED_NO and the same minor code.
        Policy ret = null;
        if (poaImpl == null) {
            // no POA, so no policy to return
            throw new INV_POLICY("pi get_server_policy: there is no POA",
                                 1330446338, CompletionStatus.COMPLETED_NO);

        } else {
            // try getting the policy for this POA
            ret  = poaImpl.getPolicy(type);  
        }

        // policy type not found in the POA
        if (ret == null) {
            // The requested type number goes into the message, which separates this case from the
            // missing-POA case.
            String err = "pi get_server_policy invalid policy type: "+type;
            throw new INV_POLICY(err, 1330446338, CompletionStatus.COMPLETED_NO);
        }
    
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "get_server_policy:521" );
        }
        return ret;
    }

    public void set_slot(int id, Any data)
       throws InvalidSlot {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "set_slot:531", Integer.toString(id), data );
        }

        // negative or out-of-range slot id
        if ((id < 0) || (id >= slotTable.length)) {
            // Rejects negative ids and ids at or past slotTable.length. With four slots, for
            // example, only ids 0 through 3 are accepted. No state check applies.
            throw new InvalidSlot();
        }

        // The given Any reference is stored directly in the slot table, and a later get_slot for
        // this id reads it back.
        slotTable[id] = data;
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "set_slot:541" );
        }
    }

    public boolean target_is_a(String id) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "target_is_a:549", id );
        }
        if (state != 9) {
            String err = "pi target_is_a invalid";
            throw new BAD_INV_ORDER(err, 1330446350,
                                    CompletionStatus.COMPLETED_NO);
        }

        boolean ret;
        // Same dispatch as target_most_derived_interface: Servant and ObjectImpl targets answer
        // through their own _is_a. With no target, only the generic CORBA Object repository id
        // matches.
        if (target != null) {
            if (target instanceof Servant) {
                Servant tgt = (Servant) target;
                ret = tgt._is_a(id); 
            } else {
                ObjectImpl objImpl = (ObjectImpl) target;
                ret = objImpl._is_a(id); 
            }
        } else {
            ret = id.equals("IDL:omg.org/CORBA/Object:1.0");
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "target_is_a:567", Boolean.toString(ret) );
        }
        return ret;
    }

    public void add_reply_service_context( ServiceContext sc, boolean overwrite ) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "add_reply_service_context:576", 
                "0x"+Integer.toHexString(sc.context_id)+","+sc.context_data+","+overwrite);
        }

        // service context holder object
        com.ibm.rmi.ServiceContext helperSC =
            new com.ibm.rmi.ServiceContext(sc.context_id, sc.context_data);

        // ret starts true, so without a response the outcome depends only on the local map.
        boolean ret = true;

        // store in the response if there is one, and also in this object
        if (response != null) {
            // The response is updated first. The local map is only touched when the response
            // accepted the context, and a refusal from either one ends in BAD_INV_ORDER with
            // COMPLETED_MAYBE.
            ret = response.setServiceContext(helperSC, overwrite);
        }

        if (ret) {
            // For example, adding id 5 twice with overwrite false: on the second call either the
            // response or replyCtx refuses the duplicate, ret becomes false and the exception
            // below is thrown.
            ret = setReplyServiceContext(helperSC, overwrite);
        }
        if (! ret) {
            String err = "pi server add_reply_service_context invalid";
            throw new BAD_INV_ORDER(err, 1330446351, 
                                    CompletionStatus.COMPLETED_MAYBE);
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "add_reply_service_context:598" );
        }
    }

    //===================================================================
    // Extended methods, not per spec.
    //===================================================================

    /**
     * Get the target as an object reference.
     */
    public org.omg.CORBA.Object getTarget() {
	
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "getTarget:609");
        }

	org.omg.CORBA.Object ret = null;
	// A Servant target is turned into a reference with _this_object. Any other target, including
	// null, is cast to org.omg.CORBA.Object, so a null target yields null.
	if (target instanceof Servant) {
	    // target Servant, use _this_object()
	    ret = ((Servant) target)._this_object();
	} else {
	    // target is already an object reference
	    ret = (org.omg.CORBA.Object) target;
	}

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "getTarget:620", (ret == null ? null : ret.getClass()) );
        }
	return ret;
    }
    
    /**
     * Get the RequestMessage associated with this request.
     */
    public RequestMessage getRequestMessage() {

	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L,this, "getRequestMessage:630");
	}

	// Returns the header given to the constructor, with no state check.
	RequestMessage ret = header;

	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.exit(4100L,this, "getRequestMessage:637");
	}

	return ret;
    }

    /**
     * Get the connection data associated with this request.
     */
    public Object getConnectionData() {

	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L,this, "getConnectionData:646");
	}

	Object ret = connData;

	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.exit(4100L,this, "getConnectionData:653", ret );
	}

	return ret;
    }

    /**
     * Check if this is a local in-proc request.
     */
    public boolean isLocal() {

	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L,this, "isLocal:662");
	}

	boolean ret = isLocal;

	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.exit(4100L,this, "isLocal:669", String.valueOf(ret) );
	}

	return ret;
    }

    /**
     * Get the designated service context.
     */
    public ServiceContext getRequestServiceContext(int id) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "getRequestServiceContext:678",
                "0x"+Integer.toHexString(id) );
        }

        ServiceContext ret = null;
	// Reads the context straight from the request with no state check, and copies its id and data
	// into a new IOP ServiceContext. null means the request has no context with this id.
	com.ibm.CORBA.iiop.ServiceContext sc = 
	    request.getServiceContext(id);

	if (sc != null) {
	    ret = new ServiceContext(sc.getId(), sc.getContextData());
	}

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "getRequestServiceContext:688" );
        }
	return ret;
    }

    /**
     * Get the designated service context.
     */
    public ServiceContext getReplyServiceContext(int id) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this, "getReplyServiceContext:697",
                "0x"+Integer.toHexString(id) );
        }

        ServiceContext ret = null;

        com.ibm.CORBA.iiop.ServiceContext sc = null;

        // Reply contexts are read only from the response, not from replyCtx. With no response the
        // result is null even after add_reply_service_context succeeded.
        if (response != null) {
            sc = response.getServiceContext(id);
        }
        if (sc != null) {
	    ret = new ServiceContext(sc.getId(), sc.getContextData());
	}

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this, "getReplyServiceContext:709" );
        }

	return ret;
    }

    /**
     * Get all reply contexts
     */
    public com.ibm.CORBA.iiop.ServiceContext[] getReplyServiceContextList() {
	// Returns the entries stored in replyCtx, typed as the iiop ServiceContext array. The result
	// is null when none were added.
	return getReplyServiceContexts();
    }

    /**
     * This method returns the system exception being sent.
     */
    public SystemException getSystemException() {
	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L,this, "getSystemException:724");
	}
        // Stricter than sending_exception: besides state 11, the current exception must itself be
        // a SystemException. A user exception is refused here even though sending_exception would
        // report it as UNKNOWN, and this check uses its own minor code.
        if ((state != 11) || !(exception instanceof SystemException)) {
            String err = "pi ExtendedServerRequestInfo.getSystemException invalid";
            throw new BAD_INV_ORDER(err, 1229123880,
                                    CompletionStatus.COMPLETED_NO);
        }

	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.exit(4100L,this, "getSystemException:735", exception.toString() );
	}
	return (SystemException) exception;
    }


    /**
     * For ServerRequestInfoImpl, this also resets the cached sending
     * system exception since exception has changed.
     */
   public void setException(Throwable e) {
      // Clearing the cache after the superclass takes the new exception keeps sending_exception in
      // step with it.
      super.setException(e);
      sentException = null;
   }


    // sets a reply service context that is not a duplicate, 
    // or overwrites an existing service context
    private boolean setReplyServiceContext(com.ibm.rmi.ServiceContext sc, boolean replace) {
	// The map is created on first use, so getReplyServiceContexts returns null until a context has
	// been stored.
	if (replyCtx == null) {
	    replyCtx = new HashMap();
	}

	boolean ret;
        Integer scID = new Integer(sc.getId());
	// A context is stored when replace is true or the id is new. For example, with id 5 already
	// present, replace false returns false and keeps the old entry, while replace true puts in the
	// new one.
	if (replace || !replyCtx.containsKey(scID)) {
	    ret = true;
	    replyCtx.put(scID, sc);
	} else {
	    ret = false;
	}
	return ret;
    }

    /**
     * Get all reply contexts in the request.
     */
    public com.ibm.rmi.ServiceContext[] getReplyServiceContexts() {
	if (replyCtx != null) {
	    // The array is sized to the map, so toArray fills it in place. Element order follows
	    // HashMap iteration and is not tied to insertion order.
	    com.ibm.rmi.ServiceContext[] array = new com.ibm.rmi.ServiceContext[replyCtx.size()];
	    return (com.ibm.rmi.ServiceContext[]) replyCtx.values().toArray(array);
	} else {
	    return null;
	}
    }

    /**
     * Helper method to write the system exception to an Any (also for ClientRequestInfoImpl)
     */
    static void insertSystemException(Any any, SystemException ex) {
        // The exception is marshalled into an output stream created from the Any, and the Any's
        // type is set to the matching system-exception TypeCode. The bytes are then read back
        // through read_value, so the Any holds the minor code and completion status under that
        // type.
        org.omg.CORBA.portable.OutputStream os = any.create_output_stream();

	// Need to write the minor and completion code to the any, and set
	// the type.
        TypeCode type = Utility.typeSystemException(ex);
        any.type(type);
        Utility.writeSystemException(ex, os);
        any.read_value(os.create_input_stream(), type);

    }


    // The CORBA 3 attributes of ServerRequestInfo: the POA path, the server and the ORB.
    public String[] adapter_name() {
        // The adapter id bytes are decoded as UTF-8 and split on "/", so "RootPOA/child" gives
        // {"RootPOA", "child"}. split drops trailing empty strings, and a leading "/" yields an
        // empty first element.
        return new String(request.getAdapterId(), java.nio.charset.StandardCharsets.UTF_8).split("/");
    }

    public String server_id() {
        // Requires orb to be the iiop ORB subclass, or the cast throws ClassCastException. The
        // transient server id is converted with String.valueOf.
        return String.valueOf(((com.ibm.CORBA.iiop.ORB) orb).getTransientServerId());
    }

    public String orb_id() {
        return "";
    }
}// class ServerRequestInfoImpl
