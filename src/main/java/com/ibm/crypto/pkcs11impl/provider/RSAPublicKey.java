package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.util.Date;

/**
 * The class RSAPublicKey represents an RSA public key which is
 * made up of the public key bits (modulus and publicExponent) and
 * some attributes of those public key bits.
 *
 * @see IBMPKCS11Impl
 *
 */
public final class RSAPublicKey extends X509Key implements PKCS11RSAPublicKey, Serializable {
  /**
   * Handle to the PKCS#11 key object. The constructors set it and getObject returns it as is.
   */
  private PKCS11Object object     = null;
  static final long serialVersionUID = 8371797842697540042L;

  // Attributes for Public keys defined by PKCS#11.
  private Boolean isToken         = null;
  private Boolean isPrivate       = null;
  private String label            = null;
  private Boolean isModifiable    = null;
  /**
   * Always RSA and never reassigned in this class, so toString prints it without a null check.
   */
  private Integer keyType         = PKCS11Object.RSA;
  private byte[] ID               = null;
  private Date startDate          = null;
  private Date endDate            = null;
  private Boolean isDerive        = null;
  private Boolean isLocal         = null;
  private byte[] subject          = null;
  private Boolean isEncrypt       = null;
  private Boolean isVerify        = null;
  private Boolean isVerifyRecover = null;
  private Boolean isWrap          = null;

  // RSA specific parts of the key
  private BigInteger modulus      = null;
  private Integer modulusBits     = null;
  private BigInteger publicExponent   = null;

  private static Debug debug = Debug.getInstance( "pkcs11impl" );
  private static String className = "com.ibm.crypto.pkcs11impl.provider.RSAPublicKey";

  /**
   * Builds an RSAPublicKey using the key bits and the attributes passed to it.
   *
   * @param pkcs11obj the PKCS#11 RSA key object
   * @param ID a la the PKCS#11 spec.
   * @param subject a la the PKCS#11 spec.
   * @param label a la the PKCS#11 spec.
   * @param isToken a la the PKCS#11 spec.
   * @param isVerify a la the PKCS#11 spec.
   * @param isEncrypt a la the PKCS#11 spec.
   * @param isWrap a la the PKCS#11 spec.
   * @param modulus the modulus of the public key.
   * @param modulusBits the modulus bits of the public key.
   * @param publicExponent the public exponent of the public key.
   * @exception InvalidKeyException for any problems constructing the key.
   */
  RSAPublicKey(PKCS11Object pkcs11obj,
               byte[]       ID,
               byte[]       subject,
               String       label,
               Boolean      isToken,
               Boolean      isVerify,
               Boolean      isEncrypt,
               Boolean      isWrap,
               BigInteger   modulus,
               Integer      modulusBits,
               BigInteger   publicExponent)
         throws InvalidKeyException
  {
    // Runs first so the PKCS#11 attributes are filled in, either from the arguments or read from
    // pkcs11obj. The key bits are set afterwards.
    this(pkcs11obj, ID, subject, label, isToken, isVerify, isEncrypt, isWrap);

    // The key bits are copied through their byte form. A null argument leaves the field null.
    if (modulus != null)
      this.modulus        = new BigInteger(modulus.toByteArray()); //copy the modulus

    if (modulusBits != null)                                       //copy the modulus bits
      this.modulusBits    = new Integer(modulusBits.intValue());

    if (publicExponent != null)
      this.publicExponent = new BigInteger(publicExponent.toByteArray()); //copy the publicExponent

    // algid and key must both be set before encode(), which builds the X.509 encoding from them.
    algid = new AlgIdRSA();            //set the algorithm identifier (oid)
    try {
       // key holds SEQUENCE { INTEGER modulus, INTEGER publicExponent }. toByteArray gives the
       // two's-complement bytes a DER INTEGER needs. It adds a leading zero byte when the top bit
       // is set, e.g. 255 encodes as 00 FF.
       DerValue val[] = new DerValue[2];
       val[0] = new DerValue( (byte) 2,this.modulus.toByteArray() );        // ASN.1 INTEGER tag
       val[1] = new DerValue( (byte) 2,this.publicExponent.toByteArray() ); // ASN.1 INTEGER tag

       DerOutputStream out = new DerOutputStream();
       out.putSequence( val );

       key = out.toByteArray();
       encode();
    }
    catch (IOException ioe) {
       // Any encoding failure is reported as InvalidKeyException, the only checked exception this
       // constructor declares.
       throw new InvalidKeyException("could not DER encode: "+ioe.getMessage());
    }
  }

  /**
   * Builds an RSAPublicKey using the raw key bits passed to it. Creates an actual
   * PKCS#11 public RSA key object.
   *
   * @param rawencoded a DER encoded RSA public key.
   * @exception InvalidKeyException for any problems constructing the key.
   */
  RSAPublicKey(byte rawencoded[])
         throws InvalidKeyException
  {
    if ( debug != null )
	  debug.entry( 16384L, className, "RSAPublicKey", rawencoded );

    // Must come first, because keyVal below passes modulus and publicExponent, which come from
    // decoding rawencoded.
    decode(rawencoded);

    // Each imported key gets a fresh random label. See genLabel.
    label = this.genLabel();

    // keyAttr and keyVal are parallel arrays: keyVal[i] is the value for keyAttr[i]. Both must
    // change together and keep the same order.
    int keyAttr[] = { // Attributes for Public Keys defined by PKCS#11
                      0,      // CKA_CLASS
                      256,    // CKA_KEY_TYPE
                      3,      // CKA_LABEL
                      1,      // CKA_TOKEN
                      266,    // CKA_VERIFY
                      260,    // CKA_ENCRYPT
                      262,    // CKA_WRAP

                      // Additional attributes for RSA Public Keys defined by PKCS#11
                      288,    // CKA_MODULUS
                      290     // CKA_PUBLIC_EXPONENT
                    };

    // Put the values for the attributes defined in keyAttr above.
    Object keyVal[] = { PKCS11Object.PUBLIC_KEY,
                        PKCS11Object.RSA,
                        label,
                        Boolean.FALSE,      // Token object
                        Boolean.TRUE,       // Enable verify operations
                        Boolean.TRUE,       // Enable encrypt operations
                        Boolean.TRUE,       // Enable wrap operations
                        modulus,            // Same modulus as in the key bits that was passed in
                        publicExponent      // Same publicExponent as in the key bits that was passed in
                      };

    // The same static session that Signature and SecureRandom use.
    PKCS11Session session = IBMPKCS11Impl.session;  // Retrieve the session object

    // CKA_TOKEN is FALSE in keyAttr, so this creates a session object rather than a persistent
    // token object.
    object = session.createObject(keyAttr, keyVal); // Calls the PKCS#11 layer to create the actual key object

    // Query the P11 object for the additional non-key-bits attributes, and set them in the java layer.
    subject          = (byte[]) getValue(object, 257);
    // Every attribute except label, modulus and publicExponent is read back from the new object.
    // getValue yields null for any attribute it cannot read, so these fields may stay null.
    ID               = (byte[]) getValue(object, 258);
    isToken          = (Boolean) getValue(object, 1);
    isVerify         = (Boolean) getValue(object, 266);
    isEncrypt        = (Boolean) getValue(object, 260);
    isWrap           = (Boolean) getValue(object, 262);
    isPrivate        = (Boolean) getValue(object, 2);
    isModifiable     = (Boolean) getValue(object, 368);
    startDate        = (Date) getValue(object, 272);
    endDate          = (Date) getValue(object, 273);
    isDerive         = (Boolean) getValue(object, 268);
    isLocal          = (Boolean) getValue(object, 355);
    isVerifyRecover  = (Boolean) getValue(object, 267);
    // modulusBits is taken from the object, not computed from modulus.
    modulusBits      = (Integer) getValue(object, 289);

    if ( debug != null )
	  debug.exit( 16384L, className, "RSAPublicKey" );
  }

  /**
   * Parses the key bits (modulus and publicExponent) of an
   * RSA public key that is DER encoded.
   *
   * @exception InvalidKeyException for any problems parsing the key.
   */
  protected void parseKeyBits()
      throws InvalidKeyException
  {
    if ( debug != null )
	  debug.entry( 16384L, className, "parseKeyBits" );

    try {
      // Reads the layout the first constructor writes: a SEQUENCE whose first two elements are
      // INTEGER modulus and INTEGER publicExponent.
      DerInputStream in = new DerInputStream(key);
      DerValue[] val = in.getSequence(2);
      modulus        = val[0].getInteger();
      publicExponent = val[1].getInteger();
    } catch (Exception e) {
      if ( debug != null )
	     debug.text( 16384L, className, "parseKeyBits", "Invalid key value" );
      // Any parse failure, including a sequence with fewer than two elements, becomes
      // InvalidKeyException.
      throw new InvalidKeyException("Invalid key value \n"+ e.getMessage());
    }

    if ( debug != null )
	  debug.exit( 16384L, className, "parseKeyBits" );
  }

  /* (non-Javadoc)
  * @see PKCS11RSAPublicKey#getObject()
  */
  public PKCS11Object getObject() {
    return object;
  }

  /* (non-Javadoc)
  * @see PKCS11RSAPublicKey#getToken()
  */
  public Boolean getToken() {
    // A flag that is null (not given and not readable from the token) gives null. The other
    // Boolean getters behave the same way.
    return isToken == null ? null : new Boolean( isToken.booleanValue() );
  }

  /* (non-Javadoc)
  * @see PKCS11RSAPublicKey#getPrivate()
  */
  public Boolean getPrivate() {
    return isPrivate == null ? null : new Boolean( isPrivate.booleanValue() );
  }

  /* (non-Javadoc)
  * @see PKCS11RSAPublicKey#getLabel()
  */
  public String getLabel() {
   return label;
  }

  /* (non-Javadoc)
  * @see PKCS11RSAPublicKey#getModifiable()
  */
  public Boolean getModifiable() {
    return isModifiable == null ? null : new Boolean( isModifiable.booleanValue() );
  }

  /* (non-Javadoc)
  * @see PKCS11RSAPublicKey#getKeyType()
  */
  public Integer getKeyType() {
    return keyType;
  }

  /* (non-Javadoc)
  * @see PKCS11RSAPublicKey#getID()
  */
  public byte[] getID() {
    byte[] rtn = null;

    // Returns a copy so callers cannot change the stored ID.
    if (ID != null)
      rtn = ID.clone();

    return rtn;
  }

  /* (non-Javadoc)
   * @see PKCS11RSAPublicKey#getStartDate()
   */
  /**
   * Returns the start date of the key.
   * <p>
   * @return The start date of the key.
   **/
  public java.util.Date getStartDate()
  {
    // Date is mutable, so a copy is returned. null means the attribute was absent or could not be
    // read.
    if (startDate != null)
      return (java.util.Date) startDate.clone();
    else
      return null;
  }

  /* (non-Javadoc)
   * @see PKCS11RSAPublicKey#getEndDate()
   */
  /**
   * Returns the end date of the key.
   * <p>
   * @return The end date of the key.
   **/
  public java.util.Date getEndDate()
  {
    if (endDate != null)
      return (java.util.Date) endDate.clone();
    else
      return null;
  }

  /* (non-Javadoc)
   * @see PKCS11RSAPublicKey#getDerive()
   */
  /**
   * Returns a flag indicating whether or not the key
   * supports key derivation.
   * <p>
   * @return Indicates whether or not the key supports
   *         key derivation.
   **/
  public java.lang.Boolean getDerive()
  {
    return isDerive == null ? null : new Boolean( isDerive.booleanValue() );
  }

  /* (non-Javadoc)
   * @see PKCS11RSAPublicKey#getLocal()
   */
  /**
   * Returns a flag indicating whether or not the key
   * was generated by this provider.
   * <p>
   * @return Indicates whether or not the key was generated
   *         by this provider.
   **/
  public java.lang.Boolean getLocal()
  {
    return isLocal == null ? null : new Boolean( isLocal.booleanValue() );
  }

  /* (non-Javadoc)
* @see PKCS11RSAPublicKey#getSubject()
*/
  public byte[] getSubject() {
    byte[] rtn = null;

    if (subject != null)
      rtn = subject.clone();

    return rtn;
  }

  /* (non-Javadoc)
   * @see PKCS11RSAPublicKey#getEncrypt()
   */
  /**
   * Returns a flag indicating whether or not the key
   * supports encryption and decryption operations.
   * <p>
   * @return Indicates whether or not the key supports
   *         encryption and decryption operations.
   **/
  public java.lang.Boolean getEncrypt()
  {
    return isEncrypt == null ? null : new Boolean( isEncrypt.booleanValue() );
  }

  /* (non-Javadoc)
   * @see PKCS11RSAPublicKey#getVerify()
   */
  /**
  * Returns a flag indicating whether or not the key
  * supports verify operations.
  * <p>
  * @return Indicates whether or not the key supports
  *         verify operations.
  **/
  public java.lang.Boolean getVerify() {
    return isVerify == null ? null : new Boolean( isVerify.booleanValue() );
  }

  /* (non-Javadoc)
   * @see PKCS11RSAPublicKey#getVerifyRecover()
   */
  /**
   * Returns a flag indicating whether or not the key
   * supports verify with recover operations.
   * <p>
   * @return Indicates whether or not the key supports
   *         verify with recover operations.
   **/
  public java.lang.Boolean getVerifyRecover() {
    return isVerifyRecover == null ? null : new Boolean( isVerifyRecover.booleanValue() );
  }
  /* (non-Javadoc)
   * @see PKCS11RSAPublicKey#getWrap()
   */
  /**
  * Returns a flag indicating whether or not the key
  * supports wrap operations.
  * <p>
  * @return Indicates whether or not the key supports
  *         wrap operations.
  **/
  public java.lang.Boolean getWrap()
  {
    return isWrap == null ? null : new Boolean( isWrap.booleanValue() );
  }

  /* (non-Javadoc)
   * @see PKCS11RSAPublicKey#getModulus()
   */
  public BigInteger getModulus() {
    // BigInteger is immutable, so returning the field itself is enough.
    return this.modulus;
  }

  /* (non-Javadoc)
  * @see PKCS11RSAPublicKey#getModulusBits()
  */
  public Integer getModulusBits() {
    return this.modulusBits;
  }

  /* (non-Javadoc)
   * @see PKCS11RSAPublicKey#getPublicExponent()
   */
  public BigInteger getPublicExponent() {
    return this.publicExponent;
  }

  /**
   * Returns a formatted string of the PKCS#11 public RSA
   * key's attributes and values.
   *
   * @return A formatted string of the PKCS#11 public RSA
   *         key's attributes and values.
   **/
  public String toString() {
    String prov = "IBMPKCS11Impl";
    String output = prov+" RSA Public Key: ";

    // Attributes that are null are left out of the output.
    if ( isToken != null )
      output += "\n Token: "+isToken.booleanValue();

    if ( isPrivate != null )
      output += "\n Private: "+isPrivate.booleanValue();

    if ( label != null )
      output += "\n Label: "+label;

    if ( isModifiable != null )
      output += "\n Modifiable: "+isModifiable.booleanValue();

    output += "\n KeyType: "+keyType.toString();

    // ID and subject bytes are turned into text with the platform default charset.
    if ( ID != null )
      output += "\n ID: " + new String(ID);

    if ( startDate != null )
      output += "\n Start Date: "+startDate.toString();

    if ( endDate != null )
      output += "\n End Date: "+endDate.toString();

    if ( isDerive != null )
      output += "\n Derive: "+isDerive.booleanValue();

    if ( isLocal != null )
      output += "\n Local: "+isLocal.booleanValue();

    if ( subject != null )
      output += "\n Subject: "+new String(subject);

    if ( isEncrypt != null )
      output += "\n Encrypt: "+isEncrypt.booleanValue();

    if ( isVerify != null )
      output += "\n Verify: "+isVerify.booleanValue();

    if ( isVerifyRecover != null )
      output += "\n VerifyRecover: "+isVerifyRecover.booleanValue();

    if ( isWrap != null )
      output += "\n Wrap: "+isWrap.booleanValue();

    if ( modulus != null )
      output += "\n modulus: "+modulus.toString();

    if ( modulusBits != null )
      output += "\n modulus bits: "+modulusBits.toString();

    if ( publicExponent != null )
      output += "\n public exponent: "+publicExponent.toString();

    return output;
  }

  public String getFormat() { return "PKCS#11"; }
  public String getAlgorithm() { return "RSA"; }

  /**
   * Retrieves a specified PKCS#11 attribute and returns its value.
   *
   * @param pkcs11obj the PKCS#11 RSA object.
   * @param attr the PKCS#11 attribute to be retrieved.
   * @return the attribute value, or null if it could not be retrieved.
   */
  private Object getValue (PKCS11Object pkcs11obj, int attr) {
    if ( debug != null )
      debug.entry( 16384L, className, "getValue", pkcs11obj, new Integer(attr) );

    Object rtn = null;

    // Any failure is only logged and yields null, so every caller must tolerate null fields.
    try {
      rtn = pkcs11obj.getAttributeValue(attr);
    } catch (Exception ex) {
      if ( debug != null )
        debug.text( 16384L, className, "getValue", ex.getMessage() );
      // caution, at this point we do nothing
    }

    if ( debug != null )
      debug.exit( 16384L, className, "getValue" );

    return rtn;
  }

  /**
   * Generates a label for the PKCS#11 key object.
   */
  private String genLabel() {
    // Label layout, 33 bytes: a fixed 9-byte prefix at 0..8, then up to 24 decimal digits of a
    // random number at 9..32. Bytes that get no digit stay zero and become U+0000 chars, so the
    // label is always 33 chars long.
    byte[] labelName = new byte[33];
    byte[] labelSaltData = new byte[24];
    byte[] labelTmp = null;
    int labelLength = 0;
    String label = null;

    // get a RandomSeed using 24 bytes
    try {
      java.security.SecureRandom random = java.security.SecureRandom.getInstance("IBMSecureRandom","IBMPKCS11Impl");
      random.nextBytes(labelSaltData);
    } catch(Exception x) {
      //caution, at this point we do nothing
    }

    // Signum 1 makes the value non-negative, so its decimal form has no minus sign. 24 bytes is at
    // most 192 bits, i.e. up to 58 decimal digits.
    BigInteger bigInt = new BigInteger(1,labelSaltData);
    try {
      labelTmp = bigInt.toString().getBytes("8859_1");   // convert the bigNum (said seed) to bytes
    } catch(UnsupportedEncodingException ex) {
      throw new InternalError ("Can not convert string");
    }

    // The string is ASCII digits, so its length equals labelTmp.length. Only the first 24 digits
    // fit after the prefix: 9 + 24 = 33.
    labelLength = bigInt.toString().length();

    if( labelLength > 24 ) {
      labelLength = 24;
    }

    System.arraycopy(labelTmp, 0, labelName, 9, labelLength);

    // The prefix is written after the copy. The copy starts at index 9, so the two never overlap.
    labelName[0] = 73;         //I
    labelName[1] = 66;         //B
    labelName[2] = 77;         //M
    labelName[3] = 80;         //P
    labelName[4] = 75;         //K
    labelName[5] = 67;         //C
    labelName[6] = 83;         //S
    labelName[7] = 49;         //1
    labelName[8] = 49;         //1

    try {
      // ISO-8859-1 maps each byte to one char, which keeps the 33-char length.
      label = new String(labelName,"8859_1");
    } catch(UnsupportedEncodingException ex) {
      label = new String(labelName);
    }

    return label;
  }

  /**
  * Builds an RSAPublicKey using the attributes passed to it. Attributes
  * that are not passed are read from the PKCS#11 key object.
  *
  * @param pkcs11obj the PKCS#11 RSA key object
  * @param ID a la the PKCS#11 spec.
  * @param subject a la the PKCS#11 spec.
  * @param label a la the PKCS#11 spec.
  * @param isToken a la the PKCS#11 spec.
  * @param isVerify a la the PKCS#11 spec.
  * @param isEncrypt a la the PKCS#11 spec.
  * @param isWrap a la the PKCS#11 spec.
  * @exception InvalidKeyException for any problems constructing the key.
  */
  RSAPublicKey(PKCS11Object pkcs11obj,
               byte[]       ID,
               byte[]       subject,
               String       label,
               Boolean      isToken,
               Boolean      isVerify,
               Boolean      isEncrypt,
               Boolean      isWrap)
        throws InvalidKeyException
  {
    // The caller's object handle is shared. The other arguments are copied.
    object = pkcs11obj;     //the object is not cloned
    // For each attribute, a non-null argument wins. A null argument means the value is read from
    // pkcs11obj, which may itself yield null.
    if (ID != null) {
      this.ID = new byte[ID.length];
      System.arraycopy(ID, 0, this.ID, 0, ID.length);
    } else {
      this.ID = (byte[]) getValue(object, 258);
    }

    if (subject != null) {
      this.subject = new byte[subject.length];
      System.arraycopy(subject, 0, this.subject, 0, subject.length);
    } else {
      this.subject = (byte[]) getValue(object, 257);
    }

    if (label != null) {
      this.label = new String(label);
    } else {
      this.label = (String) getValue(object, 3);
    }

    if (isToken != null) {
      this.isToken = new Boolean(isToken.booleanValue());
    } else {
      this.isToken = (Boolean) getValue(object, 1);
    }

    if (isVerify != null)
      this.isVerify = new Boolean(isVerify.booleanValue());
    else
      this.isVerify = (Boolean) getValue(object, 266);

    if (isEncrypt != null)
      this.isEncrypt = new Boolean(isEncrypt.booleanValue());
    else
      this.isEncrypt = (Boolean) getValue(object, 260);


    if (isWrap != null)
      this.isWrap = new Boolean(isWrap.booleanValue());
    else
      this.isWrap = (Boolean) getValue(object, 262);

    // These attributes have no argument and are always read from the object. Key bits and
    // modulusBits are not set here; the first constructor sets them afterwards.
    this.isPrivate        = (Boolean) getValue(object, 2);
    this.isModifiable     = (Boolean) getValue(object, 368);
    this.startDate        = (Date) getValue(object, 272);
    this.endDate          = (Date) getValue(object, 273);
    this.isDerive         = (Boolean) getValue(object, 268);
    this.isLocal          = (Boolean) getValue(object, 355);
    this.isVerifyRecover  = (Boolean) getValue(object, 267);
  }
}
