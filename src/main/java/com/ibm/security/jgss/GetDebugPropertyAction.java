package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the property that chooses the categories of the GSS debug trace.
 */
class GetDebugPropertyAction implements PrivilegedAction {

    static final String DEBUG_PROPERTY = "com.ibm.security.jgss.debug";

    public Object run() {
        return System.getProperty(DEBUG_PROPERTY);
    }
}
