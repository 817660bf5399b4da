// Stand-in for the PKCS#11 Java binding com.ibm.pkcs11 (a hardware token's library, not to be had
// here): the error a token call ends with, carrying the PKCS#11 return value (CKR_*).
package com.ibm.pkcs11;

public class PKCS11Exception extends RuntimeException {

    private final int code;

    public PKCS11Exception(String message) {
        super(message);
        code = 5; // CKR_GENERAL_ERROR
    }

    public PKCS11Exception(int code) {
        super("PKCS#11 error 0x" + Integer.toHexString(code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
