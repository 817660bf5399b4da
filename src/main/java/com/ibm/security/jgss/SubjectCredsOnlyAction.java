package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the property that says whether credentials come only from the
 * current Subject.
 */
class SubjectCredsOnlyAction implements PrivilegedAction {

    public Object run() {
        return System.getProperty("javax.security.auth.useSubjectCredsOnly");
    }
}
