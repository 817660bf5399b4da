package com.ibm.crypto.pkcs11impl.provider;

import java.security.interfaces.RSAPrivateCrtKey;

/**
 * An RSA private key held on the PKCS#11 token.
 */
public interface PKCS11RSAPrivateKey extends PKCS11PrivateKey, RSAPrivateCrtKey {
}
