package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A name element of one mechanism (a mechanism name). Its toString()
 * gives the name in its printable form.
 */
public interface GSSNameSpi {

    public Oid getMechanism();

    public Oid getStringNameType();

    public boolean isAnonymousName();

    // The name as the mechanism writes it inside an exported name token
    public byte[] export() throws GSSException;

    public String toString();
}
