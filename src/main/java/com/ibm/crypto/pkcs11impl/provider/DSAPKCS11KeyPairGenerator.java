package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final public class DSAPKCS11KeyPairGenerator extends KeyPairGeneratorSpi {

	// Private variable definitions
	private int keySize = 512;
	private PKCS11Session session = null;
	private byte[] id = null;
	private byte[] subject = null;
	private String label = null;
	private Boolean isToken = new Boolean(false);
	private Boolean isSensitive = new Boolean(false);
	// extractable is left to the token default when null
	private Boolean extractable = null;
	private DSAParameterSpec dsaparams = null;

	private static Debug debug = Debug.getInstance("pkcs11impl");
	private static String className = "com.ibm.crypto.pkcs11impl.provider.DSAPKCS11KeyPairGenerator";

	public DSAPKCS11KeyPairGenerator() {
		if (debug != null)
			debug.entry(16384L, className,
			"DSAPKCS11KeyPairGenerator");

		// The session is taken from the provider's static field once, at construction. Later
		// changes to that field are not seen by this instance.
		session = IBMPKCS11Impl.session;

		if (debug != null)
			debug.exit(16384L, className,
			"DSAPKCS11KeyPairGenerator");
	} // Constructor

	public void initialize(AlgorithmParameterSpec params, SecureRandom random)
	throws InvalidAlgorithmParameterException {
		if (debug != null)
			debug.entry(16384L, className, "initialize",
			params, random);

		// Only PKCS11DSAKeyPairParameterSpec is accepted. The SecureRandom argument is not used.
		if ((params != null) && (params instanceof PKCS11DSAKeyPairParameterSpec)) {
			PKCS11DSAKeyPairParameterSpec spec = (PKCS11DSAKeyPairParameterSpec) params;
			keySize = spec.getKeySize();
			id = null;
			subject = null;
			if (spec.getKeyID() != null) {
				try {
					// ISO-8859-1 maps each char 0 to 255 to exactly one byte. If that charset is
					// unavailable, the platform default encoding is used instead.
					id = spec.getKeyID().getBytes("8859_1");
				} catch (Exception e) {
					id = spec.getKeyID().getBytes();
				}
			}
			if (spec.getSubject() != null) {
				try {
					subject = spec.getSubject().getBytes("8859_1");
				} catch (Exception e) {
					subject = spec.getSubject().getBytes();
				}
			}
			label = spec.getLabel();
			isSensitive = spec.getSensitive();
			isToken = spec.getToken();
			extractable = spec.getExtractable();

			dsaparams = spec.getParams();
			if (dsaparams == null) {
				// This relies on keySize having been set from the spec above.
				this.generateParameters();
			}
			if (debug != null)
				debug.exit(16384L, className, "initialize");

		} else {
			if (debug != null)
				debug.text(16384L, className, "initialize",
				"PKCS11 DSA KeyPair Parameters must be specified");
			throw new InvalidAlgorithmParameterException(
			"PKCS11 DSA KeyPair Parameters must be specified");
		}

	} // initialize(AlgorithmParameterSpec params, SecureRandom random)

	/**
	 * A bare strength is rejected; callers must pass a PKCS11DSAKeyPairParameterSpec.
	 */
	public void initialize(int strength, SecureRandom random) {
		if (debug != null) {
			debug.entry(16384L, className, "initialize",
			" " + strength, random);
			debug.exit(16384L, className, "initialize");
		}
		throw new UnsupportedOperationException("Parameters must be specified");
	} // initialize(int strength, SecureRandom random)

	public void initialize(int strength) {
		if (debug != null) {
			debug.entry(16384L, className, "initialize",
			" " + strength);
			debug.exit(16384L, className, "initialize");
		}
		throw new UnsupportedOperationException("Parameters must be specified");
	} // initialize(int strength)

	public KeyPair generateKeyPair() {
		if (debug != null) {
			debug.entry(16384L, className, "generateKeyPair");
		}
		PKCS11Object[] objs = null;
		KeyPair pair = null;
		DSAPublicKey pubKey = null;
		DSAPrivateKey privKey = null;
		// Eight slots, one per public attribute set below: token, ID, subject, label, verify,
		// prime, subprime and base. The private template has seven: token, ID, subject, label,
		// sign, sensitive and extractable. For each null optional flag, one slot is taken off here
		// and its attribute is skipped below, so these counts and the conditional writes must
		// change together. For example, with isToken and extractable null the arrays hold 7 and 5
		// entries.
		int sizePubArray = 8; // number of attribute-value pairs in
		// the public key template
		int sizePrivArray = 7; // number of attribute-value pairs in
		// the private key template
		int count = 0; // For indexing attribute-value pair arrays

		// If initialize was never called, the default keySize of 512 picks the built-in 512-bit
		// parameters.
		if (dsaparams == null) {
			// Parameters not specified, so call generateParameters to calculate
			// defaults
			this.generateParameters();
		}
		// Optional attributes are left out of the templates when unset
		if (isSensitive == null)
			sizePrivArray--; // private array only
		if (isToken == null) { // used in both arrays
			sizePrivArray--;
			sizePubArray--;
		}
		if (extractable == null)
			sizePrivArray--; // private array only

		// Initialize Public Attribute and Value arrays
		int[] pubAttrs = new int[sizePubArray];
		Object[] pubValues = new Object[sizePubArray];

		// Set the static values for the public key
		if (isToken != null) {
			pubAttrs[count] = 1; // CKA_TOKEN
			pubValues[count++] = isToken;
		}
		pubAttrs[count] = 258; // CKA_ID
		pubValues[count++] = id;
		pubAttrs[count] = 257; // CKA_SUBJECT
		pubValues[count++] = subject;
		pubAttrs[count] = 3; // CKA_LABEL
		pubValues[count++] = label;
		pubAttrs[count] = 266; // CKA_VERIFY
		pubValues[count++] = Boolean.TRUE;

		// Set the dynamic values for the public key
		pubAttrs[count] = 304; // CKA_PRIME
		pubValues[count++] = dsaparams.getP();
		pubAttrs[count] = 305; // CKA_SUBPRIME
		pubValues[count++] = dsaparams.getQ();
		pubAttrs[count] = 306; // CKA_BASE
		// This is the last public slot, so count is not advanced; it is reset before the private
		// template is filled.
		pubValues[count] = dsaparams.getG();

		// Initialize Private Pair Arrays
		int[] privAttrs = new int[sizePrivArray];
		Object[] privValues = new Object[sizePrivArray];
		count = 0; // reset count
		// Set the static values for the private key
		if (isToken != null) {
			privAttrs[count] = 1; // CKA_TOKEN
			privValues[count++] = isToken;
		}
		privAttrs[count] = 258; // CKA_ID
		privValues[count++] = id;
		privAttrs[count] = 257; // CKA_SUBJECT
		privValues[count++] = subject;
		privAttrs[count] = 3; // CKA_LABEL
		privValues[count++] = label;
		privAttrs[count] = 264; // CKA_SIGN
		privValues[count++] = Boolean.TRUE; // always allow signing
		if (isSensitive != null) {
			privAttrs[count] = 259; // CKA_SENSITIVE
			privValues[count++] = isSensitive;
		}
		if (extractable != null) {
			privAttrs[count] = 354; // CKA_EXTRACTABLE
			// This is the last private slot, so count is not advanced.
			privValues[count] = extractable;
		}

		try {
			// mechanism 16 is CKM_DSA_KEY_PAIR_GEN
			objs = session
			.generateKeyPair(16, null,
			pubAttrs, pubValues, privAttrs, privValues);
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(16384L, className,
				"generateKeyPair_1", e);
			}
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new RuntimeException(e.getMessage());
		}
		// The token may return the two objects in either order. Indexes 0 and 1 are only
		// meaningful after this call.
		PKCS11Object[] returnobjs = orderObjects(objs);
		PKCS11Object pubObj = returnobjs[0];
		PKCS11Object privObj = returnobjs[1];
		// Any failure while reading attributes back is caught below and ends in ProviderException.
		// new BigInteger(1, ...) reads the value bytes as an unsigned
		// big-endian magnitude.
		try {
			// Read the prime, subprime, base and value back from the token
			pubKey = new DSAPublicKey(pubObj, id, subject, label, isToken,
			(BigInteger) getValue(pubObj, 304),
			(BigInteger) getValue(pubObj, 305),
			(BigInteger) getValue(pubObj, 306),
			new BigInteger(1, (byte[]) getValue(pubObj,
			17)));
			// Only set the private key value if it is not sensitive

			if (Boolean.TRUE.equals(isSensitive)) {
				privKey = new DSAPrivateKey(privObj, label, id, subject,
				isToken, isSensitive, extractable);
			} else {
				// If the token will not release the private attributes, fall back to a key built
				// without them.
				try {
					privKey = new DSAPrivateKey(privObj, label, id, subject,
					isToken, isSensitive, extractable,
					(BigInteger) getValue(privObj,
					304),
					(BigInteger) getValue(privObj,
					305),
					(BigInteger) getValue(privObj,
					306),
					new BigInteger(1, (byte[]) getValue(privObj,
					17)));
				} catch (Exception ex) {
					privKey = new DSAPrivateKey(privObj, label, id, subject,
					isToken, isSensitive, extractable);
				}
			}
			pair = new KeyPair(pubKey, privKey);
		} catch (Exception e) {
			if (debug != null)
				debug.exception(16384L, className,
				"generateKeyPair_2", e);
			throw new java.security.ProviderException("Cannot build the key pair: " + e, e);
		}
		if (debug != null)
			debug.exit(16384L, className, "generateKeyPair");

		return pair;
	} // generateKeyPair()

	private void generateParameters() {
		if (debug != null)
			debug.entry(16384L, className, "generateParameters");
		// 512, 768 and 1024 use precomputed p, q and g, so no generation cost is paid. Any other
		// size is generated through the IBMPKCS11Impl provider, which decides whether that size is
		// accepted.
		switch (keySize) {

		case 512: {
			dsaparams = new DSAParameterSpec(DSAParameterGenerator.p_512,
			DSAParameterGenerator.q_512, DSAParameterGenerator.g_512);
			if (debug != null)
				debug.exit(16384L, className,
				"generateParameters", dsaparams);
			return;
		}
		case 768: {
			dsaparams = new DSAParameterSpec(DSAParameterGenerator.p_768,
			DSAParameterGenerator.q_768, DSAParameterGenerator.g_768);
			if (debug != null)
				debug.exit(16384L, className,
				"generateParameters", dsaparams);
			return;
		}
		case 1024: {
			dsaparams = new DSAParameterSpec(DSAParameterGenerator.p_1024,
			DSAParameterGenerator.q_1024, DSAParameterGenerator.g_1024);
			if (debug != null)
				debug.exit(16384L, className,
				"generateParameters", dsaparams);
			return;

		}
		default: {
			AlgorithmParameterGenerator gen = null;
			SecureRandom rnd = null;

			try {
				gen = AlgorithmParameterGenerator.getInstance("DSA",
				"IBMPKCS11Impl");

				rnd = SecureRandom.getInstance("IBMSecureRandom",
				"IBMPKCS11Impl");
			} catch (NoSuchAlgorithmException e) {
				if (debug != null)
					debug.exception(16384L, className,
					"generateParameters_1", e);
				throw new RuntimeException(e.getMessage());
			} catch (NoSuchProviderException e) {
				if (debug != null)
					debug.exception(16384L, className,
					"generateParameters_2", e);
				throw new RuntimeException(e.getMessage());
			}
			// The provider's own random source is used here, not one supplied by the caller.
			gen.init(keySize, rnd);
			AlgorithmParameters algParams = gen.generateParameters();
			try {
				dsaparams = algParams
				.getParameterSpec(DSAParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				if (debug != null)
					debug.exception(16384L, className,
					"generateParameters_3", e);
				// should never happen
				throw new Error();
			}
			if (debug != null)
				debug.exit(16384L, className,
				"generateParameters");
			return;
		}
		} // switch (keySize) : end of switch statement
	} // private void generateParameters()

	/**
	 * Orders the two objects returned by the PKCS11 token so that the public
	 * key object comes first and the private key object second.
	 * 
	 * @param objs the key objects returned by the token
	 * @return the same array, public key first
	 */
	private PKCS11Object[] orderObjects(PKCS11Object[] objs) {
		// Both objects are classified by their class attribute. Anything other than one public and
		// one private key is rejected.
		if (debug != null)
			debug.entry(16384L, className, "orderObjects");
		// attribute 0 is CKA_CLASS
		Integer objsType0 = (Integer) getValue(objs[0],
		0);
		Integer objsType1 = (Integer) getValue(objs[1],
		0);
		PKCS11Object privObj = null;
		PKCS11Object pubObj = null;
		if (objsType0.equals(PKCS11Object.PUBLIC_KEY)
		&& objsType1.equals(PKCS11Object.PRIVATE_KEY)) {
			pubObj = objs[0];
			privObj = objs[1];
		} else if (objsType0.equals(PKCS11Object.PRIVATE_KEY)
		&& objsType1.equals(PKCS11Object.PUBLIC_KEY)) {
			pubObj = objs[1];
			privObj = objs[0];
		} else {
			// token must have returned invalid objects, throw exception
			if (debug != null)
				debug.text(16384L, className, "orderObjects",
				"Token returns invalid objects");
			throw new RuntimeException("Token returns invalid objects");
		}
		// The caller's array is reordered in place and returned.
		objs[0] = pubObj;
		objs[1] = privObj;
		if (debug != null)
			debug.exit(16384L, className, "orderObjects");
		return objs;
	} // orderObjects()

	/**
	 * Returns null if the attribute cannot be read, for example when the token refuses it.
	 */
	private Object getValue(PKCS11Object pkcs11obj, int attr) {
		if (debug != null)
			debug.entry(16384L, className, "getValue",
			pkcs11obj, new Integer(attr));
		Object rtn;
		try {
			rtn = pkcs11obj.getAttributeValue(attr);
		} catch (Exception e) {
			if (debug != null)
				debug.text(16384L, className, "getValue", e
				.getMessage());
			rtn = null;
		}
		if (debug != null)
			debug.exit(16384L, className, "getValue");
		return rtn;
	}

}
