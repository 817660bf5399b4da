package com.ibm.crypto.pkcs11impl.provider;

/**
 * PKCS#11 mechanism and return values used by this provider.
 */
final class PKCS11Constants {
    static final int CKM_RSA_PKCS = 0x1;
    static final int CKM_MD2 = 0x200;
    static final int CKR_BUFFER_TOO_SMALL = 0x150;

    private PKCS11Constants() {
    }
}
