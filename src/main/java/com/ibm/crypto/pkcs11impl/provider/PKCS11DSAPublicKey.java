package com.ibm.crypto.pkcs11impl.provider;

/**
 * A DSA public key held on the PKCS#11 token.
 */
public interface PKCS11DSAPublicKey extends PKCS11PublicKey, java.security.interfaces.DSAPublicKey {
}
