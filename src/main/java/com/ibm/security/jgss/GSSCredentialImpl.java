/*
 * Implements a GSS credential as an ordered list of per-mechanism GSSCredentialSpi elements, at
 * most one per mechanism Oid when they are added through add, each made by
 * manager.createMechCredential. Every constructor except the one that wraps an existing element
 * funnels into add, which canonicalizes the desired name for each mechanism. GSSContextImpl then
 * takes the element it needs with the package-private getElement(mech, initiate). Queries scan the
 * list linearly with find. dispose releases each element and makes all later calls except dispose
 * throw NO_CRED.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.Vector;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * This class implements the GSSCredential interface: a credential element
 * for each of its mechanisms, made by the mechanism's factory.
 */
public class GSSCredentialImpl implements GSSCredential {

    private GSSManagerImpl manager = null;

    // The elements, in the order they were added
    private Vector elements = new Vector();

    /**
     * Once set, checkDisposed rejects every call except a repeated dispose.
     */
    private boolean disposed = false;

    GSSCredentialImpl(GSSManagerImpl aManager, int usage) throws GSSException {
        // No name, the default lifetime and a single null mechanism, which the array constructor
        // maps to the default.
        this(aManager, null, DEFAULT_LIFETIME, (Oid) null, usage);
    }

    GSSCredentialImpl(GSSManagerImpl aManager, GSSName aName, int lifetime,
                      Oid mech, int usage) throws GSSException {
        this(aManager, aName, lifetime, new Oid[] {mech}, usage);
    }

    // A null mechanism stands for the default mechanism
    GSSCredentialImpl(GSSManagerImpl aManager, GSSName aName, int lifetime,
                      Oid[] mechs, int usage) throws GSSException {
        this.manager = aManager;
        // Example: mechs {null, m} adds the getKrb5MechType() mechanism and then m; if the two are
        // equal, add throws DUPLICATE_ELEMENT for the second one.
        if (mechs == null)
            mechs = new Oid[] {null};
        for (int i = 0; i < mechs.length; i++) {
            Oid mech = mechs[i] == null ? GSSManagerImpl.getKrb5MechType() : mechs[i];
            // The one lifetime serves as both the initiate and the accept lifetime.
            add(aName, lifetime, lifetime, mech, usage);
        }
    }

    GSSCredentialImpl(GSSManagerImpl aManager, GSSCredentialSpi anElement)
        throws GSSException {
        this.manager = aManager;
        // Wraps one element as it is; no name canonicalization or duplicate check happens here.
        elements.addElement(anElement);
    }

    public void add(GSSName aName, int initLifetime, int acceptLifetime,
                    Oid mech, int usage) throws GSSException {
        checkDisposed();
        if (mech == null)
            throw new GSSException(GSSException.BAD_MECH);
        // One element per mechanism, since find returns only the first match.
        if (find(mech) != null)
            throw new GSSException(GSSException.DUPLICATE_ELEMENT);
        GSSNameSpi nameElement = null;
        if (aName != null) {
            // A GSSName of another class is rebuilt through the manager from its string and name
            // type so it can be cast to GSSNameImpl; a null aName passes a null name element to
            // the factory.
            GSSName mechName = aName instanceof GSSNameImpl ? aName
                : manager.createName(aName.toString(), aName.getStringNameType());
            nameElement = ((GSSNameImpl) mechName.canonicalize(mech)).getMechName(mech);
        }
        elements.addElement(manager.createMechCredential(nameElement,
            initLifetime, acceptLifetime, usage, mech));
    }

    // The element for the mechanism, to initiate or to accept a context
    GSSCredentialSpi getElement(Oid mech, boolean initiate) throws GSSException {
        checkDisposed();
        GSSCredentialSpi element = find(mech);
        // A missing element and one whose usage does not cover the role both give NO_CRED.
        if (element == null || (initiate ? !element.isInitiatorCredential()
                                          : !element.isAcceptorCredential()))
            throw new GSSException(GSSException.NO_CRED);
        return element;
    }

    private GSSCredentialSpi find(Oid mech) {
        for (int i = 0; i < elements.size(); i++) {
            GSSCredentialSpi element = (GSSCredentialSpi) elements.elementAt(i);
            // Compared with Oid.equals, in insertion order.
            if (element.getMechanism().equals(mech))
                return element;
        }
        return null;
    }

    public void dispose() throws GSSException {
        if (disposed)
            return;
        for (int i = 0; i < elements.size(); i++)
            ((GSSCredentialSpi) elements.elementAt(i)).dispose();
        elements.removeAllElements();
        disposed = true;
    }

    public GSSName getName() throws GSSException {
        checkDisposed();
        // The first-added element's mechanism stands for the whole credential.
        return getName(((GSSCredentialSpi) elements.firstElement()).getMechanism());
    }

    public GSSName getName(Oid mech) throws GSSException {
        GSSNameSpi name = getElement(mech).getName();
        return name == null ? null : manager.createName(name);
    }

    private GSSCredentialSpi getElement(Oid mech) throws GSSException {
        checkDisposed();
        GSSCredentialSpi element = find(mech);
        // Unlike getElement(mech, initiate), a missing mechanism here is BAD_MECH rather than
        // NO_CRED.
        if (element == null)
            throw new GSSException(GSSException.BAD_MECH);
        return element;
    }

    // The shortest lifetime of the uses of every element
    public int getRemainingLifetime() throws GSSException {
        checkDisposed();
        // Example: an element with init 300 and accept 600 plus an accept-only element with 100
        // gives 100; an empty list gives INDEFINITE_LIFETIME.
        int lifetime = INDEFINITE_LIFETIME;
        for (int i = 0; i < elements.size(); i++) {
            GSSCredentialSpi element = (GSSCredentialSpi) elements.elementAt(i);
            if (element.isInitiatorCredential())
                lifetime = Math.min(lifetime, element.getInitLifetime());
            if (element.isAcceptorCredential())
                lifetime = Math.min(lifetime, element.getAcceptLifetime());
        }
        return lifetime;
    }

    public int getRemainingInitLifetime(Oid mech) throws GSSException {
        GSSCredentialSpi element = getElement(mech);
        // 0 when the element cannot initiate.
        return element.isInitiatorCredential() ? element.getInitLifetime() : 0;
    }

    public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        GSSCredentialSpi element = getElement(mech);
        return element.isAcceptorCredential() ? element.getAcceptLifetime() : 0;
    }

    // INITIATE_AND_ACCEPT when the elements together can do both
    public int getUsage() throws GSSException {
        checkDisposed();
        boolean initiate = false, accept = false;
        for (int i = 0; i < elements.size(); i++) {
            GSSCredentialSpi element = (GSSCredentialSpi) elements.elementAt(i);
            initiate |= element.isInitiatorCredential();
            accept |= element.isAcceptorCredential();
        }
        return usage(initiate, accept);
    }

    public int getUsage(Oid mech) throws GSSException {
        GSSCredentialSpi element = getElement(mech);
        return usage(element.isInitiatorCredential(), element.isAcceptorCredential());
    }

    private static int usage(boolean initiate, boolean accept) {
        // When neither flag is set, the result falls to ACCEPT_ONLY.
        return initiate && accept ? INITIATE_AND_ACCEPT
            : (initiate ? INITIATE_ONLY : ACCEPT_ONLY);
    }

    public Oid[] getMechs() throws GSSException {
        checkDisposed();
        Oid[] mechs = new Oid[elements.size()];
        for (int i = 0; i < mechs.length; i++)
            mechs[i] = ((GSSCredentialSpi) elements.elementAt(i)).getMechanism();
        return mechs;
    }

    private void checkDisposed() throws GSSException {
        if (disposed)
            throw new GSSException(GSSException.NO_CRED);
    }
}
