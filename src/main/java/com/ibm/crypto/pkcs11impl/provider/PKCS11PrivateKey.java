package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

/**
 * A private key held on the PKCS#11 token.
 */
public interface PKCS11PrivateKey extends PKCS11Key, PrivateKey {
}
