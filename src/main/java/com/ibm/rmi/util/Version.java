/*
 * Holds the ORB's build and version strings and checks at start-up that the ORB level matches the
 * running Java level. checkVersions reduces the java.version property to a number and compares it
 * against whether PartnerVersionUtil reports a 1.4-or-later ORB.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version {

    
    public final static String PROJECT_NAME = "IBM Java ORB";
    public final static String BUILD = "orb142-20090302";
    public static final String FULL = PROJECT_NAME+" build "+ BUILD+" (SR13)";

    /**
     * The major part is printed in hex and the minor part in decimal, so major 26 with minor 3
     * gives "1a:3". MAIN must stay declared after this field, because static fields are set up in
     * the order they appear.
     */
    public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + ":" + getVersionMinor();
    public final static String MAIN = FULL+" version " + Version.PARTNER_VERSION;

    public static String asString() {
	return FULL;
    }

    public static String getBuildLevel() {
	return BUILD;
    }

    public static short getVersionMajor()
    {
	return PartnerVersionUtil.getORB_MAJOR();
    }

    public static short getVersionMinor()
    {
	return PartnerVersionUtil.getORB_MINOR();
    }
    
    
    private static final String thisClassName = "com.ibm.rmi.util.Version";

    private static String getBaseversion(){
	String version =
	    (String) AccessController.doPrivileged( new PrivilegedAction() {
			public Object run() {
			    return System.getProperty("java.version");
			}
		    });
	// Keeps the text up to the second dot, so "1.4.2" becomes "1.4" and parses as a double below.
	// Without a second dot ("17", "17-ea") the leading number is kept.
	int firstDot  = version.indexOf('.');
	// When there is no first dot, the search starts at 0 and still finds none, so the regex branch
	// handles the value.
	int secondDot = version.indexOf('.', firstDot + 1);
	if (firstDot < 0 || secondDot < 0)
	    return version.replaceFirst("^([0-9]+(\\.[0-9]+)?).*", "$1");
	return version.substring(0, secondDot);
    }

    private static String fullversion = null;
    private static String getFullversion()
    {
	return (String) AccessController.doPrivileged( new PrivilegedAction() {
		public Object run() {
		    return System.getProperty("java.fullversion");
		}
	    });
    }
    
    
    public static void logVersions() {
	if (ORBRas.isTrcLogging) {
	    // Fetched on the first traced call only; if the property is absent, the result stays null
	    // and is fetched again next time.
	    if (fullversion == null){
		fullversion = getFullversion();
	    }
	    ORBRas.orbTrcLogger.trace(8208L, thisClassName, "logVersions:132", FULL);
	    ORBRas.orbTrcLogger.trace(8208L, thisClassName, "logVersions:136", fullversion);
	}
    }

    public static void checkVersions(){
	String baseversion = "";
	short major = getVersionMajor();
	short minor = getVersionMinor();
	baseversion = getBaseversion();
	
        // This parse sits outside the try, so a version string that is not numeric throws
        // NumberFormatException instead of INITIALIZE.
        double bvs = Double.valueOf(baseversion).doubleValue();
	try {

	    // With java.version "1.4.2", bvs is 1.4, so an ORB that is not 1.4 or later stops here.
	    if(!PartnerVersionUtil.isORB14OrGreater(major, minor) && bvs >= 1.4) {
                String msg = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(msg);
                throw new Exception(msg);
	    }
	    if(PartnerVersionUtil.isORB14OrGreater(major, minor) && bvs < 1.4) {
                String msg = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(msg);
                throw new Exception(msg);
	    }
	}catch(Exception e){
	    // Both mismatches are printed to stderr, logged, and rethrown as INITIALIZE with
	    // COMPLETED_NO.
	    ORBRas.orbTrcLogger.exception(4104L, thisClassName, "checkVersions:171", e);
	    throw new INITIALIZE(e.toString(), 1229124869, CompletionStatus.COMPLETED_NO);
	}

    }

    public static void main(String[] arg) {
	System.out.println(MAIN);
    }
		
}
