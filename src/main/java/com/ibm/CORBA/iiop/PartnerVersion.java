package com.ibm.CORBA.iiop;

/**
 * The version of the ORB at the other end.
 */
public interface PartnerVersion
{
    /** The version of a partner that sent none: major, minor and extended -1. */
    public static final PartnerVersion UNKNOWN = new PartnerVersion() {
        public void setPartnerVersion(short major, short minor, short extended) {}
        public short getPartnerMajor() { return -1; }
        public short getPartnerMinor() { return -1; }
        public short getPartnerExtended() { return -1; }
    };

    public void setPartnerVersion(short major, short minor, short extended);

    public short getPartnerMajor();

    public short getPartnerMinor();

    public short getPartnerExtended();
}
