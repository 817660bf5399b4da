package com.ibm.crypto.pkcs11impl.provider;

/**
 * A triple-DES key held on the PKCS#11 token.
 */
public interface PKCS11DESedeKey extends PKCS11SecretKey {
}
