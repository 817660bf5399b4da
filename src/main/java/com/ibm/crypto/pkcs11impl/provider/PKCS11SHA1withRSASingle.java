package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

//
// Special SHA1withRSA Signature
// The software computes the SHA-1 hash of the data, wraps the digest with the DigestInfo
// header and sends the DigestInfo to the card for a raw RSA PKCS#1 signature.

public final class PKCS11SHA1withRSASingle extends SignatureSpi {
    // the signature implementation

    private Signature sig;
    /**
     * Software SHA-1 hash. The card sees only the finished DigestInfo.
     */
    private Hash sha;
    /**
     * Object identifier of SHA-1 for the DigestInfo AlgorithmIdentifier. It must match the hash in
     * sha.
     */
    private String oid = "1.3.14.3.2.26";
    /**
     * Keys are only stored at init; the card is initialised with them on each sign or verify.
     */
    private PrivateKey privateKey;
    private PublicKey publicKey;
    /**
     * False until the first sign or verify. Once true, every later init resets the hash.
     */
    private boolean reset = false;

    /**
     * Constructor
     *
     * @exception NoSuchAlgorithmException
     */
    public PKCS11SHA1withRSASingle() throws NoSuchAlgorithmException, NoSuchProviderException {
        // Raw RSA PKCS#1 on the card: it pads and signs the given bytes, so the DigestInfo is
        // built here.
        sig = new Signature(PKCS11Constants.CKM_RSA_PKCS);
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
     * Sign the data and return the signature.
     *
     * @return the signature bytes of the signing operation's
     * result.
     * @exception SignatureException if the digest cannot be encoded.
     */
    protected byte[] engineSign() throws SignatureException {
        // The SHA-1 digest is 20 bytes.
        byte[] result = sha.engineDigest();

        // add this digest alg info in a der stream to the signature start
        DerOutputStream out = null;
        try {
            out = new DerOutputStream();
            DerOutputStream out1 = new DerOutputStream();

            AlgorithmId algid = AlgorithmId.getAlgorithmId(oid);
            algid.encode(out1);

            // DigestInfo ::= SEQUENCE { AlgorithmIdentifier, OCTET STRING digest }, the structure
            // PKCS#1 signs.
            DerValue[] value = new DerValue[2];
            value[0] = new DerValue(out1.toByteArray());
            value[1] = new DerValue(DerValue.tag_OctetString, result);
            out.putSequence(value);
        } catch (IOException e) {
            throw new SignatureException("error encoding signature");
        } catch (NoSuchAlgorithmException ee) {
            // Both encoding failures map to the same SignatureException, without the cause.
            throw new SignatureException("error encoding signature");
        }

        byte[] digest = out.toByteArray();
        try {
            // Any failure is rethrown as PKCS11Exception carrying only the message.
            sig.engineInitSign(privateKey);
        } catch (Exception ex) {
            throw new PKCS11Exception(ex.getMessage());
        }

        // Set before the card call, so the next init resets the hash even if signing throws.
        reset = true;
        // The full DER DigestInfo is the signed input.
        return sig.engineSign(digest, digest.length);
    }

    /**
     * Verify the passed in signature.
     *
     * @param signature the signature bytes to be verified.
     * @return true if the signature was verified, false if not.
     * @exception SignatureException if the digest cannot be encoded
     * or the signature cannot be verified.
     */
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        // The DigestInfo is rebuilt exactly as in engineSign so both sides use the same encoding.
        byte[] result = sha.engineDigest();

        // add this digest alg info in a der stream to the signature start
        DerOutputStream out = null;
        try {
            out = new DerOutputStream();
            DerOutputStream out1 = new DerOutputStream();

            AlgorithmId algid = AlgorithmId.getAlgorithmId(oid);
            algid.encode(out1);

            DerValue[] value = new DerValue[2];
            value[0] = new DerValue(out1.toByteArray());
            value[1] = new DerValue(DerValue.tag_OctetString, result);
            out.putSequence(value);
        } catch (IOException e) {
            throw new SignatureException("error encoding signature");
        } catch (NoSuchAlgorithmException ee) {
            throw new SignatureException("error encoding signature");
        }

        byte[] digest = out.toByteArray();
        try {
            sig.engineInitVerify(publicKey);
        } catch (Exception ex) {
            throw new PKCS11Exception(ex.getMessage());
        }

        reset = true;
        // signature is the raw RSA value and is not DER-unwrapped here.
        return sig.engineVerify(signature, digest, digest.length);
    }
}
