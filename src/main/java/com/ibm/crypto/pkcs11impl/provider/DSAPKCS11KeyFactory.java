/*
 * Turns DSA key specs into this provider's DSA keys and back. Generating from a DSAPublicKeySpec
 * or DSAPrivateKeySpec creates a new session object through the shared provider session, while a
 * PKCS11KeySpec only wraps an existing token object, reading p, q, g and the key value from it.
 * engineTranslateKey chains engineGetKeySpec and the generate methods, so a foreign DSA key
 * becomes a token object only when its values can be read. The unqualified DSAPublicKey and
 * DSAPrivateKey are this package's key classes; the java.security.interfaces types are written out
 * in full.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Converts DSA key specifications into DSA key objects on the PKCS#11 token and back, and
 * translates other DSA keys into token keys (session objects).
 */
public final class DSAPKCS11KeyFactory extends KeyFactorySpi {

    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof DSAPublicKeySpec) {
                DSAPublicKeySpec s = (DSAPublicKeySpec) keySpec;
                // The third entry, FALSE, makes a session object, as in ConstructKeys. p, q and g
                // go in as BigInteger values, but y goes in as y.toByteArray(), a signed
                // big-endian form that may carry a leading zero byte.
                int[] types = {0, 256, 1, 266, 304, 305, 306, 17};
                Object[] values = {PKCS11Object.PUBLIC_KEY, PKCS11Object.DSA, Boolean.FALSE, Boolean.TRUE,
                                   s.getP(), s.getQ(), s.getG(), s.getY().toByteArray()};
                PKCS11Object object = IBMPKCS11Impl.session.createObject(types, values);
                return new DSAPublicKey(object, null, null, null, Boolean.FALSE,
                                        s.getP(), s.getQ(), s.getG(), s.getY());
            } else if (keySpec instanceof X509EncodedKeySpec) {
                return new DSAPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
            } else if (keySpec instanceof PKCS11KeySpec) {
                PKCS11Object o = ((PKCS11KeySpec) keySpec).getObject();
                // The value bytes are read as unsigned, so a first byte of 0x80 still gives a
                // positive y. Attributes that cannot be read arrive as null from getAttrValue.
                return new DSAPublicKey(o, null, null, null, null, (BigInteger) getAttrValue(o, 304),
                                        (BigInteger) getAttrValue(o, 305), (BigInteger) getAttrValue(o, 306),
                                        new BigInteger(1, (byte[]) getAttrValue(o, 17)));
            }
            throw new InvalidKeySpecException("Inappropriate key specification");
        } catch (InvalidKeyException ike) {
            throw new InvalidKeySpecException("Inappropriate key specification: " + ike.getMessage());
        }
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof DSAPrivateKeySpec) {
                DSAPrivateKeySpec s = (DSAPrivateKeySpec) keySpec;
                // Same layout as the public template, with three more flags after the session
                // flag; x goes in as x.toByteArray().
                int[] types = {0, 256, 1, 2, 259, 264, 304, 305, 306, 17};
                Object[] values = {PKCS11Object.PRIVATE_KEY, PKCS11Object.DSA, Boolean.FALSE, Boolean.TRUE,
                                   Boolean.FALSE, Boolean.TRUE, s.getP(), s.getQ(), s.getG(),
                                   s.getX().toByteArray()};
                PKCS11Object object = IBMPKCS11Impl.session.createObject(types, values);
                return new DSAPrivateKey(object, null, null, null, Boolean.FALSE, Boolean.FALSE, null,
                                         s.getP(), s.getQ(), s.getG(), s.getX());
            } else if (keySpec instanceof PKCS11KeySpec) {
                PKCS11Object o = ((PKCS11KeySpec) keySpec).getObject();
                byte[] x = (byte[]) getAttrValue(o, 17);
                if (x == null) // sensitive: the value stays on the token
                    return new DSAPrivateKey(o, null, null, null, null, null, null);
                return new DSAPrivateKey(o, null, null, null, null, null, null, (BigInteger) getAttrValue(o, 304),
                                         (BigInteger) getAttrValue(o, 305), (BigInteger) getAttrValue(o, 306),
                                         new BigInteger(1, x));
            }
            throw new InvalidKeySpecException("Inappropriate key specification");
        } catch (InvalidKeyException ike) {
            throw new InvalidKeySpecException("Inappropriate key specification: " + ike.getMessage());
        }
    }

    protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
        // Public keys can be exported as DSAPublicKeySpec or X509EncodedKeySpec, and private keys
        // only as DSAPrivateKeySpec. A known key type with any other requested class reaches the
        // final throw.
        if (key instanceof java.security.interfaces.DSAPublicKey) {
            java.security.interfaces.DSAPublicKey k = (java.security.interfaces.DSAPublicKey) key;
            if (keySpec.isAssignableFrom(DSAPublicKeySpec.class)) {
                DSAParams p = k.getParams();
                return new DSAPublicKeySpec(k.getY(), p.getP(), p.getQ(), p.getG());
            } else if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                return new X509EncodedKeySpec(key.getEncoded());
            }
        } else if (key instanceof java.security.interfaces.DSAPrivateKey) {
            java.security.interfaces.DSAPrivateKey k = (java.security.interfaces.DSAPrivateKey) key;
            if (keySpec.isAssignableFrom(DSAPrivateKeySpec.class)) {
                // A private key held only on the token, such as one built from a sensitive object,
                // has no x and cannot be exported.
                if (k.getX() == null)
                    throw new InvalidKeySpecException("Private key value is not exportable");
                DSAParams p = k.getParams();
                return new DSAPrivateKeySpec(k.getX(), p.getP(), p.getQ(), p.getG());
            }
        } else {
            throw new InvalidKeySpecException("Inappropriate key type");
        }
        throw new InvalidKeySpecException("Inappropriate key specification");
    }

    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        try {
            // Keys of this provider pass through unchanged. Any other DSA key is copied by
            // exporting its spec and generating a new session object from that spec.
            if (key instanceof DSAPublicKey || key instanceof DSAPrivateKey) {
                return key;
            } else if (key instanceof java.security.interfaces.DSAPublicKey) {
                return engineGeneratePublic(engineGetKeySpec(key, DSAPublicKeySpec.class));
            } else if (key instanceof java.security.interfaces.DSAPrivateKey) {
                return engineGeneratePrivate(engineGetKeySpec(key, DSAPrivateKeySpec.class));
            }
            throw new InvalidKeyException("Wrong algorithm type");
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException("Cannot translate key: " + e.getMessage());
        }
    }

    /**
     * Any exception from the token read becomes null, so callers must cope with missing
     * attributes.
     */
    private static Object getAttrValue(PKCS11Object o, int attr) {
        try {
            return o.getAttributeValue(attr);
        } catch (Exception e) {
            return null;
        }
    }
}
