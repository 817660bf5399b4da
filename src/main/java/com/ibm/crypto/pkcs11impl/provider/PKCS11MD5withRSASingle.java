package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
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

/*
 *
 * The MD5withRSA algorithm.
 */
// Special MD5withRSA Signature
// The software computes the MD5 hash of the data, wraps the digest with the DigestInfo
// header and sends the DigestInfo to the card for a raw RSA PKCS#1 signature.

public final class PKCS11MD5withRSASingle extends SignatureSpi {
    // the signature implementation

    private Signature sig;
    /**
     * Software MD5 hash of the data. The card only sees the finished DigestInfo, so every update
     * goes here and not to sig.
     */
    private Hash md5;
    /**
     * Object identifier of MD5, written into the AlgorithmIdentifier of the DigestInfo. It must
     * name the same hash that md5 computes.
     */
    private String oid = "1.2.840.113549.2.5";
    /**
     * Keys are only stored at init. The card operation gets them later, in engineSign or
     * engineVerify.
     */
    private PrivateKey privateKey;
    private PublicKey publicKey;
    /**
     * False until the first sign or verify, so the first init leaves the fresh hash alone. Once
     * true it stays true, and every later init discards any pending hash input.
     */
    private boolean reset = false;
    private static Debug debug1 = Debug.getInstance("pkcs11impl");
    private static Debug debug2 = Debug.getInstance("pkcs11md5withrsasingle");
    /**
     * The general "pkcs11impl" trace wins over the class-specific one. Null means tracing is off,
     * which is why every trace call is guarded.
     */
    private static Debug debug = (debug1 == null) ? debug2 : debug1;
    private static String className = "com.ibm.crypto.pkcs11impl.provider.PKCS11MD5withRSASingle";

    /**
     * Constructor
     *
     * @exception NoSuchAlgorithmException
     */
    public PKCS11MD5withRSASingle() throws NoSuchAlgorithmException, NoSuchProviderException {
        if (debug != null) {
            debug.entry(16384L, className, "PKCS11MD5withRSASingle");
        }
        // Raw RSA PKCS#1 on the card: the card pads and signs whatever bytes it is given, so the
        // DigestInfo must be built here.
        sig = new Signature(PKCS11Constants.CKM_RSA_PKCS);
        md5 = new Hash(528); // CKM_MD5
        if (debug != null) {
            debug.exit(16384L, className, "PKCS11MD5withRSASingle");
        }
    }

    /**
     * Parameters are not supported; the call is ignored.
     */
    protected void engineSetParameter(String param, Object value) {
        if (debug != null) {
            debug.entry(16384L, className, "engineSetParameter");
            debug.exit(16384L, className, "engineSetParameter");
        }
    }

    /**
     * Always null, because no parameters are supported.
     */
    protected Object engineGetParameter(String param) {
        if (debug != null) {
            debug.entry(16384L, className, "engineGetParameter");
            debug.exit(16384L, className, "engineGetParameter");
        }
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
        if (debug != null) {
            debug.entry(16384L, className, "engineInitSign");
        }
        privateKey = key;
        md5.engineReset(); // every init drops earlier input

        if (debug != null) {
            debug.exit(16384L, className, "engineInitSign");
        }
    }

    /**
     * Initialize this object for verification.
     *
     * @param key the public key of the subject.
     * @exception InvalidKeyException if the key is improperly
     * encoded, parameters are missing, and so on.
     */
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L, className, "engineInitVerify");
        }
        publicKey = key;

        md5.engineReset(); // every init drops earlier input
    }

    /**
     * Update the signature with the byte b.
     *
     * @param b the data to sign or verify.
     */
    protected void engineUpdate(byte b) {
        if (debug != null) {
            debug.entry(16384L, className, "engineUpdate",
                        new String("b = " + b));
        }
        // Wrapped in a one-byte array because the hash only accepts array ranges.
        byte[] onebyte = new byte[1];
        onebyte[0] = b;
        md5.engineUpdate(onebyte, 0, 1);
        if (debug != null) {
            debug.exit(16384L, className, "engineUpdate");
        }
    }

    /**
     * Update the signature with a chunk of bytes.
     *
     * @param data the array of bytes to sign or verify.
     */
    protected void engineUpdate(byte[] data, int off, int len) {
        if (debug != null) {
            debug.entry(16384L, className, "engineUpdate",
                        new String("data = " + data + " off = "
                                   + off + " len = " + len));
        }
        md5.engineUpdate(data, off, len);
        if (debug != null) {
            debug.exit(16384L, className, "engineUpdate");
        }
    }

    /**
     * Sign the data and return the signature.
     *
     * @return the signature bytes of the signing operation's
     * result.
     * @exception SignatureException if the digest cannot be encoded.
     */
    protected byte[] engineSign() throws SignatureException {
        if (debug != null) {
            debug.entry(16384L, className, "engineSign");
        }
        // The MD5 digest is 16 bytes.
        byte[] result = md5.engineDigest();

        // add this digest alg info in a der stream to the signature start
        DerOutputStream out = null;
        try {
            out = new DerOutputStream();
            DerOutputStream out1 = new DerOutputStream();

            AlgorithmId algid = AlgorithmId.getAlgorithmId(oid);
            algid.encode(out1);

            // DigestInfo ::= SEQUENCE { AlgorithmIdentifier, OCTET STRING digest }, the structure
            // PKCS#1 signs. The card adds only the padding.
            DerValue[] value = new DerValue[2];
            value[0] = new DerValue(out1.toByteArray());
            value[1] = new DerValue(DerValue.tag_OctetString, result);
            out.putSequence(value);
        } catch (IOException e) {
            if (debug != null) {
                debug.exception(16384L, className, "engineSign", e);
            }
            // Both encoding failures map to the same SignatureException, and the cause is not
            // attached.
            throw new SignatureException("error encoding signature");
        } catch (NoSuchAlgorithmException ee) {
            if (debug != null) {
                debug.exception(16384L, className, "engineSign", ee);
            }
            throw new SignatureException("error encoding signature");
        }

        byte[] digest = out.toByteArray();
        try {
            // The card signature is initialised on every call with the stored key. Any failure is
            // rethrown as PKCS11Exception carrying only the message.
            sig.engineInitSign(privateKey);
        } catch (Exception ex) {
            throw new PKCS11Exception(ex.getMessage());
        }

        // Set before the card call, so the next init resets the hash even if signing below throws.
        reset = true;
        if (debug != null) {
            debug.exit(16384L, className, "engineSign");
        }
        // The whole DER DigestInfo is the signed input, and the card's output is returned
        // unchanged.
        return sig.engineSign(digest, digest.length);
    }

    /**
     * Verify the passed in signature.
     *
     * @param sigBytes the signature bytes to be verified.
     * @return true if the signature was verified, false if not.
     * @exception SignatureException if the digest cannot be encoded
     * or the signature cannot be verified.
     */
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (debug != null) {
            debug.entry(16384L, className, "engineVerify");
        }
        // The DigestInfo is rebuilt exactly as in engineSign, so the card checks against the same
        // encoding the signer used.
        byte[] result = md5.engineDigest();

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
            if (debug != null) {
                debug.exception(16384L, className, "engineVerify", e);
            }
            throw new SignatureException("error encoding signature");
        } catch (NoSuchAlgorithmException ee) {
            if (debug != null) {
                debug.exception(16384L, className, "engineVerify", ee);
            }
            throw new SignatureException("error encoding signature");
        }

        byte[] digest = out.toByteArray();

        try {
            sig.engineInitVerify(publicKey);
        } catch (Exception ex) {
            throw new PKCS11Exception(ex.getMessage());
        }

        reset = true;
        if (debug != null) {
            debug.exit(16384L, className, "engineVerify");
        }
        // sigBytes is the raw RSA signature and is not DER-unwrapped here.
        return sig.engineVerify(sigBytes, digest, digest.length);
    }
}
