/*
 * Provides a DES cipher service for the JCE. Keys, mode and padding are checked in Java, and the
 * actual encryption is handed to a PKCS11Cipher bound to a token key object. engineSetMode picks
 * ECB or CBC and a mechanism number, and engineSetPadding then refines that number, so the mode
 * must be set before the padding. Each engineInit overload checks the operation, key and IV,
 * converts the key to a DESKey and builds a new PKCS11Cipher from the current mechanism. The
 * update, final, wrap and unwrap calls all forward to that cipher, while the IV is kept in the iv
 * field and reported through engineGetIV and engineGetParameters.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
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

public final class DESCipher extends CipherSpi {
	// mode ECB/CBC
	protected int cipherMode;
	private boolean decrypting = false;

	/**
	 * Values stored in cipherMode; engineSetMode keeps them in step with mechanism, and the init,
	 * IV and parameter methods branch on them.
	 */
	protected static final int ECB_MODE = 0;
	protected static final int CBC_MODE = 1;

	// initialization vector for CBC mode
	private byte[] iv = null;

	// source of randomness for IV generation
	java.security.SecureRandom random = null;

	// PKCS11Cipher object
	PKCS11Cipher cipher = null;

	// Mechanism
	private int mechanism;

	// Block size
	public static final int DES_BLOCK_SIZE = 8;

	// pkcs11impl Debug utility
	private static Debug debug = Debug.getInstance("pkcs11impl");
	/**
	 * Passed with every debug entry, exit and exception record in this class so trace lines can be
	 * attributed to this cipher.
	 */
	private static String className = 
		"com.ibm.crypto.pkcs11impl.provider.DESCipher";

	/**
	 * The no-argument form leaves random null and starts in ECB without padding; engineSetMode and
	 * engineSetPadding can change that before init.
	 */
	public DESCipher() {
		if (debug != null)
			debug.entry(16384L, className, "DESCipher");
		// Both checks run before any field is set, so a failed integrity check ends construction
		// with a SecurityException and no instance is returned.
		IBMPKCS11Impl.verifyJceJar();

		if (!IBMPKCS11Impl.verifySelfIntegrity(getClass()))
			throw new SecurityException("The IBM JCE PKCS11 provider may have been tampered.");
		cipherMode = ECB_MODE;
		mechanism = 289; // CKM_DES_ECB
		if (debug != null)
			debug.exit(16384L, className, "DESCipher");
	}

	/**
	 * Builds a cipher for a given mode and padding string, such as "CBC" with "Pad"; a bad mode or
	 * padding ends construction with the checked exception thrown by the setter.
	 */
	public DESCipher(String mode, String
		paddingScheme) throws NoSuchAlgorithmException, NoSuchPaddingException {

		if (debug != null)
			debug.entry(16384L, className, "DESCipher", mode,
				paddingScheme);

		IBMPKCS11Impl.verifyJceJar();
		if (!IBMPKCS11Impl.verifySelfIntegrity(getClass()))
			throw new SecurityException("The IBMPKCS11Impl provider may have been tampered.");

		// Looks up the provider's own generator for IV creation. If the provider is not
		// registered, the exception is swallowed and random stays null, whereas
		// NoSuchAlgorithmException propagates out of the constructor.
		try {
			random = java.security.SecureRandom.getInstance(
				"IBMSecureRandom", "IBMPKCS11Impl");
		} catch (NoSuchProviderException nspe) {
		}
		// Mode must come first, because engineSetPadding reads the mechanism number that
		// engineSetMode has just chosen.
		engineSetMode(mode);
		engineSetPadding(paddingScheme);
			
		if (debug != null)
			debug.exit(16384L, className, "DESCipher");

	}

	/**
	 * Maps a mode name to both cipherMode and the mechanism number later passed to PKCS11Cipher.
	 * Matching ignores case, so "cbc" and "CBC" both select CBC; null or any other name throws
	 * NoSuchAlgorithmException before any field changes.
	 */
	protected void engineSetMode(String mode) throws
		NoSuchAlgorithmException {

		if (debug != null)
			debug.entry(16384L, className, "engineSetMode", mode);

		if (mode == null) {
			throw new NoSuchAlgorithmException ("null mode");
		}

		String modeUpperCase = mode.toUpperCase ();
		if (modeUpperCase.equals ("ECB")) { 
			cipherMode = ECB_MODE;
			mechanism = 289; // CKM_DES_ECB
		} else if (modeUpperCase.equals ("CBC")) {
			cipherMode =  CBC_MODE;
			mechanism = 290; // CKM_DES_CBC
		} else {

			if (debug != null) {
				debug.exception(16384L, className, "engineSetMode",
					new NoSuchAlgorithmException("Cipher mode: "+mode+" not found"));
				debug.exit(16384L, className, "engineSetMode");
			}

			throw new NoSuchAlgorithmException("Cipher mode: "+mode+" not found");
		}

		if (debug != null)
			debug.exit(16384L, className, "engineSetMode");

	}

	/**
	 * Refines the mechanism chosen by engineSetMode. In CBC, null or "NoPadding" gives plain CBC
	 * and "Pad" gives the padded mechanism; both CBC numbers are tested, so "Pad" followed by
	 * "NoPadding" switches back. Any other name, PKCS5Padding included, throws
	 * NoSuchPaddingException and leaves the mechanism unchanged.
	 */
	protected void engineSetPadding(String	paddingScheme) throws
		NoSuchPaddingException {

		if (debug != null)
			debug.entry(16384L, className, "engineSetPadding",
				paddingScheme);

		// CKM_DES_CBC or CKM_DES_CBC_PAD
		if ( mechanism == 290 || mechanism == 293 ) {

			if ( (paddingScheme == null) || 
				(paddingScheme.equalsIgnoreCase("NoPadding")) ) { 

				mechanism = 290; // CKM_DES_CBC

			} else if ( paddingScheme.equalsIgnoreCase("Pad") ) {

				mechanism = 293; // CKM_DES_CBC_PAD

			} else {

				if (debug != null) {
					debug.exception(16384L, className, "engineSetPadding",
						new NoSuchPaddingException("Padding: "+paddingScheme+" can not be verified for use. Use Pad instead."));
					debug.exit(16384L, className, "engineSetPadding");
				}

				throw new NoSuchPaddingException("Padding: "+paddingScheme+" can not be verified for use. Use Pad instead.");

			}

		} else { 

			// ECB path: as in the CBC branch, a null scheme counts as no padding, and only
			// "NoPadding" is accepted by name.
			if ( paddingScheme != null && !paddingScheme.equalsIgnoreCase("NoPadding") ) {

				if (debug != null) {
					debug.exception(16384L, className, "engineSetPadding",
						new NoSuchPaddingException("No padding implemented for ECB mode"));
					debug.exit(16384L, className, "engineSetPadding");
				}

				throw new NoSuchPaddingException("No padding implemented for ECB mode");

			}

		}

		if (debug != null)
			debug.exit(16384L, className, "engineSetPadding");

	}

	/**
	 * Fixed at 8 bytes whatever the mode or padding.
	 */
	protected int engineGetBlockSize() {
		if (debug != null) {
			debug.entry(16384L, className, "engineGetBlockSize");
			debug.exit(16384L, className, "engineGetBlockSize");
		}
		return DES_BLOCK_SIZE;
	}
	/**
	 * Always throws UnsupportedOperationException instead of giving a size, so callers must use
	 * the update and final forms that return a new array rather than sizing buffers from
	 * Cipher.getOutputSize.
	 */
	protected int engineGetOutputSize(int inputLen) {
		if (debug != null) {
			debug.entry(16384L, className, "engineGetOutputSize");
			debug.exception(16384L, className, "engineGetOutputSize",
				new UnsupportedOperationException("This size can not be guaranteed."));
			debug.exit(16384L, className, "engineGetOutputSize");
		}
		throw new UnsupportedOperationException(
			"This size can not be guaranteed.");
	}
	/**
	 * ECB has no IV, so null is returned there; in CBC the result is whatever the last init stored
	 * in iv, or null if no init has set it.
	 */
	protected byte[] engineGetIV() {

		if (debug != null) {
			debug.entry(16384L, className, "engineGetIV");
			debug.exit(16384L, className, "engineGetIV");
		}

		if ( cipherMode == ECB_MODE )
			return null;

		return iv;

	}

	/**
	 * Packages the current IV as DES AlgorithmParameters from this provider so a decrypting peer
	 * can be initialised with it; ECB returns null before any lookup. Lookup and init failures
	 * become RuntimeException because engineGetParameters cannot declare checked exceptions.
	 */
	protected AlgorithmParameters engineGetParameters() {

		if (debug != null)
			debug.entry(16384L, className, "engineGetParameters");

		AlgorithmParameters params = 
			null;

		if ( cipherMode == ECB_MODE )
			return null;

		IvParameterSpec ivSpec = 
        		new IvParameterSpec(iv);

		try {
			params = AlgorithmParameters.getInstance("DES", "IBMPKCS11Impl");
		} catch (NoSuchAlgorithmException nsae) {

			if (debug != null) {
				debug.exception(16384L, className, "engineGetParameters",
					new RuntimeException("IBMPKCS11Impl called, but not configured"));
				debug.exit(16384L, className, "engineGetParameters");
			}

			throw new RuntimeException(
				"IBMPKCS11Impl called, but not configured");

		} catch (NoSuchProviderException nspe) {

			if (debug != null) {
				debug.exception(16384L, className, "engineGetParameters",
					new RuntimeException("IBMPKCS11Impl called, but not configured"));
				debug.exit(16384L, className, "engineGetParameters");
			}

			throw new RuntimeException(
				"IBMPKCS11Impl called, but not configured");

		}
		
        	try {
			params.init(ivSpec);
		} catch (InvalidParameterSpecException ipse) {

			if (debug != null) {
				debug.exception(16384L, className, "engineGetParameters",
					new RuntimeException("IvParameterSpec not supported"));
				debug.exit(16384L, className, "engineGetParameters");
			}

			throw new RuntimeException(
				"IvParameterSpec not supported");

		}

		if (debug != null)
                        debug.exit(16384L, className, "engineGetParameters");

		return params;

	}

	/**
	 * Init without parameters. CBC decryption and unwrapping are refused because this form offers
	 * no way to pass an IV; an overload that takes parameters is needed. CBC encryption draws a
	 * fresh random 8-byte IV, which can be read afterwards through engineGetIV or
	 * engineGetParameters.
	 */
	protected void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
		if (debug != null) {
			Object[] parms = {new Integer(opmode), key, random};
        		debug.entry(16384L, className, "engineInit", 
				parms);
		}

		// The caller's generator wins; otherwise the instance's own random field is used.
		java.security.SecureRandom rnd = (random == null)?this.random:random;

		// Checked before the key, so a CBC decrypt fails here even if the key is also bad.
		// InvalidKeyException is used because this overload declares no
		// InvalidAlgorithmParameterException.
		if ( ( (opmode == Cipher.DECRYPT_MODE) 
               		|| (opmode == Cipher.UNWRAP_MODE) ) && ( cipherMode != ECB_MODE ) ) {

			if (debug != null) {
	                        debug.exception(16384L, className, "engineInit",
					new InvalidKeyException("Parameters missing"));
	                        debug.exit(16384L, className, "engineInit");

			}

			throw new InvalidKeyException("Parameters missing");

		}

		if ( (key == null) ) {

			if (debug != null) {
	                        debug.exception(16384L, className, "engineInit",
					new InvalidKeyException("No key given"));
	                        debug.exit(16384L, className, "engineInit");

			}

			throw new InvalidKeyException("No key given");

		}


		// Accepted keys are any DESKey, or any SecretKey whose algorithm is "DES" and
		// whose format is "RAW", both compared case-insensitively.
		if (!(key instanceof DESKey) && 
		    (!(key instanceof SecretKey) || 
		     !((SecretKey)key).getAlgorithm().equalsIgnoreCase("DES") || 
              	     !((SecretKey)key).getFormat().equalsIgnoreCase("RAW")) ) {

			if (debug != null) {
	                        debug.exception(16384L, className, "engineInit",
					new InvalidKeyException("Key given is not a DES key."));
	                        debug.exit(16384L, className, "engineInit");
			}

			throw new InvalidKeyException("Key given is not a DES key.");

		}

		DESKey dkey;
		// Any key passing the DES/RAW test, even one that is already a DESKey, is run through this
		// provider's DES SecretKeyFactory; keys accepted only as DESKey are cast directly. Any
		// failure during conversion, including the factory returning a non-DESKey, becomes
		// InvalidKeyException with the cause's message.
		if ( (key instanceof SecretKey) &&
 		     ((SecretKey)key).getAlgorithm().equalsIgnoreCase("DES") && 
 		    ((SecretKey)key).getFormat().equalsIgnoreCase("RAW"))  {

			try {
				SecretKeyFactory kf = SecretKeyFactory.getInstance("DES", "IBMPKCS11Impl");
				dkey = (DESKey)kf.translateKey((SecretKey)key);
			} catch (Exception e) {
				
				if (debug != null) {
					debug.exception(16384L, className, "engineInit",
						new InvalidKeyException("Cannot convert key: "+key+" with reason: "+e.getMessage()));
					debug.exit(16384L, className, "engineInit");
				}
		
				throw new InvalidKeyException("Cannot convert key: "+key+" with reason: "+e.getMessage());
			}

		} else {
			dkey = (DESKey) key;
		}

		// The IV is drawn only in CBC; in ECB iv keeps whatever value it already had.
		if (cipherMode == CBC_MODE) {
			iv = new byte[DES_BLOCK_SIZE];
			rnd.nextBytes(iv);
		}

                // A new PKCS11Cipher is made on every init from the current mechanism, so mode or
                // padding changes made after an init only take effect at the next init.
                cipher = new PKCS11Cipher(mechanism);

                // Hands over the token object behind the DES key, the IV and the 8-byte block
                // size.
                cipher.engineInit(opmode, dkey.getObject(), iv, DES_BLOCK_SIZE);

		if (debug != null)
			debug.exit(16384L, className, "engineInit");

        }

	/**
	 * Init with an explicit spec. A null spec is allowed for encryption and in ECB, but CBC
	 * decryption or unwrapping without one throws InvalidAlgorithmParameterException. In ECB the
	 * spec is never examined.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {

		if (debug != null) {
			Object[] parms = {new Integer(opmode), key, params, random};
        		debug.entry(16384L, className, "engineInit", 
				parms);
		}

                if ( ( (opmode == Cipher.DECRYPT_MODE) 
                     ||(opmode == Cipher.UNWRAP_MODE) ) && ( cipherMode != ECB_MODE ) 
		      && params == null) {

			if (debug != null) {
	                        debug.exception(16384L, className, "engineInit",
					new InvalidAlgorithmParameterException("Parameters missing"));
	                        debug.exit(16384L, className, "engineInit");
			}

			throw new InvalidAlgorithmParameterException("Parameters missing");

		}

		if ( (key == null) ) {

			if (debug != null) {
	                        debug.exception(16384L, className, "engineInit",
					new InvalidKeyException("No key given"));
	                        debug.exit(16384L, className, "engineInit");
			}

			throw new InvalidKeyException("No key given");
		}

		// Same key acceptance rules and factory conversion as the parameterless overload.
		if (!(key instanceof DESKey) && 
		    (!(key instanceof SecretKey) || 
		     !((SecretKey)key).getAlgorithm().equalsIgnoreCase("DES") || 
              	     !((SecretKey)key).getFormat().equalsIgnoreCase("RAW")) ) {

			if (debug != null) {
	                        debug.exception(16384L, className, "engineInit",
					new InvalidKeyException("Key given is not a DES key."));
	                        debug.exit(16384L, className, "engineInit");
			}

			throw new InvalidKeyException("Key given is not a DES key.");

		}

		DESKey dkey;
		if ( (key instanceof SecretKey) &&
 		     ((SecretKey)key).getAlgorithm().equalsIgnoreCase("DES") && 
 		    ((SecretKey)key).getFormat().equalsIgnoreCase("RAW"))  {

			try {
				SecretKeyFactory kf = SecretKeyFactory.getInstance("DES", "IBMPKCS11Impl");
				dkey = (DESKey)kf.translateKey((SecretKey)key);
			} catch (Exception e) {

				if (debug != null) {
					debug.exception(16384L, className, "engineInit",
						new InvalidKeyException("Cannot convert key: "+key+" with reason: "+e.getMessage()));
					debug.exit(16384L, className, "engineInit");
				}

				throw new InvalidKeyException("Cannot convert key: "+key+" with reason: "+e.getMessage());

			}

		} else {

			dkey = (DESKey) key;

		}
		
		// In CBC, a spec supplies the IV; with no spec but a SecureRandom a fresh IV is drawn;
		// with neither, iv keeps its value from any earlier init.
		if (cipherMode == CBC_MODE) { 

			if ( params != null ) {

				if (!(params instanceof IvParameterSpec)) {

					if (debug != null) {
						debug.exception(16384L, className, "engineInit",
							new InvalidAlgorithmParameterException("Wrong parameter type: IV expected"));
						debug.exit(16384L, className, "engineInit");
					}

					throw new InvalidAlgorithmParameterException("Wrong parameter type: IV expected");
				}


                		// The IV is taken from the spec as it is and passed with the block size to
                		// PKCS11Cipher.
                		iv = ((IvParameterSpec)params).getIV();

			} else if (random != null) {

				// Only the caller's generator is used here, never the instance's random field.
				iv = new byte[DES_BLOCK_SIZE]; 
				random.nextBytes(iv);
			}
		}

                cipher = new PKCS11Cipher(mechanism);

                cipher.engineInit(opmode, dkey.getObject(), iv, DES_BLOCK_SIZE);

		if (debug != null)
			debug.exit(16384L, className, "engineInit");

        }

	/**
	 * Adapts AlgorithmParameters to the spec overload. The parameters must yield an
	 * IvParameterSpec, else InvalidAlgorithmParameterException; null parameters pass a null spec,
	 * so every mode and IV rule of that overload applies.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null) {
			Object[] parms = {new Integer(opmode), key, params, random};
        		debug.entry(16384L, className, "engineInit", 
				parms);
		}

		IvParameterSpec ivSpec = null;

		if (params != null) {
			try {
				ivSpec =
					params.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException ipse) {

				if (debug != null) {
					debug.exception(16384L, className, "engineInit",
						new InvalidAlgorithmParameterException("Wrong parameter type: IV expected"));
					debug.exit(16384L, className, "engineInit");
				}

				throw new 
					InvalidAlgorithmParameterException("Wrong parameter type: IV expected");
			}
		}
		engineInit(opmode, key, ivSpec, random);

		if (debug != null)
                        debug.exit(16384L, className, "engineInit");

	}

	/**
	 * Forwards to the PKCS11Cipher created by the last engineInit; this and the other update and
	 * final methods keep no state of their own and need an earlier engineInit to create cipher.
	 */
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {

		if (debug != null) {
			Object[] parms = {input, new Integer(inputOffset), new Integer(inputLen)};
        		debug.entry(16384L, className, "engineUpdate", 
				parms);
			debug.exit(16384L, className, "engineUpdate");
		}

		return cipher.engineUpdate(input, inputOffset, inputLen); 
	}

	/**
	 * Same as the array-returning update, but writes into the caller's buffer from outputOffset
	 * and returns the count PKCS11Cipher reports.
	 */
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {

		if (debug != null) {
			Object[] parms = {input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)};
        		debug.entry(16384L, className, "engineUpdate", 
				parms);
			debug.exit(16384L, className, "engineUpdate");
		}

		return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset); 
	}

	/**
	 * Finishes the operation; nothing in this method throws the declared exceptions itself, so any
	 * that arise come from PKCS11Cipher.
	 */
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {

		if (debug != null) {
			Object[] parms = {input, new Integer(inputOffset), new Integer(inputLen)};
        		debug.entry(16384L, className, "engineDoFinal", 
				parms);
			debug.exit(16384L, className, "engineDoFinal");
		}

		return cipher.engineDoFinal(input, inputOffset, inputLen); 
	}

	/**
	 * Buffer-writing form of the final step, again a direct pass-through to PKCS11Cipher.
	 */
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {

		if (debug != null) {
			Object[] parms = {input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)};
        		debug.entry(16384L, className, "engineDoFinal", 
				parms);
			debug.exit(16384L, className, "engineDoFinal");
		}

		return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset); 
	}

	/**
	 * Reports 56 bits for every key that passes the same DES/RAW test as init, without looking at
	 * the key material; other keys throw InvalidKeyException.
	 */
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		if (debug != null)
			debug.entry(16384L, className, "engineGetKeySize",
				key);

		if (!(key instanceof DESKey) && (!(key instanceof SecretKey) || 
		    !((SecretKey)key).getAlgorithm().equalsIgnoreCase("DES") || 
              	    !((SecretKey)key).getFormat().equalsIgnoreCase("RAW")) ) {

			if (debug != null) {
				debug.exit(16384L, className, "engineGetKeySize",
					new InvalidKeyException("Wrong key passed in."));
				debug.exit(16384L, className, "engineGetKeySize");

			}

			throw new InvalidKeyException("Wrong key passed in.");

		}

		if (debug != null)
			debug.exit(16384L, className, "engineGetKeySize");

		return 56;

	}

   	/**
   	 * Wraps another key with the initialised DES cipher. The key must be a PKCS11Key, because its
   	 * token object is what gets wrapped; any other Key fails the cast with ClassCastException.
   	 */
   	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        	if (debug != null) {
            		debug.entry(16384L, className, "engineWrap", 
				key);
            		debug.exit(16384L, className, "engineWrap");
        	}
        	// The length passed on is the object's size plus 7, so a size of 16 gives 23.
        	int len = ((PKCS11Key)key).getObject().size()+7;

		return cipher.engineWrap(((PKCS11Key)key).getObject(), len);
    	}

	/**
	 * Unwraps bytes into a new token object and then into a Java key of the requested kind. For
	 * each kind, ConstructKeys returns a pair: index 0 holds attribute type codes and index 1
	 * their values. Both go with the wrapped bytes to PKCS11Cipher.
	 */
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, 
			int wrappedKeyType) 
			throws InvalidKeyException, NoSuchAlgorithmException {
		if (debug != null) {
			Object[] parms = {wrappedKey, wrappedKeyAlgorithm, 
				new Integer(wrappedKeyType)};
		        debug.entry(16384L, className, "engineUnwrap",
		                parms);
		}
		Key result = null;
		int[] attrTypes = null;
		Object[] attrValues = null;
		Object[] attrs = new Object[2];
		PKCS11Object objKey = null;
		// A wrappedKeyType other than public, private or secret matches no case, so result stays
		// null and null is returned.
		switch (wrappedKeyType) {
			case Cipher.PUBLIC_KEY:
			attrs = ConstructKeys.constructPublicKeyAttrs(
				wrappedKeyAlgorithm);
			attrTypes = (int[])attrs[0];
			attrValues = (Object[])attrs[1];
			objKey = cipher.engineUnwrap(wrappedKey,
				attrTypes, attrValues);
			result = ConstructKeys.constructPublicKey(objKey,
				wrappedKeyAlgorithm);
			break;
			case Cipher.PRIVATE_KEY:
			attrs = ConstructKeys.constructPrivateKeyAttrs(
				wrappedKeyAlgorithm);
			attrTypes = (int[])attrs[0];
			attrValues = (Object[])attrs[1];
			objKey = cipher.engineUnwrap(wrappedKey,
				attrTypes, attrValues);
			result = ConstructKeys.constructPrivateKey(objKey,
				wrappedKeyAlgorithm);
			break;
			case Cipher.SECRET_KEY:
			attrs = ConstructKeys.constructSecretKeyAttrs(
				wrappedKeyAlgorithm);
			attrTypes = (int[])attrs[0];
			attrValues = (Object[])attrs[1];
			objKey = cipher.engineUnwrap(wrappedKey,
				attrTypes, attrValues);
			result = ConstructKeys.constructSecretKey(objKey,
				wrappedKeyAlgorithm);
			break;
		}
		if (debug != null) {
		    debug.exit(16384L, className, "engineUnwrap");
		}
		return result;
	}
}
