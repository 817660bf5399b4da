package com.ibm.crypto.pkcs11impl.provider;

/**
 * A DSA private key held on the PKCS#11 token.
 */
public interface PKCS11DSAPrivateKey extends PKCS11PrivateKey, java.security.interfaces.DSAPrivateKey {
}
