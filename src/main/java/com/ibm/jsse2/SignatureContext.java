/*
 * Wraps a Signature so that callers feed it protocol data and then sign or verify that data. In
 * combined mode, chosen by the algorithm name or the key's algorithm, data goes to two digests
 * instead of to the signature. At sign or verify time their 16-byte and 20-byte results are joined
 * into one 36-byte block, which is the only input the signature sees. In plain mode, data goes
 * straight to the signature. The digestReset flag records whether the digests are empty, so they
 * are reset only when they hold data.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

/**
 * SignatureContext wraps a Signature to facilitate digest computation and
 * signature updating that the protocol requires.
 */
final class SignatureContext {

    /** The Signature object being wrapped. */
    private Signature signature;

    /** The combined signature indicator. */
    boolean combinedHash;

    /** The reset digest status. */
    private boolean digestReset;

    /** The MD5 digest. */
    private MessageDigest md5;

    /** The SHA-1 digest. */
    private MessageDigest sha1;

    SignatureContext(String na) throws NoSuchAlgorithmException {
        signature = CryptoFactory.getSignatureFromDefaultProvider(na);
        combinedHash = false;
        // Only the single name compared here turns on combined mode; any other name sends data
        // straight to the signature.
        if (na.equals(decode(""))) combinedHash = true;

        if (combinedHash) {
            /*
             * Set up the digests for the combined hash and initialize the
             * digest status.
             */
            md5 = CryptoFactory.getDefaultMessageDigest();
            // digestReset starts true because newly created digests hold no data.
            sha1 = CryptoFactory.getMessageDigest();
            digestReset = true;
        }
    }

    /**
     * SignatureContext that wraps the corresponding java.security.Signature
     * class.
     */
    SignatureContext(PrivateKey key, String algorithm) throws NoSuchAlgorithmException {
        signature = CryptoFactory.getSignature(key, algorithm);
        combinedHash = false;
        String keyAlgorithm = key.getAlgorithm();
        // This constructor decides by the key's algorithm, ignoring case, rather than by the
        // requested signature algorithm.
        if (keyAlgorithm.equalsIgnoreCase(decode(""))) combinedHash = true;
        if (combinedHash) {
            md5 = CryptoFactory.getDefaultMessageDigest();
            sha1 = CryptoFactory.getMessageDigest();
            digestReset = true;
        }
    }

    /**
     * Sets the digest objects that are hashed into the signature. (Combined
     * hash)
     */
    void setDigests(MessageDigest md5, MessageDigest sha1) {
        // digestReset is left unchanged, so if it is true, initSign will not reset these digests
        // and any data they already hold counts toward the next combined hash.
        this.md5 = md5;
        this.sha1 = sha1;
    }

    /**
     * Resets the digests that are part of the combined hash, unless they are
     * already reset.
     */
    private void resetDigests() {
        // The reset is skipped when nothing has been hashed since the last reset or digest; either
        // way, both digests are empty afterwards.
        if (!digestReset) {
            md5.reset();
            sha1.reset();
            digestReset = true;
        }
    }

    void initVerify(PublicKey key) throws InvalidKeyException {
        signature.initVerify(key);
    }

    void initSign(PrivateKey key) throws InvalidKeyException {
        if (combinedHash) resetDigests();
        signature.initSign(key);
    }

    void initSignWithRandom(PrivateKey key, SecureRandom sr) throws InvalidKeyException {
        if (combinedHash) resetDigests();
        signature.initSign(key, sr);
    }

    void updateByte(byte b) throws SignatureException {
        if (combinedHash) {
            // Marks the digests as holding data, so the next initSign resets them.
            digestReset = false;
            md5.update(b);
            sha1.update(b);
        } else {
            signature.update(b);
        }
    }

    void updateBytes(byte[] buf) throws SignatureException {
        // The whole array is fed, so buf must not be null.
        updateRange(buf, 0, buf.length);
    }

    void updateRange(byte[] buf, int offset, int size) throws SignatureException {
        if (combinedHash) {
            digestReset = false;
            md5.update(buf, offset, size);
            sha1.update(buf, offset, size);
        } else {
            signature.update(buf, offset, size);
        }
    }

    private byte[] digestHash() throws DigestException {
        if (combinedHash) {
            // Bytes 0 to 15 hold the first digest and bytes 16 to 35 the second. digest(buf,
            // offset, len) throws DigestException if a result does not fit its slot.
            byte[] digest = new byte[36];
            md5.digest(digest, 0, 16);
            sha1.digest(digest, 16, 20);
            // MessageDigest.digest resets each digest after producing its value, so the flag can
            // be set without calling reset.
            digestReset = true; // digest resets when computed
            return digest;
        }
        return null;
    }

    byte[] sign() throws SignatureException {
        if (combinedHash) {
            try {
                byte[] signBytes = digestHash();
                // In combined mode the signature never received the raw data, so it signs the
                // 36-byte block; a DigestException is rewrapped so callers see only
                // SignatureException.
                signature.update(signBytes);
            } catch (GeneralSecurityException ex) {
                throw (SignatureException) new SignatureException().initCause(ex);
            }
        }
        return signature.sign();
    }

    boolean verify(byte[] signBytes) throws SignatureException {
        return verifyRange(signBytes, 0, signBytes.length);
    }

    boolean verifyRange(byte[] signBytes, int offset, int length) throws SignatureException {
        if (combinedHash) {
            try {
                byte[] computed = digestHash();
                // Verification rebuilds the block from the data fed since the last digest, so
                // signer and verifier must feed the same bytes in the same order.
                signature.update(computed);
            } catch (GeneralSecurityException ex) {
                throw (SignatureException) new SignatureException().initCause(ex);
            }
        }
        // offset and length select the signature bytes within signBytes.
        return signature.verify(signBytes, offset, length);
    }

    /** Decodes an obfuscated string literal. */
    private static String decode(String s) {
        // Uses the same position-based XOR scheme as the other decode methods, with its own key
        // cycle; applying it twice returns the input.
        char[] compressed = s.toCharArray();
        for (int i = 0, j = compressed.length; i < j; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 25; break;
                case 1: key = 34; break;
                case 2: key = 12; break;
                case 3: key = 6; break;
                default: key = 8; break;
            }
            compressed[i] = (char) (compressed[i] ^ key);
        }
        return new String(compressed);
    }

}
