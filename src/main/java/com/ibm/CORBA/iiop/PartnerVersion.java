package com.ibm.CORBA.iiop;

/**
 * The version of the ORB at the other end.
 */
public interface PartnerVersion
{
    public static final short UNKNOWN = -1;

    public void setPartnerVersion(short major, short minor, short extended);

    public short getPartnerMajor();

    public short getPartnerMinor();

    public short getPartnerExtended();
}
