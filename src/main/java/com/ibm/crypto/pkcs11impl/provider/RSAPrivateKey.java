/*
 * Wraps a PKCS#11 private key object together with the RSA values the caller read from it. The
 * label and sensitivity come from the caller or, when null, are read from the token object. Any
 * failed read gives null rather than an error. The short constructor keeps only the modulus and
 * the public exponent. The long constructor adds the private values. When the public exponent and
 * all five CRT values are present, it also builds the PKCS#1 structure, so the key gets a PKCS#8
 * form. Otherwise the format stays PKCS#11.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.util.Date;

/**
 * An RSA private key object on the PKCS#11 token. The key values are known only when the token
 * lets them out (a key that is not sensitive); getEncoded() then gives PKCS#8.
 */
public final class RSAPrivateKey extends PrivateKeyInfo implements PKCS11RSAPrivateKey, Serializable {

    private PKCS11Object object;
    private String label;
    private Boolean isSensitive;
    private BigInteger modulus, publicExponent, privateExponent;
    private BigInteger prime1, prime2, exponent1, exponent2, coefficient;

    RSAPrivateKey(PKCS11Object object, byte[] ID, byte[] subject, String label, Boolean isToken,
                  Boolean isSensitive, Boolean isSign, Boolean isDecrypt, Boolean isUnwrap,
                  Boolean isExtractable, BigInteger modulus, BigInteger publicExponent)
        throws InvalidKeyException {
        this.object = object;
        // When no label is passed, it is read from the token object; a failed read leaves the
        // label null.
        this.label = label != null ? label : (String) getAttrValue(3); // CKA_LABEL
        this.isSensitive = isSensitive != null ? isSensitive : (Boolean) getAttrValue(259); // CKA_SENSITIVE
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        // The modulus is checked only after the fields are set, but the throw means no half-built
        // key is ever returned.
        if (modulus == null)
            throw new InvalidKeyException("RSA key without modulus");
    }

    RSAPrivateKey(PKCS11Object object, byte[] ID, byte[] subject, String label, Boolean isToken,
                  Boolean isSensitive, Boolean isSign, Boolean isDecrypt, Boolean isUnwrap,
                  Boolean isExtractable, BigInteger modulus, BigInteger publicExponent,
                  BigInteger privateExponent, BigInteger prime1, BigInteger prime2,
                  BigInteger exponent1, BigInteger exponent2, BigInteger coefficient)
        throws InvalidKeyException {
        this(object, ID, subject, label, isToken, isSensitive, isSign, isDecrypt, isUnwrap,
             isExtractable, modulus, publicExponent);
        // Only the private exponent is required; any of the CRT values may be null, and then their
        // getters return null and no encoding is built.
        if (privateExponent == null)
            throw new InvalidKeyException("private exponent not available");
        this.privateExponent = privateExponent;
        this.prime1 = prime1;
        this.prime2 = prime2;
        this.exponent1 = exponent1;
        this.exponent2 = exponent2;
        this.coefficient = coefficient;
        // Every value is turned into bytes below, so a single null would fail there; with any one
        // missing the key keeps no PKCS#8 form.
        if (publicExponent != null && prime1 != null && prime2 != null && exponent1 != null
            && exponent2 != null && coefficient != null) {
            // PKCS#8 holds the PKCS#1 RSAPrivateKey structure (version 0)
            BigInteger[] v = {BigInteger.ZERO, modulus, publicExponent, privateExponent,
                              prime1, prime2, exponent1, exponent2, coefficient};
            DerValue[] val = new DerValue[v.length];
            for (int i = 0; i < v.length; i++)
                val[i] = new DerValue(DerValue.tag_Integer, v[i].toByteArray());
            try {
                DerOutputStream out = new DerOutputStream();
                out.putSequence(val);
                key = out.toByteArray();
                algid = new AlgIdRSA();
                encode();
            } catch (IOException ioe) {
                // An encoding failure is reported as InvalidKeyException, so callers of either
                // constructor see a single exception type.
                throw new InvalidKeyException("could not DER encode: " + ioe.getMessage());
            }
        }
    }

    public PKCS11Object getObject() { return object; }
    public Boolean getSensitive() { return isSensitive; }
    public String getLabel() { return label; }

    /**
     * Read from the token on each call rather than kept; null when the attribute is absent or
     * cannot be read.
     */
    public Date getStartDate() {
        return (Date) getAttrValue(272); // CKA_START_DATE
    }

    public BigInteger getModulus() { return modulus; }
    public BigInteger getPublicExponent() { return publicExponent; }
    public BigInteger getPrivateExponent() { return privateExponent; }
    public BigInteger getPrime1() { return prime1; }
    public BigInteger getPrime2() { return prime2; }
    public BigInteger getExponent1() { return exponent1; }
    public BigInteger getExponent2() { return exponent2; }
    public BigInteger getCoefficient() { return coefficient; }
    /**
     * These return the same fields as the prime and exponent getters above, under the names
     * RSAPrivateCrtKey uses.
     */
    public BigInteger getPrimeP() { return prime1; }
    public BigInteger getPrimeQ() { return prime2; }
    public BigInteger getPrimeExponentP() { return exponent1; }
    public BigInteger getPrimeExponentQ() { return exponent2; }
    public BigInteger getCrtCoefficient() { return coefficient; }

    /**
     * This class sets key only when the full CRT encoding was built, so the format tells whether a
     * PKCS#8 form exists.
     */
    public String getFormat() { return key != null ? "PKCS#8" : "PKCS#11"; }
    public String getAlgorithm() { return "RSA"; }

    /**
     * Prints only the label, sensitivity and modulus, leaving the private values out.
     */
    public String toString() {
        return "IBMPKCS11Impl RSA Private Key: \n Label: " + label + "\n Sensitive: " + isSensitive
            + "\n modulus: " + modulus;
    }

    /**
     * Catches every exception and returns null, so a missing attribute and a failed token read
     * look the same to callers.
     */
    private Object getAttrValue(int attr) {
        try {
            return object.getAttributeValue(attr);
        } catch (Exception e) {
            return null;
        }
    }
}
