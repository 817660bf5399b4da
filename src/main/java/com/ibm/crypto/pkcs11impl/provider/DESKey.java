/*
 * Wraps a DES secret key object on the token, keeping its label and sensitivity for display and,
 * when one is supplied, a private copy of the key value for getEncoded. A missing label or
 * sensitivity is read from the token object once, at construction, while the start date is read on
 * every call.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.util.Date;

/**
 * A DES key object on the PKCS#11 token.
 */
public final class DESKey implements PKCS11SecretKey, Serializable {

    private PKCS11Object object;
    private String label;
    private Boolean isSensitive;
    /**
     * Null when no value was supplied, for example for a sensitive key whose value stays on the
     * token.
     */
    private byte[] value;

    DESKey(PKCS11Object object, byte[] ID, String label, Boolean isToken, Boolean isSensitive,
           Boolean encrypt, Boolean wrapping, Boolean extractable) throws InvalidKeyException {
        this.object = object;
        // A null label is looked up on the token. If that read fails, getAttrValue yields null and
        // the label stays null.
        this.label = label != null ? label : (String) getAttrValue(3); // CKA_LABEL
        this.isSensitive = isSensitive != null ? isSensitive : (Boolean) getAttrValue(259); // CKA_SENSITIVE
    }

    public DESKey(PKCS11Object object, byte[] ID, String label, Boolean isToken, Boolean isSensitive,
                  Boolean encrypt, Boolean wrapping, Boolean extractable, byte[] value)
        throws InvalidKeyException {
        this(object, ID, label, isToken, isSensitive, encrypt, wrapping, extractable);
        if (value != null)
            this.value = value.clone();
    }

    public PKCS11Object getObject() { return object; }

    public Date getStartDate() {
        return (Date) getAttrValue(272); // CKA_START_DATE
    }

    /** The key value, when the token let it out. */
    public byte[] getEncoded() {
        // Hands out a fresh clone on each call, so callers cannot change the stored value; returns
        // null when no value was kept.
        return value == null ? null : value.clone();
    }

    public String getFormat() { return "PKCS#11"; }
    public String getAlgorithm() { return "DES"; }

    public String toString() {
        return "IBMPKCS11Impl DES Key: \n Label: " + label + "\n Sensitive: " + isSensitive;
    }

    /**
     * Any exception from the token read is swallowed and becomes null, so a missing or unreadable
     * attribute never fails the caller.
     */
    private Object getAttrValue(int attr) {
        try {
            return object.getAttributeValue(attr);
        } catch (Exception e) {
            return null;
        }
    }
}
