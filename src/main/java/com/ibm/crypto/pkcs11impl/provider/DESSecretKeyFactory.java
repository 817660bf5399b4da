/*
 * Builds DES or triple-DES secret keys bound to token objects. One class serves both algorithms:
 * the constructor fixes the algorithm name and token key type, and DESede only selects the second
 * pair. engineGenerateSecret is the single place that creates token objects, and
 * engineTranslateKey routes foreign RAW keys through it, so the same length check and template
 * apply to both. engineGetKeySpec goes the other way and works only when the key exposes its
 * value.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Converts DES key specifications into DES key objects on the PKCS#11 token and back, and
 * translates other (RAW) DES keys into token keys (session objects). The nested class DESede
 * does the same for triple-DES keys.
 */
public class DESSecretKeyFactory extends SecretKeyFactorySpi {

    /**
     * Compared, ignoring case, against the algorithms of keys and specs; it also names the
     * SecretKeySpec returned by engineGetKeySpec.
     */
    private final String algorithm;
    /**
     * Decides both the accepted key length (8 bytes for DES, 24 otherwise) and whether a DESKey or
     * a DESedeKey is returned.
     */
    private final Integer keyType;

    public DESSecretKeyFactory() {
        this("DES", PKCS11Object.DES);
    }

    DESSecretKeyFactory(String algorithm, Integer keyType) {
        this.algorithm = algorithm;
        this.keyType = keyType;
    }

    /** The triple-DES key factory. */
    public static final class DESede extends DESSecretKeyFactory {
        public DESede() {
            super("DESede", PKCS11Object.DES3);
        }
    }

    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            PKCS11Object o;
            byte[] value = null;
            if (keySpec instanceof PKCS11KeySpec) {
                o = ((PKCS11KeySpec) keySpec).getObject();
                try {
                    // The value is read when the token allows it. A refused read leaves value
                    // null, and the resulting key then has no encoded form. No length check is
                    // made on this path.
                    value = (byte[]) o.getAttributeValue(17); // CKA_VALUE, unless sensitive
                } catch (Exception e) {
                    value = null;
                }
            } else {
                // Each spec type is accepted only by the matching factory. For example, a
                // DESKeySpec given to the DESede factory falls through with value null and is
                // rejected below.
                if (keySpec instanceof DESKeySpec && keyType.equals(PKCS11Object.DES))
                    value = ((DESKeySpec) keySpec).getKey();
                else if (keySpec instanceof DESedeKeySpec && keyType.equals(PKCS11Object.DES3))
                    value = ((DESedeKeySpec) keySpec).getKey();
                else if (keySpec instanceof SecretKeySpec
                         && ((SecretKeySpec) keySpec).getAlgorithm().equalsIgnoreCase(algorithm))
                    value = ((SecretKeySpec) keySpec).getEncoded();
                // Example: a 16-byte SecretKeySpec given to the DESede factory fails here, since
                // only 24 bytes pass for triple-DES.
                if (value == null || value.length != (keyType.equals(PKCS11Object.DES) ? 8 : 24))
                    throw new InvalidKeySpecException("Inappropriate key specification");
                int[] types = {0, 256, 1, 259, 354, 260, 261, 262, 263, 17};
                // Values line up with types: the secret-key class, the key type, and FALSE for the
                // third and fourth entries, giving a session object that is not sensitive (using
                // the attribute meanings noted in ConstructKeys and DESKey). Five TRUE flags
                // follow, and the key value comes last.
                Object[] values = {PKCS11Object.SECRET_KEY, keyType, Boolean.FALSE, Boolean.FALSE,
                                   Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, value};
                o = IBMPKCS11Impl.session.createObject(types, values);
            }
            if (keyType.equals(PKCS11Object.DES))
                return new DESKey(o, null, null, null, null, null, null, null, value);
            return new DESedeKey(o, null, null, null, null, null, null, null, value);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
        byte[] value = key.getEncoded();
        if (value == null || !key.getAlgorithm().equalsIgnoreCase(algorithm))
            throw new InvalidKeySpecException("Key value is not available");
        try {
            // Checked first, so a request for KeySpec, or any other supertype of SecretKeySpec,
            // gets a SecretKeySpec.
            if (keySpec.isAssignableFrom(SecretKeySpec.class))
                return new SecretKeySpec(value, algorithm);
            if (keySpec.isAssignableFrom(DESKeySpec.class) && algorithm.equals("DES"))
                return new DESKeySpec(value);
            if (keySpec.isAssignableFrom(DESedeKeySpec.class) && algorithm.equals("DESede"))
                return new DESedeKeySpec(value);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }
        throw new InvalidKeySpecException("Inappropriate key specification");
    }

    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        // A key already on the token for this algorithm is returned unchanged, and no new token
        // object is made.
        if (key instanceof PKCS11SecretKey && key.getAlgorithm().equalsIgnoreCase(algorithm))
            return key;
        // A null key fails the instanceof test above and is rejected here, before getFormat is
        // called.
        if (key == null || !"RAW".equalsIgnoreCase(key.getFormat())
            || !key.getAlgorithm().equalsIgnoreCase(algorithm))
            throw new InvalidKeyException("Cannot translate key: not a RAW " + algorithm + " key");
        try {
            // Reuses the SecretKeySpec branch of engineGenerateSecret, so the raw value gets the
            // same length check and becomes a new session object.
            return engineGenerateSecret(new SecretKeySpec(key.getEncoded(), algorithm));
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException("Cannot translate key: " + e.getMessage());
        }
    }
}
