package com.ibm.CORBA.iiop;

/**
 * The version of the ORB at the other end.
 */
public interface PartnerVersion
{
    /** The version of a partner that sent none: major and minor -1. */
    public static final PartnerVersion UNKNOWN = new PartnerVersion() {
        public short getPartnerMajor() { return -1; }
        public short getPartnerMinor() { return -1; }
    };

    public short getPartnerMajor();

    public short getPartnerMinor();
}
