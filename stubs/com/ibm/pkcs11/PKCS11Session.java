// Stand-in for the PKCS#11 Java binding com.ibm.pkcs11 (a hardware token's library, not to be had
// here): a session on a software token that keeps its objects in memory and does the cryptography
// with the JDK's own providers (SunRsaSign, SUN, SunJCE).
package com.ibm.pkcs11;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PKCS11Session {

    /** The software tokens by label, each a user PIN and its objects. */
    private static final Map<String, char[]> PINS = new HashMap<>();
    private static final Map<String, List<PKCS11Object>> TOKENS = new HashMap<>();

    private final String token;
    private final List<PKCS11Object> objects;
    /**
     * Login state is kept per session here, so each new session must log in again; under PKCS#11,
     * by contrast, logging in on one session logs in every session the application has with that
     * token.
     */
    private boolean loggedIn;
    private final SecureRandom random = new SecureRandom();

    private MessageDigest digest;
    private Signature signer, verifier;
    private Cipher rsaSigner, rsaVerifier; // CKM_RSA_PKCS, raw PKCS#1 v1.5 block
    private java.io.ByteArrayOutputStream rsaData;
    private Cipher encryptor, decryptor;
    private Iterator<PKCS11Object> found;

    private PKCS11Session(String token) {
        this.token = token;
        objects = TOKENS.computeIfAbsent(token, t -> java.util.Collections.synchronizedList(new ArrayList<>()));
    }

    /** C_OpenSession on the software token of this label; the token is made empty on first use. */
    public static synchronized PKCS11Session openSession(String tokenLabel) {
        return new PKCS11Session(tokenLabel);
    }

    /** C_Login as user. A new token takes the first PIN as its user PIN (C_InitPIN). */
    public void login(char[] pin) {
        synchronized (PINS) {
            char[] userPin = PINS.computeIfAbsent(token, t -> pin.clone());
            if (!Arrays.equals(userPin, pin))
                throw new PKCS11Exception(0xA0); // CKR_PIN_INCORRECT
        }
        loggedIn = true;
    }

    private void check() {
        if (!loggedIn)
            throw new PKCS11Exception(0x101); // CKR_USER_NOT_LOGGED_IN
    }

    private static PKCS11Exception fail(Exception e) {
        if (e instanceof PKCS11Exception) return (PKCS11Exception) e;
        if (e instanceof BadPaddingException) return new PKCS11Exception(0x40); // CKR_ENCRYPTED_DATA_INVALID
        if (e instanceof IllegalBlockSizeException) return new PKCS11Exception(0x21); // CKR_DATA_LEN_RANGE
        if (e instanceof java.security.InvalidKeyException) return new PKCS11Exception(0x60); // CKR_KEY_HANDLE_INVALID
        PKCS11Exception p = new PKCS11Exception(e.toString());
        p.initCause(e);
        return p;
    }

    private static int put(byte[] data, byte[] out, int off) {
        if (out == null || out.length - off < data.length)
            throw new PKCS11Exception(0x150); // CKR_BUFFER_TOO_SMALL
        System.arraycopy(data, 0, out, off, data.length);
        return data.length;
    }

    private static <T> T active(T op) {
        if (op == null)
            throw new PKCS11Exception(0x91); // CKR_OPERATION_NOT_INITIALIZED
        return op;
    }

    // ---- objects ----

    private PKCS11Object make(int[] types, Object[] values, Map<Integer, Object> derived) {
        PKCS11Object o = new PKCS11Object(objects);
        for (int i = 0; types != null && i < types.length; i++)
            if (values[i] != null) o.attrs.put(types[i], normalize(types[i], values[i]));
        if (derived != null) o.attrs.putAll(derived); // the token's own values win over the template
        Integer cls = (Integer) o.attrs.get(0);
        if (cls == null)
            throw new PKCS11Exception(0xD0); // CKR_TEMPLATE_INCOMPLETE
        boolean key = cls.intValue() != 1, priv = cls.intValue() >= 3;
        Object[] defaults = {1, false, 2, priv, 368, true, 3, "", 258, new byte[0], 268, false, 355, false,
                             260, false, 261, false, 264, false, 266, false, 262, false, 263, false,
                             265, false, 267, false, 259, false, 354, true};
        for (int i = 0; i < (key ? defaults.length : 10); i += 2)
            o.attrs.putIfAbsent((Integer) defaults[i], defaults[i + 1]);
        if (cls.intValue() != 4) o.attrs.putIfAbsent(257, new byte[0]);
        if (o.attrs.get(288) != null) o.attrs.putIfAbsent(289, big(o, 288).bitLength()); // CKA_MODULUS_BITS
        if (priv) {
            o.attrs.putIfAbsent(357, o.attrs.get(259));
            o.attrs.putIfAbsent(356, !((Boolean) o.attrs.get(354)));
        }
        // Every object goes into the label's shared in-memory list, whether the template asked for
        // a token object or a session object. Session objects therefore outlive the session that
        // made them, and no session is ever closed. PKCS#11 destroys session objects when their
        // session closes.
        objects.add(o);
        return o;
    }

    private static Object normalize(int type, Object v) {
        boolean big = type >= 288 && type <= 296 && type != 289 || type >= 304 && type <= 306;
        if (big && v instanceof byte[]) return new BigInteger(1, (byte[]) v);
        if (type == 17 && v instanceof BigInteger) return unsigned((BigInteger) v);
        return v instanceof byte[] ? ((byte[]) v).clone() : v;
    }

    private static byte[] unsigned(BigInteger b) {
        byte[] v = b.toByteArray();
        return v[0] == 0 && v.length > 1 ? Arrays.copyOfRange(v, 1, v.length) : v;
    }

    /** C_CreateObject. */
    public PKCS11Object createObject(int[] types, Object[] values) {
        check();
        return make(types, values, null);
    }

    public void findObjectsInit(int[] types, Object[] values) {
        // This stub demands a login before any search. PKCS#11 lets C_FindObjectsInit run without
        // one and then returns only the public objects.
        check();
        List<PKCS11Object> match = new ArrayList<>();
        synchronized (objects) {
            next:
            for (PKCS11Object o : objects) {
                for (int i = 0; types != null && i < types.length; i++) {
                    Object v = o.attrs.get(types[i]);
                    if (!(v instanceof byte[] && values[i] instanceof byte[]
                          ? Arrays.equals((byte[]) v, (byte[]) values[i]) : values[i].equals(v)))
                        continue next;
                }
                match.add(o);
            }
        }
        found = match.iterator();
    }

    public PKCS11Object findObject() {
        return active(found).hasNext() ? found.next() : null;
    }

    public void findObjectsFinal() {
        active(found);
        found = null;
    }

    // ---- key material ----

    private static BigInteger big(PKCS11Object o, int type) {
        return (BigInteger) o.attrs.get(type);
    }

    /** The JDK key for a token key object. */
    static Key key(PKCS11Object o) {
        try {
            int cls = (Integer) o.attrs.get(0), type = (Integer) o.attrs.get(256);
            if (cls == 4)
                return new SecretKeySpec((byte[]) o.attrs.get(17), type == 0x13 ? "DES" : "DESede");
            if (type == 0) {
                KeyFactory kf = KeyFactory.getInstance("RSA", "SunRsaSign");
                if (cls == 2)
                    return kf.generatePublic(new RSAPublicKeySpec(big(o, 288), big(o, 290)));
                if (o.attrs.get(292) == null || o.attrs.get(290) == null)
                    return kf.generatePrivate(new RSAPrivateKeySpec(big(o, 288), big(o, 291)));
                return kf.generatePrivate(new RSAPrivateCrtKeySpec(big(o, 288), big(o, 290), big(o, 291),
                        big(o, 292), big(o, 293), big(o, 294), big(o, 295), big(o, 296)));
            }
            KeyFactory kf = KeyFactory.getInstance("DSA", "SUN");
            BigInteger v = new BigInteger(1, (byte[]) o.attrs.get(17));
            if (cls == 2)
                return kf.generatePublic(new DSAPublicKeySpec(v, big(o, 304), big(o, 305), big(o, 306)));
            return kf.generatePrivate(new DSAPrivateKeySpec(v, big(o, 304), big(o, 305), big(o, 306)));
        } catch (Exception e) {
            throw new PKCS11Exception(0x60); // CKR_KEY_HANDLE_INVALID
        }
    }

    /** The key's value (secret key), PKCS#8 (private key), X.509 (public key) or DER (certificate). */
    static byte[] material(PKCS11Object o) {
        Object v = o.attrs.get(17);
        return (int) (Integer) o.attrs.get(0) == 1 || (int) (Integer) o.attrs.get(0) == 4
            ? (byte[]) v : key(o).getEncoded();
    }

    /** The token attributes of a JDK key. */
    private static Map<Integer, Object> attributes(Key k) {
        Map<Integer, Object> a = new HashMap<>();
        if (k instanceof RSAPublicKey) {
            a.put(288, ((RSAPublicKey) k).getModulus());
            a.put(289, ((RSAPublicKey) k).getModulus().bitLength());
            a.put(290, ((RSAPublicKey) k).getPublicExponent());
        } else if (k instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey r = (RSAPrivateCrtKey) k;
            BigInteger[] v = {r.getModulus(), r.getPublicExponent(), r.getPrivateExponent(), r.getPrimeP(),
                              r.getPrimeQ(), r.getPrimeExponentP(), r.getPrimeExponentQ(), r.getCrtCoefficient()};
            for (int i = 0; i < v.length; i++) a.put(i == 0 ? 288 : 289 + i, v[i]);
        } else {
            java.security.interfaces.DSAParams p = k instanceof DSAPublicKey
                ? ((DSAPublicKey) k).getParams() : ((DSAPrivateKey) k).getParams();
            a.put(304, p.getP());
            a.put(305, p.getQ());
            a.put(306, p.getG());
            a.put(17, unsigned(k instanceof DSAPublicKey ? ((DSAPublicKey) k).getY() : ((DSAPrivateKey) k).getX()));
        }
        return a;
    }

    public PKCS11Object[] generateKeyPair(int mech, byte[] param, int[] pubTypes, Object[] pubValues,
                                          int[] privTypes, Object[] privValues) {
        check();
        PKCS11Object tmpl = new PKCS11Object(null);
        for (int i = 0; i < pubTypes.length; i++)
            if (pubValues[i] != null) tmpl.attrs.put(pubTypes[i], normalize(pubTypes[i], pubValues[i]));
        KeyPair kp;
        try {
            if (mech == 0) { // CKM_RSA_PKCS_KEY_PAIR_GEN
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                g.initialize(new RSAKeyGenParameterSpec((Integer) tmpl.attrs.get(289), big(tmpl, 290)), random);
                kp = g.generateKeyPair();
            } else if (mech == 16) { // CKM_DSA_KEY_PAIR_GEN
                KeyPairGenerator g = KeyPairGenerator.getInstance("DSA", "SUN");
                g.initialize(new DSAParameterSpec(big(tmpl, 304), big(tmpl, 305), big(tmpl, 306)), random);
                kp = g.generateKeyPair();
            } else {
                throw new PKCS11Exception(0x70); // CKR_MECHANISM_INVALID
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            throw fail(e);
        }
        Integer type = mech == 0 ? PKCS11Object.RSA : PKCS11Object.DSA;
        Map<Integer, Object> pub = attributes(kp.getPublic()), priv = attributes(kp.getPrivate());
        pub.put(0, PKCS11Object.PUBLIC_KEY);
        priv.put(0, PKCS11Object.PRIVATE_KEY);
        for (Map<Integer, Object> m : List.of(pub, priv)) {
            m.put(256, type);
            m.put(355, true);
        }
        if (mech == 16) {
            priv.putAll(Map.of(304, pub.get(304), 305, pub.get(305), 306, pub.get(306)));
        }
        return new PKCS11Object[] {make(pubTypes, pubValues, pub), make(privTypes, privValues, priv)};
    }

    // ---- digest ----

    public void digestInit(int mech, byte[] param) {
        check();
        String alg = mech == 512 ? "MD2" : mech == 528 ? "MD5" : mech == 544 ? "SHA-1" : null;
        if (alg == null)
            throw new PKCS11Exception(0x70);
        try {
            digest = MessageDigest.getInstance(alg, "SUN");
        } catch (GeneralSecurityException e) {
            throw fail(e);
        }
    }

    public void digestUpdate(byte[] in, int off, int len) {
        active(digest).update(in, off, len);
    }

    public int digestFinal(byte[] out, int off) {
        if (out == null || out.length - off < active(digest).getDigestLength())
            throw new PKCS11Exception(0x150);
        int n = put(digest.digest(), out, off);
        digest = null;
        return n;
    }

    // ---- sign and verify ----

    private Object signature(int mech, PKCS11Object keyObj, boolean sign) {
        check();
        Key k = key(keyObj);
        try {
            if (mech == 1) { // CKM_RSA_PKCS: PKCS#1 v1.5 block type 1 over the caller's DigestInfo
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
                c.init(sign ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k);
                rsaData = new java.io.ByteArrayOutputStream();
                return c;
            }
            String alg = mech == 4 ? "MD2withRSA" : mech == 5 ? "MD5withRSA" : mech == 6 ? "SHA1withRSA"
                : mech == 17 ? "NONEwithDSAinP1363Format" : mech == 18 ? "SHA1withDSAinP1363Format" : null;
            if (alg == null)
                throw new PKCS11Exception(0x70);
            Signature s = Signature.getInstance(alg, mech < 16 ? "SunRsaSign" : "SUN");
            if (sign) s.initSign((PrivateKey) k, random); else s.initVerify((PublicKey) k);
            return s;
        } catch (ClassCastException e) {
            throw new PKCS11Exception(0x63); // CKR_KEY_TYPE_INCONSISTENT
        } catch (GeneralSecurityException e) {
            throw fail(e);
        }
    }

    public void signInit(int mech, byte[] param, PKCS11Object keyObj) {
        Object s = signature(mech, keyObj, true);
        signer = s instanceof Signature ? (Signature) s : null;
        rsaSigner = s instanceof Cipher ? (Cipher) s : null;
    }

    public void signUpdate(byte[] in, int off, int len) {
        try {
            if (rsaSigner != null) rsaData.write(in, off, len); else active(signer).update(in, off, len);
        } catch (GeneralSecurityException e) {
            throw fail(e);
        }
    }

    public int signFinal(byte[] out, int off) {
        try {
            byte[] sig;
            if (rsaSigner != null) sig = rsaSigner.doFinal(rsaData.toByteArray()); else sig = active(signer).sign();
            signer = null;
            rsaSigner = null;
            return put(sig, out, off);
        } catch (GeneralSecurityException e) {
            throw fail(e);
        }
    }

    public int sign(byte[] in, int off, int len, byte[] out, int outOff) {
        signUpdate(in, off, len);
        return signFinal(out, outOff);
    }

    public void verifyInit(int mech, byte[] param, PKCS11Object keyObj) {
        Object s = signature(mech, keyObj, false);
        verifier = s instanceof Signature ? (Signature) s : null;
        rsaVerifier = s instanceof Cipher ? (Cipher) s : null;
    }

    public void verifyUpdate(byte[] in, int off, int len) {
        try {
            if (rsaVerifier != null) rsaData.write(in, off, len); else active(verifier).update(in, off, len);
        } catch (GeneralSecurityException e) {
            throw fail(e);
        }
    }

    /** An invalid signature gives false. */
    public boolean verifyFinal(byte[] sig, int off, int len) {
        Signature s = verifier;
        Cipher c = rsaVerifier;
        verifier = null;
        rsaVerifier = null;
        try {
            if (c != null)
                return Arrays.equals(c.doFinal(sig, off, len), rsaData.toByteArray());
            return active(s).verify(sig, off, len);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public boolean verify(byte[] data, int off, int len, byte[] sig, int sOff, int sLen) {
        verifyUpdate(data, off, len);
        return verifyFinal(sig, sOff, sLen);
    }

    // ---- encrypt and decrypt ----

    private Cipher cipher(int mech, byte[] param, PKCS11Object keyObj, int mode) {
        check();
        int m = mech - (mech < 300 ? 289 : 306); // 0 ECB, 1 CBC, 4 CBC with padding
        String mode2 = m == 0 ? "ECB/NoPadding" : m == 1 ? "CBC/NoPadding" : "CBC/PKCS5Padding";
        if (mech != 289 && mech != 290 && mech != 293 && mech != 306 && mech != 307 && mech != 310)
            throw new PKCS11Exception(0x70);
        Integer type = (Integer) keyObj.attrs.get(256);
        if (!(mech < 300 ? PKCS11Object.DES : PKCS11Object.DES3).equals(type))
            throw new PKCS11Exception(0x63);
        try {
            Cipher c = Cipher.getInstance((mech < 300 ? "DES/" : "DESede/") + mode2, "SunJCE");
            if (m == 0) c.init(mode, key(keyObj)); else c.init(mode, key(keyObj), new IvParameterSpec(param));
            return c;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw e instanceof PKCS11Exception ? (PKCS11Exception) e : new PKCS11Exception(0x71); // CKR_MECHANISM_PARAM_INVALID
        }
    }

    /** The cipher, when out has room for the output of len more bytes (else CKR_BUFFER_TOO_SMALL). */
    private static Cipher fits(Cipher c, int len, byte[] out, int outOff) {
        if (out == null || out.length - outOff < c.getOutputSize(len))
            throw new PKCS11Exception(0x150);
        return c;
    }

    private static int update(Cipher c, byte[] in, int off, int len, byte[] out, int outOff) {
        byte[] r = fits(c, len, out, outOff).update(in, off, len);
        return put(r == null ? new byte[0] : r, out, outOff);
    }

    private static int doFinal(Cipher c, byte[] in, int off, int len, byte[] out, int outOff) {
        try {
            return put(c.doFinal(in, off, len), out, outOff);
        } catch (GeneralSecurityException e) {
            throw fail(e);
        }
    }

    public void encryptInit(int mech, byte[] param, PKCS11Object keyObj) {
        encryptor = cipher(mech, param, keyObj, Cipher.ENCRYPT_MODE);
    }

    public int encryptUpdate(byte[] in, int off, int len, byte[] out, int outOff) {
        return update(active(encryptor), in, off, len, out, outOff);
    }

    public int encryptFinal(byte[] out, int outOff) {
        return encrypt(new byte[0], 0, 0, out, outOff);
    }

    public int encrypt(byte[] in, int off, int len, byte[] out, int outOff) {
        Cipher c = fits(active(encryptor), len, out, outOff);
        encryptor = null;
        return doFinal(c, in, off, len, out, outOff);
    }

    public void decryptInit(int mech, byte[] param, PKCS11Object keyObj) {
        decryptor = cipher(mech, param, keyObj, Cipher.DECRYPT_MODE);
    }

    public int decryptUpdate(byte[] in, int off, int len, byte[] out, int outOff) {
        return update(active(decryptor), in, off, len, out, outOff);
    }

    public int decryptFinal(byte[] out, int outOff) {
        return decrypt(new byte[0], 0, 0, out, outOff);
    }

    public int decrypt(byte[] in, int off, int len, byte[] out, int outOff) {
        Cipher c = fits(active(decryptor), len, out, outOff);
        decryptor = null;
        return doFinal(c, in, off, len, out, outOff);
    }

    // ---- wrap and unwrap ----

    public int wrapKey(int mech, byte[] param, PKCS11Object wrappingKey, PKCS11Object keyObj, byte[] out, int off) {
        if (!Boolean.TRUE.equals(keyObj.attrs.get(354)) || Boolean.TRUE.equals(keyObj.attrs.get(259)))
            throw new PKCS11Exception(0x6A); // CKR_KEY_UNEXTRACTABLE
        try {
            return put(cipher(mech, param, wrappingKey, Cipher.ENCRYPT_MODE).doFinal(material(keyObj)), out, off);
        } catch (GeneralSecurityException e) {
            throw fail(e);
        }
    }

    public PKCS11Object unwrapKey(int mech, byte[] param, PKCS11Object unwrappingKey, byte[] wrapped, int off,
                                  int len, int[] attrTypes, Object[] attrValues) {
        try {
            byte[] value = cipher(mech, param, unwrappingKey, Cipher.DECRYPT_MODE).doFinal(wrapped, off, len);
            PKCS11Object tmpl = new PKCS11Object(null);
            for (int i = 0; i < attrTypes.length; i++) tmpl.attrs.put(attrTypes[i], attrValues[i]);
            Map<Integer, Object> derived = new HashMap<>();
            if (PKCS11Object.SECRET_KEY.equals(tmpl.attrs.get(0))) {
                derived.put(17, value);
            } else {
                String alg = PKCS11Object.RSA.equals(tmpl.attrs.get(256)) ? "RSA" : "DSA";
                KeyFactory kf = KeyFactory.getInstance(alg, alg.equals("RSA") ? "SunRsaSign" : "SUN");
                derived = attributes(PKCS11Object.PUBLIC_KEY.equals(tmpl.attrs.get(0))
                    ? kf.generatePublic(new X509EncodedKeySpec(value))
                    : kf.generatePrivate(new PKCS8EncodedKeySpec(value)));
            }
            return make(attrTypes, attrValues, derived);
        } catch (GeneralSecurityException e) {
            throw fail(e);
        }
    }

    // ---- random ----

    public void generateRandom(byte[] out, int off, int len) {
        check();
        byte[] r = new byte[len];
        random.nextBytes(r);
        System.arraycopy(r, 0, out, off, len);
    }

    public void seedRandom(byte[] seed, int off, int len) {
        check();
        random.setSeed(Arrays.copyOfRange(seed, off, off + len));
    }
}
