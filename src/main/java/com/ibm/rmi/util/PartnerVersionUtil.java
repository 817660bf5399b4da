package com.ibm.rmi.util;

/**
 * The version of this ORB that is sent to partners, and the rules that depend on the version a
 * partner sent. The major version names the ORB generation in hex (0x14 is a 1.4 ORB), the minor
 * version the release within it. A partner that sent no version (a foreign ORB) has major and
 * minor -1 and gets the standard CORBA behaviour throughout.
 */
public class PartnerVersionUtil {

    private static final short ORB_MAJOR = 0x14;
    private static final short ORB_MINOR = 2;

    /** First generation whose partners send Java chars and strings as wide IDL types. */
    private static final short ORB13_MAJOR = 0x13;
    private static final short ORB14_MAJOR = 0x14;

    /** Bit of the extended version: the partner calls back over the connection it came in on. */
    public static final short SAME_CONNECTION_FOR_CALLBACKS = 0x1;

    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    /** True for a partner of this ORB's family that sent a version. */
    private static boolean isKnown(short major) {
        return major >= 0;
    }

    public static boolean isORB14OrGreater(short major, short minor) {
        return major >= ORB14_MAJOR;
    }

    /** A partner older than 1.3 sends Java chars as IDL chars and strings as narrow strings. */
    public static boolean sendJavaCharAsIDLChar(short major, short minor) {
        return isKnown(major) && major < ORB13_MAJOR;
    }

    /** Char arrays from a partner older than 1.3 are narrow char arrays. */
    public static boolean useOldChar(short major, short minor) {
        return sendJavaCharAsIDLChar(major, minor);
    }

    /** True when a Java char field of a value is described as a wide char to this partner. */
    public static boolean useWChar(short major, short minor) {
        return !sendJavaCharAsIDLChar(major, minor);
    }

    /** A partner older than 1.3 leaves out the default fields of a class with writeObject. */
    public static boolean consumeDefaultFields(short major, short minor) {
        return !sendJavaCharAsIDLChar(major, minor);
    }

    /** A partner older than 1.4 sends java.util.Calendar in its older form. */
    public static boolean needAnOldCalendar(short major, short minor) {
        return isKnown(major) && major < ORB14_MAJOR;
    }

    /**
     * A 1.4 or later partner keeps the contexts of the first request of a connection, so they
     * need not be sent again. An unknown partner (-1) does not.
     */
    public static boolean requestContextsAreCached(short major, short minor, short extended) {
        return isKnown(major) && major >= ORB14_MAJOR;
    }

    public static boolean useSameConnectionForCallbacks(short extended) {
        return extended != -1 && (extended & SAME_CONNECTION_FOR_CALLBACKS) != 0;
    }
}
