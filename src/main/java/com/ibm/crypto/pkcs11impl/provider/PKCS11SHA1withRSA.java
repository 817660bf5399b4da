package com.ibm.crypto.pkcs11impl.provider;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/*
  *
  * The SHA1withRSA algorithm.
  *
  */
public final class PKCS11SHA1withRSA extends SignatureSpi {
    // the signature implementation

    private Signature sig;

    /**
     * Constructor
     *
     * @exception NoSuchAlgorithmException
     */
    public PKCS11SHA1withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
        // The card hashes, builds the DigestInfo and pads, so this class only passes calls
        // through.
        sig = new Signature(6); // CKM_SHA1_RSA_PKCS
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
     * Sign the data and return the signature.
     *
     * @return the signature bytes of the signing operation's
     * result.
     * @exception SignatureException if the data cannot be signed.
     */
    protected byte[] engineSign() throws SignatureException {
        // The card's output is returned unchanged. RSA signatures need no DER re-encoding, unlike
        // the DSA classes.
        return sig.engineSign();
    }

    /**
     * Verify the passed in signature.
     *
     * @param sigBytes the signature bytes to be verified.
     * @return true if the signature was verified, false if not.
     * @exception SignatureException if the signature cannot be verified.
     */
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        // sigBytes goes to the card as is, with no length or format check here.
        return sig.engineVerify(sigBytes);
    }
}
