/*
 * Supplies the attribute templates used when a cipher unwraps a key onto the token, and turns the
 * resulting token object into a key of this provider. The three construct*Attrs methods share
 * attrs, which fills the fixed leading entries and appends the flags for each key kind. The three
 * construct*Key methods share construct, which goes through this provider's own KeyFactory or
 * SecretKeyFactory with a PKCS11KeySpec wrapping the token object.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;

/**
 * Helps the ciphers unwrap keys: gives the token template of the key to be unwrapped, and makes
 * the key object of this provider from the unwrapped token object.
 */
final class ConstructKeys {

    private ConstructKeys() {
    }

    /**
     * Maps a JCA algorithm name, ignoring case, to the token key type. "DESede" maps to DES3, and
     * any other name, such as "AES", fails with NoSuchAlgorithmException, so no template is built.
     */
    private static Integer keyType(String alg) throws NoSuchAlgorithmException {
        if (alg.equalsIgnoreCase("RSA")) return PKCS11Object.RSA;
        if (alg.equalsIgnoreCase("DSA")) return PKCS11Object.DSA;
        if (alg.equalsIgnoreCase("DES")) return PKCS11Object.DES;
        if (alg.equalsIgnoreCase("DESede")) return PKCS11Object.DES3;
        throw new NoSuchAlgorithmException("Unsupported key algorithm: " + alg);
    }

    /**
     * Returns the pair {types, values}, whose values line up index by index with types. Class, key
     * type and the session flag take the first three slots, and flags fill the rest in order. Each
     * caller passes exactly types.length - 3 flags, so every slot is set.
     */
    private static Object[] attrs(Integer cls, String alg, int[] types, Object... flags)
        throws NoSuchAlgorithmException {
        Object[] values = new Object[types.length];
        values[0] = cls;
        values[1] = keyType(alg);
        values[2] = Boolean.FALSE; // CKA_TOKEN: a session object
        System.arraycopy(flags, 0, values, 3, flags.length);
        return new Object[] {types, values};
    }

    static Object[] constructPublicKeyAttrs(String alg) throws NoSuchAlgorithmException {
        // Example: there are six types, so values becomes {PUBLIC_KEY, key type, FALSE, TRUE,
        // TRUE, TRUE}.
        return attrs(PKCS11Object.PUBLIC_KEY, alg, new int[] {0, 256, 1, 266, 260, 262},
                     Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
    }

    static Object[] constructPrivateKeyAttrs(String alg) throws NoSuchAlgorithmException {
        return attrs(PKCS11Object.PRIVATE_KEY, alg, new int[] {0, 256, 1, 2, 259, 264, 261, 263, 354},
                     Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
    }

    static Object[] constructSecretKeyAttrs(String alg) throws NoSuchAlgorithmException {
        return attrs(PKCS11Object.SECRET_KEY, alg, new int[] {0, 256, 1, 259, 354, 260, 261, 262, 263},
                     Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
    }

    static Key constructPublicKey(PKCS11Object o, String alg)
        throws InvalidKeyException, NoSuchAlgorithmException {
        return construct(o, alg, Cipher.PUBLIC_KEY);
    }

    static Key constructPrivateKey(PKCS11Object o, String alg)
        throws InvalidKeyException, NoSuchAlgorithmException {
        return construct(o, alg, Cipher.PRIVATE_KEY);
    }

    static Key constructSecretKey(PKCS11Object o, String alg)
        throws InvalidKeyException, NoSuchAlgorithmException {
        return construct(o, alg, Cipher.SECRET_KEY);
    }

    /** The key of this provider's factories for the token object, of the Cipher key type given. */
    private static Key construct(PKCS11Object o, String alg, int type)
        throws InvalidKeyException, NoSuchAlgorithmException {
        try {
            PKCS11KeySpec spec = new PKCS11KeySpec(o);
            // Only a secret key goes through SecretKeyFactory. Any type other than SECRET_KEY and
            // PUBLIC_KEY is treated as a private key.
            if (type == Cipher.SECRET_KEY)
                return SecretKeyFactory.getInstance(alg, "IBMPKCS11Impl").generateSecret(spec);
            KeyFactory kf = KeyFactory.getInstance(alg, "IBMPKCS11Impl");
            return type == Cipher.PUBLIC_KEY ? kf.generatePublic(spec) : kf.generatePrivate(spec);
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }
}
