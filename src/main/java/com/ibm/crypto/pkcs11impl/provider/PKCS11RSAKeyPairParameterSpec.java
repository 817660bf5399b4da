package com.ibm.crypto.pkcs11impl.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of an RSA key pair made on the token: the modulus size and the PKCS#11
 * attributes of the two key objects. A null attribute is left to the token's default.
 */
public class PKCS11RSAKeyPairParameterSpec implements AlgorithmParameterSpec {
    private final int strength;
    private final String keyID, subject, label;
    private final Boolean token, sensitive, sign, encrypt, wrap, extractable;

    public PKCS11RSAKeyPairParameterSpec(int strength, String keyID, String subject, String label,
                                         Boolean token, Boolean sensitive, Boolean sign,
                                         Boolean encrypt, Boolean wrap, Boolean extractable) {
        this.strength = strength;
        this.keyID = keyID;
        this.subject = subject;
        this.label = label;
        this.token = token;
        this.sensitive = sensitive;
        this.sign = sign;
        this.encrypt = encrypt;
        this.wrap = wrap;
        this.extractable = extractable;
    }

    public int getStrength() { return strength; }
    public String getKeyID() { return keyID; }
    public String getSubject() { return subject; }
    public String getLabel() { return label; }
    public Boolean getToken() { return token; }
    public Boolean getSensitive() { return sensitive; }
    public Boolean getSign() { return sign; }
    public Boolean getEncrypt() { return encrypt; }
    public Boolean getWrap() { return wrap; }
    public Boolean getExtractable() { return extractable; }
}
