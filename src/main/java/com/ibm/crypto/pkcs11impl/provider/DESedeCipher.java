package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class defines a DESede (Triple DES) Cipher wrapper for a PKCS#11 library.
 *
 */
public final class DESedeCipher extends CipherSpi {

    protected int cipherMode;
    private boolean decrypting = false;
    protected static final int ECB_MODE = 0;
    protected static final int CBC_MODE = 1;
    private byte[] iv = null;

    java.security.SecureRandom random = null;

    PKCS11Cipher cipher = null;

    private int mechanism;

    /**
     * Create the Cipher
     */
     public DESedeCipher()
    {
        // These checks can throw a SecurityException on failure.
        IBMPKCS11Impl.verifyJceJar();
        // The integrity checks run before any field is set, so a failed check means no instance is
        // ever built.
        if (!IBMPKCS11Impl.verifySelfIntegrity(this.getClass())) {
            throw new SecurityException("The IBM JCE PKCS11 provider may have been tampered.");
        }

        // The no-argument form defaults to ECB without padding and leaves random unset.
        cipherMode = ECB_MODE;
        mechanism = 306; // CKM_DES3_ECB
    }

    /**
     * Create the Cipher
     * @param mode the cipher mode.
     * @param paddingScheme the padding scheme.
     */
    public DESedeCipher(String mode, String paddingScheme) 
      throws NoSuchAlgorithmException, NoSuchPaddingException {

      // These checks can throw a SecurityException on failure.
      IBMPKCS11Impl.verifyJceJar();
      if (!IBMPKCS11Impl.verifySelfIntegrity(this.getClass())) {
          throw new SecurityException("The IBM JCE PKCS11 provider may have been tampered.");
      }

        try {
            // If the provider is not installed, random stays null. A mode or padding error can
            // still throw after this.
            random = java.security.SecureRandom.getInstance("IBMSecureRandom", "IBMPKCS11Impl");
        } catch (NoSuchProviderException ex) {
            // random stays unset
        }
        // Mode must be set before padding, because engineSetPadding decides by the mechanism
        // chosen here.
        engineSetMode(mode);
        engineSetPadding(paddingScheme);
     }


    /**
     * Sets the cipher mode from a string.
     *
     * @param the mode of the cipher
     */
    protected void engineSetMode(String mode) 
      throws NoSuchAlgorithmException 
    {
        if (mode == null) {
            throw new NoSuchAlgorithmException("null mode");
        }

        // Mode names match case-insensitively, so "cbc" and "CBC" both select CBC_MODE.
        String modeUpperCase = mode.toUpperCase();

        if (modeUpperCase.equals("ECB")) {
            cipherMode = ECB_MODE;
            mechanism = 306; // CKM_DES3_ECB
        } else if (modeUpperCase.equals("CBC")) {
            cipherMode = CBC_MODE;
            mechanism = 307; // CKM_DES3_CBC
        } else {
            throw new NoSuchAlgorithmException
                ("Cipher mode: " + mode + " not found");
        }
    }

    /**
     * Sets the padding scheme.
     *
     * @param the padding scheme
     */
    protected void engineSetPadding(String paddingScheme)
      throws NoSuchPaddingException
    {
        // Padding is only selectable for CBC. Calling engineSetMode again afterwards resets the
        // mechanism to the unpadded one.
        if (mechanism == 307) { // CKM_DES3_CBC

            if ((paddingScheme == null) ||
                paddingScheme.equalsIgnoreCase("NoPadding")) {
                mechanism = 307; // CKM_DES3_CBC
            } else if (paddingScheme.equalsIgnoreCase("Pad")) {
                mechanism = 310; // CKM_DES3_CBC_PAD
            } else {
                throw new NoSuchPaddingException
                    ("Padding: " + paddingScheme + 
                     " can not be verified for use. "
                     + "Use Pad instead.");
            }
        } else  if ((paddingScheme != null) &&
                    !paddingScheme.equalsIgnoreCase("NoPadding"))

        throw new NoSuchPaddingException
            ("No padding implemented for ECB mode");
    }

    /**
     * Gets the block size for this cipher
     * @return the block size
     */
    protected int engineGetBlockSize() {
        // Triple DES works on 8-byte blocks, the same as single DES.
        return DES_BLOCK_SIZE;
    }

    /**
     * Gets the length of the output buffer required for a specified input.
     *
     * @param inputLen size of input (in bytes)
     *
     * @return output size for the specified input size.
     */
    protected int engineGetOutputSize(int inputLen) {
        // This always throws, so callers must size output buffers themselves or use the
        // array-returning update and doFinal.
        throw new UnsupportedOperationException
            ("This size can not be guaranteed.");
    }
    

    /**
     * Gets the IV for the cipher.
     *
     * @return the IV as a byte array
     */
    protected byte[] engineGetIV() {
        // In CBC mode this stays null until an engineInit has produced or received an IV.
        if (cipherMode == ECB_MODE ) return null;

        return iv;
    }


    /**
     * Initializes this CipherSpi object with a key.  If the cipher is
     * in CBC mode, a random IV is created.
     *
     * @param opmode one of Cipher.DECRYPT_MODE, Cipher.ENCRYPT_MODE,
     *                Cipher.UNWRAP_MODE or Cipher.WRAP_MODE.
     * @param key the key to use for initialization.
     * @param random the source of randomness.
     */
    protected void engineInit(int opmode, Key key,
                              java.security.SecureRandom random)
        throws InvalidKeyException {

        // Decrypting or unwrapping in CBC needs the IV used for encryption, and this overload has
        // no way to receive one, so it is refused before the key is examined.
        if (((opmode == Cipher.DECRYPT_MODE) || 
             (opmode == Cipher.UNWRAP_MODE)) &&
            (cipherMode != ECB_MODE)) {
                    throw new InvalidKeyException("Parameters missing");
        }
        
        if (key == null) {
            throw new InvalidKeyException("No key given");
        }

        // Accepted keys are DESedeKey instances, or any SecretKey whose algorithm is DESede
        // and whose format is RAW, both compared case-insensitively.
        if (!(key instanceof DESedeKey) &&
            !((key instanceof SecretKey) &&
              key.getAlgorithm().equalsIgnoreCase("DESede") &&
              key.getFormat().equalsIgnoreCase("RAW"))) {
            throw new InvalidKeyException("Key given is not a DESede key.");
        }
        
	DESedeKey dkey = null;
        // RAW keys are turned into a token key through this provider's SecretKeyFactory. DESedeKey
        // reports format "PKCS#11", so it never takes this branch and is cast directly.
        if ((key instanceof SecretKey) &&
                    key.getAlgorithm().equalsIgnoreCase("DESede") &&
                    key.getFormat().equalsIgnoreCase("RAW")) {
            try {
		SecretKeyFactory kf = SecretKeyFactory.getInstance("DESede", "IBMPKCS11Impl");
                dkey = (DESedeKey) kf.translateKey((SecretKey) key);
           }
           catch (Exception e) {
               throw new InvalidKeyException("Cannot convert key: "
                                   + key + " with reason: " + e.getMessage());
           }

          
        }
        else {
            dkey = (DESedeKey) key;
        }
        // Only encrypt and wrap get here in CBC mode. Each init draws a fresh 8-byte IV from the
        // random passed in, which engineGetIV then exposes.
        if (cipherMode == CBC_MODE) {
            iv = new byte[DES_BLOCK_SIZE];
            random.nextBytes(iv);
        }

        // A new PKCS11Cipher is built on every init from the current mechanism. Mode or padding
        // changes therefore take effect only at the next init.
        cipher = new PKCS11Cipher(mechanism);

        cipher.engineInit(opmode, dkey.getObject(), iv, DES_BLOCK_SIZE);
            
    }

    /**
     * Initializes this Cipher object with a key and a set of
     * algorithm parameters.
     *
     * @param opmode one of Cipher.DECRYPT_MODE, Cipher.ENCRYPT_MODE,
     *                Cipher.UNWRAP_MODE or Cipher.WRAP_MODE.
     * @param key the key to use for initialization.
     * @param params the algorithm parameters.
     * @param random the source of randomness.
     */
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameterSpec params,
                              java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {

        // The missing-parameter check comes first, so it is reported even when the key is also
        // null or wrong.
        if (((opmode == Cipher.DECRYPT_MODE)          || 
             (opmode == Cipher.UNWRAP_MODE)) &&
            (cipherMode != ECB_MODE)                  && 
            (params == null)) {
                    throw new InvalidAlgorithmParameterException
                        ("Parameters missing");
        }

        if (key == null) {
            throw new InvalidKeyException("No key given");
        }
        
        if (!(key instanceof DESedeKey) &&
            !((key instanceof SecretKey) &&
              key.getAlgorithm().equalsIgnoreCase("DESede") &&
              key.getFormat().equalsIgnoreCase("RAW"))) {
            throw new InvalidKeyException("Key given is not a DESede key.");
        }
         DESedeKey dkey = null;
        if ((key instanceof SecretKey) &&
                    key.getAlgorithm().equalsIgnoreCase("DESede") &&
                    key.getFormat().equalsIgnoreCase("RAW")) {
            try {
		SecretKeyFactory kf = SecretKeyFactory.getInstance("DESede", "IBMPKCS11Impl");
                dkey = (DESedeKey) kf.translateKey((SecretKey) key);
           }
           catch (Exception e) {
               throw new InvalidKeyException("Cannot convert key: "
                                   + key + " with reason: " + e.getMessage());
           }

        }
        else {
            dkey = (DESedeKey) key;
        }

        // In CBC the IV comes from params if given, otherwise from random. In ECB mode params are
        // not read at all.
        if (cipherMode == CBC_MODE) {
            if (params != null) {
                if (!(params instanceof IvParameterSpec)) {
                    throw new InvalidAlgorithmParameterException
                        ("Wrong parameter type: IV expected");
                } else {
                    // The IV array is used as returned by the spec. Its length is not checked here
                    // against DES_BLOCK_SIZE.
                    iv = ((IvParameterSpec) params).getIV();
                }
            } else if (random != null) {
                iv = new byte[DES_BLOCK_SIZE];
                random.nextBytes(iv);
            }
        }

        cipher = new PKCS11Cipher(mechanism);
        cipher.engineInit(opmode, dkey.getObject(), iv, DES_BLOCK_SIZE);
    }

    /**
     * Initializes this Cipher object with a key and a set of
     * algorithm parameters.
     *
     * @param opmode one of Cipher.DECRYPT_MODE, Cipher.ENCRYPT_MODE,
     *                Cipher.UNWRAP_MODE or Cipher.WRAP_MODE.
     * @param key the key to use for initialization.
     * @param params the algorithm parameters.
     * @param random the source of randomness.
     */
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameters params,
                              java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {

        // compiling on the JDK requirees this cast
        IvParameterSpec ivSpec = null;

        if (params != null) {
            try {
                // The Class object is looked up once and cached in ivParameterSpecClass for later
                // calls.
                ivSpec = (IvParameterSpec)
                    params.getParameterSpec(ivParameterSpecClass == null ?
                        (ivParameterSpecClass =
                         classForName("javax.crypto.spec.IvParameterSpec")) :
                        ivParameterSpecClass);
            } catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException
                    ("Wrong parameter type: IV expected");
            }
        } 
        // The cast selects the AlgorithmParameterSpec overload. A null ivSpec is then subject to
        // that method's missing-parameter check.
        engineInit(opmode, key, (AlgorithmParameterSpec) ivSpec, random);
    }

    /**
     * Continues a multiple-part encryption or decryption operation.
     *
     * @param input the input byte[].
     * @param inputOffset the offset in input where the input starts.
     * @param inputLen the input length.
     *
     * @return the new buffer with the result.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset,
                                  int inputLen) {

        // cipher is assigned only in engineInit, so update and doFinal need a prior init.
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    /**
     * Continues a multiple-part encryption or decryption operation.
     *
     * @param input the input byte[].
     * @param inputOffset the offset in input where the input starts.
     * @param inputLen the input length.
     * @param output the buffer for the result.
     * @param outputOffset the offset in output where the result is
     *                     stored.
     * @return the number of bytes stored in output.
     */
    protected int engineUpdate(byte[] input, int inputOffset,
                               int inputLen, byte[] output,
                               int outputOffset)
        throws ShortBufferException {

        return cipher.engineUpdate(input, inputOffset, inputLen,
                                   output, outputOffset);
    }

    /**
     * Completes the operation.
     *
     * @param input the input byte[].
     * @param inputOffset the offset in input where the input starts.
     * @param inputLen the input length.
     *
     * @return the new buffer with the result.
     */
    protected byte[] engineDoFinal(byte[] input,
                                   int inputOffset,
                                   int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {

        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }


    /**
     * Completes the operation.
     *
     * @param input the input byte[].
     * @param inputOffset the offset in input where the input starts.
     * @param inputLen the input length.
     * @param output the buffer for the result.
     * @param outputOffset the offset in output where the result is
     *                     stored.
     *
     * @return the number of bytes stored in output.
     */
    protected int engineDoFinal(byte[] input,
                                int inputOffset,
                                int inputLen,
                                byte[] output,
                                int outputOffset)
        throws IllegalBlockSizeException, ShortBufferException,
               BadPaddingException {

        return cipher.engineDoFinal(input, inputOffset, inputLen,
                                    output, outputOffset);
    }

    /**
     * Returns the parameters used with this cipher.
     *
     * @return the parameters used with this cipher, null if no
     *         parameters used.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;

        // ECB uses no IV, so there are no parameters to report.
        if (cipherMode == ECB_MODE) return null;

        // In CBC mode iv must already be set by an init. IvParameterSpec rejects a null array.
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        
        try {
            // This method cannot throw checked exceptions, so a missing provider surfaces as a
            // RuntimeException.
            params = AlgorithmParameters.getInstance("DESede", "IBMPKCS11Impl");
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException ("IBMPKCS11Impl called, but not configured");
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException ("IBMPKCS11Impl called, but not configured");
        }
           
        try 
        {
          params.init(ivSpec);
        } catch (InvalidParameterSpecException ipse) {
          throw new RuntimeException("IvParameterSpec not supported");
        }
        return params;
    }


    /**
     * Returns the key size of the key.
     *
     * @param key the key.
     *
     * @return the key size of the key.
     */

    protected int engineGetKeySize(Key key) 
        throws InvalidKeyException {

        if (! (key instanceof DESedeKey) &&
            ! ((key instanceof SecretKey) &&
             key.getAlgorithm().equalsIgnoreCase("DESede") &&
             key.getFormat().equalsIgnoreCase("RAW"))) throw new InvalidKeyException();

        // Three DES keys of 56 effective bits each, ignoring parity bits: 3 * 56 = 168.
        return 3*56;
    }

    /**
     * Wrap the passed-in key.
     *
     * @param key the key.
     *
     * @return the wrapped key.
     */
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException {
        // len is the maximum length of the wrapped key
        int len = ((PKCS11Key)key).getObject().size() + 7;

           

        // The key must be a PKCS11Key; any other key fails the cast. Wrapping uses the cipher from
        // the last init.
        return cipher.engineWrap(((PKCS11Key)key).getObject(), len);
    }
    

    /**
     * Unwrap the passed-in key.
     *
     * @param wrappedKey the wrapped key.
     * @param wrappedKeyAlgorithm the algorithm associated with wrapped
     * key.
     * @param wrappedKeyType the type of the wrapped key.
     *      This is one of Cipher.SECRET_KEY, Cipher.PRIVATE_KEY,
     *                                Cipher.PUBLIC_KEY.
     * @return the unwrapped key.
     */
    protected Key engineUnwrap(byte[] wrappedKey,
                               String wrappedKeyAlgorithm,
                               int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException {

        Key result = null;
        int[] attrTypes = null;
        Object[] attrValues = null;
        Object[] attrs = new Object[2];
        PKCS11Object objKey = null;

        // Each construct*Attrs call returns a pair: attrs[0] holds the int[] attribute types and
        // attrs[1] the matching Object[] values. An unrecognised wrappedKeyType leaves result
        // null.
        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY: 
                attrs =
                    ConstructKeys.constructPublicKeyAttrs(wrappedKeyAlgorithm);
                    attrTypes = (int[]) attrs[0];
                    attrValues = (Object[]) attrs[1];
                objKey =
                    cipher.engineUnwrap(wrappedKey, attrTypes, attrValues);
                result = 
                    ConstructKeys.constructPublicKey(objKey,
                                                     wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                attrs = 
                    ConstructKeys.constructPrivateKeyAttrs(wrappedKeyAlgorithm);
                attrTypes = (int[]) attrs[0];
                attrValues = (Object[]) attrs[1];
                objKey =
                    cipher.engineUnwrap(wrappedKey, attrTypes, attrValues);
                result =
                    ConstructKeys.constructPrivateKey(objKey,
                                                      wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                attrs = 
                    ConstructKeys.constructSecretKeyAttrs(wrappedKeyAlgorithm);
                attrTypes = (int[]) attrs[0];
                attrValues = (Object[]) attrs[1];
                objKey =
                    cipher.engineUnwrap(wrappedKey, attrTypes, attrValues);
                result =
                    ConstructKeys.constructSecretKey(objKey,
                                                     wrappedKeyAlgorithm);
                break;
        }

        return result;
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so the field initialiser expression
     * above needs no try block of its own.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class ivParameterSpecClass;

    /**
     * Used both as the block size and as the IV length in CBC mode.
     */
    public static final int DES_BLOCK_SIZE = 8;
}
