package com.ibm.CORBA.iiop;

import java.util.Hashtable;

/**
 * The server subcontracts of an ORB, by id. Keys made by this ORB go to the
 * default subcontract.
 */
public class SubcontractRegistry
{
    private final Hashtable serverSubcontracts = new Hashtable();
    private final int defaultId;

    public SubcontractRegistry(int defaultId)
    {
        this.defaultId = defaultId;
    }

    public void registerServerSubcontract(int id, ServerSubcontract subcontract)
    {
        serverSubcontracts.put(Integer.valueOf(id), subcontract);
    }

    public ServerSubcontract getServerSubcontract(int id)
    {
        return (ServerSubcontract) serverSubcontracts.get(Integer.valueOf(id));
    }

    /** The subcontract for a key, or null when the key was not made by this ORB's POAs. */
    public ServerSubcontract getServerSubcontract(ObjectKey key)
    {
        if (key == null || key.getPOAName() == null)
            return null;
        return getServerSubcontract(defaultId);
    }
}
