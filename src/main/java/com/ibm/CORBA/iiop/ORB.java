package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.transport.ConnectionTableImpl;

import java.util.Properties;

/**
 * The IIOP part of this ORB: settings, transports and the server profile.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB
{
    /** When this ORB class was loaded; names threads and connections. */
    public static final long orbLoadTime = System.currentTimeMillis();

    private static int instanceCount = 0;

    public final int thisInstanceNumber;

    /** The connection table made for this ORB's transport. */
    protected ConnectionTable connectionTable;

    protected ORB()
    {
        synchronized (ORB.class) {
            thisInstanceNumber = instanceCount++;
        }
    }

    public static ConnectionTable createConnectionTable(ORB orb, Transport transport)
    {
        orb.connectionTable = new ConnectionTableImpl((com.ibm.rmi.iiop.ORB) orb, transport);
        return orb.connectionTable;
    }

    public static Profile createProfile(ORB orb, String host, int port)
    {
        return new com.ibm.rmi.Profile(host, port, null);
    }

    public static ServiceContext createServiceContext(int id, byte[] data)
    {
        return new com.ibm.rmi.ServiceContext(id, data);
    }

    public abstract ORBForTransports getORBForTransports();

    public abstract String getProperty(String name);

    public abstract ReaderPool getReaderPool();

    public abstract int getSocketQueueDepth();

    public abstract boolean getServerKeepAlive();

    public abstract int getListenerPort();

    public abstract int getTransientServerId();

    /** The profile this server listens on; the listener starts on the first call. */
    public abstract Profile getServerIIOPProfile();

    /** The values of the named properties that are set, for a property manager. */
    public Properties readProperties(PropertyManager manager, String[] names, String[] appletURLNames)
    {
        Properties props = new Properties();
        for (int i = 0; i < names.length; i++) {
            String value = getProperty(names[i]);
            if (value != null)
                props.setProperty(names[i], value);
        }
        return props;
    }
}
