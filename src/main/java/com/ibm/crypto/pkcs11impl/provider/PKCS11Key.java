package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.security.Key;

/**
 * A key held as an object on the PKCS#11 token.
 */
public interface PKCS11Key extends Key {

    /** The token object that holds the key. */
    PKCS11Object getObject();

    /** The CKA_START_DATE of the key, or null. */
    java.util.Date getStartDate();
}
