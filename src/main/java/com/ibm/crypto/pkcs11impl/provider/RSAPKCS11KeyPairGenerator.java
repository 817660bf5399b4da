/*
 * Generates RSA key pairs inside a PKCS#11 token through the provider's shared session and wraps
 * the two resulting token objects as Java key objects. Callers must first call the spec-based
 * initialize, which copies strength, identifiers and capability flags from a
 * PKCS11RSAKeyPairParameterSpec into instance fields; the two integer-only initialize variants
 * always throw. generateKeyPair turns those fields into parallel attribute-type and value arrays
 * for a public and a private template and asks the session to create the pair. It then puts the
 * returned objects in public-then-private order and reads the modulus, the exponents and, when
 * allowed, the CRT values back from the token to build RSAPublicKey and RSAPrivateKey.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;

/*
 * The RSAPKCS11KeyPairGenerator class is for generating RSA key pairs on a
 * PKCS#11 token.
 */
public final class RSAPKCS11KeyPairGenerator extends KeyPairGeneratorSpi
{
   // Controls strength of newly generated keys
   private int modlen = 1024;
   
   // session handle to the token
   private PKCS11Session session = null;

   // key identifier
   private byte[] id = null;
   // subject name
   private byte[] subject = null;
   // key label
   private String label = null;
   // is this object stored on the token ?
   private Boolean isToken = new Boolean(false);
   // sensitive
   private Boolean isSensitive = new Boolean(false);
   // sign
   private Boolean sign = new Boolean(true);
   // encrypt
   private Boolean encrypt = new Boolean(true);
   // wrap
   private Boolean wrapping = new Boolean(true);
   // extractable
   private Boolean extractable = null;
   
   /**
    * Tracing happens only when this is non-null; every entry, exit, text and exception call in the
    * class is guarded by that check.
    */
   private static Debug debug = Debug.getInstance("pkcs11impl");
   private static String className = "com.ibm.crypto.pkcs11impl.provider.RSAPKCS11KeyPairGenerator";  
 
 /*
 * Creates a new RSAPKCS11KeyPairGenerator object.
 */
        public RSAPKCS11KeyPairGenerator()
        {
                if (debug != null)
                {
                        debug.entry(16384L, className, "RSAPKCS11KeyPairGenerator");
                }
                // The session is read once from the static field at construction, so this
                // generator keeps using that session even if IBMPKCS11Impl.session is later
                // reassigned.
                session = IBMPKCS11Impl.session;

                if (debug != null)
                {
                        debug.exit(16384L, className, "RSAPKCS11KeyPairGenerator");
                }
                return;
        }


/*
 * Initializes the RSAPKCS11KeyPairGenerator object.
 */
        public void initialize(
                        java.security.spec.AlgorithmParameterSpec params,
                        java.security.SecureRandom random)
                        throws java.security.InvalidAlgorithmParameterException
        {
                if (debug != null)
                {
                        debug.entry(16384L, className, "initialize", params, random);
                }
                // A null spec or any other spec type is rejected before any field is changed, so
                // the settings from an earlier initialize, or the defaults, stay in effect.
                if ((params == null) || !(params instanceof PKCS11RSAKeyPairParameterSpec))
                {
                        throw (new InvalidAlgorithmParameterException("PKCS11 RSA KeyPair Parameters must be specified"));
                }

                PKCS11RSAKeyPairParameterSpec spec = (PKCS11RSAKeyPairParameterSpec)params;
                // Strength is taken as given, with no range check here; it becomes the
                // modulus-bits attribute of the public template.
                modlen = spec.getStrength();
                // Clearing id and subject first means a spec without them leaves them null instead
                // of keeping values from an earlier initialize.
                id = null;
                subject = null;

                if (spec.getKeyID() != null)
                {
                        try
                        {
                                // If the 8859_1 charset name is refused, the bytes come from the
                                // platform default encoding instead.
                                id = spec.getKeyID().getBytes("8859_1");
                        }
                        catch (Exception ex)
                        {
                                id = spec.getKeyID().getBytes();
                        }
                }


                if (spec.getSubject() != null)
                {
                        try
                        {
                                subject = spec.getSubject().getBytes("8859_1");
                        }
                        catch (Exception ex)
                        {
                                subject = spec.getSubject().getBytes();
                        }
                }


                label = spec.getLabel();
                // Each flag is copied as a Boolean that may be null; null means the matching
                // attributes are left out of the templates, which generateKeyPair allows for when
                // sizing its arrays.
                isSensitive = spec.getSensitive();       
                isToken = spec.getToken();
                sign = spec.getSign();
                encrypt = spec.getEncrypt();
                wrapping = spec.getWrap();
                // Extractable starts out null, unlike the other flags, so before any initialize
                // the private template has eight entries and no extractable attribute.
                extractable = spec.getExtractable();
                if (debug != null)
                {
                        debug.exit(16384L, className, "initialize");
                }
                return;
        }


/*
 * Not supported; the parameters must be given as a
 * PKCS11RSAKeyPairParameterSpec.
 */
        public void initialize(int strength, java.security.SecureRandom random)
        {
                if (debug != null)
                {
                        debug.entry(16384L, className, "initialize", (" " + strength), random);
                        debug.exit(16384L, className, "initialize");
                }
                // Always throws, so a generator can only be configured through the spec-based
                // initialize.
                throw (new UnsupportedOperationException("Parameters must be specified"));
        }


/*
 * Not supported; the parameters must be given as a
 * PKCS11RSAKeyPairParameterSpec.
 */
        public void initialize(int strength)
        {
                if (debug != null)
                {
                        debug.entry(16384L, className, "initialize", (" " + strength));
                        debug.exit(16384L, className, "initialize");
                }
                throw (new UnsupportedOperationException("Parameters must be specified"));
        }


/*
 * Generate the key pair on a PKCS11 token
 */
        public KeyPair generateKeyPair()
        {
                if (debug != null)
                {
                        debug.entry(16384L, className, "generateKeyPair");
                }
                // Each template starts at nine entries, its size when every optional flag is set:
                // the public one holds modulus bits, public exponent, id, subject and label plus
                // token, verify, encrypt and wrap; the private one holds id, subject and label
                // plus token, sensitive, decrypt, sign, unwrap and extractable. Each null flag
                // below removes one slot from each template it feeds; for example, isToken and
                // extractable both null give 8 public and 7 private slots.
                int size1 = 9, size2 = 9;

                // check the optional parameters and modify size accordingly
                if (isToken == null)
                {
                        // isToken is written into both templates, so both sizes shrink.
                        size1--;
                        size2--;
                }
                if (isSensitive == null)
                {
                        // Sensitive is set only on the private key.
                        size2--;
                }
                
                if (sign == null)
                {
                        size1--;
                        size2--;
                }
                if (encrypt == null)
                {
                        size1--;
                        size2--;
                }
                if (wrapping == null)
                {
                        size1--;
                        size2--;
                }
                if (extractable == null)
                {
                        // Extractable is set only on the private key.
                        size2--;
                }
                // PUBLIC KEY CAPABILITIES
                int[] pubTypes = new int[size1];
                // Types and values are parallel arrays: index i of one describes index i of the
                // other.
                Object[] pubValues = new Object[size1];

                // The order of the attributes in the array matters
                int count1 = 0;
                // The modulus length travels as an Integer object, e.g. 2048 when the spec's
                // strength is 2048, or 1024 if no initialize has run.
                pubTypes[count1] = 289; // CKA_MODULUS_BITS
                pubValues[count1++] = new Integer(modlen);              
                pubTypes[count1] = 290; // CKA_PUBLIC_EXPONENT
                // The public exponent is fixed at 65537; the spec has no say in it.
                pubValues[count1++] = new BigInteger("65537");


                pubTypes[count1] = 258; // CKA_ID
                // id, subject and label are always placed in the template, even when null, which
                // is why they take no part in the size counting above.
                pubValues[count1++] = id; 
                pubTypes[count1] = 257; // CKA_SUBJECT
                pubValues[count1++] = subject; 
                pubTypes[count1] = 3; // CKA_LABEL
                pubValues[count1++] = label;   
                if (isToken != null)
                {

                        pubTypes[count1] = 1; // CKA_TOKEN
                        pubValues[count1++] = isToken; 
                }
                if (sign != null)
                {

                        // The single sign flag drives verify on the public key and sign on the
                        // private key; likewise encrypt covers encrypt and decrypt, and wrapping
                        // covers wrap and unwrap.
                        pubTypes[count1] = 266; // CKA_VERIFY
                        pubValues[count1++] = sign; 
                }      
                if (encrypt != null)

                {
                        pubTypes[count1] = 260; // CKA_ENCRYPT
                        pubValues[count1++] = encrypt; 
                }
                if (wrapping != null)
                {
                        pubTypes[count1] = 262; // CKA_WRAP
                        pubValues[count1++] = wrapping; 
                }   

                // PRIVATE KEY CAPABILITIES
                int[] privTypes = new int[size2];
                Object[] privValues = new Object[size2];
                // count2 walks the private arrays as count1 walks the public ones; adding an
                // attribute means raising the base of nine, or its slot write runs past the array
                // end.
                int count2 = 0;
                privTypes[count2] = 258; // CKA_ID
                privValues[count2++] = id; 
                privTypes[count2] = 257; // CKA_SUBJECT
                privValues[count2++] = subject; 
                privTypes[count2] = 3; // CKA_LABEL
                privValues[count2++] = label;   
                if (isToken != null)
                {
                        privTypes[count2] = 1; // CKA_TOKEN
                        privValues[count2++] = isToken; 
                }


                if (isSensitive != null)
                {
                        privTypes[count2] = 259; // CKA_SENSITIVE
                        privValues[count2++] = isSensitive; 
                }      
                if (encrypt != null)
                {
                        privTypes[count2] = 261; // CKA_DECRYPT
                        privValues[count2++] = encrypt; 
                }
                if (sign != null)
                {
                        privTypes[count2] = 264; // CKA_SIGN
                        privValues[count2++] = sign; 
                }      

                if (wrapping != null)
                {
                        privTypes[count2] = 263; // CKA_UNWRAP
                        privValues[count2++] = wrapping; 
                }      
                if (extractable != null)
                {
                        privTypes[count2] = 354; // CKA_EXTRACTABLE
                        // count2 is not advanced because extractable is the last entry; when
                        // present it fills the final slot, index size2 - 1.
                        privValues[count2] = extractable; 
                }      
                String error = "";
                
                PKCS11Object[] objs = null;
                KeyPair pair = null;
                 
                try {
                          // generate the RSA key pair on the PKCS#11 token
                          objs  = session.generateKeyPair(0, null, pubTypes, 
                                                     pubValues, 
                                                     privTypes, 
                                                     privValues);
                }
                catch(Exception e) {
                          if (debug != null)
                          {
                          debug.exception(16384L, className, "generateKeyPair_1", e);
                          }
                          // Only the message of the session failure is carried into the
                          // RuntimeException; the debug trace above is where the original
                          // exception is recorded.
                          throw new RuntimeException(e.getMessage());
                }
                // Put the public key in element 0 and the private key in element 1
                objs = orderObjects(objs); 

                // After orderObjects, index 0 holds the public key object and index 1 the private
                // one.
                PKCS11Object pubObj = objs[0];
                PKCS11Object privObj = objs[1];

                // Types 288, 289 and 290 are the PKCS#11 modulus, modulus-bits and public-exponent
                // attributes; getValue yields null for any value the token does not return, and
                // that null is passed on to the constructor.
                try
                {
                        // create the Java object to represent the public key on the token
                        RSAPublicKey pubKey = new RSAPublicKey(pubObj, id, subject, label, isToken, sign, encrypt, wrapping, 
                                                               (BigInteger)getValue(pubObj, 288),
                                                               (Integer)getValue(pubObj, 289),
                                                               (BigInteger)getValue(pubObj, 290)
                                                               );

                        // The private key CRT attributes may not be accessible on the token.  Try to access them and if you catch
                        // and exception just use the private attributes subset of private values. If you are able to access the
                        // CRT attributes create the CRT private key.

                        RSAPrivateKey privKey = null;
                        // Boolean.TRUE.equals treats a null sensitive flag like false, so only an
                        // explicit true skips the attempt to read CRT values.
                        if (Boolean.TRUE.equals(isSensitive))
                        {
                                // Don't even try to get any private values
                              
                          privKey = new RSAPrivateKey(privObj, id, subject, label, isToken, isSensitive, sign, encrypt, wrapping, extractable,
                                                       (BigInteger)getValue(privObj, 288), 
                                                       (BigInteger)getValue(privObj, 290)
                                                       );
                                 
                        }
                        else
                        {
                                // Types 291 to 296 are the private exponent, both primes, both
                                // prime exponents and the CRT coefficient. Because getValue
                                // returns null instead of throwing, an unreadable attribute
                                // reaches the constructor as null; this catch takes over only when
                                // the constructor or a cast throws.
                                try
                                {
                                        // This is the case where you are able to access both the private and CRT private values
                                        privKey = new RSAPrivateKey(privObj, id, subject, label, isToken, isSensitive, sign, encrypt, wrapping, extractable,
                                                                    (BigInteger)getValue(privObj, 288), 
                                                                    (BigInteger)getValue(privObj, 290), 
                                                                    (BigInteger)getValue(privObj, 291), 
                                                                    (BigInteger)getValue(privObj, 292), 
                                                                    (BigInteger)getValue(privObj, 293), 
                                                                    (BigInteger)getValue(privObj, 294), 
                                                                    (BigInteger)getValue(privObj, 295), 
                                                                    (BigInteger)getValue(privObj, 296)
                                                                   );

                                }
                                catch (Exception e)
                                {
                                        // The fallback builds the key from modulus and public
                                        // exponent only, the same arguments as the sensitive
                                        // branch.
                                        if (debug != null)
                                        {
                                        debug.exception(16384L, className, "generateKeyPair_2", e);
                                        }
                                        // This is the case when you can access only the private values but you are restricted to 
                                        // accessing the private CRT values so try to create the key with what you have access to.
                                        privKey = new RSAPrivateKey(privObj, id, subject, label, isToken, isSensitive, sign, encrypt, wrapping, extractable,
                                                                    (BigInteger)getValue(privObj, 288), 
                                                                    (BigInteger)getValue(privObj, 290)); 

                                }
                        }

                         // Reached only once both keys exist; an exception from either constructor
                         // goes to the catch below.
                         pair = new KeyPair(pubKey, privKey);
                }
                catch(Exception e)
                {
                        if (debug != null)
                        {
                                debug.exception(16384L, className, "generateKeyPair_3", e);
                        }
                        // Any failure while building the Java key objects ends in ProviderException.
                        // By this point the keys have already been created on the token.
                        throw new java.security.ProviderException("Cannot build the key pair: " + e, e);
                }
                
                if (debug != null)
                {
                        debug.exit(16384L, className, "generateKeyPair");
                }
                return pair;
                
        }
    // Reorder the objects if the public is at position 1 and the private at position 0.

    private PKCS11Object[] orderObjects(PKCS11Object[] objs)
    {
    
            if (debug != null)
            {
                    debug.entry(16384L, className, "orderObjects", objs);
            }


            // Attribute type 0 read below is the object class, compared against the class
            // constants that PKCS11Object exposes.
            PKCS11Object privObj = null, pubObj = null;

            // attribute 0 is CKA_CLASS
            Integer objsType0 = (Integer)getValue(objs[0], 0);                        
            Integer objsType1 = (Integer)getValue(objs[1], 0);                        
   
            // The array must hold at least two objects; one public and one private key class are
            // accepted in either order, and anything else, such as two public keys, ends in a
            // RuntimeException.
            if (objsType0.equals(PKCS11Object.PUBLIC_KEY) && objsType1.equals(PKCS11Object.PRIVATE_KEY))
            {
                    pubObj = objs[0];
                    privObj = objs[1];
            }
            else if (objsType0.equals(PKCS11Object.PRIVATE_KEY) && objsType1.equals(PKCS11Object.PUBLIC_KEY))
            {
                    pubObj = objs[1];
                    privObj = objs[0];
            }
            else
            {
                    if (debug != null)
                    {
                            debug.text(16384L, className, "orderObjects", "Token returns invalid objects");
                    }
                    // This unchecked exception is not caught in generateKeyPair, since
                    // orderObjects is called outside its try blocks, so it reaches the caller
                    // directly.
                    throw new RuntimeException("Token returns invalid objects");
            }

            // The caller's array is overwritten in place and returned, so the reference passed in
            // already holds the new order.
            objs[0] = pubObj;
            objs[1] = privObj;


            if (debug != null)
            {
                    debug.exit(16384L, className, "orderObjects", objs);
            }
            return objs;
    } 
    

/* A utility method to identify and return the value of an attribute type */          
        private Object getValue(PKCS11Object pkcs11obj, int attr) 
        {
                if (debug != null)
                {
                        debug.entry(16384L, className, "getValue", pkcs11obj, new Integer(attr));
                }
                Object rtn = null;

                // Any exception from reading the attribute is traced and turned into a null
                // result, so callers get null rather than an exception and must cope with it
                // themselves.
                try
                { 
                        rtn = pkcs11obj.getAttributeValue(attr);
                }
                catch (Exception e)
                {
                        if (debug != null)
                        {
                                debug.text(16384L, className, "getValue", e.getMessage());
                        }
                        rtn = null; 
                } 
                if (debug != null)
                {
                        debug.exit(16384L, className, "getValue");
                } 
                return rtn;      
        } 

}
