package com.ibm.crypto.pkcs11impl.provider;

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
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

/*
  *
  * The SSLHashingwithDSA algorithm.
  * The update() methods buffer the already hashed data, and the whole
  * buffer is passed to the raw DSA signature on sign/verify.
  */
public final class PKCS11SSLHashingwithDSA extends SignatureSpi {
    // the signature implementation

    private Signature sig;
    /**
     * Holds the caller's already-hashed bytes, which the card signs unchanged with raw DSA. It
     * starts at 128 bytes, grows but never shrinks, and only the first count bytes are valid.
     */
    private byte[] hashData;
    /**
     * Number of valid bytes in hashData. Set to 0 on every init and after each sign or verify that
     * reaches the card.
     */
    private int count = 0;

    /**
     * Constructor
     *
     * @exception NoSuchAlgorithmException
     */
    public PKCS11SSLHashingwithDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
        sig = new Signature(17); // CKM_DSA
        hashData = new byte[128];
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
     * @param privateKey the private key of the subject.
     * @exception InvalidKeyException if the key is improperly
     * encoded, parameters are missing, and so on.
     */
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        // Discards any bytes buffered before this init.
        count = 0;
        sig.engineInitSign(privateKey);
    }

    /**
     * The random source is not used; this behaves like the one-argument form.
     */
    protected void engineInitSign(PrivateKey privateKey, SecureRandom sec) throws InvalidKeyException {
        count = 0;
        sig.engineInitSign(privateKey);
    }

    /**
     * Initialize this object for verification.
     *
     * @param publicKey the public key of the subject.
     * @exception InvalidKeyException if the key is improperly
     * encoded, parameters are missing, and so on.
     */
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        count = 0;
        sig.engineInitVerify(publicKey);
    }

    /**
     * The random source is not used; this behaves like the one-argument form.
     */
    protected void engineInitVerify(PublicKey publicKey, SecureRandom sec) throws InvalidKeyException {
        count = 0;
        sig.engineInitVerify(publicKey);
    }

    /**
     * Update the signature with the byte b.
     *
     * @param b the data to sign or verify.
     */
    protected void engineUpdate(byte b) {
        // grow the buffer when it is full
        if (count + 1 > hashData.length) {
            // Grows by 128 bytes. Example: a full 128-byte buffer becomes 256.
            byte[] temp = new byte[hashData.length + 128];
            System.arraycopy(hashData, 0, temp, 0, hashData.length);

            hashData = temp;
        }

        hashData[count] = b;
        count++;
    }

    /**
     * Update the signature with a chunk of bytes.
     *
     * @param data the array of bytes to sign or verify.
     */
    protected void engineUpdate(byte[] data, int off, int len) {

        // grow the buffer when the data does not fit
        if (count + len > hashData.length) {
            // The new size fits len plus 128 spare bytes. Example: length 128, count 120, len 20
            // gives 276.
            byte[] temp = new byte[hashData.length + 128 + len];

            System.arraycopy(hashData, 0, temp, 0, hashData.length);

            hashData = temp;
        }

        // Appends at count, so earlier bytes are kept.
        System.arraycopy(data, off, hashData, count, len);
        count += len;
    }

    /**
     * Sign the buffered data and return the DER encoded signature.
     *
     * @return the signature bytes of the signing operation's
     * result.
     * @exception SignatureException if the signature cannot be encoded.
     */
    protected byte[] engineSign() throws SignatureException {
        // Only the first count bytes are signed, and leftover bytes past count are ignored.
        byte[] signature = sig.engineSign(hashData, count);
        // Cleared before encoding, so the buffer is empty even if encoding fails.
        count = 0;
        try {
            byte[] r = new byte[20];
            byte[] s = new byte[20];
            // The card returns r||s, 20 bytes each.
            System.arraycopy(signature, 0, r, 0, 20);
            System.arraycopy(signature, 20, s, 0, 20);

            DerOutputStream out = new DerOutputStream(100);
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

        try {
            DerInputStream in = new DerInputStream(sigBytes);

            DerValue[] integers = in.getSequence(2);
            // toByteArray may add a 0x00 sign byte or drop leading zeros.
            byte[] rPrime = integers[0].getInteger().toByteArray();
            byte[] sPrime = integers[1].getInteger().toByteArray();

            // the stored signature should be 40 bytes long
            int length = rPrime.length;

            if (length > 20) {
                // Keeps the low 20 bytes. Example: a 21-byte r is copied from offset 1.
                System.arraycopy(rPrime, (length - 20), signingBytes, 0, 20);
            } else {
                // Right-aligned and zero-padded. Example: a 19-byte r lands at offsets 1 to 19.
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

        // Checks against the first count buffered bytes, and the buffer is cleared only after the
        // card returns.
        boolean rtn = sig.engineVerify(signingBytes, hashData, count);
        count = 0;
        return rtn;
    }
}
