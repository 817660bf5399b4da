/*
 * Wraps a PKCS#11 object handle for a triple-DES key and snapshots its attributes once, when the
 * key is built. The package-private constructor takes explicit values for a few attributes and
 * reads every other one from the object through getAttrValue, which turns any lookup failure into
 * null. The public constructor runs that one and then keeps a copy of the raw key bytes. After
 * construction nothing here changes the fields, and toString reports only the attributes that
 * ended up non-null.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Object;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.util.Date;

public final class DESedeKey 
  implements PKCS11DESedeKey, Serializable {

    /**
     * Handle to the key on the token; DESedeCipher passes it to PKCS11Cipher.engineInit, so the
     * cipher works on this object rather than on raw bytes.
     */
    private PKCS11Object object = null;
    private Boolean isToken = null;
    private Boolean isPrivate = null;
    private String label = null;
    private Boolean isModifiable = null;

    /**
     * Set to the DES3 key type and never reassigned here, so getKeyType and the KeyType line of
     * toString are never null.
     */
    private Integer keyType = PKCS11Object.DES3;
    private byte[] ID = null;

    // boolean/long/date 
    private Date startDate = null;
    private Date endDate = null;
    private Boolean isDerive = null;
    private Boolean isLocal = null;
    private Boolean isSensitive = null;
    private Boolean isEncrypt = null;
    private Boolean isDecrypt = null;
    private Boolean isSign = null;
    private Boolean isVerify = null;
    private Boolean isWrap = null;
    private Boolean isUnwrap = null;
    private Boolean isExtractable = null;
    private Boolean isAlwaysSensitive = null;
    private Boolean isNeverExtractable = null;
    /**
     * Raw key bytes, present only when the public constructor gets a non-null value; otherwise
     * getEncoded returns null.
     */
    private byte[] value = null;

    private static Debug debug = Debug.getInstance("pkcs11impl");
    private static String className = "com.ibm.crypto.pkcs11impl.provider.DESedeKey";


    /**
     * Each explicit argument takes precedence over the token. A null argument falls back to
     * reading the matching attribute from the object.
     */
    DESedeKey(PKCS11Object object,
          byte[] ID, String label, Boolean isToken,
        Boolean isSensitive, Boolean encrypt, Boolean wrapping,
        Boolean extractable) throws InvalidKeyException {

        // Must be assigned before any getAttrValue call below, since each lookup reads
        // this.object; a null object makes every lookup fail inside its try and yield null.
        this.object = object;

        if (ID != null) { 
            // The caller's array is copied, so later changes to it do not reach this key.
            this.ID = new byte[ID.length];
            System.arraycopy(ID, 0, this.ID, 0, ID.length);
        }
        else
            this.ID = (byte[]) getAttrValue(this.object, 258); // CKA_ID

        if (label != null)
            this.label = label;
        else
            this.label = (String) getAttrValue(this.object, 3); // CKA_LABEL

        if ( isToken != null)
            this.isToken = new Boolean(isToken.booleanValue());
        else
            this.isToken = (Boolean) getAttrValue(this.object, 1); // CKA_TOKEN

        if ( isSensitive != null)
            this.isSensitive  = new Boolean(isSensitive.booleanValue());
        else
            this.isSensitive  = (Boolean) getAttrValue(this.object, 259); // CKA_SENSITIVE

        if ( encrypt != null)
            this.isEncrypt = new Boolean(encrypt.booleanValue());
        else
            this.isEncrypt = (Boolean) getAttrValue(this.object, 260); // CKA_ENCRYPT

        if ( wrapping != null)
            this.isWrap = new Boolean(wrapping.booleanValue());
        else
            this.isWrap = (Boolean) getAttrValue(this.object, 262); // CKA_WRAP

        if ( extractable != null)
            this.isExtractable  = new Boolean(extractable.booleanValue());
        else
            this.isExtractable  = (Boolean) getAttrValue(this.object, 354); // CKA_EXTRACTABLE

        // These attributes have no override argument and come only from the object; a missing or
        // unreadable one leaves its field null, and the casts assume the object returns the
        // matching Java type.
        this.isPrivate = (Boolean) getAttrValue(this.object, 2); // CKA_PRIVATE
        this.isModifiable = (Boolean) getAttrValue(this.object, 368); // CKA_MODIFIABLE
        this.startDate = (Date) getAttrValue(this.object, 272); // CKA_START_DATE
        this.endDate = (Date) getAttrValue(this.object, 273); // CKA_END_DATE
        this.isDerive = (Boolean) getAttrValue(this.object, 268); // CKA_DERIVE
        this.isLocal  = (Boolean) getAttrValue(this.object, 355); // CKA_LOCAL
        this.isDecrypt = (Boolean) getAttrValue(this.object, 261); // CKA_DECRYPT
        this.isSign = (Boolean) getAttrValue(this.object, 264); // CKA_SIGN
        this.isVerify = (Boolean) getAttrValue(this.object, 266); // CKA_VERIFY
        this.isUnwrap = (Boolean) getAttrValue(this.object, 263); // CKA_UNWRAP
        this.isAlwaysSensitive  = (Boolean) getAttrValue(this.object, 357); // CKA_ALWAYS_SENSITIVE
        this.isNeverExtractable  = (Boolean) getAttrValue(this.object, 356); // CKA_NEVER_EXTRACTABLE

    }

    public DESedeKey(PKCS11Object object,
         byte[] ID, String label, Boolean isToken,
         Boolean isSensitive, Boolean encrypt, Boolean wrapping,
         Boolean extractable, byte[] value) throws InvalidKeyException
    {
        // All attribute handling happens in the delegated constructor first; only the key bytes
        // are added here.
        this(object, ID, label, isToken, isSensitive, encrypt, wrapping, extractable);
        
        if (value != null) { 
            this.value = new byte[value.length];
            System.arraycopy(value, 0, this.value, 0, value.length);
        }
    }

    public byte[] getEncoded() {
      // A clone is returned, so callers cannot alter the stored bytes through the result.
      if (value != null) return value.clone();
        else return null;
    }

    public PKCS11Object getObject() {
        return object;
    }


    public Boolean getToken() {
        // Like the other Boolean getters, this returns a new Boolean with the same value, or null
        // when the attribute was unknown at construction.
        return isToken == null ? null : new Boolean(isToken.booleanValue());
    }

    public Boolean getPrivate() {
        return isPrivate == null ? null : new Boolean(isPrivate.booleanValue());
    }

    public String getLabel() {
        return label;
    }

    public Boolean getModifiable() {
        return isModifiable == null ? null : new Boolean(isModifiable.booleanValue());
    }
    
    public Integer getKeyType() {
        return keyType;
    }

    /**
     * Cloned so the stored ID cannot be changed through the returned array.
     */
    public byte[] getID() {
        return ID == null ? null : ID.clone();
    }


    // start date and end date can be null indicating they are not defined
    public java.util.Date getStartDate() {
        // Date is mutable, so both date getters hand out clones; null means the attribute could
        // not be read.
        return startDate == null ? null : (Date) startDate.clone();
    }

    public java.util.Date getEndDate() {
        return endDate == null ? null : (Date) endDate.clone();
    }

    public Boolean getDerive() {
        return isDerive == null ? null : new Boolean(isDerive.booleanValue());
    }

    public Boolean getLocal() {
        return isLocal == null ? null : new Boolean(isLocal.booleanValue());
    }

    public Boolean getSensitive() {
        return isSensitive == null ? null : new Boolean(isSensitive.booleanValue());
    }

    public Boolean getEncrypt() {
        return isEncrypt == null ? null : new Boolean(isEncrypt.booleanValue());
    }

    public Boolean getDecrypt() {
        return isDecrypt == null ? null : new Boolean(isDecrypt.booleanValue());
    }

    public Boolean getSign() {
      return isSign == null ? null : new Boolean(isSign.booleanValue());
    }

    public Boolean getVerify() {
        return isVerify == null ? null : new Boolean(isVerify.booleanValue());
    }

    public Boolean getWrap() {
        return isWrap == null ? null : new Boolean(isWrap.booleanValue());
    }

    public Boolean getUnwrap() {
        return isUnwrap == null ? null : new Boolean(isUnwrap.booleanValue());
    }

    public Boolean getExtractable() {
        return isExtractable == null ? null : new Boolean(isExtractable.booleanValue());
    }

    public Boolean getAlwaysSensitive() {
        return isAlwaysSensitive == null ? null : new Boolean(isAlwaysSensitive.booleanValue());
    }

    public Boolean getNeverExtractable() {
        return isNeverExtractable == null ? null : new Boolean(isNeverExtractable.booleanValue());
    }

    /**
     * Returns the stored array itself; getEncoded returns a copy of the same bytes.
     */
    public byte[] getValue() {
        return value;
    }

    public String toString() {

        String prov = "IBMPKCS11Impl";

        String output = prov + " DESede Key: ";

        // Each line is appended only for a non-null field, so the text lists just the attributes
        // that were known when the key was built.
        if (isToken != null) output += "\n Token: " + isToken.booleanValue();
        if (isPrivate != null) output += "\n Private: " + isPrivate.booleanValue();
        if (label != null ) output += "\n Label: " + label;
        if (isModifiable != null) output += "\n Modifiable: " + isModifiable.booleanValue();
        output += "\n KeyType: " + keyType.toString();
       

        /* use String(byte[]) constructor to make human readable */                       
        if (ID != null) output += "\n ID: " + new String(ID);
        /* Date has a human readable toString() method */
        if (startDate != null) output += "\n Start Date: " + startDate.toString();
        if (endDate !=null) output += "\n End Date: " + endDate.toString();

        if (isDerive != null) output += "\n Derive: " + isDerive.booleanValue();
        if (isLocal != null) output += "\n Local: " + isLocal.booleanValue();
        if (isSensitive != null) output += "\n Sensitive: " + isSensitive.booleanValue();
        if (isEncrypt != null) output += "\n Encrypt: " + isEncrypt.booleanValue();
        if (isDecrypt !=null) output += "\n Decrypt: " + isDecrypt.booleanValue();
        if (isSign !=null) output += "\n Sign: " + isSign.booleanValue();
        if (isVerify != null) output += "\n Verify: " + isVerify.booleanValue();

        if (isWrap != null) output += "\n Wrap: " + isWrap.booleanValue();
        if (isUnwrap !=null) output += "\n Unwrap: " + isUnwrap.booleanValue();
        if (isExtractable != null) output += "\n Extractable: " + isExtractable.booleanValue();
        if (isAlwaysSensitive != null) output += "\n Always Sensitive: " + isAlwaysSensitive.booleanValue();

        if (isNeverExtractable != null) output += "\n Never Extractable: " + isNeverExtractable.booleanValue();
        // Array toString prints the array's type and identity hash, not the key bytes.
        if (value != null) output += "\n value: "+value.toString();
        return output;
    }


    /**
     * DESedeCipher accepts this class by type; keys reporting RAW format are instead converted
     * through the provider's DESede SecretKeyFactory, so this format string does not affect that
     * check.
     */
    public String getFormat()
        { return "PKCS#11"; }

    public String getAlgorithm() 
        { return "DESede"; }

    /**
     * Central lookup used by the constructor; the result is the attribute object as returned by
     * the PKCS#11 object, cast by the caller to the expected type.
     */
    private Object getAttrValue (PKCS11Object pkcs11obj , int attr) {

        // attr types are:     Object, String, Boolean,  Long, Date
        Object rtn;
        // The Debug instance is checked before each use; tracing of entry, error text and exit
        // happens only when it is non-null.
        if (debug!= null)
            debug.entry (16384L, className, "getValue", pkcs11obj,new Integer( attr));
        try {

            // Any exception from the lookup is caught below and becomes null, so a null field
            // cannot tell an absent attribute from a failed read.
            rtn =pkcs11obj.getAttributeValue(attr);

        } catch (Exception e) {
            if (debug!=null )
                debug.text (16384L, className, "getValue", e.getMessage());
            rtn = null;
        }

        if (debug!= null)
            debug.exit (16384L, className, "getValue");
        return rtn;
    }
}
