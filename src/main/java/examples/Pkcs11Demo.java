/*
 * Adds the PKCS#11 provider for a token label and PIN, then runs six numbered steps in main. Where
 * a JDK provider offers the same algorithm, the step checks the token's output with it. selfSigned
 * assembles a certificate's DER bytes by hand through der and signs them on the token, so that
 * step 5 can store a certificate for the RSA key from step 1. The steps share keys and must keep
 * their order.
 */
package examples;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAKeyPairParameterSpec;

/**
 * Adds the PKCS#11 provider over the (software) token and runs each of its jobs through the JCA.
 * Arguments: [token label] [user PIN].
 */
public class Pkcs11Demo {

    public static void main(String[] args) throws Exception {
        String token = args.length > 0 ? args[0] : "demo";
        char[] pin = (args.length > 1 ? args[1] : "1234").toCharArray();
        // Every getInstance below names this provider through p, so its place in the provider list
        // does not matter.
        Security.addProvider(new IBMPKCS11Impl(token, pin));
        String p = "IBMPKCS11Impl";

        // 1. key pairs on the token, with and without a parameter spec
        KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA", p);
        // The strings "demo" and "demokey" come back in step 5, as the certificate alias and the
        // key entry alias.
        rsaGen.initialize(new PKCS11RSAKeyPairParameterSpec(1024, "demo", null, "demokey",
                                                            null, null, null, null, null, null));
        KeyPair rsa = rsaGen.generateKeyPair();
        // The DSA generator is not initialized, so the provider's default parameters apply.
        KeyPair dsa = KeyPairGenerator.getInstance("DSA", p).generateKeyPair();
        System.out.println("1. key pairs: " + rsa.getPublic().getAlgorithm() + ", " + dsa.getPublic().getAlgorithm());

        // 2. sign on the token, verify with the JDK's provider
        byte[] data = "hello token".getBytes();
        for (String alg : new String[] {"MD2withRSA", "MD5withRSASingle", "SHA1withRSA", "SHA1withDSA"}) {
            KeyPair kp = alg.endsWith("DSA") ? dsa : rsa;
            Signature s = Signature.getInstance(alg, p);
            s.initSign(kp.getPrivate());
            s.update(data);
            byte[] sig = s.sign();
            // Dropping "Single" lets the JDK check MD5withRSASingle as MD5withRSA; DSA goes to SUN
            // and the RSA algorithms to SunRsaSign.
            Signature v = Signature.getInstance(alg.replace("Single", ""), alg.endsWith("DSA") ? "SUN" : "SunRsaSign");
            v.initVerify(kp.getPublic());
            v.update(data);
            System.out.println("2. " + alg + " verified by the JDK: " + v.verify(sig));
        }

        // 3. DESede in CBC with padding, decrypted by the JDK; wrap and unwrap a DES key
        SecretKey kek = new SecretKeySpec("0123456789abcdefghijklmn".getBytes(), "DESede");
        // Both ciphers use the same IV, because CBC decryption needs the IV used to encrypt.
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        Cipher c = Cipher.getInstance("DESede/CBC/Pad", p);
        c.init(Cipher.ENCRYPT_MODE, kek, iv);
        byte[] ct = c.doFinal(data);
        // The token's "Pad" mode is checked against the JDK's PKCS5Padding.
        Cipher jdk = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, kek, iv);
        System.out.println("3. DESede/CBC/Pad round trip: " + new String(jdk.doFinal(ct)));
        // The DES key is first turned into a key of this provider so the token cipher can wrap it.
        Key des = SecretKeyFactory.getInstance("DES", p).translateKey(new SecretKeySpec("abcdefgh".getBytes(), "DES"));
        // The same Cipher is initialized again for each mode, with the same key and IV.
        c.init(Cipher.WRAP_MODE, kek, iv);
        byte[] wrapped = c.wrap(des);
        c.init(Cipher.UNWRAP_MODE, kek, iv);
        System.out.println("3. unwrapped DES key: " + new String(c.unwrap(wrapped, "DES", Cipher.SECRET_KEY).getEncoded()));

        // 4. key factories: a public key spec to a token key and back
        KeyFactory kf = KeyFactory.getInstance("RSA", p);
        // The public key is taken apart into modulus and exponent and then rebuilt by the same
        // factory.
        RSAPublicKeySpec spec = kf.getKeySpec(rsa.getPublic(), RSAPublicKeySpec.class);
        System.out.println("4. RSA key from its spec: " + kf.generatePublic(spec).getClass().getSimpleName());

        // 5. the key store of the token objects: a certificate for the RSA key (CKA_ID "demo"), then
        //    the key entry with its chain
        KeyStore ks = KeyStore.getInstance("PKCS11IMPLKS", p);
        // The store is read from the token objects, so no stream or password is given.
        ks.load(null, null);
        ks.setCertificateEntry("demo", CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(selfSigned("demo", rsa))));
        // Loading again after storing the certificate reads the token objects back, so the key
        // entry can be listed with its chain.
        ks.load(null, null);
        System.out.println("5. key store aliases: " + Collections.list(ks.aliases()) + "; chain of demokey: "
            + ((X509Certificate) ks.getCertificateChain("demokey")[0]).getSubjectX500Principal());

        // 6. random bytes from the token
        byte[] r = new byte[8];
        SecureRandom.getInstance("IBMSecureRandom", p).nextBytes(r);
        // Signum 1 reads the bytes as unsigned; leading zero bytes do not show in the hex.
        System.out.println("6. random: " + new java.math.BigInteger(1, r).toString(16));
    }

    /** A self-signed X.509 v1 certificate with subject CN=cn, signed with SHA1withRSA by the provider. */
    public static byte[] selfSigned(String cn, KeyPair kp) throws Exception {
        byte[] name = der(0x30, der(0x31, der(0x30, der(6, new byte[] {0x55, 4, 3}), der(12, cn.getBytes()))));
        byte[] alg = der(0x30, der(6, new byte[] {42, -122, 72, -122, -9, 13, 1, 1, 5}), der(5));
        byte[] validity = der(0x30, der(0x17, "250101000000Z".getBytes()), der(0x17, "450101000000Z".getBytes()));
        // The same name bytes serve as issuer and subject, which is what makes the certificate
        // self-signed.
        byte[] tbs = der(0x30, der(2, new byte[] {1}), alg, name, validity, name, kp.getPublic().getEncoded());
        Signature s = Signature.getInstance("SHA1withRSA", "IBMPKCS11Impl");
        s.initSign(kp.getPrivate());
        s.update(tbs);
        byte[] sig = s.sign();
        // A BIT STRING starts with its count of unused bits, so one zero byte is put before the
        // signature.
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        return der(0x30, tbs, alg, der(3, bits));
    }

    /**
     * Writes one DER element: the tag, the length, then the concatenated parts.
     */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (byte[] p : parts) body.writeBytes(p);
        int n = body.size();
        out.write(tag);
        // Lengths under 128 take one byte, up to 255 take 0x81 and one byte, and longer ones take
        // 0x82 and two bytes: a 300-byte body gets 0x82 0x01 0x2C, so bodies up to 65535 bytes
        // fit.
        if (n >= 256) out.write(new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n}, 0, 3);
        else if (n >= 128) out.write(new byte[] {(byte) 0x81, (byte) n}, 0, 2);
        else out.write(n);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
