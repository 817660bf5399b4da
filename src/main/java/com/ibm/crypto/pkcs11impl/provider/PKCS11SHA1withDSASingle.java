package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

//
// Special SHA1withDSA Signature
// The software computes the SHA-1 hash of the data and sends the digest to the card
// for a raw DSA signature.

public final class PKCS11SHA1withDSASingle extends SignatureSpi {
    // the signature implementation

    private Signature sig;
    /**
     * Software SHA-1 hash. The card receives only the 20-byte digest for a raw DSA operation.
     */
    private Hash sha;
    /**
     * Keys are only stored at init; the card is initialised with them on each sign or verify.
     */
    private PrivateKey privateKey;
    private PublicKey publicKey;
    /**
     * False until the first sign or verify. Once true, every later init resets the hash and drops
     * pending input.
     */
    private boolean reset = false;

    /**
     * Constructor
     *
     * @exception NoSuchAlgorithmException
     */
    public PKCS11SHA1withDSASingle() throws NoSuchAlgorithmException, NoSuchProviderException {
        sig = new Signature(17); // CKM_DSA
        sha = new Hash(544); // CKM_SHA_1
    }

    /**
     * Parameters are not supported; the call is ignored.
     */
    protected void engineSetParameter(String param, Object value) {
    }

    protected Object engineGetParameter(String param) {
        return null;
    }

    /**
     * Initialize this object for signing.  If this method is called
     * again with a different argument, it negates the effect of
     * this call.
     *
     * @param key the private key of the subject.
     * @exception InvalidKeyException if the key is improperly
     * encoded, parameters are missing, and so on.
     */
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        // The card is not touched here, so an unusable key shows up only when signing.
        privateKey = key;

        sha.engineReset(); // every init drops earlier input
    }

    /**
     * Initialize this object for verification.
     *
     * @param key the public key of the subject.
     * @exception InvalidKeyException if the key is improperly
     * encoded, parameters are missing, and so on.
     */
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        publicKey = key;

        sha.engineReset(); // every init drops earlier input
    }

    /**
     * Update the signature with the byte b.
     *
     * @param b the data to sign or verify.
     */
    protected void engineUpdate(byte b) {
        byte[] onebyte = new byte[1];
        onebyte[0] = b;
        // Wrapped in a one-byte array because the hash only accepts array ranges.
        sha.engineUpdate(onebyte, 0, 1);
    }

    /**
     * Update the signature with a chunk of bytes.
     *
     * @param data the array of bytes to sign or verify.
     */
    protected void engineUpdate(byte[] data, int off, int len) {
        sha.engineUpdate(data, off, len);
    }

    /**
     * Sign the data and return the DER encoded signature.
     *
     * @return the signature bytes of the signing operation's
     * result.
     * @exception SignatureException if the signature cannot be encoded.
     */
    protected byte[] engineSign() throws SignatureException {
        // Get the digest of the data
        byte[] digest = sha.engineDigest();
        try {
            // Any failure is rethrown as PKCS11Exception carrying only the message.
            sig.engineInitSign(privateKey);
        } catch (Exception ex) {
            throw new PKCS11Exception(ex.getMessage());
        }

        // Raw DSA over the 20-byte digest returns r||s, 20 bytes each.
        byte[] ret = sig.engineSign(digest, digest.length);
        reset = true;

        try {
            byte[] r = new byte[20];
            byte[] s = new byte[20];
            System.arraycopy(ret, 0, r, 0, 20);
            System.arraycopy(ret, 20, s, 0, 20);

            DerOutputStream out = new DerOutputStream(100);
            // Signum 1 keeps each half unsigned, so a high bit does not give a negative INTEGER.
            out.putInteger(new BigInteger(1, r));
            out.putInteger(new BigInteger(1, s));
            DerValue result =
                    new DerValue(DerValue.tag_Sequence, out.toByteArray());
            // return the DER encoded buffer
            return result.toByteArray();
        } catch (IOException e) {
            throw new SignatureException("error encoding signature");
        }
    }

    /**
     * Verify the passed in signature.
     *
     * @param sigBytes the signature bytes to be verified.
     * @return true if the signature was verified, false if not.
     * @exception SignatureException if the passed-in signature is
     * improperly encoded or cannot be verified.
     */
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        byte[] signingBytes = new byte[40];

        // The signature is decoded before the digest is computed and before the card is used, so a
        // malformed encoding fails with SignatureException first.
        try {
            DerInputStream in = new DerInputStream(sigBytes);

            DerValue[] integers = in.getSequence(2);
            // toByteArray may give 21 bytes with a leading 0x00 sign byte, or fewer than 20 when
            // leading zeros are dropped.
            byte[] rPrime = integers[0].getInteger().toByteArray();
            byte[] sPrime = integers[1].getInteger().toByteArray();

            // the stored signature should be 40 bytes long
            int length = rPrime.length;

            if (length > 20) {
                // Keeps the low 20 bytes. Example: a 21-byte r is copied from offset 1.
                System.arraycopy(rPrime, (length - 20), signingBytes, 0, 20);
            } else {
                // Right-aligned and zero-padded. Example: an 18-byte r starts at offset 2.
                System.arraycopy(rPrime, 0, signingBytes, (20 - length), length);
            }

            length = sPrime.length;

            if (length > 20) {
                System.arraycopy(sPrime, (length - 20), signingBytes, 20, 20);
            } else {
                // s fills bytes 20 to 39. Example: a 19-byte s starts at offset 21.
                System.arraycopy(sPrime, 0, signingBytes, (40 - length), length);
            }
        } catch (IOException e) {

            throw new SignatureException("invalid encoding for signature :" + e);
        }

        // Get the digest of the data
        byte[] digest = sha.engineDigest();
        try {
            // Any failure is rethrown as PKCS11Exception carrying only the message.
            sig.engineInitVerify(publicKey);
        } catch (Exception ex) {
            throw new PKCS11Exception(ex.getMessage());
        }

        reset = true;
        // The card checks the 40-byte r||s against the digest.
        return sig.engineVerify(signingBytes, digest, digest.length);
    }
}
