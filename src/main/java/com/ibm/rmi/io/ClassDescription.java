package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;

/**
 * What the value streams need to know of the type of a field to marshal it: whether it goes as
 * a value, an object reference, an abstract interface or an any (Java-to-IDL mapping).
 */
public interface ClassDescription {

    Class getType();

    boolean isValueType(PartnerVersion pv);

    boolean isRemoteInterface();

    boolean isAbstractInterface(PartnerVersion pv);

    boolean isAny();
}
