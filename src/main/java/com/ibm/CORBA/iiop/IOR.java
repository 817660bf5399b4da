package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.OutputStream;

/**
 * An interoperable object reference: a repository id and an IIOP profile.
 */
public interface IOR
{
    public Profile getProfile();

    public String getTypeId();

    /** The "IOR:" hex string form. */
    public String stringify();

    /** True for references to the bootstrap (INIT) service. */
    public boolean isBootstrap();

    /** The code set component of the profile (a com.ibm.rmi.CodeSetComponentInfo), or null. */
    public Object getCodeSetComponentInfo();

    /** The partner version extension of the ORB that made this reference, or -1. */
    public short getPartnerExtended();

    public void write(OutputStream out);
}
