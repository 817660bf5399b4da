package com.ibm.crypto.pkcs11impl.provider;

import javax.crypto.SecretKey;

/**
 * A secret key held on the PKCS#11 token.
 */
public interface PKCS11SecretKey extends PKCS11Key, SecretKey {
}
