package com.ibm.crypto.pkcs11impl.provider;

import java.security.PublicKey;

/**
 * A public key held on the PKCS#11 token.
 */
public interface PKCS11PublicKey extends PKCS11Key, PublicKey {
}
