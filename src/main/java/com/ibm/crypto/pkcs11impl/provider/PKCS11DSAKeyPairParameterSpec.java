package com.ibm.crypto.pkcs11impl.provider;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * The parameters of a DSA key pair made on the token: the key size or the DSA parameters, and
 * the PKCS#11 attributes of the two key objects. A null attribute is left to the token's default.
 */
public class PKCS11DSAKeyPairParameterSpec implements AlgorithmParameterSpec {
    private final int keySize;
    private final String keyID, subject, label;
    private final Boolean token, sensitive, extractable;
    private final DSAParameterSpec params;

    public PKCS11DSAKeyPairParameterSpec(int keySize, String keyID, String subject, String label,
                                         Boolean token, Boolean sensitive, Boolean extractable,
                                         DSAParameterSpec params) {
        this.keySize = keySize;
        this.keyID = keyID;
        this.subject = subject;
        this.label = label;
        this.token = token;
        this.sensitive = sensitive;
        this.extractable = extractable;
        this.params = params;
    }

    public int getKeySize() { return keySize; }
    public String getKeyID() { return keyID; }
    public String getSubject() { return subject; }
    public String getLabel() { return label; }
    public Boolean getToken() { return token; }
    public Boolean getSensitive() { return sensitive; }
    public Boolean getExtractable() { return extractable; }
    /** The DSA parameters, or null to use those for the key size. */
    public DSAParameterSpec getParams() { return params; }
}
