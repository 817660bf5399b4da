/*
 * Represents a DSA private key backed by a PKCS#11 object. Its attribute fields are filled once,
 * at construction, either from the caller's arguments or by reading each attribute from the
 * object. The public constructor also takes the domain parameters P, Q, G and the secret X. When X
 * is present, it builds the PKCS#8 encoding through the inherited algid and key fields and
 * encode(). Getters hand back copies of Boolean, byte-array and Date fields. Failed attribute
 * reads are swallowed and leave the field null.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Date;

/**
 * ASN.1 encoding for DSA PKCS#8 private keys.
 */
public final class DSAPrivateKey extends PrivateKeyInfo 
implements PKCS11DSAPrivateKey, Serializable {
	/*
	 * PKCS#11 attributes and values
	 */
	private PKCS11Object	object		= null;
	/**
	 * Each cached attribute stays null when the caller passed null and the object read failed or
	 * returned nothing, and every getter and toString treat null as unknown.
	 */
	private Boolean 		isToken   	= null;		//token key
	private Boolean 		isPrivate	= null;		//private object 
	private String  		label		= null; 
	private Boolean 		isModifiable= null;		//modifiable
	/**
	 * The key type is fixed to DSA and is never read from the object.
	 */
	private Integer 		keyType 	= PKCS11Object.DSA; 
	private byte[] 		ID 			= null;		//byte string id
	private Date  			startDate  	= null;		//key start date 
	private Date  			endDate  	= null;		//key end date
	private Boolean			isDerive	= null;		//derive other keys
	private Boolean			isLocal		= null;		//key was generated locally
	private byte[] 		subject 	= null;		//key owner, byte string
	private Boolean			isSensitive	= null;		//sensitive
	private Boolean			isSecondaryAuth	= null;	//secondary key authentication
	private Integer			authPinFlags= null;		//secondary key authentication
	private Boolean 		isDecrypt	= null;		//decryption key
	private Boolean			isSign		= null;		//sign key
	private Boolean			isSignRecover	= null;	//sign recover key
	private Boolean			isUnwrap	= null;		//unwrap other keys
	private Boolean			isExtractable= null;	//private key can be extracted out of token
	private Boolean			isAlwaysSensitive= null;		//private key was always sensitive out of token
	private Boolean			isNeverExtractable= null;	//private key was never extractable out of token
	/**
	 * The domain parameters and X are set only by the public constructor, and only from non-null
	 * arguments.
	 */
	private BigInteger		prime		= null;
	private BigInteger		subprime	= null;
	private BigInteger		base		= null;
	private BigInteger		value		= null;

	static final long serialVersionUID = 5036993835514453788L;	

        /**
         * The debug tracer may be null, so every trace call below is guarded.
         */
        private static Debug debug = Debug.getInstance ("pkcs11impl");
        private static String  className = "com.ibm.crypto.pkcs11impl.provider.DSAPrivateKey";
	
	/**
	 * Constructor using either attribute parameter or PKCS#11 attribute value
	 * (attribute types are the PKCS#11 CKA_* numbers)
	 */
	DSAPrivateKey(PKCS11Object object, String label, byte[] ID, byte[] subject,
			Boolean isToken, Boolean isSensitive, Boolean isExtractable) 
		throws InvalidKeyException {
		// This constructor never sets key, so a key built only through it reports its format as
		// PKCS#11.
		super();
		this.object = object;
		// A caller-supplied value takes precedence, and attribute 3 is queried only when label is
		// null; the same pattern applies to ID, subject, token, sensitive and extractable below.
		if (label != null) this.label = label;
		else this.label = (String)getAttrValue(this.object, 3);
		if (ID != null) {
			// The array is copied so later changes to the caller's array do not alter this key.
			this.ID = new byte[ID.length]; 
			System.arraycopy(ID, 0, this.ID, 0, ID.length);	
		}
		else this.ID = (byte[])getAttrValue(this.object, 258);
		if (subject != null) {
			this.subject = new byte[subject.length]; 
			System.arraycopy(subject, 0, this.subject, 0, subject.length);	
		}
		else this.subject = (byte[])getAttrValue(this.object, 257);		
		// The value is stored in a separate Boolean instance rather than the caller's.
		if (isToken != null) this.isToken = new Boolean(isToken.booleanValue());
		else this.isToken = (Boolean)getAttrValue(this.object, 1);		
		if (isSensitive != null) this.isSensitive = new Boolean(isSensitive.booleanValue());
		else this.isSensitive = (Boolean)getAttrValue(this.object, 259);		
		if (isExtractable != null) this.isExtractable = new Boolean(isExtractable.booleanValue());
		else this.isExtractable = (Boolean)getAttrValue(this.object, 354);
		// The remaining attributes have no constructor argument and are always read from the
		// object, each falling back to null if the read fails.
		this.isPrivate   = (Boolean)getAttrValue(this.object, 2);
		this.isModifiable= (Boolean)getAttrValue(this.object, 368);
		this.startDate   = (Date)getAttrValue(this.object, 272);
		this.endDate   = (Date)getAttrValue(this.object, 273);
		this.isDerive    = (Boolean)getAttrValue(this.object, 268);
		this.isLocal     = (Boolean)getAttrValue(this.object, 355);
		this.isSecondaryAuth     = (Boolean)getAttrValue(this.object, 512);
		this.authPinFlags     = (Integer)getAttrValue(this.object, 513);
		this.isDecrypt   = (Boolean)getAttrValue(this.object, 261);
		this.isSign      = (Boolean)getAttrValue(this.object, 264);
		this.isSignRecover= (Boolean)getAttrValue(this.object, 265);
		this.isUnwrap    = (Boolean)getAttrValue(this.object, 263);
		this.isAlwaysSensitive = (Boolean)getAttrValue(this.object, 357);		
		this.isNeverExtractable = (Boolean)getAttrValue(this.object, 356);
	}

	/*
	 * Constructor
	 */
	public DSAPrivateKey(PKCS11Object object, String label, byte[] ID, byte[] subject,
			Boolean isToken, Boolean isSensitive, Boolean isExtractable, 
			BigInteger prime, BigInteger subprime, BigInteger base, BigInteger value) 
		throws InvalidKeyException {
		// The attribute fields are filled first, so they are set even if encoding later throws.
		this(object, label, ID, subject, isToken, isSensitive, isExtractable);
		if (prime != null) this.prime =  new BigInteger(prime.toByteArray());
		if (subprime != null) this.subprime = new BigInteger(subprime.toByteArray());
		if (base != null) this.base = new BigInteger(base.toByteArray());
		if (value != null) this.value = new BigInteger(value.toByteArray());
		// algid is built from the raw P, Q and G arguments whether or not X is supplied.
		algid = new AlgIdDSA(prime, subprime, base);
		// Only with X is the PKCS#8 body produced: key becomes the DER INTEGER of X, e.g. X = 5
		// gives bytes 02 01 05, and then encode() runs.
		if (this.value != null) {
			try {
				key = (new DerValue(DerValue.tag_Integer, this.value.toByteArray())).toByteArray();
				this.encode();
			} catch (IOException ioe) {
				// The encoding IOException is rethrown as InvalidKeyException, keeping the
				// constructor's single checked key error.
				throw new InvalidKeyException ("could not DER encode x: " + ioe.getMessage());
			}
		}
	}

	/*
	 * Get PKCS#11 C_Object routines  
	 */
	public PKCS11Object getObject() {
		return this.object;
	}
	public Boolean getToken() {
		// A fresh Boolean is returned, or null when the token flag is unknown.
		return this.isToken == null ? null : new Boolean(this.isToken.booleanValue());
	}
	public Boolean getPrivate() {
		return this.isPrivate == null ? null : new Boolean(this.isPrivate.booleanValue());
	}
	public String getLabel() {
		return this.label;
	}
	public Boolean getModifiable() {
		return this.isModifiable == null ? null : new Boolean(this.isModifiable.booleanValue());
	}
	public Integer getKeyType() {
		// This always returns the DSA key type set at field initialisation.
		return this.keyType;
	}
	public byte[] getID() {
		// A clone is returned so callers cannot modify the stored ID.
		return this.ID == null ? null : this.ID.clone();
	}
	public Date getStartDate() {
		if (this.startDate != null) return (Date)this.startDate.clone();
		return null;
	}
	public Date getEndDate() {
		if (this.endDate != null) return (Date)this.endDate.clone();
		return null;
	}
	public Boolean getDerive() {
		return this.isDerive == null ? null : new Boolean(this.isDerive.booleanValue());
	}
	public Boolean getLocal() {
		return this.isLocal == null ? null : new Boolean(this.isLocal.booleanValue());
	}
	public byte[] getSubject() {
		if (subject == null) return null;
		return subject.clone();
	}
	public Boolean getSensitive() {
		return this.isSensitive == null ? null : new Boolean(this.isSensitive.booleanValue());
	}
	public Boolean getSecondaryAuth() {
		return this.isSecondaryAuth == null ? null : new Boolean(this.isSecondaryAuth.booleanValue());
	}
	public Integer getAuthPinFlags() {
		// The Integer is returned directly and is null when the attribute could not be read.
		return this.authPinFlags;
	}
	public Boolean getDecrypt() {
		return this.isDecrypt == null ? null : new Boolean(this.isDecrypt.booleanValue());
	}
	public Boolean getSign() {
		return this.isSign == null ? null : new Boolean(this.isSign.booleanValue());
	}
	public Boolean getSignRecover() {
		return this.isSignRecover == null ? null : new Boolean(this.isSignRecover.booleanValue());
	}
	public Boolean getUnwrap() {
		return this.isUnwrap == null ? null : new Boolean(this.isUnwrap.booleanValue());
	}
	public Boolean getExtractable() {
		return this.isExtractable == null ? null : new Boolean(this.isExtractable.booleanValue());
	}
	public Boolean getAlwaysSensitive() {
		return this.isAlwaysSensitive == null ? null : new Boolean(this.isAlwaysSensitive.booleanValue());
	}
	public Boolean getNeverExtractable() {
		return this.isNeverExtractable == null ? null : new Boolean(this.isNeverExtractable.booleanValue());
	}
	/*
	 * Get PKCS#11 prime P, subprime Q, base G, and value X
	 */
	public BigInteger getPrime() {
		// The BigInteger is returned as stored and is null when no prime was supplied.
		return this.prime;
	}
	public BigInteger getSubprime() {
		return this.subprime;
	}
	public BigInteger getBase() {
		return this.base;
	}
	public BigInteger getValue() {
		return this.value;
	}
	/**
	 * Returns the same X as getValue.
	 */
	public BigInteger getX() {
		return this.value;
	}
	public DSAParams getParams() {
		try { 
            // When algid itself implements DSAParams, it is returned as-is without building a
            // parameter spec.
            if (algid instanceof DSAParams)
                return (DSAParams) algid;
            AlgorithmParameters ap = algid.getAlgParameters();
            // No algorithm parameters means there are no DSA parameters to report.
            if (ap == null)
                return null;
            // The DSAParameterSpec class is looked up on first use and cached in the static field
            // for later calls.
            DSAParameterSpec spec =
                (DSAParameterSpec) ap.getParameterSpec (
                    (dsaParameterSpecClass == null) ?
                        (dsaParameterSpecClass = classForName ("java.security.spec.DSAParameterSpec")) :
                            dsaParameterSpecClass);
            return (DSAParams) spec;
        }
        catch (InvalidParameterSpecException ek) {
        	// A parameter set that cannot be converted to a DSA spec is reported as null rather
        	// than as an exception.
        	return null;
        }
	}
			
	/*
	* Return a human readable form of this key.
	*/
	public String toString() {
		String prov = "IBMPKCS11Impl";
		String output = prov + " DSA Private Key: ";
		// Only known attributes are listed, each on its own line.
		if (isToken != null) output += "\n Token: " + isToken.booleanValue();
		if (isPrivate != null) output += "\n Private: " + isPrivate.booleanValue();
		if (label != null) output += "\n Label: " + label;
		if (isModifiable != null) output += "\n Modifiable: " + isModifiable.booleanValue();
		output += "\n KeyType: " + keyType.toString();
		// ID and subject bytes are turned into text with the platform default charset.
		if (ID != null) output += "\n ID: " + new String(ID);
		if (startDate != null) output += "\n Start Date: " + startDate.toString();
		if (endDate != null) output += "\n End Date: " + endDate.toString();
		if (isDerive != null) output += "\n Derive: " + isDerive.booleanValue();
		if (isLocal != null) output += "\n Local: " + isLocal.booleanValue();
		if (subject != null) output += "\n Subject: " + new String(subject);
		if (isSensitive != null) output += "\n Sensitive: " + isSensitive.booleanValue();
		if (isSecondaryAuth != null) output += "\n SecondaryAuth: " + isSecondaryAuth.booleanValue();
		// The PIN flags are printed in binary, e.g. 5 shows as 101.
		if (authPinFlags != null) output += "\n AuthPinFlags: " + Integer.toBinaryString(authPinFlags.intValue());
		if (isDecrypt != null) output += "\n Decrypt: " + isDecrypt.booleanValue();
		if (isSign != null) output += "\n sign: " + isSign.booleanValue();
		if (isSignRecover != null) output += "\n SignRecover: " + isSignRecover.booleanValue();
		if (isExtractable != null) output += "\n Extractable: " + isExtractable.booleanValue();
		if (isAlwaysSensitive != null) output += "\n Always Sensitive: " + isAlwaysSensitive.booleanValue();
		if (isNeverExtractable != null) output += "\n Never Sensitive: " + isNeverExtractable.booleanValue();
		if (this.prime != null) output += "\n prime: " + this.prime.toString();
		if (this.subprime != null) output += "\n subprime: " + this.subprime.toString();
		if (this.base != null) output += "\n base: " + this.base.toString();
		// X is flagged as present but its value is never printed.
		if (this.value != null) output += "\n value: <not displayed>";
		return output;
	}
	/**
	 * Get the encoding format of this private key.
	 */
	public String getFormat() {
		// key is non-null only when the public constructor received X and encoded it.
		return key != null ? "PKCS#8" : "PKCS#11";
	}
	/**
	 * Returns the standard algorithm name for this private key.
	 */
	public String getAlgorithm() {
		return "DSA";
	}	

	/*
	 * Get a PKCS#11 attribute value associated with a PKCS#11 object
	 */
	private Object getAttrValue(PKCS11Object pkcs11obj, int attr) {
                if (debug != null) {
                        // The attribute number is boxed for the entry trace under the same method
                        // label used by the text and exit traces.
                        debug.entry (16384L,
                                     className,
                                     "getValue",
                                     pkcs11obj,
                                     new Integer (attr));
                }
		Object obj = null;
		try {
			// Any exception from the read is caught, so an absent or unreadable attribute yields
			// null instead of aborting construction.
			obj = pkcs11obj.getAttributeValue(attr);
		} catch (Exception e) {
                        if (debug != null) {
                                debug.text (16384L,
                                            className,
                                            "getValue",
                                            e.getMessage());
                        }
			obj = null;
		}
                if (debug != null) {
                        debug.exit (16384L,
                                    className,
                                    "getValue");
                }
		return obj;
	}
	
	/**
	 * The checked ClassNotFoundException is converted to NoClassDefFoundError, an unchecked Error,
	 * so getParams need not declare it.
	 */
	static Class classForName( String name ) {
        try {
            return Class.forName( name );
        } catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    } 

    /**
     * This is null until the first getParams call that needs the spec class.
     */
    private static Class dsaParameterSpecClass;
}
