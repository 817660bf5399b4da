/*
 * Puts together the IIOP ORB and its life cycle. set_parameters merges the com.ibm.CORBA system
 * properties with the ORB.init properties, and initialize builds the reader and thread pools, the
 * subcontract registry with the transient POA subcontract, the GIOP layer wired to a request
 * handler, and the TCP transport. The state field moves from created through initialized and
 * listening to shutdown and destroyed. checkActive guards the public entry points, initializing
 * lazily or refusing after shutdown. getServerIIOPProfile starts listening on first use.
 * string_to_object and IORToObject build stubs whose delegates come from the transient
 * subcontract. run blocks on runLock until shutdown's stopAll wakes it.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.io.TypeCodeImpl;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.poa.GenericPOAServerSC;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.transport.TCPTransport;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * The ORB over IIOP: the class to name as org.omg.CORBA.ORBClass.
 *
 * Settings (ORB.init properties, then system properties):
 * com.ibm.CORBA.ListenerPort (0 = any free port), com.ibm.CORBA.ServerHostName
 * (host written into references), com.ibm.CORBA.LocalHost (local address of client
 * sockets), com.ibm.CORBA.RequestTimeout, LocateRequestTimeout, FragmentTimeout and
 * ConnectTimeout (milliseconds, 0 = without end), com.ibm.CORBA.BufferSize,
 * com.ibm.CORBA.HighWaterMark and LowWaterMark (idle connections kept),
 * com.ibm.CORBA.SocketQueueDepth, com.ibm.CORBA.ServerKeepAlive and
 * com.ibm.CORBA.AcceptTimeout (milliseconds, 0..5000).
 */
public class ORB extends com.ibm.CORBA.iiop.ORB
{
    /**
     * These are ordered: checkActive, run and shutdown compare states with < and >=, so new states
     * must keep that order.
     */
    public static final int STATE_CREATED = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_LISTENING = 2;
    public static final int STATE_SHUTDOWN = 3;
    public static final int STATE_DESTROYED = 4;

    /** The id of the transient POA subcontract (GenericPOAServerSC.isTransient). */
    public static final int TRANSIENT_SUBCONTRACT_ID = 21;

    /** The service context that carries the partner version (major, minor, extended). */
    public static final int PARTNER_VERSION_CONTEXT_ID = 0x4942F000;
    /** The RMI custom max stream format service context. */
    public static final int STREAM_FORMAT_CONTEXT_ID = 17;

    private final Properties props = new Properties();
    /**
     * Read without a lock by checkActive and getState, and written under this ORB's monitor in
     * shutdown; volatile makes each write visible to those readers.
     */
    private volatile int state = STATE_CREATED;
    /**
     * A random non-negative id, for example nextInt() = -5 masked to 2147483643.
     */
    private int transientServerId;
    private Transport transport;
    private ReaderPool readerPool;
    private ThreadPool threadPool;
    private GIOPImpl giop;
    private SubcontractRegistry registry;
    private Profile serverProfile;
    private POAImpl rootPOA;
    /**
     * Opaque data kept for the transport, guarded by the monitor of the single Transports
     * instance.
     */
    private Object transportData;
    /**
     * Filled on the first getORBServerHost call, then reused.
     */
    private String serverHost;
    /**
     * run() waits on it and stopAll() notifies it, so waiters wake once the shutdown work is done.
     */
    private final Object runLock = new Object();
    /**
     * Kept for the interceptor manager, which initialize passes them to.
     */
    private String[] args;

    protected void set_parameters(String[] args, Properties properties)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "set_parameters");
        this.args = args;
        // System properties are copied first, and only those under com.ibm.CORBA. The ORB.init
        // properties are copied after and replace any with the same name.
        for (Enumeration e = System.getProperties().propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (name.startsWith("com.ibm.CORBA."))
                props.setProperty(name, System.getProperty(name));
        }
        if (properties != null) {
            for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                props.setProperty(name, properties.getProperty(name));
            }
        }
        initialize();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "set_parameters", "ServerId=" + transientServerId);
    }

    /**
     * The applet itself plays no part; only the properties are used.
     */
    protected void set_parameters(Applet app, Properties properties)
    {
        set_parameters((String[]) null, properties);
    }

    /**
     * Called from set_parameters, or from checkActive when the ORB was never given parameters. The
     * state becomes INITIALIZED before the interceptors are set up, so a call they make back into
     * the ORB does not run this again.
     */
    private void initialize()
    {
        Version.checkVersions();
        Version.logVersions();
        transientServerId = new Random().nextInt() & 0x7fffffff;
        String name = "P=" + orbLoadTime + ":O=" + thisInstanceNumber;
        readerPool = new ReaderPool(name);
        threadPool = new ThreadPool(name);
        // The transient POA subcontract is registered under id 21, which IORToObject looks up to
        // make client delegates.
        registry = new SubcontractRegistry(TRANSIENT_SUBCONTRACT_ID);
        GenericPOAServerSC sc = new GenericPOAServerSC();
        sc.setOrb(this, TRANSIENT_SUBCONTRACT_ID);
        registry.registerServerSubcontract(TRANSIENT_SUBCONTRACT_ID, sc);
        // Requests arriving through the GIOP layer are served by the Handler below.
        giop = new GIOPImpl(this, new Handler());
        transport = new TCPTransport();
        transport.init(this);
        state = STATE_INITIALIZED;
        getInterceptorManager().initialize(args, props);
    }

    /** Serves requests through the subcontract of their object key. */
    private class Handler implements RequestHandler
    {
        /**
         * postInvoke runs in finally, so it follows the dispatch even when the servant throws.
         */
        public OutputStream process(ServerRequestImpl request)
        {
            ServerSubcontract sc = registry.getServerSubcontract(request.getObjectKeyObject());
            // An object key with no subcontract means the object cannot exist here, so the request
            // is refused with completion status NO.
            if (sc == null)
                throw new OBJECT_NOT_EXIST("No subcontract for " + request.getObjectKeyObject(),
                                           1229126657, CompletionStatus.COMPLETED_NO);
            try {
                return (OutputStream) sc.dispatch(request);
            } finally {
                request.postInvoke();
            }
        }

        /**
         * Same lookup as process, but it asks the subcontract for the reference that serves the
         * key.
         */
        public IOR locate(ObjectKey key)
        {
            ServerSubcontract sc = registry.getServerSubcontract(key);
            if (sc == null)
                throw new OBJECT_NOT_EXIST("No subcontract for " + key, 1229126657, CompletionStatus.COMPLETED_NO);
            return sc.locate(key);
        }
    }

    /**
     * The ORB side seen by the transports: connection factories (true marks connections accepted
     * by the server), timeouts, local host and transport data.
     */
    private class Transports implements ORBForTransports
    {
        public ORBConnection createORBConnection()
        {
            return new Connection(ORB.this, giop, false);
        }

        public ORBConnection createORBConnectionForServer()
        {
            return new Connection(ORB.this, giop, true);
        }

        /**
         * In milliseconds; 0, the default, means no limit.
         */
        public int getConnectTimeout()
        {
            return getInt("com.ibm.CORBA.ConnectTimeout", 0);
        }

        public synchronized Object getTransportData()
        {
            return transportData;
        }

        /**
         * Synchronized on this Transports object, which is the only one, so setter and getter see
         * each other.
         */
        public synchronized void setTransportData(Object data)
        {
            transportData = data;
        }

        public String getUserSpecifiedLocalHost()
        {
            return getProperty("com.ibm.CORBA.LocalHost");
        }
    }

    private final ORBForTransports orbForTransports = new Transports();

    /**
     * Every public operation that needs a working ORB calls this. At or after SHUTDOWN it throws
     * BAD_INV_ORDER; in CREATED it initializes first.
     */
    private void checkActive()
    {
        if (state >= STATE_SHUTDOWN)
            throw new BAD_INV_ORDER("The ORB has shut down", 1330446340, CompletionStatus.COMPLETED_NO);
        if (state == STATE_CREATED)
            initialize();
    }

    // Settings.

    public String getProperty(String name)
    {
        return props.getProperty(name);
    }

    /**
     * Surrounding blanks are trimmed, so " 3000 " gives 3000. A value such as "3s" is logged and
     * the default is returned instead.
     */
    private int getInt(String name, int defaultValue)
    {
        String value = props.getProperty(name);
        if (value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getInt", e);
            return defaultValue;
        }
    }

    public int getState()
    {
        return state;
    }

    public int getMaxGIOPMinor()
    {
        return 2;
    }

    public int getBufferSize()
    {
        return getInt("com.ibm.CORBA.BufferSize", 2048);
    }

    public int getRequestTimeout()
    {
        return getInt("com.ibm.CORBA.RequestTimeout", 0);
    }

    public int getLocateRequestTimeout()
    {
        return getInt("com.ibm.CORBA.LocateRequestTimeout", 0);
    }

    public int getFragmentTimeout()
    {
        return getInt("com.ibm.CORBA.FragmentTimeout", 0);
    }

    public boolean getAllowUserInterrupt()
    {
        return true;
    }

    public short getAddressingDisposition()
    {
        return 0;
    }

    /** The codebase of this ORB is offered to partners (see getCodeBaseServant). */
    public boolean getCbSupported()
    {
        return true;
    }

    public boolean alwaysSendConnectionContexts()
    {
        return false;
    }

    public int getHighWaterMark()
    {
        return getInt("com.ibm.CORBA.HighWaterMark", 240);
    }

    public int getLowWaterMark()
    {
        return getInt("com.ibm.CORBA.LowWaterMark", 100);
    }

    public int getSocketQueueDepth()
    {
        return getInt("com.ibm.CORBA.SocketQueueDepth", 0);
    }

    public boolean getServerKeepAlive()
    {
        // Defaults to true. Boolean.valueOf gives false for any text other than "true" in any
        // letter case.
        return Boolean.valueOf(props.getProperty("com.ibm.CORBA.ServerKeepAlive", "true")).booleanValue();
    }

    public int getListenerPort()
    {
        return getInt("com.ibm.CORBA.ListenerPort", 0);
    }

    /**
     * The ServerHostName property wins. Otherwise the local host's address is used, and if that
     * lookup fails, the loopback address. Synchronized so the first result is the only one kept.
     */
    public synchronized String getORBServerHost()
    {
        if (serverHost == null) {
            serverHost = props.getProperty("com.ibm.CORBA.ServerHostName");
            if (serverHost == null) {
                try {
                    serverHost = InetAddress.getLocalHost().getHostAddress();
                } catch (Exception e) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "getORBServerHost", e);
                    serverHost = InetAddress.getLoopbackAddress().getHostAddress();
                }
            }
        }
        return serverHost;
    }

    public int getTransientServerId()
    {
        return transientServerId;
    }

    // Parts.

    public ORBForTransports getORBForTransports()
    {
        return orbForTransports;
    }

    public ReaderPool getReaderPool()
    {
        return readerPool;
    }

    public ThreadPool getThreadPool()
    {
        return threadPool;
    }

    public Transport getTransport()
    {
        return transport;
    }

    /**
     * Refuses after shutdown, unlike the plain getters around it.
     */
    public GIOPImpl getGIOP()
    {
        checkActive();
        return giop;
    }

    public TransportManager getTransportManager()
    {
        return giop.getTransportManager();
    }

    public SubcontractRegistry getSubcontractRegistry()
    {
        return registry;
    }

    /**
     * The first call starts the transports listening and moves the state to LISTENING. The lock
     * keeps concurrent first callers from starting them twice.
     */
    public synchronized Profile getServerIIOPProfile()
    {
        checkActive();
        if (serverProfile == null) {
            transport.initTransports();
            serverProfile = transport.getIIOPProfile();
            state = STATE_LISTENING;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "getServerIIOPProfile",
                                          "Listening on " + serverProfile.getHost() + ":" + serverProfile.getPort());
        }
        return serverProfile;
    }

    public com.ibm.CORBA.iiop.PMIPlugin getPMIServer()
    {
        return null;
    }

    public com.ibm.CORBA.iiop.LSDPlugin getLSDPlugin()
    {
        return null;
    }

    // Streams and service contexts.

    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream()
    {
        return new CDROutputStream(this);
    }

    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream(Connection conn)
    {
        return new IIOPOutputStream(this, conn);
    }

    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream(Connection conn, byte major, byte minor)
    {
        return new IIOPOutputStream(this, conn, major, minor);
    }

    public OutputStream create_output_stream()
    {
        return new CDROutputStream(this);
    }

    /**
     * The context data is an encapsulation: the endian octet, then the ORB major and minor
     * versions and a zero extended version, each a short.
     */
    public ServiceContext getPartnerServiceCtx()
    {
        CDROutputStream out = new CDROutputStream(this);
        out.putEndian();
        out.write_short(com.ibm.rmi.util.PartnerVersionUtil.getORB_MAJOR());
        out.write_short(com.ibm.rmi.util.PartnerVersionUtil.getORB_MINOR());
        out.write_short((short) 0);
        return createServiceContext(PARTNER_VERSION_CONTEXT_ID, out.toByteArray());
    }

    public ServiceContext getStreamFormatVersionCtx()
    {
        return createServiceContext(STREAM_FORMAT_CONTEXT_ID, new byte[] { 0, 1 });
    }

    public CodeSetComponentInfo getCodeSetComponentInfo()
    {
        return new CodeSetComponentInfo();
    }

    private org.omg.CORBA.Object codeBaseRef;

    /**
     * The reference of this ORB's codebase (com.ibm.rmi.io.FVDCodeBaseImpl), served by a POA of its
     * own, made on first use.
     */
    public synchronized org.omg.CORBA.Object getCodeBaseServant(Connection conn)
    {
        if (codeBaseRef == null) {
            try {
                org.omg.PortableServer.POA root =
                    org.omg.PortableServer.POAHelper.narrow(resolve_initial_references("RootPOA"));
                org.omg.PortableServer.POA poa = root.create_POA("CodeBase", null, new org.omg.CORBA.Policy[0]);
                poa.the_POAManager().activate();
                codeBaseRef = poa.id_to_reference(poa.activate_object(new com.ibm.rmi.io.FVDCodeBaseImpl().servant()));
            } catch (org.omg.CORBA.UserException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "getCodeBaseServant", e);
                org.omg.CORBA.INTERNAL ie = new org.omg.CORBA.INTERNAL("codebase: " + e, 0, CompletionStatus.COMPLETED_NO);
                ie.initCause(e);
                throw ie;
            }
        }
        return codeBaseRef;
    }

    // References.

    public org.omg.CORBA.Object IORToObject(IOR ior)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "IORToObject", ior);
        checkActive();
        ServerSubcontract sc = registry.getServerSubcontract(TRANSIENT_SUBCONTRACT_ID);
        try {
            ClientSubcontract delegate = (ClientSubcontract) sc.getClientSubcontractClass().getDeclaredConstructor().newInstance();
            delegate.setOrb(this, (com.ibm.rmi.IOR) ior);
            // The stub answers _ids with the reference's type id followed by the CORBA Object id,
            // or only the latter when the type id is empty.
            ObjectImpl obj = new CORBAObjectImpl(ior.getTypeId());
            obj._set_delegate(delegate);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "IORToObject");
            return obj;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "IORToObject", e);
            throw new OBJ_ADAPTER(e.toString(), 1229126542, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Converts the object into an IOR through objectToIOR and returns its stringified form.
     */
    public String object_to_string(org.omg.CORBA.Object obj)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "object_to_string", obj == null ? null : obj.getClass());
        checkActive();
        String str = objectToIOR(obj).stringify();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "object_to_string", str);
        return str;
    }

    public org.omg.CORBA.Object string_to_object(String str)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "string_to_object", str);
        checkActive();
        // Parsing with IOR.destringify comes first; the stub is then built exactly as for a
        // reference read from a stream.
        org.omg.CORBA.Object obj = IORToObject(com.ibm.rmi.IOR.destringify(this, str));
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "string_to_object");
        return obj;
    }

    public String[] list_initial_services()
    {
        return new String[] { "RootPOA" };
    }

    /**
     * The root POA is made on first request under this ORB's monitor, so concurrent callers share
     * one. PICurrent comes from the interceptor manager. Any other name throws InvalidName.
     */
    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "resolve_initial_references", name);
        checkActive();
        org.omg.CORBA.Object ret;
        if ("RootPOA".equals(name)) {
            synchronized (this) {
                if (rootPOA == null)
                    rootPOA = POAImpl.createRootPOA(this);
                ret = rootPOA;
            }
        } else if ("PICurrent".equals(name)) {
            ret = getInterceptorManager().getPICurrent();
        } else {
            throw new InvalidName(name);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "resolve_initial_references", ret == null ? null : ret.getClass());
        return ret;
    }

    // Running and stopping.

    /** Waits until the ORB shuts down. */
    public void run()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "run");
        synchronized (runLock) {
            while (state < STATE_SHUTDOWN) {
                try {
                    runLock.wait();
                } catch (InterruptedException e) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "run", e);
                    return;
                }
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "run");
    }

    /**
     * Stops listening, closes the connections and stops the worker threads.
     * Without waiting (as a servant must ask), this is done by another thread.
     */
    public void shutdown(final boolean waitForCompletion)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "shutdown", Boolean.toString(waitForCompletion));
        synchronized (this) {
            if (state >= STATE_SHUTDOWN || state == STATE_CREATED) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, this, "shutdown", "state=" + state);
                return;
            }
            state = STATE_SHUTDOWN;
        }
        if (!waitForCompletion) {
            Thread t = new Thread("ORB shutdown") {
                public void run()
                {
                    stopAll(false);
                }
            };
            t.setDaemon(true);
            t.start();
        } else {
            stopAll(true);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "shutdown");
    }

    /**
     * The steps run in order: the root POA is destroyed first, then listening stops, then
     * connections close. The thread pool gets 5000 ms to finish when waiting and 0 otherwise.
     * Waiters in run() are woken last, so they return only after all of this is done.
     */
    private void stopAll(boolean waitForCompletion)
    {
        if (rootPOA != null)
            rootPOA.destroy(true, waitForCompletion);
        transport.shutdown();
        connectionTable.shutdown();
        threadPool.shutdown(waitForCompletion ? 5000 : 0);
        synchronized (runLock) {
            runLock.notifyAll();
        }
    }

    /**
     * shutdown(true) does the stopping; the state is then set to DESTROYED even for a
     * never-initialized ORB, so later checkActive calls throw.
     */
    public void destroy()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "destroy");
        shutdown(true);
        state = STATE_DESTROYED;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "destroy");
    }

    // Argument lists serve dynamic servants and dynamic invocation (com.ibm.rmi.corba.RequestImpl);
    // exception and context lists, contexts, environments, multiple requests and unions are not made.

    private static NO_IMPLEMENT notMade(String what)
    {
        // Thrown with completion status NO, so the caller knows nothing was started.
        return new NO_IMPLEMENT(what + " is not made by this ORB", 1229124867, CompletionStatus.COMPLETED_NO);
    }

    /**
     * The count is not passed to the list, so it has no effect here.
     */
    public NVList create_list(int count) { return new com.ibm.rmi.corba.NVListImpl(this); }
    public NamedValue create_named_value(String s, Any any, int flags) { return new com.ibm.rmi.corba.NVListImpl.Item(s, any, flags); }
    public ExceptionList create_exception_list() { throw notMade("ExceptionList"); }
    public ContextList create_context_list() { throw notMade("ContextList"); }
    public Context get_default_context() { throw notMade("Context"); }
    public Environment create_environment() { throw notMade("Environment"); }
    public void send_multiple_requests_oneway(Request[] req) { throw notMade("Request"); }
    public void send_multiple_requests_deferred(Request[] req) { throw notMade("Request"); }
    public boolean poll_next_response() { throw notMade("Request"); }
    public Request get_next_response() { throw notMade("Request"); }
    public TypeCode create_union_tc(String id, String name, TypeCode d, UnionMember[] members) { throw notMade("TypeCode"); }
    public TypeCode create_recursive_sequence_tc(int bound, int offset) { throw notMade("TypeCode"); }

    // TypeCodes (com.ibm.rmi.io.TypeCodeImpl), as the value descriptions of com.ibm.rmi.io use them.

    public TypeCode get_primitive_tc(TCKind tcKind) { return TypeCodeImpl.primitive(tcKind); }
    public TypeCode create_struct_tc(String id, String name, StructMember[] members) { return TypeCodeImpl.struct(TCKind._tk_struct, id, name, members); }
    public TypeCode create_exception_tc(String id, String name, StructMember[] members) { return TypeCodeImpl.struct(TCKind._tk_except, id, name, members); }
    public TypeCode create_enum_tc(String id, String name, String[] members) { return TypeCodeImpl.enumeration(id, name, members); }
    public TypeCode create_alias_tc(String id, String name, TypeCode original) { return TypeCodeImpl.content(TCKind._tk_alias, id, name, original, 0); }
    public TypeCode create_value_box_tc(String id, String name, TypeCode boxed) { return TypeCodeImpl.content(TCKind._tk_value_box, id, name, boxed, 0); }
    /**
     * Sequences and arrays share TypeCodeImpl.content, where the last argument is the sequence
     * bound or the array length, and they have no id or name.
     */
    public TypeCode create_sequence_tc(int bound, TypeCode element) { return TypeCodeImpl.content(TCKind._tk_sequence, null, null, element, bound); }
    public TypeCode create_array_tc(int length, TypeCode element) { return TypeCodeImpl.content(TCKind._tk_array, null, null, element, length); }
    public TypeCode create_interface_tc(String id, String name) { return new TypeCodeImpl(TCKind._tk_objref, id, name); }
    public TypeCode create_abstract_interface_tc(String id, String name) { return new TypeCodeImpl(TCKind._tk_abstract_interface, id, name); }
    /**
     * The bound of a string or wstring type code; 0 stands for an unbounded string in CORBA.
     */
    public TypeCode create_string_tc(int bound) { return TypeCodeImpl.string(TCKind._tk_string, bound); }
    public TypeCode create_wstring_tc(int bound) { return TypeCodeImpl.string(TCKind._tk_wstring, bound); }
    /**
     * Returns a placeholder for the type with this id, for use inside that type's own members.
     */
    public TypeCode create_recursive_tc(String id) { return TypeCodeImpl.recursive(id); }
    public TypeCode create_value_tc(String id, String name, short modifier, TypeCode base, org.omg.CORBA.ValueMember[] members)
    {
        return TypeCodeImpl.value(id, name, modifier, base, members);
    }
    /**
     * Each call makes a fresh Any bound to this ORB.
     */
    public Any create_any() { return new com.ibm.rmi.corba.AnyImpl(this); }
}
