/*
 * Holds the state shared by the POAs it manages. Each state change wakes the threads blocked in
 * enter, which getServant calls before it hands out a servant.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

/**
 * The state of the POAs it manages: holding (the start), active, discarding or inactive.
 */
public class POAManagerImpl extends LocalObject implements POAManager
{
    /**
     * Starts in HOLDING, so requests wait in enter until activate is called.
     */
    private State state = State.HOLDING;

    public synchronized void activate() throws AdapterInactive
    {
        setState(State.ACTIVE);
    }

    public synchronized void hold_requests(boolean waitForCompletion) throws AdapterInactive
    {
        setState(State.HOLDING);
    }

    public synchronized void discard_requests(boolean waitForCompletion) throws AdapterInactive
    {
        setState(State.DISCARDING);
    }

    public synchronized void deactivate(boolean etherealize, boolean waitForCompletion) throws AdapterInactive
    {
        setState(State.INACTIVE);
    }

    private void setState(State newState) throws AdapterInactive
    {
        // Once the state is INACTIVE, every further change, including another deactivate, throws
        // AdapterInactive.
        if (state == State.INACTIVE)
            throw new AdapterInactive();
        state = newState;
        // Wakes every request waiting in enter so it rechecks the new state.
        notifyAll();
    }

    public synchronized State get_state()
    {
        return state;
    }

    /** Lets a request in: waits while holding, refuses when discarding or inactive. */
    synchronized void enter()
    {
        // The loop rechecks the state after each wake-up; an interruption ends the wait with
        // TRANSIENT.
        while (state == State.HOLDING) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new TRANSIENT("Interrupted while holding", 1330446337, CompletionStatus.COMPLETED_NO);
            }
        }
        // Discarding gives TRANSIENT and inactive gives OBJ_ADAPTER, so only ACTIVE returns
        // normally.
        if (state == State.DISCARDING)
            throw new TRANSIENT("POA manager is discarding requests", 1330446337, CompletionStatus.COMPLETED_NO);
        if (state == State.INACTIVE)
            throw new OBJ_ADAPTER("POA manager is inactive", 1330446337, CompletionStatus.COMPLETED_NO);
    }
}
