package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Makes the name, credential and context elements of one mechanism. A
 * mechanism provider names the class of its factory under the mechanism's
 * Oid (after GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX); the class has a
 * public no-argument constructor.
 */
public interface MechanismFactory {

    public Oid[] getNameTypes() throws GSSException;

    public GSSNameSpi getNameElement(String name, Oid nameType)
        throws GSSException;

    public GSSNameSpi getNameElement(byte[] name, Oid nameType)
        throws GSSException;

    // name may be null for the default principal
    public GSSCredentialSpi getCredentialElement(GSSNameSpi name,
        int initLifetime, int acceptLifetime, int usage) throws GSSException;

    // The initiator's context
    public GSSContextSpi getMechanismContext(GSSNameSpi peer,
        GSSCredentialSpi myInitiatorCred, int lifetime) throws GSSException;

    // The acceptor's context
    public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred)
        throws GSSException;

    // The acceptor's context, given the context that holds it
    public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred,
        GSSContext context) throws GSSException;

    // A context from a token of GSSContextSpi.export()
    public GSSContextSpi getMechanismContext(byte[] exportedContext)
        throws GSSException;
}
