/*
 * Client-side delegate that either sends CORBA calls down the inherited remote path or, when a
 * servant for the object key is registered in the same ORB, runs them in-process against that
 * servant. servant_preinvoke and servant_postinvoke must be called as a pair. Preinvoke takes a
 * request count on the shared local servant record, runs local request interceptors and may
 * substitute a dynamic proxy. Postinvoke restores the ORB's previous proxy servant, releases the
 * count and runs response interceptors, following a forward if one is raised. The localServant and
 * disconnected fields are guarded by this object's monitor, and unexport and
 * decrementRequestCounter cooperate so the tie is detached only once no request is in flight.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.jvm.classloader.TransientAllocation;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.ProxyStub;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.pi.LocalRequest;
import com.ibm.rmi.util.ProxyUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
  * This class represents a Client delegate object used by CORBA objects.
  *
  */

public class ClientDelegate extends com.ibm.rmi.corba.ClientDelegate implements InvocationHandler,
        TransientAllocation {

    /**
     * The in-process servant record holding the tie and the target, used for local calls; null
     * when no servant is bound, and its request count decides whether unexport or the last
     * returning request detaches the tie.
     */
    private ServantObjectImpl localServant;

    /**
     * Set only when setServant receives a com.ibm.CORBA.iiop.ServerDelegate; when non-null,
     * getLocalServant and returnLocalServant bracket each local call with its doPreinvoke and
     * doPostinvoke.
     */
    private ServerDelegate serverDelegate;

    /**
     * True after unexport; while set, is_local retries lookupServant on every check, and
     * setServant with a non-null value clears it.
     */
    private boolean disconnected;

    /**
     * Taken from the ORB in setOrb and used by lookupServant to map an object key to a server
     * subcontract.
     */
    private SubcontractRegistry registry;

    // set in setOrb(ior)
    private IOR headlessIOR = null;

    /**
     * Records whether the IOR passed to setOrb was headless; reported by isClientCallback.
     */
    private boolean clientCallback = false;

    /**
     * Maps a stub class to a weak reference to its dynamic proxy; weak keys and values let entries
     * disappear when neither is in use, and the synchronized wrapper lets concurrent preinvokes
     * share it.
     */
    private Map proxyCache = Collections.synchronizedMap(new WeakHashMap());

    /**
     * A headless IOR is stored as-is for later callback IOR construction instead of being
     * unmarshalled into addressing state; the registry is fetched only after the ORB is set.
     */
    public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior) {
        clientCallback = ior.isHeadless();

        if (clientCallback) {
            setHeadlessIOR(ior);
        } else {
            unmarshal(ior);
        }

        setOrb((ORB) orb);
        registry = orb.getSubcontractRegistry();
    }

    /**
     * Binds the ORB and IOR first and then attaches the servant, so createLocalServantObject
     * already sees the ORB.
     */
    public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior, Object servant,
            ServerSubcontract serverDelegate) {
        setOrb(orb, ior);
        setServant(servant, serverDelegate);
    }

    /**
     * Detaches the local servant; if no request is running, the tie is pointed at the ORB's
     * disconnected delegate at once, otherwise decrementRequestCounter does it when the last
     * in-flight request returns, because servantDisconnected is true from then on.
     */
    public final synchronized void unexport() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "unexport:232");

        if (localServant != null && localServant.requestCount() == 0) {
            ((ObjectImpl) localServant.tie)
                    ._set_delegate(orb.getDisconnectedDelegate());
        }

        disconnected = true;
        localServant = null;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "unexport:252");
    }

    public boolean isClientCallback() {
        return clientCallback;
    }

    /**
     * Same as the three-argument form with no connection key.
     */
    public IOR getCallbackIOR(String host, int port) {
        return getCallbackIOR(host, port, null);
    }

    /**
     * Builds a new IOR for the given host and port that reuses the headless IOR's type id and
     * object key; returns null when no headless IOR was stored, as after setOrb with a normal IOR.
     */
    public IOR getCallbackIOR(String host, int port, ConnectionKey connectionKey) {
        IOR result = null;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(
                    4100L,
                    this,
                    "getCallbackIOR:318",
                    "host=" + host + ",port=" + port + ",ConnectionKey=" + connectionKey);
        }

        if (headlessIOR != null) {
            result = new com.ibm.rmi.IOR(orb, headlessIOR.getTypeId(), host, port, headlessIOR
                    .getProfile().getObjectKeyObject(), connectionKey);
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "getCallbackIOR:329",
                    result == null ? null : result.stringify());
        }

        return result;
    }

    /**
     * Unmarshalled addressing state is cleared first whenever marshal() yields an IOR, so
     * afterwards the delegate holds only the headless IOR.
     */
    public void setHeadlessIOR(IOR headless) {
        // The following will cause the delegate to release its
        // hostAndPort, objectKey, etc.

        if (marshal() != null)
            unmarshal(null);

        headlessIOR = headless;
    }

    /**
     * Lazily cached java.lang.Object class, passed as the expected type for the built-in
     * _interface, _is_a and _non_existent operations so that any servant type is accepted.
     */
    static Class objectClass;

    /**
     * For a local object, runs the GetInterface special method against the servant's tie inside a
     * preinvoke/postinvoke pair; otherwise defers to the inherited remote implementation.
     */
    public final org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object obj) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "get_interface_def:368",
                    obj == null ? null : obj.getClass());

        if (is_local(obj)) {
            ServantObject so = (ServantObject) servant_preinvoke(obj, "_interface",
                    objectClass == null ? (objectClass = classForName("java.lang.Object"))
                            : objectClass);

            // A null ServantObject means the local path was refused or redirected, so the whole
            // call starts over and is_local chooses the path again.
            if (so == null) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, this, "get_interface_def:381");
                return get_interface_def(obj);
            }

            try {
                SpecialMethod gi = SpecialMethod.getSpecialMethod(1);

                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, this, "get_interface_def:392");

                return ((GetInterface) gi).execute(so.tie);
            } finally {
                servant_postinvoke(obj, so);
            }
        } else {
            return super.get_interface_def(obj);
        }
    }

    /**
     * Checks the repository id without any call first via is_a_byRepid; only on a miss does it ask
     * the local servant through the IsA special method, or the server via is_a_byServer.
     */
    public final boolean is_a(org.omg.CORBA.Object obj, String repositoryID) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "is_a:422", repositoryID,
                    obj == null ? null : obj.getClass());

        if (is_a_byRepid(obj, repositoryID)) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "is_a:432", "true");
            return true;
        }

        if (is_local(obj)) {
            ServantObject so = (ServantObject) servant_preinvoke(obj, "_is_a",
                    objectClass == null ? (objectClass = classForName("java.lang.Object"))
                            : objectClass);

            // As in get_interface_def, a refused preinvoke restarts the whole check.
            if (so == null) {
                boolean result = is_a(obj, repositoryID);

                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, this, "is_a:446", String.valueOf(result));
                return result;
            }

            try {
                SpecialMethod is_a = SpecialMethod.getSpecialMethod(0);

                boolean result = ((IsA) is_a).execute(so.tie, repositoryID);

                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, this, "is_a:456", String.valueOf(result));

                return result;
            } finally {
                servant_postinvoke(obj, so);
            }
        } else {
            boolean result = is_a_byServer(obj, repositoryID);

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "is_a:470", String.valueOf(result));

            return result;
        }
    }

    /**
     * Local objects answer through the NonExistent special method; OBJECT_NOT_EXIST or OBJ_ADAPTER
     * raised along the way is read as the object not existing and gives true, while any other
     * SystemException is logged and rethrown.
     */
    public final boolean non_existent(org.omg.CORBA.Object obj) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "non_existent:490", obj == null ? null
                    : obj.getClass());

        if (is_local(obj)) {
            try {
                ServantObject so = null;
                so = (ServantObject) servant_preinvoke(obj, "_non_existent",
                        objectClass == null ? (objectClass = classForName("java.lang.Object"))
                                : objectClass);

                if (so == null) {
                    boolean result = non_existent(obj);

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L, this, "non_existent:507",
                                String.valueOf(result));
                    return result;
                }

                try {
                    SpecialMethod non_existent = SpecialMethod
                            .getSpecialMethod(2);

                    boolean result = ((NonExistent) non_existent).execute(so.tie);

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L, this, "non_existent:520",
                                String.valueOf(result));

                    return result;
                } finally {
                    servant_postinvoke(obj, so);
                }
            } catch (SystemException ex) {
                if (ex instanceof OBJECT_NOT_EXIST) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "non_existent:535",
                                ex.toString());

                    return true;
                } else if (ex instanceof OBJ_ADAPTER) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "non_existent:545",
                                ex.toString());
                    return true;
                } else {
                    // Chain
                    ORBRas.orbTrcLogger.exception(4104L, this, "non_existent:555", ex);
                    throw ex;
                }
            }
        } else {
            return super.non_existent(obj);
        }
    }

    /**
     * Always allows local dispatch here; an override returning false makes servant_preinvoke
     * return null before any counting or interceptors.
     */
    protected boolean runLocal(org.omg.CORBA.Object self, // The org.omg.CORBA.Object
    String operation) {
        return true;
    }

    /**
     * Returns null when the counter refuses the request because the delegate is disconnected or
     * unbound; otherwise the count on localServant has already been raised and must be released
     * through returnLocalServant.
     */
    protected synchronized ServantObject getServantObject() {
        if (incrementRequestCounter() < 0)
            return null;

        return new ServantObjectImpl((ORB) orb, localServant);
    }

    /**
     * Returns the target the caller invokes; when a server delegate exists, its doPreinvoke cookie
     * and a preinvoked flag are stored on the ServantObject so returnLocalServant knows to call
     * doPostinvoke.
     */
    protected Object getLocalServant(ServantObject so, String operation) {
        ServantObjectImpl local = (ServantObjectImpl) ((ServantObjectImpl) so).getLocalServantObject();
        if (serverDelegate != null) {
            ((ServantObjectImpl) so).preinvoked = true;
            ((ServantObjectImpl) so).cookie = serverDelegate.doPreinvoke(local.tie, operation);
        }

        return local.servant;
    }

    /**
     * Releases the count taken in getServantObject before the server delegate's postinvoke, so an
     * unexport that raced with this call can detach the tie here.
     */
    protected void returnLocalServant(ServantObject so) {
        ServantObjectImpl soi = (ServantObjectImpl) so;

        decrementRequestCounter((ServantObjectImpl) soi.getLocalServantObject());

        if (soi.preinvoked)
            serverDelegate.doPostinvoke(null, null, null, soi.cookie, null);
    }

    /**
     * After an unexport, every check re-resolves the object key through the registry, so a servant
     * registered again under the same key makes the object local again.
     */
    public synchronized boolean is_local(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "is_local:588",
                    self == null ? null : self.getClass());

        if (disconnected)
            lookupServant(ior);

        boolean result = localServant != null && !disconnected;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "is_local:598", String.valueOf(result));

        return result;
    }

    /**
     * Returns -1 when no servant is usable, which getServantObject treats as a refusal; otherwise
     * the servant record's new count.
     */
    public final synchronized int incrementRequestCounter() {
        if (disconnected || localServant == null)
            return -1;
        return localServant.incrementRequestCounter();
    }

    /**
     * Runs under the same monitor as unexport; when the count reaches zero and the servant was
     * unexported or replaced meanwhile, the tie is switched to the disconnected delegate here
     * instead of in unexport.
     */
    public final synchronized void decrementRequestCounter(ServantObjectImpl servantObject) {
        // Handle possible race condition in unexport.

        if (servantObject.decrementRequestCounter() == 0) {
            if (servantDisconnected(servantObject) && servantObject.tie != null) {
                ((ObjectImpl) servantObject.tie)
                        ._set_delegate(orb.getDisconnectedDelegate());
            }
        }
    }

    /**
     * True when this delegate no longer holds the given record's target: after unexport, with no
     * servant bound, or after setServant bound a different target object.
     */
    private synchronized boolean servantDisconnected(ServantObjectImpl servantObject) {
        return disconnected || localServant == null || servantObject == null
                || servantObject.servant != localServant.servant;
    }

    /**
     * Finds the server subcontract for the IOR's object key and, if one exists, rebinds the local
     * servant to what it returns; with no subcontract the current state is left unchanged.
     */
    private void lookupServant(IOR ior) {
        com.ibm.rmi.Profile profile = (com.ibm.rmi.Profile) ior.getProfile();
        ObjectKey key = profile.getObjectKeyObject();
        ServerSubcontract subcontract = registry.getServerSubcontract(key);

        if (subcontract != null)
            setServant(subcontract.getServant(key), subcontract);
    }

    /**
     * Returns a ServantObject for an in-process call, or null to send the caller to the remote
     * path or a retry. The count is taken before interceptors run, so the catch block's
     * servant_postinvoke always has a count to release.
     */
    public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self,
            String operation, Class expectedType) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "servant_preinvoke:697",
                    operation, expectedType);

        if (!runLocal(self, operation)) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "servant_preinvoke:707");
            return null;
        }

        ServantObject so = getServantObject();
        if (so == null) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "servant_preinvoke:721");
            return null;
        }

        // Saves the ORB's current proxy ServantObject so servant_postinvoke can restore it after a
        // nested local call.
        so.previousProxy = orb.getProxyServantInvoke();

        LocalRequest li = null;
        com.ibm.rmi.pi.InterceptorManager im = orb.getInterceptorManager();
        // A LocalRequest is built only when local portable interceptors are registered, using the
        // IOR from an earlier forward if there was one.
        if (im.haveLocalClientInterceptors() || im.haveLocalServerInterceptors()) {
            // Create a LocalRequest for the PI interceptors
            IOR piIor = (locatedIOR != null ? locatedIOR : marshal());
            li = new LocalRequest((ORB) orb, piIor, operation, this, self);

            so.localRequest = li;
        }

        try {
            if (li != null) {
                li.runRequestInterceptors1();
            }

            Object servant = getLocalServant(so, operation);

            so.servant = servant;
            so.byProxy = false;

            Class actualType = servant.getClass();
            // A proxy is used when the servant is not of the expected type or a security manager
            // is installed; if no proxy can be made, a type mismatch becomes BAD_PARAM, while a
            // matching servant is used directly.
            if (needProxyServant(self, actualType, expectedType)) {
                Object proxyServant = createProxyServant(self);

                boolean typeMismatch = (!expectedType.isAssignableFrom(actualType));
                if (proxyServant != null) {
                    so.servant = proxyServant;
                    so.typeMismatch = typeMismatch;
                    so.byProxy = true;
                } else if (typeMismatch) {
                    throw new BAD_PARAM("Servant is not of the expected type.",
                            1229124126,
                            CompletionStatus.COMPLETED_NO);
                }
            }

            if (li != null) {
                li.runRequestInterceptors2();
            }

            // The ORB's proxy slot is set to this ServantObject so the proxy's invoke can find the
            // real servant; it is also set when an outer proxy existed, so a nested plain call
            // hides it until postinvoke restores it.
            if (so.byProxy || (so.previousProxy != null)) {
                orb.setProxyServantInvoke(so);
            }

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "servant_preinvoke:797");

            return so;
        } catch (Throwable ex) {

            // always chain out Thread death.
            if (ex instanceof ThreadDeath)
                throw (ThreadDeath) ex;

            if (li != null)
                li.setException(ex);

            // Releases the count and restores the proxy slot before the exception is mapped.
            servant_postinvoke(self, so);

            if (ex instanceof ForwardRequest) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this, "servant_preinvoke:821",
                            ex.toString());

                // A ForwardRequest from a request interceptor yields null so the caller retries
                // the operation.
                return null; // Caller will recursively call preinovke and discover forward
            } else {
                ORBRas.orbTrcLogger.trace(4104L, this, "servant_preinvoke:832",
                        ex.toString(), ex);

                // Runtime exceptions and errors pass through unchanged; any other throwable
                // becomes UNKNOWN with COMPLETED_NO, carrying the operation and expected type.
                if (ex instanceof RuntimeException)
                    throw (RuntimeException) ex;

                else if (ex instanceof Error)
                    throw (Error) ex;

                else
                    throw new UNKNOWN("Unexpected preinvoke exception while executing operation: "
                            + operation + ", class: " + expectedType + ". Caught exception: "
                            + ex.getMessage(), 1229127301,
                            CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * Undoes servant_preinvoke: restores the saved proxy, releases the request count and the
     * server-delegate preinvoke, then runs response interceptors.
     */
    public void servant_postinvoke(org.omg.CORBA.Object self, org.omg.CORBA.portable.ServantObject so) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "servant_postinvoke:875",
                    self == null ? null : self.getClass());

        if (((ServantObject) so).byProxy || (((ServantObject) so).previousProxy != null)) {
            orb.setProxyServantInvoke(((ServantObject) so).previousProxy);
        }

        returnLocalServant((ServantObject) so);

        if (((ServantObject) so).localRequest != null) {
            LocalRequest li = (LocalRequest) ((ServantObject) so).localRequest;

            try {
                li.runResponseInterceptors();
            } catch (ForwardRequest ex) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this, "servant_postinvoke:899",
                            ex.toString());

                // A forward raised by a response interceptor redirects later calls: its IOR is
                // kept in locatedIOR and, if a local subcontract serves it, its servant replaces
                // the current one.
                locatedIOR = orb.objectToIOR(ex.forward);
                lookupServant(locatedIOR);
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "servant_postinvoke:910");
    }

    /**
     * A null value unbinds both the servant and the server delegate but leaves disconnected as it
     * was; a non-null value also clears disconnected, and a subcontract of another type keeps the
     * previous server delegate.
     */
    public final void setServant(Object value, ServerSubcontract serverDelegate) {
        if (value != null) {
            localServant = (ServantObjectImpl) createLocalServantObject(value);
            disconnected = false;

            if (serverDelegate instanceof com.ibm.CORBA.iiop.ServerDelegate)
                this.serverDelegate = (com.ibm.CORBA.iiop.ServerDelegate) serverDelegate;
        } else {
            localServant = null;
            this.serverDelegate = null;
        }
    }

    /**
     * For an RMI-IIOP Tie, tie holds the CORBA object from thisObject and servant holds the
     * target; otherwise both fields point to the same object.
     */
    protected final ServantObject createLocalServantObject(Object servant) {

        ServantObjectImpl so = new ServantObjectImpl((ORB) orb);

        if (servant instanceof Tie) {
            so.tie = ((Tie) servant).thisObject();
            so.servant = ((Tie) servant).getTarget();
        } else {
            so.tie = servant;
            so.servant = servant;
        }

        return so;
    }

    /**
     * Returns the tie, or null when disconnected or unbound; getTarget does the same for the
     * target object.
     */
    public synchronized Object getCorbaServant() {
        if (disconnected || localServant == null)
            return null;
        else
            return localServant.tie;
    }

    public final ServantObjectImpl getServant() {
        return localServant;
    }

    public Object getTarget() {
        if (disconnected || localServant == null)
            return null;
        else
            return localServant.servant;
    }

    /**
     * ProxyStub objects never get a proxy; otherwise a proxy is needed for a type mismatch or
     * whenever a security manager is installed.
     */
    private boolean needProxyServant(Object obj, Class actualType, Class expectedType) {
        if (obj instanceof ProxyStub)
            // NOTE : objects implementing ProxyStub are exempt from proxy requirements.
            return false;
        if (!expectedType.isAssignableFrom(actualType))
            return true;
        // If security manager exist then create proxy servant
        if (System.getSecurityManager() != null)
            return true;
        else
            return false;
    }

    /**
     * Proxies are cached per stub class and rebuilt if the weak reference was cleared; each proxy
     * implements the interfaces the stub class declares directly, uses its class loader and has
     * this delegate as handler, and a creation failure is logged and gives null.
     */
    private Object createProxyServant(org.omg.CORBA.Object obj) {
        Object result = null;

        Class objClass = obj.getClass();
        WeakReference ref = (WeakReference) proxyCache.get(objClass);
        if (ref != null)
            result = ref.get();

        if (result == null) {
            Class[] iFaces = objClass.getInterfaces();

            try {
                result = Proxy.newProxyInstance(objClass.getClassLoader(), iFaces, this);
                proxyCache.put(objClass, new WeakReference(result));
            } catch (Exception ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "createProxyServant:1063", ex);
            }
        }

        if (result != null && ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "createProxyServant:1070",
                    "Using proxy with interfaces", result.getClass().getInterfaces());

        return result;
    }

    // InvocationHandler
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Need the original servants Class to frame the correct invocation
        ServantObject so = orb.getProxyServantInvoke();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "invoke:1163",
                    String.valueOf(method), String.valueOf(so.typeMismatch));

        // Calls go to the real servant stored in the ORB's proxy slot by servant_preinvoke; a
        // matching type uses invokeWithPrivilege, a mismatched one uses invokeWithClassLoaders,
        // which is also given the proxy.
        if (!so.typeMismatch)
            return ProxyUtil.invokeWithPrivilege(orb, method, args,
                    so.getLocalServantObject().servant);
        else
            return ProxyUtil.invokeWithClassLoaders(orb, method, args,
                    so.getLocalServantObject().servant, proxy);
    }

    /**
     * This and the following request, invoke, setOrb and unmarshal overrides only pass through to
     * the superclass.
     */
    public ClientResponse invoke(ClientRequest request) throws RemarshalException {
        return super.invoke(request);
    }

    public InputStream invoke(org.omg.CORBA.Object self,
            OutputStream output) throws ApplicationException,
            RemarshalException {
        return super.invoke(self, output);
    }

    public OutputStream request(org.omg.CORBA.Object self, String operation,
            boolean responseExpected) {
        return super.request(self, operation, responseExpected);
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object obj, String operation) {
        return super.request(obj, operation);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation,
            boolean responseExpected) {
        return super.createRequest(self, operation, responseExpected);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation,
            boolean responseExpected, org.omg.CORBA.Request clientRequest) {
        return super.createRequest(self, operation, responseExpected, clientRequest);
    }

    public void setOrb(ORB orb) {
        super.setOrb(orb);
    }

    public void unmarshal(IOR ior) {
        super.unmarshal(ior);
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so the lazy objectClass initialisers
     * need no checked-exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
