/*
 * Collects the tagged components that IOR interceptors contribute while a new object reference is
 * built, and answers interceptor queries about the POA behind it. add_ior_component stores
 * components meant for every profile, and add_ior_component_to_profile stores components for
 * profile 0 only. getComponents merges the two lists for a profile index and caches the merged
 * array in returnProfiles until a later add invalidates it. Policy and POA manager queries go to
 * the POA given at construction, and fail or fall back to defaults when none was given.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedIORInfo;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.jvm.classloader.TransientAllocation;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.poa.POAImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;

/**
 * The profile, target, POA and connection key are set only by the constructors; afterwards only
 * the component lists and their cache change.
 */
public class IORInfoImpl extends LocalObjectImpl implements
        IORInfo, ExtendedIORInfo, TransientAllocation {

    /**
     * Components added by add_ior_component; in getComponents output they come first for every
     * profile index.
     */
    private List allProfiles = new ArrayList();
    /**
     * Maps an Integer profile index to the list of components added for that profile; only key 0
     * is ever stored, because other indexes are rejected.
     */
    private Map specificProfiles = new HashMap(1);
    private Profile iorProfile;
    private org.omg.CORBA.Object targetObject;
    private POAImpl poaImpl;
    private ConnectionKey connKey;

    /**
     * The target is kept only when object is a CORBA object; anything else leaves targetObject
     * null, which getTarget then returns.
     */
    public IORInfoImpl(ORB orb, Profile profile, Object object, POAImpl poa, ConnectionKey connKey) {
        super(orb);
        iorProfile = profile;
        if (object instanceof org.omg.CORBA.Object)
            targetObject = (org.omg.CORBA.Object) object;
        poaImpl = poa;
        this.connKey = connKey;
    }

    /**
     * Leaves the connection key null, so getConnectionKey returns null.
     */
    public IORInfoImpl(ORB orb, Profile profile, Object object, POAImpl poa) {
        this(orb, profile, object, poa, null);
    }

    public Policy get_effective_policy(int type) {
        // The traced argument string is built only when tracing is on.
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                       this,
                                       "get_effective_policy:106",
                                       String.valueOf(type));
        }

        Policy result;
        // Without a POA there is nowhere to look up policies, so the call fails with INV_POLICY
        // instead of returning null.
        if (poaImpl == null) {
            throw new INV_POLICY("pi get_effective_policy: there is "
                                 + "no POA - can't find policies",
                                 1330446338,
                                 CompletionStatus.COMPLETED_NO);
        } else {
            result = poaImpl.getPolicy(type);
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                                      this,
                                      "get_effective_policy:118");
        }

        return result;
    }

    public void add_ior_component(TaggedComponent component) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                       this,
                                       "add_ior_component:128",
                                       "0x"+Integer.toHexString(component.tag));
        }

        allProfiles.add(new Profile.TaggedComponent(component.tag, 
                                                    component.component_data));
        // Drops every cached merged array, since a component for all profiles changes the result
        // for every index.
        returnProfiles.clear();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                                      this,
                                      "add_ior_component:137");
        }
    }

    public void add_ior_component_to_profile(TaggedComponent component,
					     int profile_index) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                       this,
                                       "add_ior_component_to_profile:145",
                                       "0x"+Integer.toHexString(component.tag),
                                       String.valueOf(profile_index));
        }

	// IORInfo is local only so only one profile
	if (profile_index != 0)
	    throw new BAD_PARAM("add_ior_component_to_profile " 
				+ "invalid ior profile", 
				1330446365,
				CompletionStatus.COMPLETED_NO);

	Integer key = new Integer(profile_index);
	// Creates the list for this index the first time a component is added to it.
	List l = (List)specificProfiles.get(key);
	if (l == null) {
	    l = new ArrayList();
	    specificProfiles.put(key, l);
	}
	l.add(new Profile.TaggedComponent(component.tag,
                                          component.component_data));
	// Only index 0's cached array is stale, so only that entry is removed.
	returnProfiles.remove(key);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                                      this,
                                      "add_ior_component_to_profile:166");
        }
    }

    /**
     * Returns the Profile of the new IOR.
     */

    public com.ibm.CORBA.iiop.Profile getProfile() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                       this,
                                       "getProfile:177");
        }

        Profile result = iorProfile;
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                                      this,
                                      "getProfile:184");
        }

        return result;
    }

    public ConnectionKey getConnectionKey() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                       this,
                                       "getConnectionKey:193");
        }

        ConnectionKey ck = connKey;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                                      this,
                                      "getConnectionKey:198",
                                      connKey == null ?
                                      "ConnectionKey is null" :
                                      "ConnectionKey=" + connKey);
        }

        return ck;
    }


    /**
     * Returns the server object associated with this new IOR, or null
     * if the object given at construction was not a CORBA object.
     */

    public org.omg.CORBA.Object getTarget() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                       this,
                                       "getTarget:209");
        }

        org.omg.CORBA.Object obj = targetObject;
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                                      this,
                                      "getTarget:216",
                                      obj == null ?
                                      null :
                                      obj.getClass());
        }

        return obj;
    }

    /**
     * Cache of merged arrays built by getComponents, keyed by Integer profile index; the add
     * methods clear it or remove one entry.
     */
    private Map returnProfiles = 
        new HashMap(1);

    /**
     * Returns the general components followed by those for the given index. For example, two from
     * add_ior_component and one for profile 0 give index 0 a three-element array, with the general
     * ones at positions 0 and 1 and the profile one at 2; index 1 gets only the two general ones.
     * Repeated calls return the same array instance until an add invalidates it.
     */
    public Profile.TaggedComponent[] getComponents(int index) {
        Integer key = new Integer(index);
        Profile.TaggedComponent[] result = 
            (Profile.TaggedComponent[]) returnProfiles.get(key);
        if (result == null) {
            List specificList = (List) specificProfiles.get(key);
            int first = allProfiles.size();
            int second = specificList == null ? 0 : specificList.size();
            result = new Profile.TaggedComponent[first + second];
            // Because result has room for all general entries, toArray fills it in place; when it
            // is longer, the slot just past them is set to null and then overwritten by the
            // arraycopy below.
            result = (Profile.TaggedComponent[]) allProfiles.toArray(result);
            if (specificList != null) {
                Profile.TaggedComponent[] source = 
                    (Profile.TaggedComponent[]) specificList.toArray
                    (new Profile.TaggedComponent[second]);
                System.arraycopy(source, 0, result, first, second);
            }
            returnProfiles.put(key, result);
        }
        return result;
    }

    // The CORBA 3 members of IORInfo: the POA manager and its state. Object reference templates
    // and factories are not made by this ORB.

    public int manager_id() {
        // Uses the identity hash code of the POA manager as its id, so POAs sharing one manager
        // report the same value; it is 0 when there is no POA.
        return poaImpl == null ? 0 : System.identityHashCode(poaImpl.the_POAManager());
    }

    /**
     * Without a POA it reports ACTIVE.
     */
    public short state() {
        // The POA manager states and the adapter states share their values (HOLDING 0 ... INACTIVE 3).
        return poaImpl == null ? org.omg.PortableInterceptor.ACTIVE.value
            : (short) poaImpl.the_POAManager().get_state().value();
    }

    public org.omg.PortableInterceptor.ObjectReferenceTemplate adapter_template() {
        // All three template and factory members throw NO_IMPLEMENT with COMPLETED_NO.
        throw new org.omg.CORBA.NO_IMPLEMENT("pi adapter_template", 1229124867, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.PortableInterceptor.ObjectReferenceFactory current_factory() {
        throw new org.omg.CORBA.NO_IMPLEMENT("pi current_factory", 1229124867, CompletionStatus.COMPLETED_NO);
    }

    public void current_factory(org.omg.PortableInterceptor.ObjectReferenceFactory factory) {
        throw new org.omg.CORBA.NO_IMPLEMENT("pi current_factory", 1229124867, CompletionStatus.COMPLETED_NO);
    }
}
