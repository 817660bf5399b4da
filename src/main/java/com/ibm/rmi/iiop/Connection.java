package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.org.omg.SendingContext.CodeBaseHelper;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

public class Connection implements CDRConnection, PartnerVersion, ORBConnection
{
    private static final String thisClassName = "com.ibm.rmi.iiop.Connection";

    //Connection states
    private static final int OPENING = 1;
    private static final int ESTABLISHED = 2;
    private static final int CLOSE_SENT = 3;
    private static final int CLOSE_RECVD = 4;
    private static final int ABORT = 5;
    private static final int FAILING = 6;
    private static final int CLOSED = 7;

    //Objects for fragmented transfers
    private static final Object END_FRAG = new Object();
    private static final Object CANCEL_REQUEST = new Object();

    //Reasons for purging the calls of this connection.
    //CONN_ABORT: the connection failed, outstanding calls may have completed
    public static final int CONN_ABORT = 1;
    //CONN_REBIND: the connection was closed in an orderly way, outstanding calls did not complete
    public static final int CONN_REBIND = 2;

    //Used to determine oldest idle connection
    private static long globalTimeCounter = 0;

    private final ORB orb;
    protected ServerGIOP server;

    //Used for connection cleanup
    protected long timeStamp = 0;
    protected boolean isServer = false;

    //Queues of pending fragments, keyed by request id.  A queue holds the
    //fragment streams of a transmission and END_FRAG after the last one.
    //If the transmission ends abnormally, an exception, an exception id or
    //CANCEL_REQUEST is put at the head of the queue.
    private final Hashtable fragments = new Hashtable();

    //Remembers all outstanding requests on this connection and lets us correlate
    //Replies to Requests.  These are OutCallDesc objects.
    private final Hashtable out_calls = new Hashtable();

    //Number of concurrent invocations received over this connection
    protected int requestCount = 0;

    //Version numbers
    private byte GIOPMajor = 1;
    private byte GIOPMinor = 0;
    private boolean firstMessage = true;

    private boolean newConnection = true; //True until the connection is first used

    //Whether the initial request and reply contexts have already been sent
    private boolean postInitialRequestContexts = false;
    private boolean postInitialReplyContexts = false;

    //Used for code set negotiation
    private int tcsChar = 0;
    private int tcsWChar = 0;
    private Object lockCharCodeSet = new Object();

    //Connection level ServiceContexts
    private IOR codeBaseServerIOR = null;
    private IOR oldCodeBaseServerIOR = null; //used to verify creation of fvd code base
    private Object lockCodeBaseServerIOR = new Object();

    private String connectionString = null;

    //Flags and Streams for reading input
    private int state;
    private ServiceContext[] requestContexts = null;
    private ServiceContext[] replyContexts = null;
    private ServiceContext[] connectionContexts = null;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    // indicate VersionId has been sent for this connection or not
    protected boolean versionIdSent = false;

    //Buffers and variables required for reading input
    byte buf[];
    private int startMsgOffset = 0;
    private int endDataOffset = 0;
    private int bytesAlreadyRead = 0;
    private int bufferSize = 2048;
    private int halfBufferSize = bufferSize / 2;

    //Timeouts and associated variables
    private final int requestTimeout;
    private final int locateTimeout;
    private final int fragTimeout;
    private final boolean finiteFragTimeout;
    private final boolean allowUserInterrupt;

    //TransportConnection for parms, etc
    private TransportConnection transportConnection = null;

    //PMI
    private PMIPlugin pmiServer;

    //LSD
    private LSDPlugin lsdPlugin;

    //Addressing disposition
    private short addressingDisposition = 0;
    private Object lockAddrDisp = new Object();

    //Cache of code base stubs, keyed by IOR
    private static Hashtable cbs = new Hashtable();

    //GIOP and ORB versions
    private short partnerMajor = -1;
    private short partnerMinor = -1;
    private short partnerExtended = -1;
    private byte streamFormatVersion = 0;

    //Synchronization object during negotiation of initial Request/Reply contexts
    private final Object replyContextsLock = new Object();

    //Flag indicating whether code set negotiation is complete
    private boolean codeSetNegotiationCompleted = false;

    //Flag indicating if the connection is being processed
    private boolean processingInput = false;

    //Key used to put this Connection back into the Connection Cache
    private ConnectionKey connKey;

    /**
     * @see ORBConnection
     */
    public ORB getORB()
    {
        return orb;
    }

    /**
     * @see ORBConnection
     */
    public IOR locate(int reqId, IOR ior, byte majorVersion, byte minorVersion, short addressingDisposition)
    {
        return _locate(reqId, ior, majorVersion, minorVersion, addressingDisposition, 0);
    }

    /*
    *  Internal version of locate.  The retries count keeps us from
    *  retrying indefinitely if the server keeps asking for another
    *  addressing mode.
    */
    private IOR _locate(int reqId, IOR ior, byte majorVersion, byte minorVersion, short addressingDisposition, int retries)
    {
        LocateRequestMessage msg =
            new LocateRequestMessage(reqId, ior, majorVersion, minorVersion, addressingDisposition);

        IIOPOutputStream out = (IIOPOutputStream) orb.newOutputStream(this, majorVersion, minorVersion);
        msg.write(out);
        out.setMessage(msg);
        IIOPInputStream in = send(out, false);
        LocateReplyMessage reply = (LocateReplyMessage) in.getMessage();
        // Status 3 is not handled here and falls to the default INTERNAL.
        switch (reply.getLocateReplyStatus())
        {
            case 0 : // UNKNOWN_OBJECT
                throw new OBJECT_NOT_EXIST(
                    "LocateRequest " + reqId + " received LocateReply.UNKNOWN_OBJECT",
                    1229126657,
                    CompletionStatus.COMPLETED_NO);
            case 1 : // OBJECT_HERE
                // null means the object is at the target that was asked, and no other IOR is
                // needed.
                return null;
            case 2 : // OBJECT_FORWARD
                com.ibm.rmi.IOR betterIOR = new com.ibm.rmi.IOR(orb);
                betterIOR.read(in);
                return (IOR) betterIOR;
            case 4 : // system exception
                throw reply.getSystemException();
            case 5 : // LOC_NEEDS_ADDRESSING_MODE
                short modeToUse = reply.getAddressingDisposition();
                // The request is resent once with the disposition the server asked for. A second
                // request for another mode gives INTERNAL instead of looping.
                if (retries > 0)
                {
                    throw new INTERNAL(
                        "LocateRequest " + reqId + " received LocateReply.LOC_NEEDS_ADDRESSING_MODE twice",
                        1229125049,
                        CompletionStatus.COMPLETED_NO
                    );
                }
                else
                {
                    return _locate(reqId, ior, majorVersion, minorVersion, modeToUse, ++retries);
                }
            default :
                throw new INTERNAL(
                    "LocateRequest " + reqId + " received unknown LocateReply status: " + reply.getLocateReplyStatus(),
                    1229124997,
                    CompletionStatus.COMPLETED_NO
                );
        }
    }

    // ------------------------------------------------------------------
    // Methods implementing ORBConnection interface
    // ------------------------------------------------------------------

    //Assign a new time stamp
    public void updateTimeStamp()
    {
       // The global counter is shared by all connections, so lock the class
       synchronized (Connection.class) {
           // The counter rises by one on each update across all connections. Timestamps are
           // therefore distinct and ordered by use, not by clock time.
           timeStamp = globalTimeCounter++;
       }
    }

    //TimeStamp comparison.  Note 'stale' means 'less useful'/'less recently used'
    //and not out of date.
    public boolean isMoreStaleThan(ORBConnection other)
    {
        // A null other counts as fresher, so this connection is the staler one. other must be a
        // Connection, because of the cast.
        if (other == null)
            return true;
        else if (timeStamp < ((Connection) other).timeStamp)
            return true;
        else
            return false;
    }

    //The port number of the local endpoint of this Connection.
    public int localPort()
    {
        return transportConnection.getLocalPort();
    }

    //The host name or ip address of the local endpoint of this Connection.
    public String localHost()
    {
        return transportConnection.getLocalHost();
    }

    /*
    * ---------------------------------------------------------------
    * Methods used by the ORBRuntime and its related classes
    * ---------------------------------------------------------------
    */

    //Change connection state and notify waiting threads
    private synchronized void setState(int newState)
    {
        state = newState;
        notifyAll();
    }

    //Wait for the connection state to change from the specified state.
    private synchronized void waitForStateChange(int priorState)
    {
        // Interrupts are ignored. The thread waits until some setState call changes the state away
        // from priorState.
        while (state == priorState)
        {
            try
            {
                wait();
            }
            catch (InterruptedException ie)
            {
            }
        }
    }

    public void pmiInit()
    {
        if (orb != null)
            pmiServer = orb.getPMIServer();
    }

    public void lsdInit()
    {
        if (orb != null)
            lsdPlugin = orb.getLSDPlugin();
    }

    public Connection(ORB orb, ServerGIOP server, boolean isServer)
    {
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4132L, this, "<init>:570");

        this.orb = orb;
        this.server = server;

        // Each message read uses at most half of the buffer, unless it is a large message that
        // still fits in the buffer. With the 2048 default the half is 1024 bytes.
        bufferSize = orb.getBufferSize();
        halfBufferSize = bufferSize / 2;
        buf = new byte[bufferSize];

        requestTimeout = orb.getRequestTimeout();
        locateTimeout = orb.getLocateRequestTimeout();
        fragTimeout = orb.getFragmentTimeout();
        // A fragment timeout of 0 means fragments are waited for with no limit.
        finiteFragTimeout = (0 != fragTimeout);
        allowUserInterrupt = orb.getAllowUserInterrupt();

        addressingDisposition = orb.getAddressingDisposition();

        if (isServer)
            this.isServer = true;

        // Until setStreams moves it to ESTABLISHED, checkEstablished and isClosed block.
        state = OPENING;

        pmiInit();
        lsdInit();
        updateTimeStamp();

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "<init>:607");
    }


    /*
    * ---------------------------------------------------------------
    * Methods implementing PartnerVersion
    * ---------------------------------------------------------------
    */

    public void setPartnerVersion(short maj, short min, short extended)
    {
        // The first version set wins. The check is repeated under the lock, so two first calls
        // cannot both set it.
        if (partnerMajor == -1)
        {
            synchronized (this)
            {
                if (partnerMajor == -1)
                {
                    partnerMajor = maj;
                    partnerMinor = min;
                    partnerExtended = extended;

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(
                        4112L,
                        this,
                        "setPartnerVersion:622",
                        "partnerVersion set to 0x"
                        + Integer.toHexString(partnerMajor)
                        + ":"
                        + partnerMinor
                        + ":"
                        + Integer.toHexString(partnerExtended));
                    return;
                }
            }
        }

        //Update of the partner version -- a conflict is only traced
        if ((partnerMajor != maj ||
            partnerMinor != min ||
            partnerExtended != extended))
        {
            // Later values that differ are always traced, not only when trace logging is on, and
            // they never replace the stored version.
            ORBRas.orbTrcLogger.trace(
                4112L,
                this,
                "setPartnerVersion:636",
                "PartnerVersion conflict: received 0x"
                + Integer.toHexString(maj)
                + ":"
                + min
                + ":"
                + Integer.toHexString(extended)
                + ". Already set to 0x"
                + Integer.toHexString(partnerMajor)
                + ":"
                + partnerMinor
                + ":"
                + Integer.toHexString(partnerExtended));
        }
    }

    public short getPartnerMajor()
    {
        // The lock is taken only while the version is unset, so reads that race with
        // setPartnerVersion see a complete value.
        if (partnerMajor == -1)
        {
            synchronized (this)
            {
                return partnerMajor;
            }
        }
        else 
        	return partnerMajor;
    }

    public short getPartnerMinor()
    {
        if (partnerMajor == -1)
        {
            synchronized (this)
            {
                return partnerMinor;
            }
        }
        else 
        	return partnerMinor;
    }

    public short getPartnerExtended()
    {
        if (partnerMajor == -1)
        {
            synchronized (this)
            {
                return partnerExtended;
            }
        }
        else
        {
        	return partnerExtended;
        }

    }

    public byte getStreamFormatVersion()
    {
        return streamFormatVersion;
    }

    public void setStreamFormatVersion(byte streamFormatVersion)
    {
        // 0 means not yet set. The first non-zero value is kept, and later different values are
        // only traced.
        if (this.streamFormatVersion == 0)
        {
            this.streamFormatVersion = streamFormatVersion;

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(
                    4112L,
                    this,
                    "setStreamFormatVersion:701",
                    "streamFormatVersion=" + streamFormatVersion);
        }
        else if (this.streamFormatVersion != streamFormatVersion)
        {
            ORBRas.orbTrcLogger.trace(
                4112L,
                this,
                "setStreamFormatVersion:707",
                "StreamFormatVersion conflict: received="
                + streamFormatVersion
                + ", already set="
                + this.streamFormatVersion);
        }
    }

    /**
     * Method getServiceContexts
     * Return set of ServiceContexts based on the state of the Connection.
     * <p>
     * The connectionContexts are returned until the initial request contexts
     * have been sent.  After that, the connectionContexts are returned if the
     * ORB always sends connection contexts, a reduced list if the partner does
     * not cache request contexts, and an empty list otherwise.
     * 
     * @return a ServiceContext[]
     */
    public final synchronized ServiceContext[] getServiceContexts(IOR targetIOR, byte major, byte minor)
    {
        final String methodName = "getServiceContexts";
        boolean createServiceContextList = false;
        ArrayList serviceContextList = null;
        boolean codeSetsTurned = false;

        // A bootstrap target gets only the partner context and changes none of the negotiation
        // state.
        if (targetIOR.isBootstrap())
        {
            return new ServiceContext[] { orb.getPartnerServiceCtx()};
        }

        //Negotiate the code sets once and send the result in a code set
        //service context
        if (!codeSetNegotiationCompleted)
        {
            CodeSetComponentInfo serverCSI = (CodeSetComponentInfo) targetIOR.getCodeSetComponentInfo();
            // Negotiation is skipped while the target IOR has no code set component. It is tried
            // again with the next target that has one.
            if (serverCSI != null)
            {
                CodeSetComponentInfo.CodeSetContext csc =
                    orb.getCodeSetComponentInfo().negotiate(serverCSI);
                if (csc == null) // no common code set: send the defaults rather than nothing
                    csc = new CodeSetComponentInfo.CodeSetContext(CodeSetComponentInfo.ISO_8859_1, CodeSetComponentInfo.UTF_16);
                if (csc != null)
                {
                    setCodeSets(csc.char_data, csc.wchar_data);
                }
                com.ibm.CORBA.iiop.CDROutputStream out = orb.newOutputStream();
                out.putEndian();
                csc.write(out);
                serviceContextList = new ArrayList();
                serviceContextList.add(com.ibm.CORBA.iiop.ORB.createServiceContext(1, out.toByteArray()));
                out.releaseBuffer();
                // Negotiation happens at most once per connection. Its code set context (id 1)
                // starts the list, so it is sent before the other contexts.
                codeSetNegotiationCompleted = true;
                codeSetsTurned = true;

                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(
                        8208L,
                        this,
                        methodName + ":771",
                        "CodeSet Negotiation Completed");
            }
        }

        // First time through we send a ServiceContext list.
        // Initial ServiceContext list is stored in connectionContexts.
        if (connectionContexts == null)
        {
            // The first call builds the connection contexts: the partner context, the stream
            // format version for GIOP 1.2 only, and the codebase servant (id 6) when the ORB
            // supports it.
            if (serviceContextList == null)
            {
                serviceContextList = new ArrayList();
            }
            // Set connectionContexts
            serviceContextList.add(orb.getPartnerServiceCtx());

            if (major == 1 && minor == 2)
            {
                serviceContextList.add(orb.getStreamFormatVersionCtx());
            }

            if (orb.getCbSupported())
            {
                IIOPOutputStream out = (IIOPOutputStream) orb.newOutputStream(this);
                out.putEndian();
                out.write_Object(orb.getCodeBaseServant(this));
                serviceContextList.add(
                    com.ibm.CORBA.iiop.ORB.createServiceContext(6, out.toByteArray()));
                out.releaseBuffer();
            }
            createServiceContextList = true;
        }
        //If the code sets just turned, the code set context is added
        //to the existing connectionContexts.
        else if (codeSetsTurned)
        {
            //Add the service contexts to the list
            for (int ii = 0; ii < connectionContexts.length; ii++)
            {
                // When negotiation completes after connectionContexts were first sent, the old
                // contexts are appended after the new code set context.
                serviceContextList.add(connectionContexts[ii]);
            }
            createServiceContextList = true;
        }

        if (createServiceContextList)
        {
            connectionContexts =
                (ServiceContext[]) serviceContextList.toArray(
                    new ServiceContext[serviceContextList.size()]);
            // A new connection context list restarts the initial phase, so it is sent again until
            // setPostInitialRequestContexts is called.
            postInitialRequestContexts = false;
            requestContexts = null;
        }

        if (!isPostInitialRequestContexts())
        {
            return connectionContexts;
        }
        else
        {
            if (requestContexts == null)
            {
                // After the initial phase the contexts depend on the ORB and the partner. The full
                // list is used when the ORB always sends connection contexts. A partner that does
                // not cache request contexts gets the partner and stream format contexts on each
                // request. Otherwise an empty array is sent.
                if (orb.alwaysSendConnectionContexts())
                {
                    requestContexts = connectionContexts;
                }
                else if (!PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended))
                {
                    ArrayList requestContextList = new ArrayList();
                    requestContextList.add(orb.getPartnerServiceCtx());
                    if (major == 1 && minor == 2)
                    {
                        requestContextList.add(orb.getStreamFormatVersionCtx());
                    }
                    requestContexts =
                        (ServiceContext[]) requestContextList.toArray(
                            new ServiceContext[requestContextList.size()]);
                }
                else
                {
                    requestContexts = new ServiceContext[0];
                }
            }
        }
        return requestContexts;
    }

    /**
     * Method getServiceContextReplyList
     * 
     * Return an array of ServiceContexts for the reply message.
     * The amount of information that gets sent here varies based on the 
     * flags orb.alwaysSendConnectionContexts().  
     * @return a ServiceContext[]
     */
    public final ServiceContext[] getServiceContextReplyList()
    {
        // If always send service contexts is set, we always have connection contexts
        // otherwise, only the replies before the initial contexts were sent get them
        if ((!orb.alwaysSendConnectionContexts()) && isPostInitialReplyContexts())
        {
            // After the initial reply contexts, null is returned unless the ORB always sends
            // connection contexts.
            return null;
        }

        synchronized (replyContextsLock)
        {
            // The reply contexts are built once under replyContextsLock and hold either the
            // codebase context alone or nothing.
            if (replyContexts == null)
            {
                //We will send connectionContexts with first reply
                if (orb.getCbSupported())
                {
                    replyContexts = new ServiceContext[1];
                    IIOPOutputStream out = (IIOPOutputStream) orb.newOutputStream(this);
                    out.putEndian();
                    out.write_Object(orb.getCodeBaseServant(this));
                    replyContexts[0] =
                        com.ibm.CORBA.iiop.ORB.createServiceContext(6, out.toByteArray());
                    out.releaseBuffer();
                }
                else
                {
                    replyContexts = new ServiceContext[0];
                }
            }
        }
        return replyContexts;
    }

    /*
     * ---------------------------------------------------------------
     * Methods needed for dispatching in the server
     * ---------------------------------------------------------------
     */

    public void setAddressingDisposition(short addrDisp)
    {
        synchronized (lockAddrDisp)
        {
            addressingDisposition = addrDisp;
        }
    }

    public short getAddressingDisposition()
    {
        synchronized (lockAddrDisp)
        {
            return addressingDisposition;
        }
    }

    public boolean isPostInitialRequestContexts()
    {
        return postInitialRequestContexts;
    }

    public boolean isPostInitialReplyContexts()
    {
        return postInitialReplyContexts;
    }

    public void setPostInitialRequestContexts()
    {
        postInitialRequestContexts = true;
    }

    public void setPostInitialReplyContexts()
    {
        postInitialReplyContexts = true;
    }

    /**
     * codebase must not be null. When the partner uses the same connection for callbacks, this
     * connection is stored in the codebase profile so callbacks reuse it. cleanUp clears it again.
     */
    public void setCodeBaseRef(IOR codebase)
    {
        synchronized (lockCodeBaseServerIOR)
        {
            codeBaseServerIOR = codebase;

            // Now, also add "this" Connection to the profile of the codebase IOR
            // when the partner uses the same connection for callbacks.
            Profile p = codeBaseServerIOR.getProfile();

            if (p instanceof com.ibm.rmi.Profile)
            {
                if (PartnerVersionUtil.useSameConnectionForCallbacks(codebase.getPartnerExtended()))
                {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(
                            8208L,
                            this,
                            "setCodeBaseRef:973",
                            "Adding Connection to codebase IOR profile");

                    ((com.ibm.rmi.Profile) p).setConnection(this);
                }
            }
        }
    }

    public IOR getCodeBaseRef()
    {
        synchronized (lockCodeBaseServerIOR)
        {
            return codeBaseServerIOR;
        }
    }

    public void setCodeSets(int charEncSet, int wcharEncSet)
    {
        synchronized (lockCharCodeSet)
        {
            tcsChar = charEncSet;
            tcsWChar = wcharEncSet;
        }
    }

    public int getCharCodeSet()
    {
        synchronized (lockCharCodeSet)
        {
            return tcsChar;
        }
    }

    public int getWCharCodeSet()
    {
        synchronized (lockCharCodeSet)
        {
            return tcsWChar;
        }
    }

    
    // to get FVDCodeBaseDelegate .
    private FVDCodeBaseDelegate cbd = null;
    
    public CodeBase getFVDCodeBase()
    {

        synchronized (lockCodeBaseServerIOR)
        {
            // The reference is compared by identity, so setting any new IOR object, even an equal
            // one, creates a new delegate.
            if ((cbd == null) || (oldCodeBaseServerIOR != codeBaseServerIOR))
            {
                cbd = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, codeBaseServerIOR);
                oldCodeBaseServerIOR = codeBaseServerIOR;
            } 
        }
        return cbd;
    }

    
    public InputStream getInputStream()
    {
        return inputStream;
    }

    public ServerGIOP getServerGIOP()
    {
        return server;
    }

    /**
     * Method isVersionIdSent.
     * @return boolean
     */
    public boolean isVersionIdSent()
    {
        return versionIdSent;
    }

    /**
     * Method setVersionIdSent.
     */
    
    public void setVersionIdSent()
    {
        versionIdSent = true;
    }

    /*
     * ---------------------------------------------------------------
     * Methods implementing the Connection
     * ---------------------------------------------------------------
     */

    //Create an InputStream from the connection and return it
    public IIOPInputStream createInputStream() throws Exception
    {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "createInputStream:1081");

        IIOPInputStream value = null;
        // Bytes already sitting in buf from startMsgOffset on. An earlier read that went past a
        // short message leaves part or all of the next message here. A GIOP header is 12 bytes, so
        // fewer than that forces a read before the message can be parsed.
        bytesAlreadyRead = endDataOffset - startMsgOffset;
        byte[] newlyAllocBuf = null;

        // Read the header if it hasn't already been read
        if (bytesAlreadyRead < 12)
        {
            // We don't have a complete header, so see if our
            // buffer is getting full
            if (endDataOffset > (0.8 * halfBufferSize))
            {
                // The data has moved past 80% of the half buffer,
                // so move what we have to the start of a fresh buffer
                byte[] oldBuf = buf;

                // Once the data has passed 80% of the half buffer (819 of 1024 bytes with the 2048
                // default), the partial header is copied to the start of a fresh buffer. Say
                // startMsgOffset is 896 and endDataOffset is 900: the 4 header bytes move to
                // offsets 0..3 and endDataOffset becomes 4. The header read that follows needs 12
                // - bytesAlreadyRead bytes and accepts up to halfBufferSize - endDataOffset bytes.
                buf = new byte[bufferSize];
                System.arraycopy(oldBuf, startMsgOffset, buf, 0, bytesAlreadyRead);
                endDataOffset = startMsgOffset = 0;
                endDataOffset += bytesAlreadyRead;
            }

            //Fill the buffer
            readMoreData(buf, endDataOffset, 12 - bytesAlreadyRead, halfBufferSize - endDataOffset);
        }

        // Now we have the header, try to create a message.
        Message msg;
        try
        {
            msg = Message.createMessage(buf, startMsgOffset);
            // A minor version above the ORB's maximum is answered with a MessageError that carries
            // that maximum, and the GIOPVersionException is then rethrown to the reader.
            if (msg.getGIOPMinor() > orb.getMaxGIOPMinor())
            {
                throw new GIOPVersionException(msg.getGIOPMajor() + "." + msg.getGIOPMinor());
            }
        }
        catch (GIOPVersionException e)
        {
            // If we see a version that we can't handle, send a
            // MessageError and throw the exception up to the caller
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(
                    8208L,
                    this,
                    "createInputStream:1122",
                    e.toString());

            IIOPOutputStream errMsg = new IIOPOutputStream(orb, this);
            Message error_msg = new MessageErrorMessage((byte) 1, orb.getMaxGIOPMinor());
            errMsg.setMessage(error_msg);
            error_msg.write(errMsg);
            send(errMsg, true);
            throw e;
        }

        // If we've got a valid message, create a stream and message
        int msgSize = msg.getSize();
        // A size below the 12-byte header cannot describe a message and ends reading with an
        // IOException.
        if (msgSize < 12)
        {
            throw new IOException("Bad GIOP message size: " + msgSize);
        }
        // The version of the first message received is kept for the whole connection.
        // sendCloseConnection uses it, and it stays at 1.0 until a message arrives.
        if (firstMessage)
        {
            GIOPMajor = msg.getGIOPMajor();
            GIOPMinor = msg.getGIOPMinor();
            firstMessage = false;
        }
        // The long sum keeps a huge declared size from wrapping: startMsgOffset 1000 plus msgSize
        // Integer.MAX_VALUE would go negative in int arithmetic and wrongly pass as fitting. A
        // message that does not fit gets its own buffer of min(msgSize, max(bufferSize,
        // bytesAlreadyRead)) bytes. For example, msgSize 100000, bufferSize 2048 and 600 bytes
        // read give 2048 bytes to start with, so memory follows the data that actually arrives
        // rather than the size in the header.
        if ((long) startMsgOffset + msgSize > buf.length)
        {
            //The message won't fit, allocate a new buffer for it; the buffer
            //grows as the data of the message arrives
            newlyAllocBuf = new byte[Math.min(msgSize, Math.max(bufferSize, bytesAlreadyRead))];
            System.arraycopy(buf, startMsgOffset, newlyAllocBuf, 0, bytesAlreadyRead);
        }
        if (msgSize > bytesAlreadyRead)
        {
            // When the existing buffer is used, a message ending past 80% of the half buffer reads
            // only its own remaining bytes. A smaller one reads up to the half-buffer mark. For
            // example, a 300-byte message at offset 0 may pull in up to 1024 bytes, and so the
            // following messages too, which saves reads on small traffic.
            int maxWant = 0;
            if (newlyAllocBuf == null)
            {
                // we're gonna use the existing buf
                if ((startMsgOffset + msgSize) > (0.8 * halfBufferSize))
                {
                    // Read only what this message still needs
                    maxWant = msgSize - bytesAlreadyRead;
                }
                else
                {
                    // otherwise read as much as fits in the half buffer, 
                    // so small messages don't cost a bunch of reads
                    maxWant = halfBufferSize - endDataOffset;
                }
                readMoreData(buf, endDataOffset, msgSize - bytesAlreadyRead, maxWant);
            }
            else
            {
                newlyAllocBuf = readMessageData(newlyAllocBuf, msgSize);
            }
        }

        if (newlyAllocBuf == null)
        {
            // if newly allocated buf is not being used then its data is
            // present in the old buffer
            value = createStreamObject(buf, startMsgOffset, msg);
            // The next message starts right after this one. Any bytes already read past it are
            // found on the next call through endDataOffset - startMsgOffset.
            startMsgOffset += msgSize;
        }
        else
        {
            value = createStreamObject(newlyAllocBuf, 0, msg);
            // The bytes copied into newlyAllocBuf are dropped from the shared buffer by moving
            // endDataOffset back to startMsgOffset. readMessageData never advanced endDataOffset.
            endDataOffset = startMsgOffset;
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "createInputStream:1190");

        return value;
    }

    // Reads the rest of a message into msgBuf, which already holds
    // bytesAlreadyRead bytes, enlarging it as the data arrives
    private byte[] readMessageData(byte[] msgBuf, int msgSize) throws IOException
    {
        // Starts after the bytesAlreadyRead bytes copied from the shared buffer. It reads into
        // msgBuf and leaves endDataOffset alone, because buffer != buf in readMoreData.
        int filled = bytesAlreadyRead;
        while (filled < msgSize)
        {
            if (filled == msgBuf.length)
            {
                // The buffer doubles but never beyond msgSize, so 2048 grows to 4096, 8192 and on
                // to 65536, then to exactly 100000. The long arithmetic keeps the doubling from
                // overflowing for buffers above 1 GB.
                byte[] larger = new byte[(int) Math.min((long) msgBuf.length * 2, (long) msgSize)];
                System.arraycopy(msgBuf, 0, larger, 0, filled);
                msgBuf = larger;
            }
            int chunk = msgBuf.length - filled;
            // minBytes equals maxBytes here, so each call fills the whole free tail of msgBuf and
            // nothing beyond msgSize is read. That tail never exceeds msgSize because of the cap
            // above.
            readMoreData(msgBuf, filled, chunk, chunk);
            filled += chunk;
        }
        return msgBuf;
    }

    private IIOPInputStream createStreamObject(byte buf[], int pos, Message msg) throws Exception
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "createStreamObject:1205");

        switch (msg.getType())
        {
            case 0 : // Request
                {
                    // If we're a request, we need to make a ServerRequestImpl
                    // Set the orb on the message first
                    ((RequestMessage) msg).setOrb(orb);
                    ServerRequestImpl value = new ServerRequestImpl(this, buf, (RequestMessage) msg, pos);
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1220");
                    return value;
                }
                
            case 1 : // Reply
                {
                    ClientResponseImpl value = new ClientResponseImpl(this, buf, (ReplyMessage) msg, pos);
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1231");
                    return value;
                }
                
            case 2 : // CancelRequest
            case 4 : // LocateReply
            case 5 : // CloseConnection
            case 6 : // MessageError
            case 7 : // Fragment
                {
                    IIOPInputStream value = new IIOPInputStream(this, buf, msg, pos);
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1249");
                    return value;
                }

            case 3 : // LocateRequest
                {
                    ((LocateRequestMessage) msg).setOrb(orb);
                    IIOPInputStream value = new IIOPInputStream(this, buf, msg, pos);
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1249");
                    return value;
                }

            default :
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1258");

                // Bad GIOP message type
                throw new INTERNAL(
                    "Bad GIOP message type:0x" + Integer.toHexString(msg.getType()),
                    1229125000,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    // Do an actual read on the connection to get more data
    //The semantics state that minBytes were minimally required, but
    //maxBytes were available for use if needed.
    private void readMoreData(byte[] buffer, int offset, int minBytes, int maxBytes) throws IOException
    {
        int totalBytesRead = 0;

        // Reads until at least minBytes have arrived. Each read asks for up to maxBytes minus what
        // is already in, so one call may return more than minBytes and never more than maxBytes.
        readLoop:
        while (totalBytesRead < maxBytes)
        {
            int socketFailureCount = 0; // # times we try to read from socket, and get SocketExcp.
            int interruptedBytes = 0; // bytes transferred before read timeouts
            while (true)
            {
                int bytesRead;
                try
                {
                    // Bytes moved before an InterruptedIOException are kept in interruptedBytes.
                    // The retry reads in after them, and they are added back into bytesRead so the
                    // total stays right. interruptedBytes goes back to 0 once they have been
                    // counted.
                    bytesRead =
                        inputStream.read(
                            buffer,
                            offset + totalBytesRead + interruptedBytes,
                            maxBytes - totalBytesRead - interruptedBytes)
                            + interruptedBytes;
                }
                catch (InterruptedIOException e)
                {
                    // Keep the bytes transferred so far and read again
                    interruptedBytes += e.bytesTransferred;
                    continue;
                }
                catch (SocketException socketException)
                {
                    // Retry the read a few times before giving up
                    if (socketFailureCount++ >= 5)
                    {
                        // The failure count is kept per pass of the outer loop. A sixth
                        // SocketException in a row without a successful read is rethrown; the
                        // first five are retried.
                        throw socketException;
                    }
                    continue;
                }
                // A negative count means end of stream, which readers of this connection treat as
                // an IOException.
                if (bytesRead < 0)
                    throw new IOException("bytesRead < 0");
                totalBytesRead += bytesRead;

                // Stop once we have at least minBytes bytes
                if (totalBytesRead >= minBytes)
                {
                    break readLoop;
                }
                continue readLoop;
            }
        }

        // Put the number of bytes read in our connection structures
        // But only if we're using the existing buffer!
        if (buffer == buf)
        {
            // Only reads into the shared buf move its offsets. Reads into a per-message buffer are
            // tracked by the caller.
            endDataOffset += totalBytesRead;
            bytesAlreadyRead += totalBytesRead;
        }
    }

    /*
    * Method processInput
    * Handles a message read from the connection.  Requests are dispatched
    * to a worker, replies are handed to the waiting caller and fragments
    * are queued for the request they belong to.
    */
    void processInput(IIOPInputStream in)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "processInput:1327");

        // processingInput makes isBusy and cleanUp treat the connection as busy while a message is
        // handled. The flag is reset even if a case throws.
        setProcessingInput(true);
        try
        {

        // This must run before the switch so that a queue exists under the request id before any
        // later Fragment for it is handled.
        handleFirstFragment(in);

        // Determine the message type to he handled
        Message msg = in.getMessage();
        int type = msg.getType();
        Integer reqId = new Integer(msg.getRequestId());

        // Depending on the message type that's being handled, do the right thing
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(
                4112L, this, "processInput:1341", "messageType=" + msg.getTypeName());
        switch (type)
        {
            case 0 : // Request
            case 3 : // LocateRequest
                {
                    // Requests & LocateRequests are dispatched to a worker
                    WorkUnitImpl wu =
                        new WorkUnitImpl(server.getRequestHandler(), this, in);
                    (orb.getThreadPool()).startWorkerThread(wu);
                    break;
                }

            case 1 : // Reply
            case 4 : // LocateReply
                {
                    // Replies & LocateReplys are handled inline
                    OutCallDesc out_call = (OutCallDesc) out_calls.get(reqId);
                    // A reply goes to the waiting caller only once. A second, fragmented reply for
                    // the same id instead reports its exception, if any, through the fragment
                    // queue.
                    if ((null != out_call) && (!out_call.isResponseSet()))
                    {
                        out_call.setResponse(in);
                    }
                    else
                    {
                        LinkedList fragQueue = (LinkedList) fragments.get(reqId);
                        if (fragQueue != null)
                        {
                            synchronized (fragQueue)
                            {
                                if (type == 1)
                                {
                                    ReplyMessage rm = (ReplyMessage) msg;
                                    switch (rm.getReplyStatus())
                                    {
                                        case 1 : // user exception
                                            // A String at the head of the queue makes
                                            // getNextFragment throw UNKNOWN with that exception
                                            // id. A SystemException is thrown as it is.
                                            fragQueue.addFirst(rm.getExceptionId());
                                            break;
                                        case 2 : // system exception
                                            fragQueue.addFirst(rm.getSystemException());
                                            break;
                                        default :
                                            break;
                                    }
                                }
                                else
                                {
                                    LocateReplyMessage lrm = (LocateReplyMessage) msg;
                                    if (lrm.getLocateReplyStatus() == 4) // system exception
                                    {
                                        fragQueue.addFirst(lrm.getSystemException());
                                    }
                                }
                                // Wakes a reader blocked in getNextFragment.
                                fragQueue.notify();
                            }
                        }
                    }

                    break;
                }

            case 2 : // CancelRequest
                {
                    // CancelRequests are handled inline by putting CANCEL_REQUEST
                    // at the head of the request's fragment queue
                    LinkedList fragQueue = (LinkedList) fragments.get(reqId);
                    if (fragQueue != null)
                    {
                        synchronized (fragQueue)
                        {
                            //Note, it is possible that some fragments have already arrived
                            //at this point.  The cancel is read before them.
                            fragQueue.addFirst(CANCEL_REQUEST);
                            fragQueue.notify();
                        }
                    }
                    break;
                }

            case 6 : // MessageError
                {
                    // MessageErrors (any errors in the message header) are handled inline.
                    // We throw COMM_FAILUREs back to all outstanding requests since we have
                    // no idea what went wrong here.
                    purge_calls(Connection.CONN_ABORT);
                    // A MessageError fails all outstanding calls with COMPLETED_MAYBE.
                    break;
                }

            case 7 : // Fragment
                {
                    // Queue the fragment for the message it belongs to, if that
                    // message is still being read.  Otherwise it is ignored.
                    LinkedList fragQueue = (LinkedList) fragments.get(reqId);

                    // A fragment with no queue, because its message was not fragmented, was
                    // cancelled or has already finished, is dropped.
                    if (fragQueue != null)
                    {
                        synchronized (fragQueue)
                        {
                            // Fragments are appended in arrival order. END_FRAG follows the last
                            // one, so getNextFragment can tell when to drop the queue.
                            fragQueue.add(in);
                            if (!msg.isFragmentToFollow())
                                fragQueue.add(END_FRAG);
                            fragQueue.notify();
                        }
                    }
                    else if (ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(
                            4112L,
                            this,
                            "processInput:1447",
                            "Ignoring orphaned fragment (reqId=" + reqId + ")");
                    }
                    break;
                }

            case 5 : // CloseConnection
                // CloseConnections are handled inline by both, Clients and Servers
                purge_calls(Connection.CONN_REBIND);
                // The partner closed in order, so outstanding calls fail with COMPLETED_NO.
                break;

            default :
                {
                    // An unknown message type is handled like a MessageError: all outstanding
                    // calls fail with COMM_FAILURE.
                    purge_calls(Connection.CONN_ABORT);
                }
        }
        }
        finally
        {
            setProcessingInput(false);
        }

        if (ORBRas.isTrcLogging)
        {

            ORBRas.orbTrcLogger.exit(4100L, this, "processInput:1468");
        }

    }

    /*
     * Method handleFirstFragment
     * If more fragments of the message will follow, an empty queue is
     * registered for them under the request id.
     */
    public void handleFirstFragment(IIOPInputStream in)
    {
        Message msg = in.getMessage();
        Integer reqId = new Integer(msg.getRequestId());

        // A queue is created only if more fragments will follow. Replies get one only while a
        // caller still waits for that id, and a Fragment never creates one, so a stray Fragment
        // cannot open a queue.
        if (msg.isFragmentToFollow())
        {
            // Replies are only queued while a caller still waits for them;
            // fragments never start a new queue
            switch (msg.getType())
            {
                case 1 : // Reply
                case 4 : // LocateReply
                    OutCallDesc out_call = (OutCallDesc) out_calls.get(reqId);
                    if (out_call == null || out_call.isResponseSet())
                    {
                        return;
                    }
                    break;
                case 7 : // Fragment
                    return;
            }
            // An existing queue under the same id is replaced.
            fragments.put(reqId, new LinkedList());
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(
                    4112L,
                    this,
                    "handleFirstFragment:1495",
                    "request Id =" + reqId.toString());
        }
    }

    // Purge calls on shared connections after the connection has been
    // closed or has failed.  All outstanding calls get a COMM_FAILURE.
    private synchronized void purge_calls(int severity)
    {
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(
            4100L, this, "purge_calls:1517", "reason=" + severity + " connection state is " + state);


        // Nothing left to purge if the connection is already aborted,
        // closing or closed
        if ((state == ABORT) || (state == CLOSE_RECVD) || (state == CLOSED))
        {
            if (state != CLOSED)
            {
                setState(CLOSED);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "purge_calls:1539");
            return;
        }

        // Close the connection and purge its streams
        CompletionStatus completed;
        int minor;
        // An orderly close, CONN_REBIND, fails calls with COMPLETED_NO because they did not run.
        // An abort fails them with COMPLETED_MAYBE because they may have completed.
        if (severity == CONN_REBIND)
        {
            setState(CLOSE_RECVD);
            completed = CompletionStatus.COMPLETED_NO;
            minor = 1229124357;
        }
        else
        {
            setState(ABORT);
            completed = CompletionStatus.COMPLETED_MAYBE;
            minor = 1229124358;
        }

        // The COMM_FAILURE handed to all waiting calls
        SystemException excep =
            new COMM_FAILURE(
                "purge_calls:1560 reason=" + severity + " state=" + state, minor, completed);

        // Notify all out-calls that we encountered an exception
        Enumeration calls_elements = out_calls.elements();
        // Every waiting caller gets the same COMM_FAILURE. It is thrown from getCallStream, or
        // from sendFragment when more fragments are sent.
        while (calls_elements.hasMoreElements())
        {
            OutCallDesc msds = (OutCallDesc) calls_elements.nextElement();
            msds.setResponse(excep);
        }
        // Notify all in-calls (requests) that we encountered an exception
        Enumeration fragment_elements = fragments.elements();
        // Fragment queues are kept but get the exception at their head. The reader throws it and
        // then removes the queue.
        while (fragment_elements.hasMoreElements())
        {
            LinkedList fragQueue = (LinkedList) fragment_elements.nextElement();
            synchronized (fragQueue)
            {
                // getNextFragment throws it to the reader
                fragQueue.addFirst(excep);
                fragQueue.notify();
            }
        }
        // Clearing out_calls makes the connection count as not busy in isBusy and cleanUp.
        out_calls.clear();

        // Close and cleanup the connection
        if (transportConnection != null)
        {
            transportConnection.removeConnection();
            transportConnection = null;
        }

        // Waiters in checkEstablished and isClosed see CLOSED and stop using the connection.
        setState(CLOSED);

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "purge_calls:1604");
    }

    /*
     * ---------------------------------------------------------------
     * Methods for the ORBRuntime, OA, and the object references
     * ---------------------------------------------------------------
     */

    /**
     * Sets this connection's private member variables to
     * the appropriate input and output streams.
     * <p>
     * @param in java.io.InputStream
     * @param out java.io.OutputStream
     * @param conn TransportConnection
     */
    public void setStreams(InputStream in, OutputStream out, TransportConnection conn)
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(
                4112L,
                this,
                "setStreams:1626",
                "setting streams into "
                    + this
                    + " TransportConnection's connection parameters are:"
                    + conn.getConnectionParameterString());
        }

        inputStream = in;
        outputStream = out;
        transportConnection = conn;

        // This wakes the threads blocked in checkEstablished or isClosed while OPENING. setStreams
        // must run before anything is sent.
        setState(ESTABLISHED);
    }

    /*
     * Method abortConnection
     * Marks the connection as aborted.
     */
    public void abortConnection()
    {
        // Abort the connection
        setState(ABORT);
    }

    /*
     * Method delete
     * Removes the transport connection.
     */
    public void delete()
    {
        delete(Connection.CONN_ABORT);
    }

    /**
     * Method delete
     * @param severity
     */
    void delete(int severity)
    {
        // Ensure that the connection gets cleaned up and irreversibly closed 
        purge_calls(severity);
        if (transportConnection != null)
        {
            transportConnection.removeConnection();
            transportConnection = null;
        }
    }

    /*
     * Method invoke
     * This method is used by clients. It sends the request in the 
     * output stream and waits for its reply.
     */
    public IIOPInputStream invoke(IIOPOutputStream out) throws SystemException
    {
        return send(out, false);
    }

    public IIOPInputStream send(IIOPOutputStream out, boolean oneWay)
    {
        Message msg = out.getMessage();
        int reqId = msg.getRequestId();
        // The key is equal to the new Integer(reqId) used in finally, because Integer equality is
        // by value.
        Integer reqIdIn = Integer.valueOf(String.valueOf(reqId));
        int type = msg.getType();
        OutCallDesc call_prof = null;
        IIOPInputStream value = null;

        // Mark connection as being used
        newConnection = false;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(
                8196L,
                this,
                "send:1711",
                "reqID=" + reqId + " type=" + msg.getTypeName());

        // Fragments continue an existing call, anything else gets a new call
        // profile in the out_calls Hashtable
        if (type == 7)
        {
            // A Fragment continues the call registered by its first message. Any other message
            // registers a new call under its request id, replacing an older one with the same id.
            call_prof = (OutCallDesc) out_calls.get(reqIdIn);
        }
        else
        {
            call_prof = new OutCallDesc();
            out_calls.put(reqIdIn, call_prof);
        }

        try
        {
            // Blocks while the connection is still OPENING. It throws TRANSIENT for any state
            // other than ESTABLISHED.
            checkEstablished();

            transportConnection.preWrite(!oneWay);
            try {
                out.writeTo(outputStream);
                // Any IOException from the write fails the connection: it goes to FAILING and then
                // through purge_calls. All other callers on it therefore get COMM_FAILURE too, and
                // this caller gets COMPLETED_NO.
                out.lastFragSent();
                outputStream.flush();
            } catch (IOException ee) {
                ORBRas.orbTrcLogger.exception(4104L, this, "send:1736", ee);

                // Mark the connection as failing
                setState(FAILING);

                // Close the connection and purge its streams
                purge_calls(CONN_ABORT);

                throw new org.omg.CORBA.COMM_FAILURE(ee.toString(), 1229124368, CompletionStatus.COMPLETED_NO);
            }

            // If it was a oneway request -- get us out of here!
            if (oneWay == true)
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(
                        8196L,
                        this,
                        "send:1749",
                        "reqID=" + reqId + ":one-way");

                // A oneway call gets no reply. Its out_calls entry is still removed in finally.
                return null;
            }

            transportConnection.preReply();

            // Wait for a reply
            value = getCallStream(call_prof, msg, reqId);
        }
        finally
        {
            // The call is removed on every path, including a failed write and a timeout. A reply
            // arriving later finds no caller.
            out_calls.remove(new Integer(reqId));
        }
        // Read the remaining fragments of the reply
        Message replyMsg = value.getMessage();
        // Only the first message of a fragmented reply has arrived. Reading it pulls the remaining
        // fragments through getNextFragment.
        if (replyMsg.isFragmentToFollow())
        {
            replyMsg.read(value);
            if (value.isFirstFragment())
                value.logCommTrace();

        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(
                8196L,
                this,
                "send:1775",
                "reqID=" + reqId + " type=" + msg.getTypeName());

        return value;
    }

    private IIOPInputStream getCallStream(OutCallDesc call_prof, Message msg, int reqId)
    {

        Object value = null;

        // LocateRequests use their own timeout. A timeout of 0 means wait with no limit.
        int timeout = (msg instanceof LocateRequestMessage ? locateTimeout : requestTimeout);
        boolean finiteTimeout = (0 != timeout);
        long finishMillis = 0;
        long waitTime = 0;

        if (finiteTimeout)
        {
            finishMillis = System.currentTimeMillis() + timeout;
            waitTime = timeout;
        }

        // Timeouts and interrupts store a NO_RESPONSE as the response, and the next pass returns
        // it. So every exit goes through the check for a SystemException.
        while (true)
        {
            // Check if we got a response
            if ((value = (call_prof.getResponse())) != null)
            {
                // We got a response, so break the loop and return it.
                break;
            }

            // If we haven't got the response yet, wait for it
            if (value == null)
                try
                {
                    call_prof.waitForResponse(waitTime);
                }
                catch (InterruptedException intrEx)
                {
                    // If the user says we can be interrupted
                    // break out of the request, else, we ignore it.
                    if (allowUserInterrupt)
                    {
                        call_prof.setResponse(
                            new org.omg.CORBA.NO_RESPONSE(
                                "Request " + reqId + " interrupted by user",
                                1229126403,
                                CompletionStatus.COMPLETED_MAYBE));
                        // Without allowUserInterrupt the interrupt is traced and the wait goes on.
                        continue;
                    }
                    else
                    {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.exception(8208L, this, "getCallStream:1814", intrEx);
                    }
                }

            if (finiteTimeout)
            {
                // The deadline is fixed when the wait starts, so wake-ups do not extend it. Each
                // wait is given only the time that remains.
                waitTime = finishMillis - System.currentTimeMillis();
                if (waitTime <= 0)
                {
                    call_prof.setResponse(
                        new org.omg.CORBA.NO_RESPONSE(
                            "Request " + reqId + " timed out",
                            1229126401,
                            CompletionStatus.COMPLETED_MAYBE));
                }
            }
        }

        // Check if we've got a SystemException. NO_RESPONSE exceptions are
        // most likely due to a timeout, or a user interrupt
        if (value instanceof org.omg.CORBA.SystemException)
        {
            // A SystemException from purge_calls, a timeout or an interrupt is thrown to the
            // caller. Anything else is the reply stream.
            ORBRas.orbTrcLogger.exception(8208L, this, "getCallStream:1835", (SystemException) value);
            throw (SystemException) value;
        }
        return (IIOPInputStream) value;
    }

    /*
     * sendFragment()
     *
     * This method sends fragments of larger messages.
     */
    public void sendFragment(IIOPOutputStream outs,
                                int requestID, int msgType, boolean multiPartReply)
        throws Exception
    {
        Integer reqId = Integer.valueOf(String.valueOf(requestID));

        // Mark connection as being used
        newConnection = false;

        checkEstablished();

        try
        {
            synchronized (this)
            {
                // When required create a new call profile and put it in out_calls Hashtable
                switch (msgType)
                {
                    case 0 : // Request
                    // drop through to common code
                    case 3 : // LocateRequest
                        // Initialize the response
                        OutCallDesc call_prof = null;
                        // Later parts of a multipart message reuse the handle stored on the
                        // stream. Only the first part registers a new call.
                        if (multiPartReply == true)
                        { // we must use existing handle
                            call_prof = outs.getCall();
                        }
                        else // we take a new handle for ourself
                        {
                            call_prof = new OutCallDesc();
                            out_calls.put(reqId, call_prof);
                            outs.setCall(call_prof);
                        }
                        // A response already present, such as the COMM_FAILURE from purge_calls,
                        // stops the sending of further fragments.
                        SystemException exception = call_prof.getResponseException();
                        if (exception != null)
                        {
                            ORBRas.orbTrcLogger.exception(4104L, this, "sendFragment:1883", exception);

                            throw exception;
                        }
                        else
                            break;

                    // A CancelRequest drops the call, so no reply is waited for.
                    case 2 : // CancelRequest
                        // Cancels are sent inline. Nothing needs to be done
                        out_calls.remove(reqId);
                        break;

                    default :
                        // Nothing to be done for the other message types
                        break;
                }
            }

            // Send the requested fragment
            transportConnection.preWrite(false);
            outs.writeTo(outputStream);
            outputStream.flush();

        }
        catch (Exception e)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "sendFragment:1897", e);

            // In case of a fault, the request must be removed from out_calls
            out_calls.remove(reqId);
            // The out_calls entry is removed before the exception goes on, so a failed send does
            // not keep the connection busy.
            throw e;
        }
    }

    /*
     * Method sendReply()
     *
     * This method writes a marshalled reply to the connection.
     */
    public void sendReply(com.ibm.CORBA.iiop.CDROutputStream outs) throws Exception
    {
        // Get ready for sending things over the connection
        checkEstablished();

        try
        {
            transportConnection.preWrite(false);
            outs.writeTo(outputStream);
            outputStream.flush();
        }
        catch (Exception e)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "sendReply:1929", e);

            throw e;
        }
    }

    /*
     * Method getNextFragment()
     *
     * This method is used by both, invoker and request handler to read a 
     * fragment (that is to be read sequentially). The method blocks until 
     * a fragment is available in the queue.
     */
    public CDRInputStream getNextFragment(int reqId, int msgType)
    {
        long waitTime = fragTimeout;
        // A fragTimeout of 0 means wait(0), which waits with no limit, and finishMillis is then
        // never checked.
        long finishMillis = System.currentTimeMillis() + fragTimeout;
        IIOPInputStream nxtFrag = null;
        Object readObject = null;
        Integer reqIdIn = Integer.valueOf(String.valueOf(reqId));
        LinkedList fragQueue = (LinkedList) fragments.get(reqIdIn);

        // A missing queue means there are no more fragments to read for this request.
        if (null == fragQueue)
        {
            throw new org.omg.CORBA.MARSHAL(
                "Request " + reqId + ":read beyond end of data. No fragments available.",
                1229125825,
                CompletionStatus.COMPLETED_MAYBE);
        }

        // Check if we've been interrupted, if so, and user allows interrupts,
        // do the right thing, else, just ignore the interrupt
        if (Thread.interrupted())
        {
            // Thread.interrupted clears the flag. Without allowUserInterrupt the interrupt is
            // dropped.
            if (allowUserInterrupt)
            {
                fragments.remove(reqIdIn); // Clean up the fragment hashtable
                throw new org.omg.CORBA.NO_RESPONSE(
                    "Request " + reqId + " interrupted by user",
                    1229126403,
                    CompletionStatus.COMPLETED_MAYBE);
            }
        }

        // Everything is fine with the current thread, let's proceed
        synchronized (fragQueue)
        {
            while (fragQueue.isEmpty())
            {
                try
                {
                    // We have nothing to read, wait for something to come
                    fragQueue.wait(waitTime);
                }
                catch (InterruptedException intrEx)
                {
                    // Without allowUserInterrupt the interrupt is only traced and the wait goes
                    // on.
                    if (allowUserInterrupt)
                    {
                        fragments.remove(reqIdIn); // Clean up the fragment hashtable
                        throw new org.omg.CORBA.NO_RESPONSE(
                            "Request " + reqId + " interrupted by user",
                            1229126403,
                            CompletionStatus.COMPLETED_MAYBE);
                    }
                    else
                    {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.exception(8208L, this, "getNextFragment:1982", intrEx);
                    }
                }

                if (finiteFragTimeout)
                {
                    waitTime = finishMillis - System.currentTimeMillis();
                    if (waitTime <= 0)
                    {
                        // The timer covers the whole wait for this fragment, not each wake-up.
                        // Notifications for other entries do not extend it.
                        fragments.remove(reqIdIn);
                        throw new org.omg.CORBA.NO_RESPONSE(
                            "Request " + reqId + ":fragment timed out",
                            1229126402,
                            CompletionStatus.COMPLETED_MAYBE);
                    }
                }
            }
            // Entries placed at the head by processInput or purge_calls come out first. So a
            // cancel or an exception wins over fragments that arrived earlier.
            readObject = fragQueue.removeFirst();
            // Every abnormal ending removes the queue, so a later call for this id gets MARSHAL.
            if (readObject == CANCEL_REQUEST)
            {
                // The request was cancelled before all of the
                // fragments were read.
                fragments.remove(reqIdIn);
                throw new CancelRequestException();
            }
            else if (readObject instanceof org.omg.CORBA.SystemException)
            {
                fragments.remove(reqIdIn);
                throw (org.omg.CORBA.SystemException) readObject;
            }
            else if (readObject instanceof java.lang.String)
            {
                fragments.remove(reqIdIn);
                throw new org.omg.CORBA.UNKNOWN((String) readObject, 1229127326, CompletionStatus.COMPLETED_MAYBE);
            }
            else if ((fragQueue.size() == 1) && (fragQueue.getFirst() == END_FRAG))
            {
                // When the last fragment is taken and only END_FRAG is left, the queue is removed.
                // The last fragment is still returned.
                fragments.remove(reqIdIn);
            }

            nxtFrag = (IIOPInputStream) readObject;
        }
        return nxtFrag;
    }

    private static CodeBase getCodeBase(ORB orb, IOR ior)
    {
        // A null IOR gives MARSHAL with COMPLETED_NO. Narrowed stubs are cached in the static cbs
        // table shared by all connections.
        if (ior == null)
            throw new org.omg.CORBA.MARSHAL(
                "Can't get codebase for null IOR", 
                1229125802, 
                CompletionStatus.COMPLETED_NO);
        CodeBase cb = (CodeBase) cbs.get(ior);
        if (cb != null)
        {
            return cb;
        }
        else
        {
            // Two threads that both miss may each narrow and put; the later put replaces the
            // earlier entry.
            cb = CodeBaseHelper.narrow(orb.string_to_object(ior.stringify()));
            cbs.put(ior, cb);
            return cb;
        }
    }

    /**
     * Method getImplementation
     * @param id
     * @return String
     */
    public String getImplementation(String id)
    {
        // Always throws INTERNAL. The same holds for getFVD and getBases.
        INTERNAL excep = new INTERNAL("com.ibm.rmi.iiop.Connection.getImplementation no longer in use", 
                      1229125056, CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(
                                4104L,
                                thisClassName,
                                "getImplementation:2049",
                                excep);
        throw excep;
    }

    /**
     * Method getFVD
     * @param id
     * @return FullValueDescription
     */
    public FullValueDescription getFVD(String id)
    {
        INTERNAL excep = new INTERNAL("com.ibm.rmi.iiop.Connection.getFVD no longer in use", 
                      1229125057, CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(
            4104L,
            thisClassName,
            "getFVD:2065",
            excep);
        throw excep;
    }

    /**
     * Method getBases
     * @param id
     * @return String[]
     */
    public String[] getBases(String id)
    {
        INTERNAL excep = new INTERNAL("com.ibm.rmi.iiop.Connection.getBases no longer in use", 
                      1229125058, CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(
            4104L,
            thisClassName,
            "getBases:2080",
            excep);
        throw excep;
    }    

    // Sends a close connection message
    private void sendCloseConnection()
    {
        // Uses the GIOP version of the first message received, or 1.0 if none has arrived. A
        // failed write is only traced.
        Message msg = new Message(GIOPMajor, GIOPMinor);
        msg.setType(5); // CloseConnection
        IIOPOutputStream out = (IIOPOutputStream) orb.newOutputStream(this, GIOPMajor, GIOPMinor);
        msg.write(out);
        out.setMessage(msg);
        try
        {
            transportConnection.preWrite(false);
            out.writeTo(outputStream);
            outputStream.flush();
        }
        catch (java.io.IOException e)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "sendCloseConnection:2108", e);

        }
    }    

    //Method isBusy
    //Returns a true value if the Connection is considered busy, otherwise
    //returns false.  The connection is busy while it processes input, has
    //requests or outstanding calls, or has not been used yet.
    public boolean isBusy()
    {
        // A connection not yet used counts as busy, so a fresh connection is not taken as idle
        // before its first call.
        if (isProcessingInput() || (requestCount > 0) || (out_calls.size() > 0) || (newConnection && orb.getState() < ORB.STATE_SHUTDOWN)) // unused, idle at shutdown
        {
            return true;
        } 
        else
        {
            return false;
        }
    }

    //Method cleanUp
    //Closes the Connection and clears the state that shouldn't be re-used.
    //This only removes connections that are not busy.  Busy connections
    //cause an exception to be thrown.
    public synchronized void cleanUp()
        throws Exception
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(
                4112L,
                this,
                "cleanUp:2147",
                "cleaning up " + this);

        //Don't remove the Connection if it is doing work (client or server side requests)
        if (isProcessingInput() || (requestCount > 0) || (out_calls.size() > 0))
        {
            throw new Exception("Connection is busy");
        }

        //Close the connection
        try
        {
            // A server announces the close before purging, so the client sees an orderly
            // CloseConnection. Failures while closing are only traced.
            if (isServer)
            {
                sendCloseConnection();
                setState(CLOSE_SENT);
            }
            purge_calls(CONN_REBIND);
        }
        catch (Exception excep)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "cleanUp:2170", excep);

        }

        //Clear references to things that shouldn't be re-used
        if (codeBaseServerIOR != null)
            if (codeBaseServerIOR.getProfile() instanceof com.ibm.rmi.Profile)
                ((com.ibm.rmi.Profile) codeBaseServerIOR.getProfile()).setConnection(null);

        //Clear necessary fields for reuse
        codeBaseServerIOR = null;
        // The contexts are rebuilt on next use, so a reused connection negotiates them again.
        requestContexts = null;
        replyContexts = null;
        connectionContexts = null;
    }

    /**
     * requestCount is only changed under the connection lock, and each requestBegins must be
     * matched by one requestEnds.
     */
    public synchronized void requestBegins()
    {
        if (pmiServer != null)
        {
            pmiServer.newRequest();
        }

        requestCount++;
    }

    public synchronized void requestEnds()
    {
        if (pmiServer != null)
        {
            pmiServer.requestCompleted();
        }

        requestCount--;
    }

    /*
     * ---------------------------------------------------------------
     * Methods from WorkUnit
     * ---------------------------------------------------------------
     */

    public boolean isClosed()
    {
        // Blocks while OPENING. Any state but ESTABLISHED counts as closed, including FAILING and
        // CLOSE_SENT.
        waitForStateChange(OPENING);
        return (state != ESTABLISHED);
    }

    public void doWork(RequestHandler requestHandler, IIOPInputStream in)
    {
        IIOPOutputStream outputStream = null;
        try
        {
            // Respond to a request and return result
            outputStream = respondTo(requestHandler, in);
        }
        finally
        {
            // The fragment queue of this request is dropped even when respondTo throws, so later
            // fragments for the id are ignored.
            Integer reqId = new Integer(in.getMessage().getRequestId());
            if (fragments.containsKey(reqId))
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(
                        4112L,
                        this,
                        "doWork:2245",
                        "Cleaning up fragments (reqId=" + reqId + ")");
                fragments.remove(reqId);
            }
            // out_stream is null when no reply was built, for example for cancels, closed
            // connections and oneway requests.
            if (outputStream != null)
            {
                try
                {
                    outputStream.releaseBuffer();
                    outputStream.close();
                }
                catch (IOException e)
                {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exception(4104L, this, "doWork:2261", e);
                }
            }
        }
    }

    /*
     * Method respondTo()
     * The IIOPInputStream is processed, the request/locaterequest executed,
     * and a reply is sent.  This is done synchronously.  Fragmented requests
     * are read completely before the request is processed.
     * @param requestHandler
     * @param in
     */
    public IIOPOutputStream respondTo(RequestHandler requestHandler, IIOPInputStream in)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "respondTo:2281", getConnectionString());

        IIOPOutputStream out_stream = null;

        // Continue reading rest of request.
        Message msg = in.getMessage();
        try
        {
            // A fragmented request is read in full before dispatch. A cancel that arrives while it
            // is being read ends the work with no reply and no change to requestCount.
            if ((msg.getType() == 7) || msg.isFragmentToFollow())
            {
                msg.read(in);
                if (in.isFirstFragment())
                    in.logCommTrace();
            }
        }
        catch (CancelRequestException e)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "respondTo:2304", "REQUEST CANCELLED");

            // No reply allowed after CancelRequest so return.
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "respondTo:2311");

            return out_stream;
        }

        //The Connection has an outstanding request
        requestBegins();
        // From here on, every return must be preceded by requestEnds. Otherwise requestCount stays
        // above zero and isBusy and cleanUp treat the connection as busy.
        newConnection = false;

        // Waits while OPENING. A connection in any state other than ESTABLISHED cannot carry a
        // reply.
        if (isClosed() == true)
        {
            //The connection was closed, we can't send a reply
            requestEnds();

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "respondTo:2331");
            return out_stream;
        }
        switch (msg.getType())
        {
            case 0 : // Request
                {
                    ServerRequestImpl request = (ServerRequestImpl) in;

                    // Interceptors run before addressing, the LSD lookup and dispatch. Their
                    // failure is seen through hasException, which skips the LSD lookup.
                    request.runInterceptors();

                    // Deal with ReAddressing as required in GIOP 1.2
                    if (((RequestMessage) msg).needsReAddressing())
                    {
                        // The reply asks the client to resend using this connection's addressing
                        // disposition.
                        out_stream =
                            (IIOPOutputStream) request.createNeedsAddressingMode(
                                addressingDisposition);
                    }
                    else
                    {
                        try
                        {
                            //Check ORB specific Location Service Daemon, if installed, to see if we can determine
                            //the IOR for this request
                            IOR requestIOR = null;
                            if ((!request.hasException()) && (lsdPlugin != null))
                            {
                                if (lsdPlugin instanceof LSDPlugin_02)
                                {
                                    requestIOR = ((LSDPlugin_02) lsdPlugin).getDirectIOR(((RequestMessage)msg).getObjectKeyObject(), transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                                }
                                else
                                {
                                    requestIOR = lsdPlugin.getDirectIOR(((RequestMessage) msg).getObjectKeyObject().getBytes(), transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                                }
                            }

                            // When the LSD finds an IOR, the client is sent a forwarding reply
                            // (status 3) to it and the request is not dispatched.
                            if (requestIOR != null)
                            {
                                //Forward the client to the IOR found by the LSD
                                ReplyMessage rm =
                                    new ReplyMessage(
                                        null,
                                        msg.getRequestId(),
                                        3,
                                        msg.getGIOPMajor(),
                                        msg.getGIOPMinor());
                                out_stream = new ServerResponseImpl(request, rm, requestIOR, true);
                            }
                            else
                            {
                                out_stream = (IIOPOutputStream) requestHandler.process(request);

                                // Oneway requests get no reply
                                if (request.isOneWay())
                                {
                                    // A oneway request sends no reply, so the request ends here.
                                    requestEnds();

                                    if (ORBRas.isTrcLogging)
                                        ORBRas.orbTrcLogger.exit(4100L, this, "respondTo:2401");
                                    return out_stream;
                                }

                            }
                        }
                        catch (CancelRequestException cre)
                        {
                            // A cancelled request gets no reply. The dummy exception response is
                            // built only on the request object.
                            request.createDummyExceptionResponse(
                                new org.omg.CORBA.TRANSIENT(
                                    "Request Cancelled",
                                    1330446339,
                                    CompletionStatus.COMPLETED_NO));

                            // No data was ever sent
                            requestEnds();

                            if (ORBRas.isTrcLogging)
                                ORBRas.orbTrcLogger.exit(4100L, this, "respondTo:2421", "REQUEST CANCELLED");
                            return out_stream;

                        } //end cancel catch (don't reply)

                        catch (SystemException sysEx)
                        {
                            // Send the system exception to the client w/ minor code unchanged.
                            ORBRas.orbTrcLogger.exception(4104L, this, "respondTo:2431", sysEx);

                            // When the exception reply cannot be marshalled, the request is given
                            // up with no reply.
                            try
                            {
                                // Only reply if the connection isn't closed
                                if (!isClosed())
                                {
                                    out_stream = (IIOPOutputStream) request.createSystemExceptionResponse(sysEx);
                                }
                            } 
                            catch (Exception eee)
                            {
                                // Marshalling the exception reply failed, give up on this request
                                ORBRas.orbTrcLogger.exception(4104L, this, "respondTo:2443", eee);

                                requestEnds();
                                return out_stream;
                            }
                        } //end System exception catch

                        catch (java.lang.ThreadDeath td)
                        {
                            // ThreadDeath is passed on and is not turned into an UNKNOWN reply.
                            throw td;
                        }
                        catch (Throwable excep)
                        {
                            // We got a non-CORBA exception, so map it into an UNKNOWN
                            // system exception & return it to the client
                            ORBRas.orbTrcLogger.trace(
                                4104L, this, "respondTo:2457",
                                "Caught an unknown Throwable, marshal SystemException back to client", excep);
                            // Non-CORBA failures reach the client as UNKNOWN with COMPLETED_MAYBE,
                            // because the servant may have run.
                            SystemException sysEx =
                                new org.omg.CORBA.UNKNOWN(excep.toString(), 
                                           1229127299, CompletionStatus.COMPLETED_MAYBE);

                            try
                            {
                                if (!isClosed())
                                {
                                    // Map system exception to reply
                                    out_stream =
                                        (IIOPOutputStream) request.createSystemExceptionResponse(sysEx);
                                }
                            } 
                            catch (Exception eee)
                            {
                                // Marshalling the exception reply failed, give up on this request
                                ORBRas.orbTrcLogger.exception(4104L, this, "respondTo:2478", eee);

                                requestEnds();
                                return out_stream;
                            }
                        }

                    } // end of else for !ReAddressing
                    break;
                }
            case 2 : // CancelRequest
                {
                    // No reply is sent
                    requestEnds();

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L, this, "respondTo:2501");

                    return out_stream;
                }
            case 3 : // LocateRequest
                {
                    // The reply for a LocateRequest is built by doLocateRequestWork and sent below
                    // like any other reply.
                    out_stream = doLocateRequestWork(requestHandler, in, msg);
                    break;
                }
            default :
                {
                    // No reply for other message types
                    requestEnds();

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L, this, "respondTo:2516");
                    return out_stream;
                }
        }
        try
        {
            // Send the reply back to the client
            sendReply(out_stream);

            //Mark that the connection is not busy anymore
            requestEnds();

            // requestEnds runs before releaseBuffer, so the request is no longer counted even if
            // releasing fails.
            out_stream.releaseBuffer();

            //check if this reply had any initial contexts
            if (out_stream instanceof ServerResponseImpl)
            {
                // The reply side moves past the initial contexts only when the partner caches them
                // and this reply carried them. After that, getServiceContextReplyList returns null
                // unless the ORB always sends connection contexts.
                if (PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended) &&
                    ((ServerResponseImpl) out_stream).replyHasInitialContexts())
                {
                    setPostInitialReplyContexts();
                }
            }
        }
        catch (Exception e)
        {
            // Connection died in Send
            ORBRas.orbTrcLogger.exception(4104L, this, "respondTo:2543", e);

            //Mark that the connection is not busy anymore
            requestEnds();

            return out_stream;
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "respondTo:2554");

        return out_stream;
    }

    private IIOPOutputStream doLocateRequestWork(RequestHandler requestHandler, IIOPInputStream in, Message msg)
    {
        LocateReplyMessage locReplyMsg = null;
        LocateRequestMessage locReqMsg = (LocateRequestMessage) msg;
        int reqId = msg.getRequestId();
        IOR theIOR = null;
        SystemException sysEx = null;

        // A LocateRequest needing another addressing mode gets status 5, with this connection's
        // disposition as the body.
        if (locReqMsg.needsReAddressing())
        {
            locReplyMsg =
                new LocateReplyMessage(
                    reqId,
                    5, // LOC_NEEDS_ADDRESSING_MODE
                    msg.getGIOPMajor(), msg.getGIOPMinor());
        }
        else
        {
            try
            {
                //Check ORB specific Location Service Daemon, if installed, to see if we can determine
                //the IOR for this request
                if (lsdPlugin != null)
                {
                    if (lsdPlugin instanceof LSDPlugin_02)
                    {
                        theIOR = ((LSDPlugin_02) lsdPlugin).getDirectIOR(locReqMsg.getObjectKeyObject(), transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                    }
                    else
                    {
                        theIOR = lsdPlugin.getDirectIOR(locReqMsg.getObjectKeyObject().getBytes(), transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                    }
                }

                //Get the IOR from the request handler
                if (theIOR == null)
                {
                    theIOR = requestHandler.locate(locReqMsg.getObjectKeyObject());
                }

                // No forward IOR from either the LSD or the handler means the object is here.
                if (theIOR == null)
                {
                    locReplyMsg =
                        new LocateReplyMessage(
                            reqId,
                            1, // OBJECT_HERE
                            msg.getGIOPMajor(), msg.getGIOPMinor());
                }
                else
                {
                    locReplyMsg =
                        new LocateReplyMessage(
                            reqId,
                            2, // OBJECT_FORWARD
                            msg.getGIOPMajor(), msg.getGIOPMinor());
                }
            }

            // System exceptions cannot be sent in a LocateReply before GIOP 1.2.
            // Return UNKNOWN_OBJECT instead.
            catch (Exception excep)
            {
                ORBRas.orbTrcLogger.exception(4104L, this, "doLocateRequestWork:2626", excep);

                // A SystemException is sent as status 4 only from GIOP 1.2 on. Other exceptions,
                // or any exception before 1.2, give UNKNOWN_OBJECT with no body.
                if (!(excep instanceof SystemException) || msg.preGIOP12())
                {
                    locReplyMsg =
                        new LocateReplyMessage(
                            reqId,
                            0, // UNKNOWN_OBJECT
                            msg.getGIOPMajor(), msg.getGIOPMinor());
                    
                } 
                else
                {
                    sysEx = (SystemException) excep;
                    locReplyMsg =
                        new LocateReplyMessage(
                            reqId,
                            4, // system exception
                            msg.getGIOPMajor(), msg.getGIOPMinor());
                    
                } 
            }
        }

        // Now generate the reply based on what we've done above
        IIOPOutputStream out_stream =
            new IIOPOutputStream(
                in.getConnection().getORB(),
                in.getConnection(),
                msg.getGIOPMajor(), msg.getGIOPMinor());

        locReplyMsg.write(out_stream);
        out_stream.setMessage(locReplyMsg);
        // The body depends on the status: a system exception, a short disposition, the forward
        // IOR, or nothing.
        if (sysEx != null)
        {
            Utility.writeSystemException(sysEx, out_stream);
        } 
        else if (locReqMsg.needsReAddressing())
        {
            out_stream.write_short(addressingDisposition);
        }
        else if (theIOR != null)
        {
            // The forward IOR is the only parameter
            theIOR.write(out_stream);
        }

        return out_stream;

    }

    /*
     * Method doReaderWorkOnce
     * This method reads a single message from the Connection.  Any IOExceptions
     * mean that there is no longer any data to be had from this Connection and
     * the calls on it are purged.  Other exceptions purge the calls and are
     * re-thrown so that the caller can adjust its logic accordingly.
     */
    public void doReaderWorkOnce() throws Exception
    {
        try
        {
            IIOPInputStream in = null;
            try
            {
                in = createInputStream();
            }
            catch (IOException ioExp)
            {
                // An IOException while reading ends all use of the connection. The calls are
                // purged and the method returns normally instead of throwing. A
                // SocketTimeoutException gets its own trace line only when trace logging is off.
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(
                        8208L,
                        this,
                        "doReaderWorkOnce:2700",
                        "IOException [" + ioExp + "]" + " for " + this);
                else if (ioExp instanceof SocketTimeoutException)
                {
                    // Just trace it
                    ORBRas.orbTrcLogger.trace(
                        8200L,
                        this,
                        "doReaderWorkOnce:2707",
                        "SocketTimeoutException [" + ioExp + "]" + " for " + this);
                }
                // If we hit an IO Error, we can't handle any more
                // requests on this connection
                purge_calls(CONN_ABORT);
            }
            // in is null after an IOException, and nothing more is done with it.
            if (in != null)
                processInput(in);
        }
        catch (java.lang.ThreadDeath tD)
        {
            // ThreadDeath is rethrown without purging.
            throw tD;
        }
        catch (java.lang.Error err)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(
                    4104L,
                    this,
                    "doReaderWorkOnce:2732",
                    err.toString(),
                    err);
            try
            {
                // The purge is best effort. Its own failure must not hide the original Error,
                // which is rethrown.
                purge_calls(CONN_ABORT);
            }
            catch (java.lang.Throwable throwable)
            {
            }
            throw err;
        }
        catch (java.lang.Exception exc)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exception(4104L, this, "doReaderWorkOnce:2749", exc);
            try
            {
                purge_calls(CONN_ABORT);
            }
            catch (java.lang.Throwable throwable)
            {
                // Discard any exceptions thrown by purge_calls.
            }
            // Other exceptions purge the calls and are rethrown, so the reader can stop.
            throw exc;
        }
    }    

    // Just a simple throwaway method to tell which connection this is.
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append('@');
        sb.append(Integer.toHexString(hashCode()));
        sb.append(" timeStamp=" + timeStamp);
        sb.append(" isServer=" + isServer);
        sb.append(" state=" + state);
        sb.append(" transportConnection=" + transportConnection);
        return sb.toString();
    }

    /*
    * Ensure that the connection has been established
    */
    private void checkEstablished()
    {
        waitForStateChange(OPENING);
        // Any state but ESTABLISHED after OPENING gives TRANSIENT with COMPLETED_NO, so callers
        // may retry elsewhere.
        if (state != ESTABLISHED)
        {
            throw new TRANSIENT("Connection state: " + state, 1229124359, CompletionStatus.COMPLETED_NO);
        }
    }

    public TransportConnection getTransportConnection()
    {
        checkEstablished();
        return transportConnection;
    }

    public void setConnectionKey(ConnectionKey connKey)
    {
        this.connKey = connKey;
    }

    public ConnectionKey getConnectionKey()
    {
        return connKey;
    }

    public String getConnectionParameterString()
    {
        checkEstablished();
        if (transportConnection != null)
        {
            return transportConnection.getConnectionParameterString();
        }
        else
        {
            return "";
        }
    }

    /**
     * @see ORBConnection
     */

    public Object getConnectionData()
    {
        checkEstablished();
        if (transportConnection != null)
        {
            return transportConnection.getConnectionData();
        }
        else
        {
            return null;
        }
    }

    private String getConnectionString()
    {
        // Built once and cached. getConnectionParameterString blocks while the connection is
        // OPENING.
        if (connectionString == null)
        {
            connectionString = "P=" + ORB.orbLoadTime + ":" + "O=" + orb.thisInstanceNumber + ":" + getConnectionParameterString();
        }
        return connectionString;
    }

    private synchronized boolean isProcessingInput()
    {
        return processingInput;
    }

    private synchronized void setProcessingInput(boolean val)
    {
        processingInput = val;
    }

}
