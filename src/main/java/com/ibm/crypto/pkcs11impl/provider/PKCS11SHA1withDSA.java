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
import java.security.SignatureException;
import java.security.SignatureSpi;

/*
 *
 * The SHA1withDSA algorithm.
 */
public final class PKCS11SHA1withDSA extends SignatureSpi {
    // the signature implementation

    private Signature sig;

    /**
     * Constructor
     *
     * @exception NoSuchAlgorithmException
     */
    public PKCS11SHA1withDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
        // The card both hashes and signs, so updates go straight to sig.
        sig = new Signature(18); // CKM_DSA_SHA1
    }

    /**
     * Parameters are not supported; the call is ignored.
     */
    protected void engineSetParameter(String param, Object value) {
    }

    /**
     * Always null, because no parameters are supported.
     */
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
        sig.engineInitVerify(publicKey);
    }

    /**
     * Update the signature with the byte b.
     *
     * @param b the data to sign or verify.
     */
    protected void engineUpdate(byte b) {
        // Wrapped in a one-byte array because sig only accepts array ranges.
        byte[] onebyte = new byte[1];
        onebyte[0] = b;
        sig.engineUpdate(onebyte, 0, 1);
    }

    /**
     * Update the signature with a chunk of bytes.
     *
     * @param data the array of bytes to sign or verify.
     */
    protected void engineUpdate(byte[] data, int off, int len) {
        sig.engineUpdate(data, off, len);
    }

    /**
     * Sign the data and return the DER encoded signature.
     *
     * @return the signature bytes of the signing operation's
     * result.
     * @exception SignatureException if the signature cannot be encoded.
     */
    protected byte[] engineSign() throws SignatureException {
        // The card returns r and s concatenated, 20 bytes each. Bytes past 40 are ignored, and a
        // shorter result makes arraycopy throw IndexOutOfBoundsException.
        byte[] ret = sig.engineSign();

        try {
            byte[] r = new byte[20];
            byte[] s = new byte[20];
            System.arraycopy(ret, 0, r, 0, 20);
            System.arraycopy(ret, 20, s, 0, 20);

            DerOutputStream out = new DerOutputStream(100);
            // Signum 1 reads each half as unsigned, so a leading 1 bit does not give a negative
            // INTEGER.
            out.putInteger(new BigInteger(1, r));
            out.putInteger(new BigInteger(1, s));
            // The result is SEQUENCE { INTEGER r, INTEGER s }.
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
            // toByteArray gives minimal two's complement, so a value may be 21 bytes with a
            // leading 0x00 sign byte, or shorter than 20 when leading zeros are dropped.
            byte[] rPrime = integers[0].getInteger().toByteArray();
            byte[] sPrime = integers[1].getInteger().toByteArray();

            // the stored signature should be 40 bytes long
            int length = rPrime.length;

            // Keeps the low 20 bytes. Example: a 21-byte r starting with 0x00 is copied from
            // offset 1.
            if (length > 20) {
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

        // The card gets the same 40-byte r||s layout it produces when signing.
        return sig.engineVerify(signingBytes);
    }
}
