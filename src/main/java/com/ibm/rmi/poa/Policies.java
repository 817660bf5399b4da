/*
 * Immutable policy objects, one class per POA policy type, each holding a value fixed at
 * construction. POAImpl creates them through its create_*_policy methods and as defaults, and keys
 * its policy map by policy_type.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.*;

/**
 * The POA policies.
 */
class Policies
{
    /**
     * Holds SYSTEM_ID or USER_ID; POAImpl reads it through value() when a POA is created.
     */
    static class IdAssignment extends LocalObject implements IdAssignmentPolicy
    {
        final IdAssignmentPolicyValue value;
        IdAssignment(IdAssignmentPolicyValue value) { this.value = value; }
        public IdAssignmentPolicyValue value() { return value; }
        /**
         * The standard PortableServer type constant, which POAImpl uses as its map key, so a given
         * policy and a default of the same class share one key.
         */
        public int policy_type() { return ID_ASSIGNMENT_POLICY_ID.value; }
        /**
         * The value is final and the object has no other state, so copy returns the instance
         * itself in every class here.
         */
        public Policy copy() { return this; }
        /**
         * Nothing is released, and the policy stays usable after destroy.
         */
        public void destroy() { }
    }

    static class IdUniqueness extends LocalObject implements IdUniquenessPolicy
    {
        final IdUniquenessPolicyValue value;
        IdUniqueness(IdUniquenessPolicyValue value) { this.value = value; }
        public IdUniquenessPolicyValue value() { return value; }
        public int policy_type() { return ID_UNIQUENESS_POLICY_ID.value; }
        public Policy copy() { return this; }
        public void destroy() { }
    }

    static class ImplicitActivation extends LocalObject implements ImplicitActivationPolicy
    {
        final ImplicitActivationPolicyValue value;
        ImplicitActivation(ImplicitActivationPolicyValue value) { this.value = value; }
        public ImplicitActivationPolicyValue value() { return value; }
        public int policy_type() { return IMPLICIT_ACTIVATION_POLICY_ID.value; }
        public Policy copy() { return this; }
        public void destroy() { }
    }

    /**
     * POAImpl accepts only TRANSIENT for this type; other values can be created here but are
     * rejected when passed to create_POA.
     */
    static class Lifespan extends LocalObject implements LifespanPolicy
    {
        final LifespanPolicyValue value;
        Lifespan(LifespanPolicyValue value) { this.value = value; }
        public LifespanPolicyValue value() { return value; }
        public int policy_type() { return LIFESPAN_POLICY_ID.value; }
        public Policy copy() { return this; }
        public void destroy() { }
    }

    /**
     * Only RETAIN passes POAImpl's check; other values are rejected by create_POA with their
     * index.
     */
    static class ServantRetention extends LocalObject implements ServantRetentionPolicy
    {
        final ServantRetentionPolicyValue value;
        ServantRetention(ServantRetentionPolicyValue value) { this.value = value; }
        public ServantRetentionPolicyValue value() { return value; }
        public int policy_type() { return SERVANT_RETENTION_POLICY_ID.value; }
        public Policy copy() { return this; }
        public void destroy() { }
    }

    /**
     * Only USE_ACTIVE_OBJECT_MAP_ONLY passes POAImpl's check; other values are rejected by
     * create_POA with their index.
     */
    static class RequestProcessing extends LocalObject implements RequestProcessingPolicy
    {
        final RequestProcessingPolicyValue value;
        RequestProcessing(RequestProcessingPolicyValue value) { this.value = value; }
        public RequestProcessingPolicyValue value() { return value; }
        public int policy_type() { return REQUEST_PROCESSING_POLICY_ID.value; }
        public Policy copy() { return this; }
        public void destroy() { }
    }

    /**
     * POAImpl stores the threading value as given without checking it; the default it fills in is
     * ORB_CTRL_MODEL.
     */
    static class Threading extends LocalObject implements ThreadPolicy
    {
        final ThreadPolicyValue value;
        Threading(ThreadPolicyValue value) { this.value = value; }
        public ThreadPolicyValue value() { return value; }
        public int policy_type() { return THREAD_POLICY_ID.value; }
        public Policy copy() { return this; }
        public void destroy() { }
    }
}
