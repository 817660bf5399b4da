package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A credential element of one mechanism.
 */
public interface GSSCredentialSpi {

    public Oid getMechanism();

    // The principal, or null for a default acceptor that accepts for any name
    public GSSNameSpi getName() throws GSSException;

    // The remaining lifetimes in seconds
    public int getInitLifetime() throws GSSException;

    public int getAcceptLifetime() throws GSSException;

    public boolean isInitiatorCredential() throws GSSException;

    public boolean isAcceptorCredential() throws GSSException;

    public void dispose() throws GSSException;
}
