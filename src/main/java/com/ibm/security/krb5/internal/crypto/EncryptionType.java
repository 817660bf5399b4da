package com.ibm.security.krb5.internal.crypto;

/**
 * A Kerberos encryption type (RFC 3961), the base of Des3EType.
 */
public abstract class EncryptionType
{
}
