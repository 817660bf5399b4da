package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/*
 * The mechanism providers of a GSSManagerImpl, in the order they are
 * searched. A provider names the class of a mechanism's MechanismFactory
 * under the property GSS_PROVIDER_PROPERTY_PREFIX + the mechanism Oid.
 * A provider added with a null Oid is searched for every mechanism it names.
 */
class MechRegistry {

    // Each entry: { Provider, Oid or null }
    private Vector entries = new Vector();

    // The factories made so far, by mechanism Oid
    private Hashtable factories = new Hashtable();

    synchronized void addProviderAtFront(Provider provider, Oid oid)
        throws GSSException {
        checkProvider(provider, oid);
        entries.insertElementAt(new Object[] {provider, oid}, 0);
        factories.clear();
    }

    synchronized void addProviderAtEnd(Provider provider, Oid oid)
        throws GSSException {
        checkProvider(provider, oid);
        entries.addElement(new Object[] {provider, oid});
        factories.clear();
    }

    // Drops an earlier entry of the same provider and Oid
    private void checkProvider(Provider provider, Oid oid) throws GSSException {
        if (provider == null)
            throw new GSSException(GSSException.FAILURE);
        if (oid != null && factoryClassName(provider, oid) == null)
            throw new GSSException(GSSException.BAD_MECH);
        for (int i = entries.size() - 1; i >= 0; i--) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (entry[0] == provider && (oid == null ? entry[1] == null : oid.equals(entry[1])))
                entries.removeElementAt(i);
        }
    }

    private static String factoryClassName(Provider provider, Oid oid) {
        return provider.getProperty(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + oid);
    }

    synchronized Oid[] getMechs() {
        Vector mechs = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (entry[1] != null) {
                if (!mechs.contains(entry[1]))
                    mechs.addElement(entry[1]);
                continue;
            }
            Enumeration keys = ((Provider) entry[0]).propertyNames();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if (!key.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX))
                    continue;
                try {
                    Oid mech = new Oid(key.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
                    if (!mechs.contains(mech))
                        mechs.addElement(mech);
                } catch (GSSException e) {
                    // not a mechanism entry
                }
            }
        }
        return (Oid[]) mechs.toArray(new Oid[mechs.size()]);
    }

    Oid[] getMechsForName(Oid nameType) {
        Oid[] mechs = getMechs();
        Vector result = new Vector();
        for (int i = 0; i < mechs.length; i++) {
            try {
                Oid[] names = getNamesForMech(mechs[i]);
                for (int j = 0; j < names.length; j++) {
                    if (names[j].equals(nameType)) {
                        result.addElement(mechs[i]);
                        break;
                    }
                }
            } catch (GSSException e) {
                // a mechanism that cannot be loaded supports no name type
            }
        }
        return (Oid[]) result.toArray(new Oid[result.size()]);
    }

    Oid[] getNamesForMech(Oid mech) throws GSSException {
        MechanismFactory factory = getMechFactory(mech);
        if (factory == null)
            throw new GSSException(GSSException.BAD_MECH);
        return factory.getNameTypes();
    }

    // The factory of the first provider that has the mechanism, or null
    synchronized MechanismFactory getMechFactory(Oid oid) {
        if (oid == null)
            return null;
        MechanismFactory factory = (MechanismFactory) factories.get(oid);
        for (int i = 0; factory == null && i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (entry[1] != null && !oid.equals(entry[1]))
                continue;
            Provider provider = (Provider) entry[0];
            String className = factoryClassName(provider, oid);
            if (className == null)
                continue;
            try {
                Class c = Class.forName(className, true, provider.getClass().getClassLoader());
                factory = (MechanismFactory) c.getConstructor().newInstance();
                factories.put(oid, factory);
            } catch (Exception e) {
                new Debug().out(Debug.OPTS_CAT_PROVIDER, e.toString());
            }
        }
        return factory;
    }
}
