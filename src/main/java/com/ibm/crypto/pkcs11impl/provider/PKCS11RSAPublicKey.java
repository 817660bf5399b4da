package com.ibm.crypto.pkcs11impl.provider;

/**
 * An RSA public key held on the PKCS#11 token.
 */
public interface PKCS11RSAPublicKey extends PKCS11PublicKey, java.security.interfaces.RSAPublicKey {
}
