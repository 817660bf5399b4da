/*
 * Exercises the IBMPKCS11Impl provider through the standard JCA classes. It covers key pair and
 * secret key generation, signatures, DES and DESede ciphers with key wrapping, key factories, a
 * token key store, random bytes, and the provider's integrity and login checks. Results are
 * cross-checked against the JDK providers SunRsaSign, SUN and SunJCE. Each check either verifies
 * or decrypts what the other side produced, or parses the other side's encodings. The provider is
 * installed once, before any test in the class runs.
 */
package com.ibm.crypto.pkcs11impl.provider;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.*;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.*;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.pkcs11.PKCS11Exception;

/** The provider's jobs through the JCA, cross-checked with the JDK's own providers. */
public class IBMPKCS11ImplTest {

    /**
     * The provider name the JCA lookups below go through.
     */
    static final String P = "IBMPKCS11Impl";

    @BeforeClass
    public static void addProvider() {
        // Constructing the provider logs in to the token, so it is built only when no provider of
        // this name is installed yet.
        if (Security.getProvider(P) == null)
            Security.addProvider(new IBMPKCS11Impl("test", "1234".toCharArray()));
    }

    static KeyPair rsa(String id) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", P);
        // A 1024-bit RSA spec with id as its second and fourth argument; every other argument is
        // null and left to the provider.
        g.initialize(new PKCS11RSAKeyPairParameterSpec(1024, id, null, id, null, null, null, null, null, null));
        return g.generateKeyPair();
    }

    @Test
    public void generatesKeyPairsWithAndWithoutSpecs() throws Exception {
        // Without initialize the generator uses its defaults, checked next as a 1024-bit modulus.
        KeyPair r = KeyPairGenerator.getInstance("RSA", P).generateKeyPair(); // 1024 bits, not sensitive
        assertEquals(1024, ((RSAPublicKey) r.getPublic()).getModulus().bitLength());
        // The token's public encoding must parse as X.509 in SunRsaSign with the same modulus, and
        // the private one must parse as PKCS#8.
        PublicKey jdk = KeyFactory.getInstance("RSA", "SunRsaSign")
            .generatePublic(new X509EncodedKeySpec(r.getPublic().getEncoded()));
        assertEquals(((RSAPublicKey) r.getPublic()).getModulus(), ((java.security.interfaces.RSAPublicKey) jdk).getModulus());
        KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new PKCS8EncodedKeySpec(r.getPrivate().getEncoded()));
        // Storing the private key in PKCS12 with a self-signed chain shows that its encoding is
        // one the JDK key store accepts.
        KeyStore p12 = KeyStore.getInstance("PKCS12"); // takes only keys of format PKCS#8
        p12.load(null, null);
        p12.setKeyEntry("r", r.getPrivate(), "pw".toCharArray(), new Certificate[] {CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(examples.Pkcs11Demo.selfSigned("r", r)))});

        KeyPair s = rsa("sensitiveKey"); // sensitive flag left null: no unboxing failure
        // Compared lowercased, so the check does not depend on the case in which the label comes
        // back.
        assertEquals("sensitivekey", ((RSAPrivateKey) s.getPrivate()).getLabel().toLowerCase());
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", P);
        g.initialize(new PKCS11RSAKeyPairParameterSpec(1024, "x", null, null, null, true, true, true, true, false));
        // With these flags set, the private exponent cannot be read back and comes out null.
        assertNull(((RSAPrivateCrtKey) g.generateKeyPair().getPrivate()).getPrivateExponent());
        g.initialize(new PKCS11RSAKeyPairParameterSpec(512, null, null, "y", null, null, null, null, null, null));
        // The generator is reused with a spec that gives no ID, and the public key's ID comes back
        // empty.
        assertEquals(0, ((RSAPublicKey) g.generateKeyPair().getPublic()).getID().length); // not the ID of the spec before

        KeyPair d = KeyPairGenerator.getInstance("DSA", P).generateKeyPair(); // 512 bits
        // Default DSA keys have a 512-bit prime, and both encodings must parse in the SUN
        // provider.
        assertEquals(512, ((java.security.interfaces.DSAPublicKey) d.getPublic()).getParams().getP().bitLength());
        KeyFactory.getInstance("DSA", "SUN").generatePublic(new X509EncodedKeySpec(d.getPublic().getEncoded()));
        KeyFactory.getInstance("DSA", "SUN").generatePrivate(new PKCS8EncodedKeySpec(d.getPrivate().getEncoded()));
        g = KeyPairGenerator.getInstance("DSA", P);
        g.initialize(new PKCS11DSAKeyPairParameterSpec(1024, "d", null, "d", null, null, null, null));
        assertEquals(1024, ((DSAPrivateKey) g.generateKeyPair().getPrivate()).getParams().getP().bitLength());
        g.initialize(new PKCS11DSAKeyPairParameterSpec(512, null, null, "e", null, null, null, null));
        assertEquals(0, ((DSAPublicKey) g.generateKeyPair().getPublic()).getID().length);
        try {
            // Initialization by size alone is refused with UnsupportedOperationException.
            g.initialize(512);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    /**
     * Signs on the token and verifies with the JDK, then signs with the JDK's own keys and
     * verifies on the token, then checks that altered data fails; ours is the provider's algorithm
     * name, and jdkName with jdkProv is the matching JDK one.
     */
    private static void crossCheck(String ours, String jdkName, String jdkProv, KeyPair token, KeyPair jdk)
        throws Exception {
        // The message is a 20-byte SHA-1 hash, a length the raw NONEwithDSA counterpart of
        // SSLHashingwithDSA can sign as it is.
        byte[] data = MessageDigest.getInstance("SHA-1").digest("data to be signed".getBytes());
        Signature s = Signature.getInstance(ours, P);
        s.initSign(token.getPrivate());
        s.update(data);
        byte[] sig = s.sign();
        Signature v = Signature.getInstance(jdkName, jdkProv);
        v.initVerify(token.getPublic());
        v.update(data);
        assertTrue(ours, v.verify(sig));
        // the other way round, with the JDK's own keys translated onto the token
        v.initSign(jdk.getPrivate());
        v.update(data);
        sig = v.sign();
        // initVerify with the JDK public key makes the provider use a key it did not generate.
        s.initVerify(jdk.getPublic());
        s.update(data);
        assertTrue(ours, s.verify(sig));
        // Verifying again needs a fresh initVerify; data[0]++ changes one byte, so the same
        // signature must now fail.
        s.initVerify(jdk.getPublic());
        data[0]++;
        s.update(data);
        assertFalse(ours, s.verify(sig));
    }

    @Test
    public void signsAndVerifiesLikeTheJdk() throws Exception {
        KeyPair rsa = KeyPairGenerator.getInstance("RSA", P).generateKeyPair();
        KeyPairGenerator jg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        jg.initialize(1024);
        KeyPair jrsa = jg.generateKeyPair();
        for (String md : new String[] {"MD2", "MD5", "SHA1"}) {
            crossCheck(md + "withRSA", md + "withRSA", "SunRsaSign", rsa, jrsa);
            // Each digest is checked in both the plain and the Single variant against the same JDK
            // algorithm.
            crossCheck(md + "withRSASingle", md + "withRSA", "SunRsaSign", rsa, jrsa);
        }
        KeyPair dsa = KeyPairGenerator.getInstance("DSA", P).generateKeyPair();
        jg = KeyPairGenerator.getInstance("DSA", "SUN");
        jg.initialize(1024);
        KeyPair jdsa = jg.generateKeyPair();
        crossCheck("SHA1withDSA", "SHA1withDSA", "SUN", dsa, jdsa);
        crossCheck("SHA1withDSASingle", "SHA1withDSA", "SUN", dsa, jdsa);
        // SSLHashingwithDSA must match NONEwithDSA, which signs the given bytes without hashing
        // them again.
        crossCheck("SSLHashingwithDSA", "NONEwithDSA", "SUN", dsa, jdsa);

        // a "Single" signature started again after an unfinished update signs only the new data
        Signature s = Signature.getInstance("SHA1withRSASingle", P);
        s.initSign(rsa.getPrivate());
        s.update(new byte[] {1});
        s.initSign(rsa.getPrivate());
        s.update(new byte[] {2});
        Signature v = Signature.getInstance("SHA1withRSA", "SunRsaSign");
        v.initVerify(rsa.getPublic());
        v.update(new byte[] {2});
        assertTrue(v.verify(s.sign()));
    }

    @Test
    public void encryptsAndWrapsWithDesAndDesede() throws Exception {
        // The IV is eight zero bytes, one DES block; Random(1) gives the same 21 data bytes on
        // every run.
        byte[] iv = new byte[8], data = new byte[21];
        new java.util.Random(1).nextBytes(data);
        String[][] cases = {{"DES", "8"}, {"DESede", "24"}};
        for (String[] c : cases) {
            // The first 8 or 24 bytes of the ASCII string give a key of the length DES or DESede
            // needs.
            SecretKey key = new SecretKeySpec(Arrays.copyOf("0123456789abcdefghijklmn".getBytes(), Integer.parseInt(c[1])), c[0]);
            // Each pair maps the provider's mode name to SunJCE's, with Pad matching PKCS5Padding.
            String[][] modes = {{"/ECB/NoPadding", "/ECB/NoPadding"}, {"/CBC/NoPadding", "/CBC/NoPadding"},
                                {"/CBC/Pad", "/CBC/PKCS5Padding"}};
            for (String[] m : modes) {
                // NoPadding modes get the first 16 bytes, two whole blocks; padded CBC gets all
                // 21, which pad out to 24 bytes of ciphertext.
                byte[] in = m[0].endsWith("Pad") ? data : Arrays.copyOf(data, 16);
                Cipher ours = Cipher.getInstance(c[0] + m[0], P);
                Cipher jdk = Cipher.getInstance(c[0] + m[1], "SunJCE");
                boolean ecb = m[0].contains("ECB");
                if (ecb) ours.init(Cipher.ENCRYPT_MODE, key); else ours.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                ByteArrayOutputStream ct = new ByteArrayOutputStream();
                // Five bytes through update and the rest through doFinal check that a partial
                // block is carried across calls.
                ct.write(ours.update(in, 0, 5));
                ct.write(ours.doFinal(in, 5, in.length - 5));
                if (ecb) jdk.init(Cipher.DECRYPT_MODE, key); else jdk.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
                assertArrayEquals(c[0] + m[0], in, jdk.doFinal(ct.toByteArray()));
                // getParameters returns the IV used for encryption, so decryption starts from the
                // same chaining value.
                if (ecb) ours.init(Cipher.DECRYPT_MODE, key); else ours.init(Cipher.DECRYPT_MODE, key, ours.getParameters());
                assertArrayEquals(c[0] + m[0], in, ours.doFinal(ct.toByteArray()));
            }
        }
        // wrap a token DES key under a DESede key and unwrap it
        SecretKey kek = SecretKeyFactory.getInstance("DESede", P)
            .generateSecret(new DESedeKeySpec("0123456789abcdefghijklmn".getBytes()));
        SecretKey des = SecretKeyFactory.getInstance("DES", P)
            .translateKey(new SecretKeySpec("abcdefgh".getBytes(), "DES"));
        Cipher w = Cipher.getInstance("DESede/CBC/Pad", P);
        w.init(Cipher.WRAP_MODE, kek, new IvParameterSpec(iv));
        byte[] wrapped = w.wrap(des);
        // An 8-byte key padded in CBC gains a whole extra block: 8 + 8 = 16 bytes.
        assertEquals(16, wrapped.length);
        w.init(Cipher.UNWRAP_MODE, kek, new IvParameterSpec(iv));
        // The unwrapped key must be a token DESKey that encodes back to the original eight bytes.
        Key back = w.unwrap(wrapped, "DES", Cipher.SECRET_KEY);
        assertTrue(back instanceof DESKey);
        assertArrayEquals("abcdefgh".getBytes(), back.getEncoded());
        // a token key of the other algorithm is refused, with and without parameters
        for (Object[] c : new Object[][] {{"DES", kek}, {"DESede", des}}) {
            // The DES cipher gets the DESede key and the DESede cipher gets the DES key; both init
            // forms must throw InvalidKeyException.
            Cipher other = Cipher.getInstance(c[0] + "/CBC/NoPadding", P);
            try {
                other.init(Cipher.ENCRYPT_MODE, (Key) c[1]);
                fail();
            } catch (InvalidKeyException expected) {
            }
            try {
                other.init(Cipher.ENCRYPT_MODE, (Key) c[1], new IvParameterSpec(iv));
                fail();
            } catch (InvalidKeyException expected) {
            }
        }
        // the wrapped form of a 24-byte key does not fit the first buffer: the retry must succeed
        assertEquals(32, wrappedLength(kek, iv));
    }

    /**
     * Wraps the DESede key under itself: 24 key bytes plus a full pad block give 32.
     */
    private static int wrappedLength(SecretKey kek, byte[] iv) throws Exception {
        Cipher w = Cipher.getInstance("DESede/CBC/Pad", P);
        w.init(Cipher.WRAP_MODE, kek, new IvParameterSpec(iv));
        return w.wrap(kek).length;
    }

    @Test
    public void convertsKeysWithTheFactories() throws Exception {
        KeyPairGenerator jg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        jg.initialize(1024);
        KeyPair j = jg.generateKeyPair();
        KeyFactory kf = KeyFactory.getInstance("RSA", P);
        // The provider's factory reads the CRT values out of a JDK private key, and
        // generatePrivate turns them into a PKCS11RSAPrivateKey whose prime P reads back
        // unchanged.
        RSAPrivateCrtKeySpec spec = kf.getKeySpec(j.getPrivate(), RSAPrivateCrtKeySpec.class);
        PrivateKey priv = kf.generatePrivate(spec);
        assertTrue(priv instanceof PKCS11RSAPrivateKey);
        assertEquals(spec.getPrimeP(), kf.getKeySpec(priv, RSAPrivateCrtKeySpec.class).getPrimeP());
        PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(j.getPublic().getEncoded()));
        assertArrayEquals(j.getPublic().getEncoded(), pub.getEncoded());
        // Translating the JDK public key yields the provider's RSAPublicKey, which reports its
        // modulus size as the Integer 1024.
        RSAPublicKey rpub = (RSAPublicKey) kf.translateKey(j.getPublic());
        assertEquals(Integer.valueOf(1024), rpub.getModulusBits());

        jg = KeyPairGenerator.getInstance("DSA", "SUN");
        jg.initialize(1024);
        j = jg.generateKeyPair();
        kf = KeyFactory.getInstance("DSA", P);
        pub = kf.generatePublic(new X509EncodedKeySpec(j.getPublic().getEncoded()));
        assertArrayEquals(j.getPublic().getEncoded(), pub.getEncoded());
        assertEquals(((java.security.interfaces.DSAPublicKey) j.getPublic()).getY(),
                     kf.getKeySpec(pub, DSAPublicKeySpec.class).getY());
        // The DSA private key translated by the provider keeps the same PKCS#8 encoding.
        priv = (PrivateKey) kf.translateKey(j.getPrivate());
        assertTrue(priv instanceof PKCS11DSAPrivateKey);
        assertArrayEquals(j.getPrivate().getEncoded(), priv.getEncoded());

        SecretKeyFactory sf = SecretKeyFactory.getInstance("DESede", P);
        // A 24-byte DESede key becomes a DESedeKey, and getKeySpec returns the same bytes.
        SecretKey k = sf.generateSecret(new SecretKeySpec("0123456789abcdefghijklmn".getBytes(), "DESede"));
        assertTrue(k instanceof DESedeKey);
        assertArrayEquals("0123456789abcdefghijklmn".getBytes(),
                          ((DESedeKeySpec) sf.getKeySpec(k, DESedeKeySpec.class)).getKey());
        try {
            // An 8-byte DES key is refused by the DESede factory.
            sf.translateKey(new SecretKeySpec(new byte[8], "DES"));
            fail();
        } catch (InvalidKeyException expected) {
        }
        // a sensitive key gives no key values
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", P);
        // Only the sixth argument, set to true, differs from the defaults; getKeySpec on the
        // resulting private key must then throw PKCS11Exception.
        g.initialize(new PKCS11RSAKeyPairParameterSpec(1024, "s", null, null, null, true, null, null, null, null));
        try {
            KeyFactory.getInstance("RSA", P).getKeySpec(g.generateKeyPair().getPrivate(), RSAPrivateCrtKeySpec.class);
            fail();
        } catch (PKCS11Exception expected) {
        }
    }

    @Test
    public void keyStoreListsTokenKeysWithTheirChains() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", P);
        // The spec carries "a1" and "k1"; the store later lists this key under k1 and finds its
        // chain through the certificate stored under a1.
        g.initialize(new PKCS11RSAKeyPairParameterSpec(1024, "a1", null, "k1", null, null, null, null, null, null));
        KeyPair kp = g.generateKeyPair();
        // Translating a DES key puts it where the store later lists it, under an alias starting
        // with secretkey.
        SecretKeyFactory.getInstance("DES", P).translateKey(new SecretKeySpec("abcdefgh".getBytes(), "DES"));
        Certificate cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(examples.Pkcs11Demo.selfSigned("a1", kp)));
        KeyStore ks = KeyStore.getInstance("PKCS11IMPLKS", P);
        ks.load(null, null);
        ks.setCertificateEntry("a1", cert); // a certificate object on the token with CKA_ID "a1"
        try {
            ks.setCertificateEntry("k1", cert);
            fail();
        } catch (KeyStoreException expected) { // a key entry is not overwritten
        }

        // A new instance, loaded afresh, must list what was stored through the first one.
        ks = KeyStore.getInstance("PKCS11IMPLKS", P);
        ks.load(null, null);
        java.util.List<String> aliases = Collections.list(ks.aliases());
        assertTrue(aliases.toString(), aliases.contains("a1") && aliases.contains("k1"));
        assertTrue(aliases.toString(), aliases.stream().anyMatch(a -> a.startsWith("secretkey")));
        assertTrue(ks.isKeyEntry("k1") && ks.isCertificateEntry("a1"));
        // getKey returns a key with the generated modulus, and the chain for k1 starts with the
        // certificate stored under a1.
        assertEquals(((RSAPrivateKey) kp.getPrivate()).getModulus(), ((RSAPrivateKey) ks.getKey("k1", null)).getModulus());
        Certificate[] chain = ks.getCertificateChain("k1");
        assertNotNull(chain);
        assertEquals(((X509Certificate) cert).getSubjectX500Principal(),
                     ((X509Certificate) chain[0]).getSubjectX500Principal());
        ks.deleteEntry("a1");
        // Once the certificate is deleted and the store reloaded, k1 has no chain.
        ks.load(null, null);
        assertNull(ks.getCertificateChain("k1"));
    }

    @Test
    public void randomBytesComeFromTheToken() throws Exception {
        SecureRandom r = SecureRandom.getInstance("IBMSecureRandom", P);
        // After seeding, two successive 32-byte draws must differ, and generateSeed must return as
        // many bytes as asked for.
        r.setSeed(new byte[] {1, 2, 3});
        byte[] a = new byte[32], b = new byte[32];
        r.nextBytes(a);
        r.nextBytes(b);
        assertFalse(Arrays.equals(a, b));
        assertEquals(16, r.generateSeed(16).length);
    }

    @Test
    public void integrityChecksAndLogin() throws Exception {
        IBMPKCS11Impl.verifyJceJar();
        // The provider's own class passes the check, while a JDK class such as String fails it.
        assertTrue(IBMPKCS11Impl.verifySelfIntegrity(DESCipher.class));
        assertFalse(IBMPKCS11Impl.verifySelfIntegrity(getClass())); // same package, other code source
        assertFalse(IBMPKCS11Impl.verifySelfIntegrity(String.class));
        try {
            new IBMPKCS11Impl("test", "0000".toCharArray()); // the provider logs in with a wrong PIN
            fail();
        } catch (PKCS11Exception e) {
            // 0xA0 is the PKCS#11 return code expected for this failed login.
            assertEquals(0xA0, e.getCode());
        }
    }
}
