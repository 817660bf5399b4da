/*
 * Manages a tree of object adapters. Each POAImpl keeps its children by name, maps object ids to
 * servants and servants back to ids, and records its effective policies; only the TRANSIENT,
 * RETAIN and USE_ACTIVE_OBJECT_MAP_ONLY values are accepted. Dispatch goes through getServant,
 * which waits on the POAManagerImpl and counts the request until returnServant is called. destroy
 * marks the POA, destroys its children, waits briefly for counted requests and empties the maps.
 * References carry the POA's slash-separated full name and the object id, and getPOA and
 * reference_to_id use these to find their way back.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.CORBAObjectImpl;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.*;
import org.omg.PortableServer.POAPackage.*;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * A portable object adapter with an active object map (RETAIN,
 * USE_ACTIVE_OBJECT_MAP_ONLY, TRANSIENT). Ids are made by the POA (SYSTEM_ID)
 * or given by the application (USER_ID); servants may be activated implicitly.
 */
public class POAImpl extends LocalObject implements POA
{
    private final com.ibm.rmi.iiop.ORB orb;
    private final String name;
    private final POAImpl parent;
    private final POAManagerImpl manager;
    /**
     * Child POAs by their simple name; create_POA adds them, and a child's destroy removes it
     * under this POA's lock.
     */
    private final Map children = new HashMap();
    /**
     * Each active object id maps to exactly one servant.
     */
    private final Map activeObjects = new HashMap();     // Key -> Servant
    /**
     * Servant to the key it was last activated with; under MULTIPLE_ID a servant active under
     * several ids keeps only the latest here, which is why find also scans the values of
     * activeObjects.
     */
    private final Map servantIds = new HashMap();        // Servant -> Key (UNIQUE_ID)
    private final Map policies = new HashMap();          // Integer -> Policy
    private final boolean systemId;
    private final boolean uniqueId;
    private final boolean implicitActivation;
    private AdapterActivator activator;
    /**
     * Counter behind system ids, shared by activate_object and create_reference, so the two never
     * hand out the same system id within one POA.
     */
    private long nextId = 0;
    /**
     * Requests that got a servant from getServant and have not yet called returnServant; destroy
     * waits for it to reach zero.
     */
    private int activeRequests = 0;
    private boolean destroyed = false;

    /** An object id as a map key. */
    private static final class Key
    {
        /**
         * The array is held as given, so its contents must not change while the key is in a map.
         */
        final byte[] id;

        Key(byte[] id)
        {
            this.id = id;
        }

        /**
         * Arrays compare by identity, so ids are wrapped to compare and hash by content: two
         * separate arrays with the same bytes find the same entry.
         */
        public boolean equals(Object other)
        {
            return (other instanceof Key) && Arrays.equals(id, ((Key) other).id);
        }

        public int hashCode()
        {
            return Arrays.hashCode(id);
        }
    }

    private POAImpl(com.ibm.rmi.iiop.ORB orb, String name, POAImpl parent, POAManagerImpl manager,
                    Policy[] given) throws InvalidPolicy
    {
        this.orb = orb;
        this.name = name;
        this.parent = parent;
        this.manager = manager;
        IdAssignmentPolicyValue ida = IdAssignmentPolicyValue.SYSTEM_ID;
        IdUniquenessPolicyValue idu = IdUniquenessPolicyValue.UNIQUE_ID;
        // Children that do not set this policy get NO_IMPLICIT_ACTIVATION; only the root POA
        // defaults to implicit activation.
        ImplicitActivationPolicyValue ia = (parent == null)
            ? ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION : ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION;
        // The index is a short because InvalidPolicy reports the position of the rejected policy
        // in the given array.
        for (short i = 0; i < given.length; i++) {
            Policy p = given[i];
            // A later policy of the same type overrides an earlier one. Lifespan, retention and
            // request-processing values other than the single supported one are rejected with
            // their index, and policies of any other type are stored unchecked.
            if (p instanceof IdAssignmentPolicy)
                ida = ((IdAssignmentPolicy) p).value();
            else if (p instanceof IdUniquenessPolicy)
                idu = ((IdUniquenessPolicy) p).value();
            else if (p instanceof ImplicitActivationPolicy)
                ia = ((ImplicitActivationPolicy) p).value();
            else if (p instanceof LifespanPolicy && ((LifespanPolicy) p).value() != LifespanPolicyValue.TRANSIENT)
                throw new InvalidPolicy(i);
            else if (p instanceof ServantRetentionPolicy && ((ServantRetentionPolicy) p).value() != ServantRetentionPolicyValue.RETAIN)
                throw new InvalidPolicy(i);
            else if (p instanceof RequestProcessingPolicy
                     && ((RequestProcessingPolicy) p).value() != RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY)
                throw new InvalidPolicy(i);
            // Every given policy is recorded, so getPolicy returns the object the caller passed
            // rather than a default.
            policies.put(Integer.valueOf(p.policy_type()), p);
        }
        systemId = (ida == IdAssignmentPolicyValue.SYSTEM_ID);
        uniqueId = (idu == IdUniquenessPolicyValue.UNIQUE_ID);
        implicitActivation = (ia == ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION);
        // USER_ID together with IMPLICIT_ACTIVATION is refused, since implicit activation needs
        // the POA to make the id; the reported index is 0 whatever the actual position.
        if (implicitActivation && !systemId)
            throw new InvalidPolicy((short) 0);
        // Fills each of the seven types the caller left out with the effective value, so getPolicy
        // answers for all of them.
        putDefault(new Policies.IdAssignment(ida));
        putDefault(new Policies.IdUniqueness(idu));
        putDefault(new Policies.ImplicitActivation(ia));
        putDefault(new Policies.Lifespan(LifespanPolicyValue.TRANSIENT));
        putDefault(new Policies.ServantRetention(ServantRetentionPolicyValue.RETAIN));
        putDefault(new Policies.RequestProcessing(RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY));
        putDefault(new Policies.Threading(ThreadPolicyValue.ORB_CTRL_MODEL));
    }

    private void putDefault(Policy p)
    {
        Integer type = Integer.valueOf(p.policy_type());
        if (!policies.containsKey(type))
            policies.put(type, p);
    }

    /** The root POA of an ORB, with its own POA manager. */
    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb)
    {
        try {
            // An empty policy list and a null parent give SYSTEM_ID, UNIQUE_ID and
            // IMPLICIT_ACTIVATION, which pass the constructor's checks.
            return new POAImpl(orb, "RootPOA", null, new POAManagerImpl(), new Policy[0]);
        } catch (InvalidPolicy e) {
            throw new OBJ_ADAPTER(e.toString(), 1229126542, CompletionStatus.COMPLETED_NO);
        }
    }

    /** The POA with the given full name ("RootPOA/child/..."), or OBJ_ADAPTER. */
    public static POA getPOA(org.omg.CORBA.ORB orb, byte[] poaName)
    {
        // For example, "RootPOA/a/b" splits into RootPOA, a and b; the first part must be the
        // root's name, and each later part is looked up among the previous POA's children.
        String[] path = new String(poaName, StandardCharsets.UTF_8).split("/");
        POAImpl poa;
        try {
            poa = (POAImpl) orb.resolve_initial_references("RootPOA");
        } catch (Exception e) {
            throw new OBJ_ADAPTER(e.toString(), 1229126544, CompletionStatus.COMPLETED_NO);
        }
        if (!poa.name.equals(path[0]))
            throw new OBJ_ADAPTER("No POA " + path[0], 1229126544, CompletionStatus.COMPLETED_NO);
        for (int i = 1; i < path.length; i++) {
            POAImpl child;
            // Only the single lookup is locked, so the walk never holds two POA locks at once.
            synchronized (poa) {
                child = (POAImpl) poa.children.get(path[i]);
            }
            if (child == null)
                throw new OBJ_ADAPTER("No POA " + path[i], 1229126544, CompletionStatus.COMPLETED_NO);
            poa = child;
        }
        return poa;
    }

    /** The POA (searched from the root) in which the servant is active, or null. */
    static POAImpl findPOA(com.ibm.rmi.iiop.ORB orb, Servant servant)
    {
        try {
            // Any failure to reach the root POA is reported as not found.
            return ((POAImpl) orb.resolve_initial_references("RootPOA")).find(servant);
        } catch (Exception e) {
            return null;
        }
    }

    private synchronized POAImpl find(Servant servant)
    {
        // containsKey covers a servant's latest id. The value scan also finds a servant whose
        // reverse entry was removed but which is still active under another id.
        if (servantIds.containsKey(servant) || activeObjects.containsValue(servant))
            return this;
        // Searches depth first, so the first POA in the tree that holds the servant wins; each
        // child's lock is taken while this one's is still held.
        for (Iterator i = children.values().iterator(); i.hasNext();) {
            POAImpl found = ((POAImpl) i.next()).find(servant);
            if (found != null)
                return found;
        }
        return null;
    }

    private String fullName()
    {
        // For example, child "b" of child "a" of the root gives "RootPOA/a/b", the form that
        // getPOA parses.
        return parent == null ? name : parent.fullName() + "/" + name;
    }

    private synchronized void checkNotDestroyed()
    {
        if (destroyed)
            throw new OBJECT_NOT_EXIST("POA " + name + " is destroyed", 1330446340, CompletionStatus.COMPLETED_NO);
    }

    // Dispatch (called by the subcontracts).

    /** The servant for a request; counts the request until returnServant. */
    public Servant getServant(byte[] oid, CookieHolder cookie, String operation)
        throws POADestroyed, org.omg.PortableServer.ForwardRequest
    {
        // This first check fails fast for a destroyed POA, without waiting in a holding POA
        // manager.
        synchronized (this) {
            if (destroyed)
                throw new POADestroyed();
        }
        // Called without this POA's lock, because enter may block until the manager leaves
        // HOLDING, and returnServant and destroy must still be able to take the lock meanwhile.
        manager.enter();
        synchronized (this) {
            // Checked again because the POA may have been destroyed while enter was waiting.
            if (destroyed)
                throw new POADestroyed();
            Servant servant = (Servant) activeObjects.get(new Key(oid));
            if (servant == null)
                throw new OBJECT_NOT_EXIST("Object not active in POA " + name, 1330446338, CompletionStatus.COMPLETED_NO);
            // A request is counted only once its servant is found; a caller that received a
            // servant must call returnServant to release the count.
            activeRequests++;
            return servant;
        }
    }

    /** Nothing to do after a call: there is no servant locator. */
    public void postInvoke(Servant servant, byte[] oid, CookieHolder cookie, String operation)
    {
    }

    public synchronized void returnServant(byte[] oid)
    {
        // The count stops at zero, so an unmatched call leaves it at zero.
        if (activeRequests > 0)
            activeRequests--;
        // Wakes destroy, which waits on this monitor for the count to reach zero.
        notifyAll();
    }

    public synchronized boolean canGetServant(byte[] oid)
    {
        // Lets a caller test for an active object without the exceptions or the waiting that
        // getServant involves.
        return !destroyed && activeObjects.containsKey(new Key(oid));
    }

    public synchronized Policy getPolicy(int type)
    {
        return (Policy) policies.get(Integer.valueOf(type));
    }

    // POA operations.

    public synchronized POA create_POA(String adapterName, POAManager aManager, Policy[] policyList)
        throws AdapterAlreadyExists, InvalidPolicy
    {
        checkNotDestroyed();
        if (children.containsKey(adapterName))
            throw new AdapterAlreadyExists();
        // With no manager given, the child gets a new one of its own, which starts in HOLDING.
        POAManagerImpl m = (aManager == null) ? new POAManagerImpl() : (POAManagerImpl) aManager;
        // The constructor checks the policies before the child is stored, so an InvalidPolicy
        // leaves children unchanged.
        POAImpl child = new POAImpl(orb, adapterName, this, m, policyList);
        children.put(adapterName, child);
        return child;
    }

    public synchronized POA find_POA(String adapterName, boolean activateIt) throws AdapterNonExistent
    {
        checkNotDestroyed();
        POA child = (POA) children.get(adapterName);
        // The activator is asked only when the child is missing and activateIt is set. Even after
        // a true answer, the child counts as found only if it is in children afterwards. This lock
        // is held during the call, and the same thread can still take it again through create_POA.
        if (child == null && activateIt && activator != null) {
            if (activator.unknown_adapter(this, adapterName))
                child = (POA) children.get(adapterName);
        }
        if (child == null)
            throw new AdapterNonExistent();
        return child;
    }

    public void destroy(boolean etherealize, boolean waitForCompletion)
    {
        POAImpl[] kids;
        synchronized (this) {
            // A second destroy returns at once, so the children and the wait are handled only
            // once.
            if (destroyed)
                return;
            destroyed = true;
            // The children are copied out before the lock is released, because each child removes
            // itself from this map when it finishes.
            kids = (POAImpl[]) children.values().toArray(new POAImpl[0]);
        }
        // Children are destroyed first, outside this lock, before this POA waits and clears its
        // own maps.
        for (int i = 0; i < kids.length; i++)
            kids[i].destroy(etherealize, waitForCompletion);
        synchronized (this) {
            // Waits at most 5000 ms, in 100 ms steps, for requests counted by getServant. After
            // that, or on an interruption (which restores the interrupt flag), the maps are
            // cleared whether or not requests remain.
            long end = System.currentTimeMillis() + 5000;
            while (waitForCompletion && activeRequests > 0 && System.currentTimeMillis() < end) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            activeObjects.clear();
            servantIds.clear();
            children.clear();
        }
        // The root has no parent; every other POA detaches from its parent, so its name can be
        // used again with create_POA.
        if (parent != null) {
            synchronized (parent) {
                parent.children.remove(name);
            }
        }
    }

    /**
     * The create_*_policy methods only wrap the value; whether it is supported is decided when
     * create_POA passes it to the constructor.
     */
    public ThreadPolicy create_thread_policy(ThreadPolicyValue value)
    {
        return new Policies.Threading(value);
    }

    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue value)
    {
        return new Policies.Lifespan(value);
    }

    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue value)
    {
        return new Policies.IdUniqueness(value);
    }

    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue value)
    {
        return new Policies.IdAssignment(value);
    }

    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue value)
    {
        return new Policies.ImplicitActivation(value);
    }

    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue value)
    {
        return new Policies.ServantRetention(value);
    }

    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue value)
    {
        return new Policies.RequestProcessing(value);
    }

    public String the_name()
    {
        return name;
    }

    public POA the_parent()
    {
        return parent;
    }

    public synchronized POA[] the_children()
    {
        return (POA[]) children.values().toArray(new POA[children.size()]);
    }

    public POAManager the_POAManager()
    {
        return manager;
    }

    public synchronized AdapterActivator the_activator()
    {
        return activator;
    }

    public synchronized void the_activator(AdapterActivator value)
    {
        activator = value;
    }

    /**
     * Without a servant manager or a default servant, these four operations always throw
     * WrongPolicy.
     */
    public ServantManager get_servant_manager() throws WrongPolicy
    {
        throw new WrongPolicy();
    }

    public void set_servant_manager(ServantManager imgr) throws WrongPolicy
    {
        throw new WrongPolicy();
    }

    public Servant get_servant() throws NoServant, WrongPolicy
    {
        throw new WrongPolicy();
    }

    public void set_servant(Servant servant) throws WrongPolicy
    {
        throw new WrongPolicy();
    }

    private void setDelegate(Servant servant)
    {
        // Servant._get_delegate throws BAD_INV_ORDER when no delegate has been set, so a delegate
        // is created only for a servant that has none; an existing one is kept.
        try {
            servant._get_delegate();
        } catch (BAD_INV_ORDER e) {
            servant._set_delegate(new ServantDelegateImpl(orb));
        }
    }

    public synchronized byte[] activate_object(Servant servant) throws ServantAlreadyActive, WrongPolicy
    {
        if (!systemId)
            throw new WrongPolicy();
        checkNotDestroyed();
        if (uniqueId && servantIds.containsKey(servant))
            throw new ServantAlreadyActive();
        // The id is the counter as decimal text in UTF-8, so the first call gives "0" and the next
        // "1".
        byte[] oid = Long.toString(nextId++).getBytes(StandardCharsets.UTF_8);
        setDelegate(servant);
        activeObjects.put(new Key(oid), servant);
        // Under MULTIPLE_ID the servant may already be here; its entry is overwritten with the new
        // key.
        servantIds.put(servant, new Key(oid));
        return oid;
    }

    public synchronized void activate_object_with_id(byte[] id, Servant servant)
        throws ServantAlreadyActive, ObjectAlreadyActive, WrongPolicy
    {
        checkNotDestroyed();
        // An id already in use is checked before the servant, so ObjectAlreadyActive is thrown
        // when both conditions apply.
        if (activeObjects.containsKey(new Key(id)))
            throw new ObjectAlreadyActive();
        if (uniqueId && servantIds.containsKey(servant))
            throw new ServantAlreadyActive();
        setDelegate(servant);
        activeObjects.put(new Key(id), servant);
        servantIds.put(servant, new Key(id));
    }

    public synchronized void deactivate_object(byte[] oid) throws ObjectNotActive, WrongPolicy
    {
        Servant servant = (Servant) activeObjects.remove(new Key(oid));
        if (servant == null)
            throw new ObjectNotActive();
        // The reverse entry is removed only if it points at this id; a servant still active under
        // a later id keeps that mapping.
        if (new Key(oid).equals(servantIds.get(servant)))
            servantIds.remove(servant);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "deactivate_object", name);
        }
    }

    public org.omg.CORBA.Object create_reference(String repositoryId) throws WrongPolicy
    {
        if (!systemId)
            throw new WrongPolicy();
        byte[] oid;
        synchronized (this) {
            // Only the counter step is locked. The reference is built outside the lock, and no
            // servant is activated, so the id is not active after this call.
            oid = Long.toString(nextId++).getBytes(StandardCharsets.UTF_8);
        }
        return create_reference_with_id(oid, repositoryId);
    }

    public org.omg.CORBA.Object create_reference_with_id(byte[] oid, String repositoryId)
    {
        checkNotDestroyed();
        // The transient subcontract builds the delegate from the POA's full name and the object
        // id. The object need not be active, and the result is a plain object reference that
        // carries this delegate.
        GenericPOAServerSC sc = (GenericPOAServerSC) orb.getSubcontractRegistry()
            .getServerSubcontract(com.ibm.rmi.iiop.ORB.TRANSIENT_SUBCONTRACT_ID);
        org.omg.CORBA.portable.Delegate delegate =
            sc.createDelegate(repositoryId, fullName().getBytes(StandardCharsets.UTF_8), oid, this);
        ObjectImpl obj = new CORBAObjectImpl(repositoryId);
        obj._set_delegate(delegate);
        return obj;
    }

    public synchronized byte[] servant_to_id(Servant servant) throws ServantNotActive, WrongPolicy
    {
        Key key = (Key) servantIds.get(servant);
        // Under UNIQUE_ID a known servant gets its stored id back. Under MULTIPLE_ID with implicit
        // activation, each call activates the servant again under a new id.
        if (key != null && uniqueId)
            return key.id;
        if (implicitActivation) {
            try {
                return activate_object(servant);
            } catch (ServantAlreadyActive e) {
                // A ServantAlreadyActive from the implicit activation is reported to the caller as
                // ServantNotActive.
                throw new ServantNotActive();
            }
        }
        throw new ServantNotActive();
    }

    public org.omg.CORBA.Object servant_to_reference(Servant servant) throws ServantNotActive, WrongPolicy
    {
        byte[] oid = servant_to_id(servant);
        // The first entry of the servant's interface list becomes the reference's repository id.
        return create_reference_with_id(oid, servant._all_interfaces(this, oid)[0]);
    }

    public synchronized Servant reference_to_servant(org.omg.CORBA.Object reference)
        throws ObjectNotActive, WrongPolicy, WrongAdapter
    {
        // Both steps run under this POA's lock.
        return id_to_servant(reference_to_id(reference));
    }

    public byte[] reference_to_id(org.omg.CORBA.Object reference) throws WrongAdapter, WrongPolicy
    {
        com.ibm.CORBA.iiop.ObjectKey key = orb.objectToIOR(reference).getProfile().getObjectKeyObject();
        // The reference belongs to this POA only if its key holds this POA's full name and the
        // ORB's transient server id; anything else gives WrongAdapter. The id is returned whether
        // or not it is active.
        if (key.getPOAName() == null || !fullName().equals(new String(key.getPOAName(), StandardCharsets.UTF_8))
            || key.getServerId() != orb.getTransientServerId())
            throw new WrongAdapter();
        return key.getUserKey();
    }

    public synchronized Servant id_to_servant(byte[] oid) throws ObjectNotActive, WrongPolicy
    {
        Servant servant = (Servant) activeObjects.get(new Key(oid));
        if (servant == null)
            throw new ObjectNotActive();
        return servant;
    }

    public org.omg.CORBA.Object id_to_reference(byte[] oid) throws ObjectNotActive, WrongPolicy
    {
        // Unlike create_reference_with_id, this requires an active object and throws
        // ObjectNotActive otherwise.
        Servant servant = id_to_servant(oid);
        return create_reference_with_id(oid, servant._all_interfaces(this, oid)[0]);
    }

    public byte[] id()
    {
        // The same slash-separated full name that references carry and getPOA parses.
        return fullName().getBytes(StandardCharsets.UTF_8);
    }
}
