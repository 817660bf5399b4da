package com.ibm.CORBA.iiop;

/**
 * A plug-in that owns a set of ORB properties.
 */
public interface PropertyManager
{
    public boolean setProperty(String name, String value);

    public String getProperty(String name);

    public void init(ORB orb);

    public String[] getPropertyNames();

    public String[] getAppletURLPropertyNames();

    public void override(String propertyName, PropertyManager overridingManager);
}
