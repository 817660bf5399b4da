/*
 * Extends IORInfo with access to the profile, the target object and the connection key.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.ConnectionKey;

import org.omg.PortableInterceptor.IORInfo;

/**
 * Local extension of IORInfo.
 */

public interface ExtendedIORInfo extends IORInfo {
    public Profile getProfile();

    public org.omg.CORBA.Object getTarget();

    public ConnectionKey getConnectionKey();
}
