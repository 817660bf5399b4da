package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Date;

/**
 * This is the DSA Public Key implementation of PKCS#11 in the provider package
 * of the IBM PKCS#11 Implementation.
 */
public final class DSAPublicKey
    extends X509Key
    implements PKCS11DSAPublicKey, Serializable
{
    /**
     * Token object backing this key; every attribute field below is read from it, and a failed
     * read leaves that field null.
     */
    private PKCS11Object		object			= null;

    /*
     * Unique serialization version identifier. If the fields of this class are
     * modified, this number must be changed.
     */
    static final long serialVersionUID = 4996119436080850303L;

    // private object attributes
    private Boolean			isToken			= null;
    private Boolean			isPrivate		= null;
    private String			label			= null;
    private Boolean			isModifiable	= null;
    /**
     * Fixed to DSA and never reassigned, so toString can call keyType.toString() without a null
     * check.
     */
    private Integer			keyType			= PKCS11Object.DSA;
    private byte[]			ID				= null;
    private Date			startDate		= null;
    private Date			endDate			= null;
    private Boolean			isDerive		= null;
    private Boolean			isLocal			= null;
    private byte[]			subject			= null;

    // private PKCS11DSAPublicKey attributes
    private Boolean			isEncrypt		= null;
    private Boolean			isVerify		= null;
    private Boolean			isVerifyRecover	= null;
    private Boolean			isWrap			= null;
    /**
     * DSA domain parameters p, q and g, and the public value y; getParams and getY return the same
     * numbers.
     */
    private BigInteger	prime		= null;
    private BigInteger	subprime		= null;
    private BigInteger	base		= null;
    private BigInteger	value		= null;

    // debug parameters.
    private static Debug	debug = Debug.getInstance("pkcs11impl");
    private static String	className = "com.ibm.crypto.pkcs11impl.provider.DSAPublicKey";

    /**
     * This is the PKCS#11 specific form for creating a key. This constructor
     * should be used by users of this PKCS#11 implementation.
     *
     * @param o
     *            a PKCS11Object parameter with the CKA_CLASS and CKA_KEY_TYPE
     *            attributes set to appropriate values.
     * @param _ID
     *            a byte array holding the ID attribute to set on the object.
     * @param _subject
     *            a byte array holding the subject attribute.
     * @param _label
     *            a String representing the label of the object.
     * @param _token
     *            a Boolean representing if the object is to persist on the
     *            token.
     * @param _prime
     *            a BigInteger representing the prime attribute.
     * @param _subprime
     *            a BigInteger representing the subprime attribute.
     * @param _base
     *            a BigInteger representing the base attribute.
     * @param _value
     *            a BigInteger representing the value attribute.
     * 
     * @exception InvalidKeyException
     */
    public DSAPublicKey(PKCS11Object		o,
			byte[]			_ID,
			byte[]			_subject,
			String			_label,
			Boolean			_token,
			BigInteger	_prime, 
			BigInteger	_subprime,
			BigInteger	_base,
			BigInteger	_value)
			throws InvalidKeyException
    {
	this(o,_ID,_subject,_label,_token);

	// Each value is rebuilt from its own bytes so this key holds its own instances; a null
	// argument leaves the field null.
	if(_prime != null) 
	    prime = new BigInteger(_prime.toByteArray());
	if(_subprime != null) 
	    subprime = new BigInteger(_subprime.toByteArray());
	if(_base != null) 
	    base = new BigInteger(_base.toByteArray());
	if(_value != null) 
	    value = new BigInteger(_value.toByteArray());

	// algid is built from the arguments as given, but the X.509 encoding is produced only when a
	// public value is given; otherwise key stays unset.
	algid = new AlgIdDSA(_prime,_subprime,_base);
	if (value != null) {
	    try {
		//DERize the Public Key, aka BigInteger value
		key = new DerValue(	DerValue.tag_Integer,
					value.toByteArray() ).toByteArray();

		// Called only after both algid and key have been assigned.
		encode();

	    } catch (IOException ce) {
		throw new InvalidKeyException("could not DER encode y: "
				      + ce.getMessage());
	    }
	}
    }

    DSAPublicKey(PKCS11Object	o,
		 byte[]		_ID,
		 byte[]		_subject,
		 String		_label,
		 Boolean	_token)
		 throws InvalidKeyException
    {
	object = o;

	// An explicit argument wins; a null argument falls back to reading the attribute from the
	// object.
	if (_label != null) {
	    label = _label;
	} else {
	    label = (String) getAttrValue(object, 3); // CKA_LABEL
	}

	if (_ID != null) {
	    // Copied so later changes to the caller's array do not reach this key.
	    ID = new byte[_ID.length];
	    System.arraycopy(_ID, 0, ID, 0, _ID.length);
	} else {
	    ID = (byte[]) getAttrValue(object, 258); // CKA_ID
	}

	if (_subject != null) {
	    subject = new byte[_subject.length];
	    System.arraycopy(_subject, 0, subject, 0, _subject.length);
	} else {
	    subject = (byte[]) getAttrValue(object, 257); // CKA_SUBJECT
	}

	if (_token != null) {
	    // A fresh Boolean so the caller's instance is not kept.
	    isToken = new Boolean(_token.booleanValue());
	} else {
	    isToken = (Boolean) getAttrValue(object, 1); // CKA_TOKEN
	}

	// These attributes have no parameter and are always read from the object; any that cannot be
	// read stay null.
	isPrivate = (Boolean)
	    getAttrValue(object, 2); // CKA_PRIVATE
	isModifiable = (Boolean)
	    getAttrValue(object, 368); // CKA_MODIFIABLE
	startDate = (Date)
	    getAttrValue(object, 272); // CKA_START_DATE
	endDate = (Date)
	    getAttrValue(object, 273); // CKA_END_DATE
	isDerive = (Boolean)
	    getAttrValue(object, 268); // CKA_DERIVE
	isLocal = (Boolean)
	    getAttrValue(object, 355); // CKA_LOCAL

	isEncrypt = (Boolean)
	    getAttrValue(object, 260); // CKA_ENCRYPT
	isVerifyRecover = (Boolean)
	    getAttrValue(object, 267); // CKA_VERIFY_RECOVER
	isVerify = (Boolean)
	    getAttrValue(object, 266); // CKA_VERIFY
	isWrap = (Boolean)
	    getAttrValue(object, 262); // CKA_WRAP
    }


    /**
     * Given the X.509 encoded form of a public key, this constructs a new DSA
     * public key and creates the matching PKCS#11 object.
     *
     * @exception InvalidKeyException
	 */
    DSAPublicKey(byte[] encoded) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(16384L, className, "DSAPublicKey", encoded);
		}

		// Set algid and key from raw encoded data.
		decode(encoded);

		// Create parameters object from algid and record parameters
		try {
			// p, q and g come either straight from algid when it implements DSAParams, or from its
			// AlgorithmParameters converted to a DSAParameterSpec; if neither works, an
			// InvalidKeyException is thrown.
			if (algid instanceof DSAParams) {
				if (debug != null)
				debug.exit(16384L, className, "DSAPublicKey", algid);

				DSAParams params = (DSAParams) algid;
				prime = params.getP();
				subprime = params.getQ();
				base = params.getG();
			} else {
				AlgorithmParameters algParams = algid.getAlgParameters();
				if (algParams == null) {
					if (debug != null)
					debug.exit(16384L, className, "DSAPublicKey", null);

					throw new InvalidKeyException("A key could not be create from encoding");
				}
				// The class is looked up once and cached in dsaParameterSpecClass; a concurrent
				// first use only repeats the lookup and gets the same class.
				DSAParameterSpec paramSpec = (DSAParameterSpec)
				algParams.getParameterSpec(
				dsaParameterSpecClass == null
					? (dsaParameterSpecClass
					= classForName("java.security.spec.DSAParameterSpec"))
					: dsaParameterSpecClass);
				if (debug != null)
				debug.exit(16384L, className, "DSAPublicKey", paramSpec);

				prime = paramSpec.getP();
				subprime = paramSpec.getQ();
				base = paramSpec.getG();
			}
		} catch (InvalidParameterSpecException e) {
			if (debug != null) {
				debug.exception(16384L, className, "DSAPublicKey", e);
				debug.exit(16384L, className, "DSAPublicKey", null);
			}
			throw new InvalidKeyException(e.getMessage());
		}

		// The encoding carries no label, so one is generated for the new object.
		label = genLabel();

		// CKA_CLASS, CKA_KEY_TYPE, CKA_LABEL, CKA_TOKEN, CKA_VERIFY,
		// CKA_PRIME, CKA_SUBPRIME, CKA_BASE, CKA_VALUE
		int attrTypes[] = {0, 256,
				   3, 1, 266, 
				   304, 305, 306,
				   17};

		// Values pair with attrTypes by index, so both arrays must change together. CKA_TOKEN
		// false makes this a session object, CKA_VERIFY true allows verification, and value must
		// be non-null by this point.
		Object attrValues[] = {PKCS11Object.PUBLIC_KEY, PKCS11Object.DSA,
				   label, Boolean.FALSE, Boolean.TRUE, 
				   prime, subprime, base, value.toByteArray()};

		PKCS11Session session = IBMPKCS11Impl.session;
		// Created on the provider's shared session.
		object = session.createObject(attrTypes, attrValues);

		// Read back from the created object because the template does not set these; a failed read
		// leaves the field null. The generated label is kept as is and not read back.
		ID = (byte[]) getAttrValue(object, 258); // CKA_ID
		subject = (byte[]) getAttrValue(object, 257); // CKA_SUBJECT
		isToken = (Boolean) getAttrValue(object, 1); // CKA_TOKEN
		isPrivate = (Boolean) getAttrValue(object, 2); // CKA_PRIVATE
		isModifiable = (Boolean) getAttrValue(object, 368); // CKA_MODIFIABLE
		startDate = (Date) getAttrValue(object, 272); // CKA_START_DATE
		endDate = (Date) getAttrValue(object, 273); // CKA_END_DATE
		isDerive = (Boolean) getAttrValue(object, 268); // CKA_DERIVE
		isLocal = (Boolean) getAttrValue(object, 355); // CKA_LOCAL
		isEncrypt = (Boolean) getAttrValue(object, 260); // CKA_ENCRYPT
		isVerifyRecover = (Boolean) getAttrValue(object, 267); // CKA_VERIFY_RECOVER
		isVerify = (Boolean) getAttrValue(object, 266); // CKA_VERIFY
		isWrap = (Boolean) getAttrValue(object, 262); // CKA_WRAP

		if (debug != null) {
			debug.exit(16384L, className, "DSAPublicKey");
		}
    }

    /**
     * Parses the DER encoded DSA public value y from the key bits.
     *
     * @exception InvalidKeyException
     */
    protected void parseKeyBits() throws InvalidKeyException {

	if (debug != null) debug.entry(16384L, className, "parseKeyBits");

	try {
	    // key holds y as a single DER INTEGER, the same form the public constructor writes.
	    DerInputStream in = new DerInputStream(key);
	    value = in.getInteger();
	} catch (IOException e) {
	    if (debug != null) {
		debug.text(16384L, className, "parseKeyBits",
				   "Invalid key value");
	    }	    
	    throw new InvalidKeyException("Invalid key value\n"
					  + e.getMessage());
	}

	if (debug != null) debug.exit(16384L, className, "parseKeyBits");
    }

    //
    // PKCS11PublicKey INTERFACE METHOD IMPLEMENTATION
    //
    //
    /**
     * This method returns the PKCS#11 object that represents this key.
     *
     * @return the PKCS11Object assoiated with this PKCS#11 key.
     */
    public PKCS11Object getObject(){
	return object;
    }

    /**
     * This method returns the PKCS#11 attribute of CKA_TOKEN, which is a
     * boolean value indicating whether or not the key is a token object.
     *
     * @return a Boolean, which is the value of CKA_TOKEN.
     */
    public Boolean getToken() {
	// Returns a copy, or null when neither the caller nor the token supplied CKA_TOKEN.
	return isToken == null ? null : new Boolean(isToken.booleanValue());
    }

    /**
     * This method returns the PKCS#11 attribute of CKA_PRIVATE, which is a
     * boolean value indicating whether or not the key is a private object.
     *
     * @return a Boolean, which is the value of CKA_PRIVATE.
     */
    public Boolean getPrivate() {
	return isPrivate == null ? null : new Boolean(isPrivate.booleanValue());
    }

    /**
     * This method returns the PKCS#11 attribute of CKA_LABEL, which is a
     * String that identifies the key.
     *
     * @return a String, which is the value of CKA_LABEL.
     */
    public String getLabel() {
	return label;
    }

    /**
     * This method returns the PKCS#11 attribute of CKA_MODIFIABLE, which is a
     * boolean value indicating whether or not the key can be modified.
     *
     * @return a Boolean, which is the value of CKA_MODIFIABLE.
     */
    public Boolean getModifiable() {
	return isModifiable == null ? null : new Boolean(isModifiable.booleanValue());
    }

    /**
     * This method returns the PKCS#11 attribute of CKA_KEY_TYPE, which is an
     * Integer that identifies the keyType of the key.
     *
     * @return an Integer, which is the value of CKA_KEY_TYPE.
     */
    public Integer getKeyType() {
	return keyType;
    }

    /**
     * This method returns the PKCS#11 attribute of CKA_ID, which is a byte
     * array that identifies the key.
     *
     * @return a byte[], which is the value of CKA_ID.
     */
    public byte[] getID() {
	// Returns a copy so callers cannot alter the stored ID.
	return ID == null ? null : ID.clone();
    }

    /**
     * This method returns the PKCS#11 attribute of CKA_START_DATE, which is a
     * Date object representing the start date for the key.
     *
     * @return a Date, which is the value of CKA_START_DATE.
     */
    public Date getStartDate() {
	// A missing date stays null; otherwise a copy is returned because Date is mutable.
	if (startDate == null) return null;
	return (Date) startDate.clone();
    }

    /**
     * This method returns the PKCS#11 attribute of CKA_END_DATE, which is a
     * Date object representing the end date for the key.
     *
     * @return a Date, which is the value of CKA_END_DATE.
     */
    public Date getEndDate() {
	if (endDate == null) return null;
	return (Date) endDate.clone();
    }

    /**
     * This method returns the PKCS#11 attribute of CKA_DERIVE, which is a
     * boolean value indicating whether or not the key supports key derivation.
     *
     * @return a Boolean, which is the value of CKA_DERIVE.
     */
    public Boolean getDerive() {
	return isDerive == null ? null : new Boolean(isDerive.booleanValue());
    }

    /**
     * This method returns the PKCS#11 attribute of CKA_LOCAL, which is a
     * boolean value indicating whether or not the key was generated locally.
     *
     * @return a Boolean, which is the value of CKA_LOCAL.
     */
    public Boolean getLocal() {
	return isLocal == null ? null : new Boolean(isLocal.booleanValue());
    }

    /**
     * This method returns the PKCS#11 attribute of CKA_SUBJECT, which is a
     * byte array that identifies the key's subject.
     *
     * @return a byte[], which is the value of CKA_SUBJECT.
     */
    public byte[] getSubject() {
	return subject == null ? null : subject.clone();
    }

    // PUBLIC KEY
    /**
     * This method returns the PKCS#11 attribute of CKA_ENCRYPT, which is a
     * boolean value indicating if the key supports encryption.
     *
     * @return a Boolean, which is the value of CKA_ENCRYPT.
     */
    public Boolean getEncrypt() {
	return isEncrypt == null ? null : new Boolean(isEncrypt.booleanValue());
    }

    /**
     * This method returns the PKCS#11 attribute of CKA_VERIFY, which is a
     * boolean value indicating if the key supports verification where the
     * signature is an appendix to the data.
     *
     * @return a Boolean, which is the value of CKA_VERIFY.
     */
    public Boolean getVerify() {
	return isVerify == null ? null : new Boolean(isVerify.booleanValue());
    }

    /**
     * This method returns the PKCS#11 attribute of CKA_VERIFY_RECOVER, which
     * is a boolean value indicating if the key supports verification where the
     * data is recovered from the signature.
     *
     * @return a Boolean, which is the value of CKA_VERIFY_RECOVER.
     */
    public Boolean getVerifyRecover() {
	return isVerifyRecover == null ? null : new Boolean(isVerifyRecover.booleanValue());
    }

    /**
     * This method returns the PKCS#11 attribute of CKA_WRAP, which is a
     * boolean value indicating if the key supports wrapping.
     *
     * @return a Boolean, which is the value of CKA_WRAP.
     */
    public Boolean getWrap() {
	return isWrap == null ? null : new Boolean(isWrap.booleanValue());
    }

    /**
     * Returns the public prime.
     * @return the prime.
     */
    public BigInteger getPrime() {
        return prime; 
    }

    /**
     * Returns the public subprime.
     * @return the subprime.
     */
    public BigInteger getSubprime() { 
        return subprime; 
    }

    /**
     * Returns the public base.
     * @return the base.
     */
    public BigInteger getBase() { 
        return base; 
    }

    /**
     * Returns the public value.
     * @return the value.
     */
    public BigInteger getValue() { 
	return value;
    }

    /**
     * Returns the public value.
     * @return the value.
     */
    public BigInteger getY() { 
        // y is the public value, so this is the same as getValue.
        return getValue(); 
    }

    /**
     * Rebuilds the parameters from algid on each call; returns null instead of throwing when algid
     * has no parameters or they cannot be converted to a DSAParameterSpec.
     */
    public DSAParams getParams() {
		try {
			if (algid instanceof DSAParams) {
				return (DSAParams) algid;
			} else {
				AlgorithmParameters algParams = algid.getAlgParameters();
				if (algParams == null) return null;
				DSAParameterSpec paramSpec = (DSAParameterSpec)
					algParams.getParameterSpec(
					dsaParameterSpecClass == null
						? (dsaParameterSpecClass
						= classForName("java.security.spec.DSAParameterSpec"))
						: dsaParameterSpecClass);
				return paramSpec;
			}
		} catch (InvalidParameterSpecException e) {
			return null;
		}
    }

    /**
     * Lists only attributes that are known, so fields that failed to read are left out. ID and
     * subject are decoded with the platform charset, so binary bytes may print as odd characters.
     */
    public String toString() {
		String prov = "IBMPKCS11Impl";
		String output = prov + " DSA Public Key: ";
	
		// fill in attribute values
		if (isToken != null) {
			output += "\n Token: " + isToken.booleanValue();
		}
		if (isPrivate != null) {
			output += "\n Private: " + isPrivate.booleanValue();
		}
		if (label != null) {
			output += "\n Label: " + label;
		}
		if (isModifiable != null) {
			output += "\n Modifiable: " + isModifiable.booleanValue();
		}
		output += "\n KeyType: " + keyType.toString();
		if (ID != null) {
			output += "\n ID: " + new String(ID);
		}
		if (startDate != null) {
			output += "\n Start Date: " + startDate.toString();
		}
		if (endDate != null) {
			output += "\n End Date: " + endDate.toString();
		}
		if (isDerive != null) {
			output += "\n Derive: " + isDerive.booleanValue();
		}
		if (isLocal != null) {
			output += "\n Local: " + isLocal.booleanValue();
		}
		if (subject != null) {
			output += "\n Subject: " + new String(subject);
		}
		if (isEncrypt != null) {
			output += "\n Encrypt: " + isEncrypt.booleanValue();
		}
		if (isVerify != null) {
			output += "\n Verify: " + isVerify.booleanValue();
		}
		if (isVerifyRecover != null) {
			output += "\n VerifyRecover: " + isVerifyRecover.booleanValue();
		}
		if (isWrap != null) {
			output += "\n Wrap: " + isWrap.booleanValue();
		}
		if(prime != null) { output += "\n prime: " + prime.toString(); }
		if(subprime != null) { output += "\n subprime: " + subprime.toString(); }
		if(base != null) { output += "\n base: " + base.toString(); }
		if(value != null) { output += "\n value: " + value.toString(); }
	
		return output;
    }

    /**
     * This method retrieves the value of the given PKCS#11 attribute.
     *
     * @param pkcs11obj the PKCS11Object containing this PKCS#11 attribute.
     * @param attr the integer value representing this PKCS#11 attribute.
     * @return an Object representing the value of the PKCS#11 attribute,
     *         or null if it could not be read.
     */
    private Object getAttrValue(PKCS11Object pkcs11obj, int attr) {

	// Any exception from the read is caught and turned into null, so callers cannot tell an absent
	// attribute from a failed read.
	if (debug != null) debug.entry(16384L, className,
				   "getValue", pkcs11obj, new Integer(attr));

	Object rtn;

	try {
	    rtn = pkcs11obj.getAttributeValue(attr);
	} catch (Exception e) {
	    if (debug != null) debug.text(16384L, className,
				  "getValue", e.getMessage());
	    rtn = null;
	}

	if (debug != null) debug.exit(16384L, className,
				  "getValue");

	return rtn;
    }

    /**
     * Returns the name of the encoding format for this key.
     * The default implementation in this class returns the string "PKCS#11".
     *
     */
    public String getFormat() {
	return "PKCS#11";
    }


    /**
     * Returns the standard algorithm name for this key.
     * The default implementation should be "DSA".
     *
     */
    public String getAlgorithm() {
	return "DSA";
    }

    // Generates a random label prefixed with "IBMPKCS11"
    private String genLabel() {
	// Layout: a 9-byte prefix followed by up to 24 decimal digits in a 33-byte buffer; unused
	// trailing bytes stay zero.
	byte[] labelName = new byte[33];
	byte[] labelSaltData  = new byte[24];
	byte[] labelTmp = null;
	int labelLength = 0;

	// Any failure to get or run the generator is ignored, and the salt keeps whatever it already
	// held.
	try {
	    java.security.SecureRandom random = java.security.SecureRandom.getInstance("IBMSecureRandom", "IBMPKCS11Impl");
	    random.nextBytes(labelSaltData);
	} catch (Exception e) {}	

	// Signum 1 makes the number non-negative, so its decimal form has digits only and no minus
	// sign.
	BigInteger bigInt = new BigInteger(1, labelSaltData);
	try {
	     labelTmp = bigInt.toString().getBytes("8859_1");        
	} catch (UnsupportedEncodingException e) {
	     throw new InternalError("Can not convert string");
	}
	// 24 random bytes can give up to 58 digits, so the digits are cut to 24. A 5-digit value fills
	// bytes 9 to 13 and leaves 14 to 32 zero.
	labelLength = bigInt.toString().length();
	// keep the copy within the label buffer
	if (labelLength > 24) labelLength = 24;
	// Digits start at index 9, right after the prefix written below.
	System.arraycopy(labelTmp, 0, labelName, 9, labelLength); 

	labelName[0]= (byte)'I';
	labelName[1]= (byte)'B';
	labelName[2]= (byte)'M';
	labelName[3]= (byte)'P';
	labelName[4]= (byte)'K';
	labelName[5]= (byte)'C';
	labelName[6]= (byte)'S';
	labelName[7]= (byte)'1';
	labelName[8]= (byte)'1';

	String label = null;
	// ISO 8859-1 maps each byte to one char, so the label is always 33 chars long, including any
	// trailing NUL chars.
	try { label = new String(labelName, "8859_1"); }
	catch (UnsupportedEncodingException e) { label = new String(labelName); }

	return label;
    }

    static Class dsaParameterSpecClass;
    /**
     * A missing class is rethrown as NoClassDefFoundError, which callers need not declare.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
