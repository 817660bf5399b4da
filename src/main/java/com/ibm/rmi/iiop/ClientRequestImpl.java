/*
 * Builds one GIOP request in its own output stream. The connection-bound constructor runs any
 * send-request interceptors, writes the request header and records where the argument body begins.
 * Callers then write arguments through the overridden write_ methods, and invoke() saves a copy of
 * the body and passes the stream to the connection. Failures during interceptors or marshalling
 * are stored instead of thrown: later writes are skipped, and throwCachedException() raises the
 * stored one. reInvoke(IOR) needs the body saved by an earlier invoke(); it rewrites the header
 * for the new target and appends that body for the next invoke(). The connectionless constructor
 * creates no RequestMessage, so every call that needs one throws INTERNAL.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.rmi.util.buffer.SequentialByteBuffer;
import com.ibm.rmi.util.buffer.SimpleByteBuffer;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.PortableInterceptor.ForwardRequest;

/**
* ClientRequestImpl wraps an output stream with RequestMessage operations.
*
* The stream write operations are wrapped so that client stream exceptions
* are cached and handed back to the caller later rather than thrown at
* marshal call time.
*/
public class ClientRequestImpl extends IIOPOutputStream implements ClientRequest
{
  /**
   * Only the three retry-count methods below read or change this counter; it starts at 0.
   */
  private int _retryCount = 0;
  private IOR _retryIOR = null;
  private long marshalStartTime;

  /*
   * Construct a ClientRequest
   */
  protected ClientRequestImpl(IOR ior, 
                              String operation,
                              boolean isOneway,
                              ServiceContext[] context,
                              int requestId,
                              Connection conn,
                              // The GIOP version
                              byte major,
                              byte minor,
                              byte streamFormatVersion,
                              org.omg.CORBA.Object target,
                              ClientDelegate del,
                              Request diiRequest,
                              short messageMode)
  {
    // The stream takes its ORB from the connection, so conn must be non-null here.
    super(conn.getORB(), conn);

    // Must set version, used to decide how version specific blocks should marshal. 
    setGIOPVersion(major, minor, true );

    // A zero or negative value leaves the stream format version the superclass set up.
    if ( streamFormatVersion > 0 )
    {
      // Only set the stream format version when a non-zero value is given.
      setStreamFormatVersion( streamFormatVersion );
    }

    if ( ORBRas.isTrcLogging ) { String d = "opName[" + operation  +"] RequestId[" + Integer.toString(requestId) + "]";
                                 ORBRas.orbTrcLogger.entry(4100L, this, "<init>:122", d); }
        
    this.cd = del;
    this.target = target;
    this.diiRequest = diiRequest;
    this.isOneway = isOneway;

    // A one-way request is built with no response expected, and invoke() then returns null instead
    // of a response.
    boolean rspExpected = !this.isOneway;
    request = new RequestMessage(context, requestId, rspExpected, ior, operation, 
                                 null, major, minor, messageMode);

    // Interceptors run before the header is written, so service contexts they set on the request
    // through setServiceContext are in the marshalled header. Anything they throw, including
    // ForwardRequest, is cached instead of propagated, which turns every later write into a no-op.
    InterceptorManager im = ((com.ibm.rmi.corba.ORB)orb).getInterceptorManager();
    if (im.haveClientInterceptors()) {
      interceptorInfo = im.createClientInfo(this, request, del, target, diiRequest, conn.getConnectionData(), false);
      try{
        im.iterateSendRequest(interceptorInfo);
      }catch(Throwable t){
        // Cache the exception; throwCachedException() hands it to the caller later.
        cacheException(t, "<init>");       
      }
    }

    // The message is attached before its header is written; reInvoke() later finds the same
    // RequestMessage through msg.
    setMessage(request);

    // This actually performs the marshalling for the header in this message.
    // Subsequent content added to this ClientRequest by the caller
    // layers additional data after this header.
    request.write(this);
    
    // Remember where the body starts so invoke() can keep a copy of it for reInvoke().
    bodyBeginPosition = byteBuf.getWritePosition();

    if ( ORBRas.isTrcLogging ) 
      ORBRas.orbTrcLogger.exit(4100L, this, "<init>:167");    
  }

  /**
   * A connectionless request gets no connection, no RequestMessage and no interceptor run. The
   * operation name, the one-way flag and the service contexts live in NoConnectionDetails. request
   * stays null, so each method guarded by checkClientRequestIntegrity throws INTERNAL.
   */
  public ClientRequestImpl(com.ibm.CORBA.iiop.ORB orb, String operation, boolean isOneway, boolean allowedFragmentation, org.omg.CORBA.Object target, com.ibm.CORBA.iiop.ClientDelegate cd) {
    super(orb, allowedFragmentation);
    noConnectionDetails = new NoConnectionDetails(operation, isOneway);

    if ( ORBRas.isTrcLogging ) { String d = "opName["   +
                                           operation   +"]"; 
                                 ORBRas.orbTrcLogger.entry(4100L, this, "<init>:200", d); }

    this.cd = cd;
    this.target = target;
    this.isOneway = isOneway;

    if ( ORBRas.isTrcLogging ) 
      ORBRas.orbTrcLogger.exit(4100L, this, "<init>:213"); 
  }


  /**
   * Only this getter and setter use the value; this class never reads it.
   */
  private Object requestEncap = null;
  public Object getRequestEncap() {
    return requestEncap;
  }

  public void setRequestEncap(Object requestEncap) {
    this.requestEncap = requestEncap;
  }

  //
  // Query methods on Client Request
  //
  public int getRequestId() {
    // On a connectionless request this throws INTERNAL with COMPLETED_NO instead of reading the
    // null request.
    checkClientRequestIntegrity("getRequestId");

    return request.getRequestId();
  }

  public boolean isOneWay() {
    return isOneway;
  }

  public boolean isConnectionless(){
    return noConnectionDetails != null;
  }

  public ServiceContext[] getServiceContextList() {
    // Unlike the guarded getters, the service-context and operation-name calls work for both
    // constructors by choosing NoConnectionDetails or the RequestMessage.
    return isConnectionless()
          ? noConnectionDetails.getServiceContextList()
          : request.getServiceContextList();
  }

  public ServiceContext getServiceContext(int id) {
    return isConnectionless()
          ? noConnectionDetails.getServiceContext(id)
          : request.getServiceContext(id);
  }

  public boolean setServiceContext(ServiceContext sc, boolean replace) {
    return isConnectionless()
          ? noConnectionDetails.setServiceContext(sc, replace)
          : request.setServiceContext(sc, replace);
  }

  public String getOperationName() {
    return isConnectionless()
          ? noConnectionDetails.getOperationName()
          : request.getOperation();
  }

  public byte[] getObjectKey() {
    checkClientRequestIntegrity("getObjectKey");

    return request.getObjectKeyObject().getBytes();
  }

  public ObjectKey getObjectKeyObject() {
    checkClientRequestIntegrity("getObjectKeyObject");

    return request.getObjectKeyObject();
  }

  public byte[] getAdapterId() {
    checkClientRequestIntegrity("getAdapterId");

    return request.getAdapterId();
  }

  public byte getGIOPMajor() {
    checkClientRequestIntegrity("getGIOPMajor");

    return request.getGIOPMajor();
  }

  public byte getGIOPMinor() {
    checkClientRequestIntegrity("getGIOPMinor");

    return request.getGIOPMinor();
  }

  /**
   * Set by the connection-bound constructor right after the header. The first invoke() uses it to
   * copy the body and then nulls it, so it marks nothing afterwards.
   */
  private ByteBuffer.Position bodyBeginPosition = null; // Used by invoke() and reInvoke().
  /**
   * The argument bytes that follow the header, copied once. reInvoke() appends them unchanged
   * after a freshly written header, so the caller does not marshal the arguments again.
   */
  private byte[] invokeData = null;

  // Transmit the request and possibly return a single shot ClientResponse.
  public ClientResponse invoke() {
    String traceDetail = null;
    if ( ORBRas.isTrcLogging ) { traceDetail = "invoke(isOneway=" + isOneway + ")";
                                 ORBRas.orbTrcLogger.entry(4100L, this, "invoke:336", traceDetail); }

    checkClientRequestIntegrity("invoke");

    SystemException ex = null;
    ClientResponse rsp = null;

    // Set before sending, so isMarshalComplete() reports true even if the send then fails.
    marshalComplete= true;

    try {
      // Only the first invoke() copies the body. After reInvoke() the buffer holds a new header
      // plus the same body, and bodyBeginPosition is already null, so the saved copy is reused.
      if (invokeData == null) {
        invokeData = byteBuf.toByteArrayFrom(bodyBeginPosition);
        bodyBeginPosition = null;
      }

      // The connection sends this stream; a one-way send returns null at once without a response.
      rsp = (ClientResponse)conn.send(this, isOneway);
      if (isOneway) {
        if ( ORBRas.isTrcLogging ) 
          ORBRas.orbTrcLogger.exit(4100L, this, "invoke:360", traceDetail); 
        return null;
      }
    } catch (SystemException se) {
      // A SystemException is not thrown. It is turned into a ClientResponseImpl that carries it,
      // after the request is cancelled. Other runtime exceptions and Errors cancel the request and
      // are rethrown.
      ex = se;
    } catch (RuntimeException re) { cancelRequest(); throw re;
    } catch (Error error) { cancelRequest(); throw error; }

    if (ex != null)
    {
        cancelRequest();
        if ( ORBRas.isTrcLogging ) 
           ORBRas.orbTrcLogger.exit(4100L, this, "invoke:386", traceDetail); 
        // The GIOP version in the error response is the version of this request's message.
        return new ClientResponseImpl(ex, getGIOPMajor(), getGIOPMinor());
    }

    if ( ORBRas.isTrcLogging ) 
       ORBRas.orbTrcLogger.exit(4100L, this, "invoke:367", traceDetail); 
    return rsp;
  }

  //
  // Rebuild the request against an alternate IOR. It is sent by the
  // subsequent invoke call.
  //
  public void reInvoke(IOR ior) {
    if ( ORBRas.isTrcLogging ) 
      ORBRas.orbTrcLogger.entry(4100L, this, "reInvoke:413", ior); 

    // 
    // Clear any previously saved exception so that the invocation
    // can start fresh.
    //
    clearException();

    // The cache is cleared before this check, so a connectionless call still loses any cached
    // exception before INTERNAL is thrown.
    checkClientRequestIntegrity("reInvoke");

    //
    // Destroy the current ByteBuf content. A new request is now to be created based on the data
    // in this method and the already marshalled data in the invokeData[].
    //
    Profile profile = (Profile)ior.getProfile();
    // msg is the RequestMessage attached in the constructor, the same object as request.
    RequestMessage rm = (RequestMessage)msg;

    // A connection for the new profile replaces conn, so later sends go to the new target. The
    // GIOP version is taken from the existing message and does not change.
    conn = ((ORB)orb).getTransportManager().get(profile, cd, getOperationName());

    byte major = rm.getGIOPMajor();
    byte minor = rm.getGIOPMinor();

    // The service contexts are replaced with the ones the new connection supplies for this IOR and
    // version. This happens before interceptors run, so they start from the new list and not the
    // old one.
    ServiceContext[] context = conn.getServiceContexts(ior, major, minor);
    rm.resetServiceContextList(context);

    InterceptorManager im = 
			((com.ibm.rmi.corba.ORB)orb).getInterceptorManager();
    // Interceptors run again for this attempt with the new connection's data; anything they throw
    // is cached as in the constructor.
    if (im.haveClientInterceptors()) {
      interceptorInfo = im.
        createClientInfo(this, request, cd, target, diiRequest, conn.getConnectionData(), false);
      try{
        im.iterateSendRequest(interceptorInfo);
      }catch(Throwable t){
        // Cache the exception; throwCachedException() hands it to the caller later.
        cacheException(t, "reInvoke");       
      }
    }

    // The header now names the new profile's object key; it is marshalled below.
    rm.setObjectKey(profile.getObjectKeyObject());
    
    // A SimpleByteBuffer is swapped for a new SequentialByteBuffer of the same size; any other
    // buffer is reset in place. Either way the old header and body are dropped.
    if (byteBuf instanceof SimpleByteBuffer) { 
      byteBuf = new SequentialByteBuffer(byteBuf.getSize());
    }
    else
      byteBuf.reset();
    rm.resetPositions();

    // This actually performs the marshalling for the header in this message.
    // Subsequent content added to this ClientRequest by the caller
    // layers additional data after this header.
    rm.write(this);

    // This needs invokeData from an earlier invoke(); an empty body appends nothing. For example,
    // a new header of 52 bytes (its length may differ from the old one because the key and
    // contexts changed) followed by a saved 100-byte body gives 152 bytes.
    if (invokeData.length > 0)
      byteBuf.write(invokeData, 0, invokeData.length);
      
    if ( ORBRas.isTrcLogging ) 
      ORBRas.orbTrcLogger.exit(4100L, this, "reInvoke:475"); 
  }

  /**
   * null for a connectionless request.
   */
  private RequestMessage request;
  protected boolean isOneway;
  private NoConnectionDetails noConnectionDetails = null;
  private ClientDelegate cd;
  private org.omg.CORBA.Object target;
  private Request diiRequest;
  /**
   * Set only when client interceptors exist, so getClientRequestInfo() returns null otherwise.
   */
  private ClientRequestInfoImpl interceptorInfo;
  private boolean marshalComplete = false;

  public ClientRequestInfoImpl getClientRequestInfo()
  {
   return interceptorInfo;
  }

  public boolean isMarshalComplete(){
    return marshalComplete;
  }

  //
  // Wrappers to call the super class operation and handle client stream exceptions.
  //
  public void write_boolean(boolean value)
    { if (noExceptionsYet()) 
        try { super.write_boolean(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_boolean"); } }

  /**
   * Every write wrapper follows the same pattern. Once any exception is cached, the write is
   * skipped silently, so the stream keeps whatever partial body it had. A failing write cancels
   * the request first and then caches the Throwable, which includes Errors, for
   * throwCachedException().
   */
  public void write_char(char value)
    { if (noExceptionsYet())
        try { super.write_char(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_char"); } }

  public void write_wchar(char value)
    { if (noExceptionsYet())
        try { super.write_wchar(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_wchar"); } }

  public void write_octet(byte value)
    { if (noExceptionsYet())
        try { super.write_octet(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_octet"); } }

  public void write_short(short value)
    { if (noExceptionsYet())
        try { super.write_short(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_short"); } }

  public void write_ushort(short value)
    { if (noExceptionsYet())
        try { super.write_ushort(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_ushort"); } }

  public void write_long(int value)
    { if (noExceptionsYet())
        try { super.write_long(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_long"); } }

  public void write_ulong(int value)
    { if (noExceptionsYet())
        try { super.write_ulong(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_ulong"); } }

  public void write_longlong(long value)
    { if (noExceptionsYet())
        try { super.write_longlong(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_longlong"); } }

  public void write_ulonglong(long value)
    { if (noExceptionsYet())
        try { super.write_ulonglong(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_ulonglong"); } }

  public void write_float(float value)
    { if (noExceptionsYet())
        try { super.write_float(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_float"); } }

  public void write_double(double value)
    { if (noExceptionsYet())
        try { super.write_double(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_double"); } }

  public void write_string(String value)
    { if (noExceptionsYet())
        try { super.write_string(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_string"); } }

  public void write_wstring(String value)
    { if (noExceptionsYet())
        try { super.write_wstring(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_wstring"); } }

  public void write_boolean_array(boolean[] array, int offset, int length)
    { if (noExceptionsYet())
        try { super.write_boolean_array(array, offset, length); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_boolean_array"); } }

  public void write_char_array(char[] array, int offset, int length)
    { if (noExceptionsYet())
        try { super.write_char_array(array, offset, length); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_char_array"); } }

  public void write_wchar_array(char[] array, int offset, int length)
    { if (noExceptionsYet())
        try { super.write_wchar_array(array, offset, length); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_wchar_array"); } }

  public void write_octet_array(byte[] array, int offset, int length)
    { if (noExceptionsYet())
        try { super.write_octet_array(array, offset, length); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_octet_array"); } }

  public void write_short_array(short[] array, int offset, int length)
    { if (noExceptionsYet())
        try { super.write_short_array(array, offset, length); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_short_array"); } }

  public void write_ushort_array(short[] array, int offset, int length)
    { if (noExceptionsYet())
        try { super.write_ushort_array(array, offset, length); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_ushort_array"); } }

  public void write_long_array(int[] array, int offset, int length)
    { if (noExceptionsYet())
        try { super.write_long_array(array, offset, length); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_long_array"); } }

  public void write_ulong_array(int[] array, int offset, int length)
    { if (noExceptionsYet())
        try { super.write_ulong_array(array, offset, length); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_ulong_array"); } }

  public void write_longlong_array(long[] array, int offset, int length)
    { if (noExceptionsYet())
        try { super.write_longlong_array(array, offset, length); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_longlong_array"); } }

  public void write_ulonglong_array(long[] array, int offset, int length)
    { if (noExceptionsYet())
        try { super.write_ulonglong_array(array, offset, length); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_ulonglong_array"); } }

  public void write_float_array(float[] array, int offset, int length)
    { if (noExceptionsYet())
        try { super.write_float_array(array, offset, length); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_float_array"); } }

  public void write_double_array(double[] array, int offset, int length)
    { if (noExceptionsYet())
        try { super.write_double_array(array, offset, length); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_double_array"); } }

  public void write_Object(org.omg.CORBA.Object value)
    { if (noExceptionsYet())
        try { super.write_Object(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_Object"); } }

  public void write_TypeCode(TypeCode tc)
    { if (noExceptionsYet())
        try { super.write_TypeCode(tc); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_TypeCode"); } }

  public void write_any(Any any)
    { if (noExceptionsYet())
        try { super.write_any(any); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_any"); } }

  public void writeAnyOpt(Object any )
    { if (noExceptionsYet())
        try { super.writeAnyOpt(any); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "writeAnyOpt"); } }

  public void write_Principal(Principal value)
    { if (noExceptionsYet())
        try { super.write_Principal(value); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_Principal"); } }

  //  RMI writes
  public void write_value( Serializable x )
    { if (noExceptionsYet())
        try { super.write_value(x); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_value"); } }

  /**
   * All three write_value overloads log their failures under the same name, write_value.
   */
  public void write_value(Serializable value,
                          BoxedValueHelper factory)
    { if (noExceptionsYet())
        try { super.write_value(value, factory); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_value"); } }

  public void write_value( Serializable value, Class clz )
    { if (noExceptionsYet())
        try { super.write_value(value, clz); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_value"); } }

   /**
    * Abstract-interface writes are cancelled and cached the same way as the primitive writes.
    */
   public void write_abstract_interface(java.lang.Object obj)
    { if (noExceptionsYet())
        try { super.write_abstract_interface(obj); } catch ( Throwable e ) {  cancelRequest(); cacheException(e, "write_abstract_interface"); } }

 
  //
  // Utilities
  //

  public int getRetryCount()
  {
    return _retryCount;
  }

  public int incRetryCount()
  {
    // Post-increment returns the count before it changes: starting from 0 this returns 0 and
    // leaves 1.
    return _retryCount++;
  }

  /**
   * Returns the value just set.
   */
  public int setRetryCount(int retryCount)
  {
    _retryCount = retryCount;
    return _retryCount;
  }

  /**
   * Only stored for callers; reInvoke() takes its IOR as an argument and does not read this field.
   */
  public void setRetryIOR(IOR ior)
  {
    _retryIOR = ior;
  }

  public IOR getRetryIOR()
  {
    return _retryIOR;
  }

 /**
  * Only stored and returned; nothing here measures time with it.
  */
 public void setMarshalStartTime(long time)
 {
   this.marshalStartTime = time;
 }

 public long getMarshalStartTime() { return marshalStartTime; }

  //
  // Check that a ClientRequest can support this operation call.
  // Throws a CORBA INTERNAL back to the client if it cannot.
  //
  private void checkClientRequestIntegrity(String methodName){
    // A request set up with noConnectionDetails cannot support this call.
    if(isConnectionless()){
      // COMPLETED_NO because the failing call stops before any request is sent.
      INTERNAL ex
        = new INTERNAL("ClientRequest has no connection details",
                                     1229125051, CompletionStatus.COMPLETED_NO);
      // Unlike the other trace calls here, this log call does not check ORBRas.isTrcLogging.
      ORBRas.orbTrcLogger.exception(4104L, this, methodName + ":988", ex);
      throw ex;
    }
  }

  //========== Support for client request exception interception mechanism. =============//

  /**
   * This cached exception is used as a place holder to hold the most
   * recent client request exception and signal it to the calling
   * stub layer through throwCachedException().
   */
  private Throwable cachedException = null;

  /**
   * Fragment send failures go into the same cache as marshalling failures, but this path does not
   * call cancelRequest().
   */
  void handleSendFragmentException(RuntimeException re, String methodName)
  {
    cacheException(re, methodName);
  }

  /**
   * Clear the cachedException field.
   */
  private void clearException(){

    // Clearing lets noExceptionsYet() return true again, so the write wrappers marshal once more.
    if(cachedException != null){
      if ( ORBRas.isTrcLogging ) 
        ORBRas.orbTrcLogger.trace(4112L, this, "clearException:1016", 
                                         "Clearing cached Exception: " + cachedException.getMessage());
      cachedException = null;
    }
  }


  /**
   * Cache the passed exception.  It will be used to signal
   * the processing stub of the exception.
   *
   * @param methodName - used for logging/tracing.
   */
  // A SystemException that is already cached is kept and not replaced
  // by later exceptions.
  private void cacheException(Throwable excep, String methodName){
    // A cached SystemException is kept and later exceptions are dropped. Any other cached
    // Throwable is replaced. For example, after an Error, a later MARSHAL replaces it; after a
    // MARSHAL, a later Error is only traced.
    if (cachedException != null && cachedException instanceof SystemException) {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this, methodName + ":1036",
                    "Not caching exception: " + excep.getMessage());
      }
    } else {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this, methodName + ":1045",
                    "Caching Exception: " + excep.getMessage());
      }
      // Only the latest non-SystemException is kept, so an earlier one is lost.
      cachedException = excep;
    }
  }


  /**
   * A true result lets the write wrappers go ahead; false makes every write a no-op.
   */
  private boolean noExceptionsYet(){
    return cachedException == null;
  }

  /**
   * Throws whatever is cached, which may be a ForwardRequest from an interceptor, and does not
   * clear it. The exception stays cached until reInvoke() clears it, so repeated calls throw it
   * again.
   */
  public void throwCachedException() throws ForwardRequest, Throwable {
    if(cachedException != null)
      throw cachedException;
  }


 
}
