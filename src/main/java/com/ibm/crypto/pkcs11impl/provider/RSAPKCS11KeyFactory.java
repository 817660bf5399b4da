package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

final public class RSAPKCS11KeyFactory extends KeyFactorySpi {
    private PKCS11Session session = null;
    private static Debug debug1 = Debug.getInstance("pkcs11impl");
    private static Debug debug2 = Debug.getInstance("rsapkcs11keyfactory");
    /**
     * The provider-wide "pkcs11impl" trace takes precedence. The class-specific one is used only
     * when the first one is null.
     */
    private static Debug debug = (debug1==null) ? debug2 : debug1;
    private static String className = "com.ibm.crypto.pkcs11impl.provider.RSAPKCS11KeyFactory";

    public RSAPKCS11KeyFactory() {
        if (debug != null) {
            debug.entry(16384L, className, "RSAPKCS11KeyFactory");
        }
	// The session is captured once. A later change to IBMPKCS11Impl.session does not reach a
	// factory already built, and every object this factory creates lives in the captured session.
	this.session = IBMPKCS11Impl.session;
        if (debug != null) {
            debug.exit(16384L, className, "RSAPKCS11KeyFactory");
        }
    }
    /**
     * Generates a public key object from the provided key specification (key
     * material).
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec) 
    throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(16384L, className, "engineGeneratePublic", keySpec);
        }
        try {
	    if (keySpec instanceof RSAPublicKeySpec) {
		RSAPublicKeySpec rsaPubKeySpec = (RSAPublicKeySpec)keySpec;
                PKCS11Object object = null;
                byte[] ID = null;
                // These flags are both stored as attributes and passed to the key object, so the
                // object and the Java key report the same settings.
                Boolean isToken = Boolean.FALSE;
                Boolean isVerify = Boolean.TRUE;
                Boolean isEncrypt = Boolean.TRUE;
                Boolean isWrap = Boolean.TRUE;
                BigInteger modulus = rsaPubKeySpec.getModulus();
                // The bit count of the modulus, e.g. 2048 (its byte length would count a sign byte).
                Integer modulusBits = new Integer(
                      String.valueOf(rsaPubKeySpec.getModulus().bitLength()));
                BigInteger publicExponent = rsaPubKeySpec.getPublicExponent();
                ID = genID();
                // PKCS#11 attribute types, paired with attrValues below
                int[] attrTypes = { 0,
                                    256,
                                    258,
                                    1,
                                    266,
                                    260,
                                    262,
                                    288,
                                    290
                                  };
                // attrValues must keep the same length and order as attrTypes, since each value is
                // stored under the type at the same index. There are nine pairs here, seventeen in
                // the CRT private branch and eleven in the plain one.
                Object[] attrValues = { PKCS11Object.PUBLIC_KEY,
                                        PKCS11Object.RSA,
                                        ID,
                                        isToken,
                                        isVerify,
                                        isEncrypt,
                                        isWrap,
                                        modulus,
                                        publicExponent
                                      };
                // Each call creates a new object in the session held by this factory, under a
                // fresh ID from genID.
                object = this.session.createObject(attrTypes, attrValues);
                if (debug != null) {
                    debug.exit(16384L, className, "engineGeneratePublic_1");
                }
                // The same values are handed to the key so it can answer without reading the
                // object back. The two nulls stand where the PKCS11KeySpec branch passes the
                // values read from attributes 257 and 3.
                return (PublicKey) new RSAPublicKey(
                                   object, ID, null, null, isToken, isVerify, isEncrypt, isWrap,
                                   modulus, modulusBits, publicExponent);
	    } else if (keySpec instanceof X509EncodedKeySpec) {
                if (debug != null) {
                    debug.exit(16384L, className, "engineGeneratePublic_2");
                }
                // Parsing is left to RSAPublicKey. An InvalidKeyException it throws becomes
                // InvalidKeySpecException in the catch below.
                return (PublicKey) new RSAPublicKey(
                              ((X509EncodedKeySpec) keySpec).getEncoded());
            } else if (keySpec instanceof PKCS11KeySpec) {
                if (debug != null) {
                    debug.exit(16384L, className, "engineGeneratePublic_3");
                }
                // This branch wraps an object that already exists. Each attribute goes through
                // getAttrValue, so one that cannot be read arrives as null. A value of another
                // type fails its cast with ClassCastException.
                PKCS11Object object = ((PKCS11KeySpec) keySpec).getObject();
                return (PublicKey) new RSAPublicKey(object, 
                (byte [])getAttrValue(object, 258),
                (byte [])getAttrValue(object, 257),
                (String)getAttrValue(object, 3),
                (Boolean)getAttrValue(object, 1),
                (Boolean)getAttrValue(object, 266),
                (Boolean)getAttrValue(object, 260),
                (Boolean)getAttrValue(object, 262),
                (BigInteger)getAttrValue(object, 288),
                (Integer)getAttrValue(object, 289),
                (BigInteger)getAttrValue(object, 290));
            } else {
                if (debug != null) {
                    debug.text(16384L, className, "engineGeneratePublic", "Inappropriate key specification");
                    debug.exit(16384L, className, "engineGeneratePublic");
                }
                // Only RSAPublicKeySpec, X509EncodedKeySpec and PKCS11KeySpec are accepted.
                // Anything else, including null, ends here.
                throw new InvalidKeySpecException("Inappropriate key specification");
            }
        } catch (InvalidKeyException ike) {
            if (debug != null) {
                debug.exception(16384L, className, "engineGeneratePublic", ike);
                debug.exit(16384L, className, "engineGeneratePublic");
            }
            throw new InvalidKeySpecException("Inappropriate key specification: " + ike.getMessage());
        }
    }

    /**
     * Generates a private key object from the provided key specification (key
     * material).
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(16384L, className, "engineGeneratePrivate", keySpec);
        }
        try {
            PKCS11Object object = null;
            byte[] ID = null;
            Boolean isToken = Boolean.FALSE;
            Boolean isSensitive = Boolean.FALSE;
            Boolean isSign = Boolean.TRUE;
            Boolean isDecrypt = Boolean.TRUE;
            Boolean isUnwrap = Boolean.TRUE;
            // isExtractable is handed to RSAPrivateKey but never stored as an attribute by the two
            // create branches.
            Boolean isExtractable = null;
            BigInteger modulus = null;
            BigInteger publicExponent = null;
            BigInteger privateExponent = null;
            BigInteger prime1 = null;
            BigInteger prime2 = null;
            BigInteger exponent1 = null;
            BigInteger exponent2 = null;
            BigInteger coefficient = null;

            // RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so this test must come before the
            // plain RSAPrivateKeySpec one. If the two were swapped, a CRT spec would take the next
            // branch and the key would be created without its primes, prime exponents and
            // coefficient.
            if (keySpec instanceof RSAPrivateCrtKeySpec) {
                RSAPrivateCrtKeySpec rsaPrivKeySpec = (RSAPrivateCrtKeySpec)keySpec;
                ID = genID();
                modulus = rsaPrivKeySpec.getModulus();
                publicExponent = rsaPrivKeySpec.getPublicExponent();
                privateExponent = rsaPrivKeySpec.getPrivateExponent();
                prime1 = rsaPrivKeySpec.getPrimeP();
                prime2 = rsaPrivKeySpec.getPrimeQ();
                exponent1 = rsaPrivKeySpec.getPrimeExponentP();
                exponent2 = rsaPrivKeySpec.getPrimeExponentQ();
                coefficient = rsaPrivKeySpec.getCrtCoefficient();
                 // Private components are never written to the trace; only the modulus, public
                 // exponent, ID and flags are.
                 if (debug != null) {
                    debug.text(16384L, className, "engineGeneratePrivate", "Modulus: " + modulus );
                    debug.text(16384L, className, "engineGeneratePrivate", "publicExponent: " + publicExponent);
                    debug.text(16384L, className, "engineGeneratePrivate", "privateExponent: <not shown>" );
                    debug.text(16384L, className, "engineGeneratePrivate", "prime1: <not shown>" );
                    debug.text(16384L, className, "engineGeneratePrivate", "prime2: <not shown>" );
                    debug.text(16384L, className, "engineGeneratePrivate", "exponent1: <not shown>" );
                    debug.text(16384L, className, "engineGeneratePrivate", "exponent2: <not shown>" );
                    debug.text(16384L, className, "engineGeneratePrivate", "coefficient: <not shown>" );
                    debug.text(16384L, className, "engineGeneratePrivate", "ID: " + ID );
                    debug.text(16384L, className, "engineGeneratePrivate", "isToken: " + isToken );
                    debug.text(16384L, className, "engineGeneratePrivate", "isSensitive: " + isSensitive );
                    debug.text(16384L, className, "engineGeneratePrivate", "isSign: " + isSign );
                    debug.text(16384L, className, "engineGeneratePrivate", "isDecrypt: " + isDecrypt );
                    debug.text(16384L, className, "engineGeneratePrivate", "isUnwrap: " + isUnwrap );
                }
                // PKCS#11 attribute types, paired with attrValues below
                int[] attrTypes = { 0,
                                    256,
                                    258,
                                    1,
                                    2,
                                    259,
                                    264,
                                    261,
                                    263,
                                    288,
                                    290,
                                    291,
                                    292,
                                    293,
                                    294,
                                    295,
                                    296
                                  };
                // The fixed Boolean.TRUE is paired with attribute type 2. Unlike the other flags,
                // it is not passed to RSAPrivateKey.
                Object[] attrValues = { PKCS11Object.PRIVATE_KEY,
                                        PKCS11Object.RSA,
                                        ID,
                                        isToken,
                                        Boolean.TRUE,
                                        isSensitive,
                                        isSign,
                                        isDecrypt,
                                        isUnwrap,
                                        modulus,
                                        publicExponent,
                                        privateExponent,
                                        prime1,
                                        prime2,
                                        exponent1,
                                        exponent2,
                                        coefficient
                                      };
                object = this.session.createObject(attrTypes, attrValues);
                if (debug != null) {
                    debug.exit(16384L, className, "engineGeneratePrivate_1");
                }
                return (PrivateKey) new RSAPrivateKey(
                                            object, ID, null, null, isToken,
                                            isSensitive, isSign, isDecrypt, isUnwrap, isExtractable,
                                            modulus, publicExponent, privateExponent,
                                            prime1, prime2, exponent1, exponent2, coefficient);
	    } else if (keySpec instanceof RSAPrivateKeySpec) {
		// Only the modulus and private exponent are known here. publicExponent and all CRT values
		// stay null in the call to RSAPrivateKey, and their attribute types are left out of
		// attrTypes.
		RSAPrivateKeySpec rsaPrivKeySpec = (RSAPrivateKeySpec)keySpec;
                ID = genID();
                modulus = rsaPrivKeySpec.getModulus();
                privateExponent = rsaPrivKeySpec.getPrivateExponent();
                if (debug != null) {
                    // Only the low 32 bits of the modulus and the private exponent's bit length
                    // are logged, never the exponent itself.
                    debug.text(16384L, className, "engineGeneratePrivate", "Modulus not CRT: " + modulus.intValue() );
                    debug.text(16384L, className, "engineGeneratePrivate", "privateExponent length not CRT: " + privateExponent.bitLength());
                    debug.text(16384L, className, "engineGeneratePrivate", "privateExponent not CRT: <not shown>");
                }
                // PKCS#11 attribute types, paired with attrValues below
                int[] attrTypes = { 0,
                                    256,
                                    258,
                                    1,
                                    2,
                                    259,
                                    264,
                                    261,
                                    263,
                                    288,
                                    291
                                  };
                Object[] attrValues = { PKCS11Object.PRIVATE_KEY,
                                        PKCS11Object.RSA,
                                        ID,
                                        isToken,
                                        Boolean.TRUE,
                                        isSensitive,
                                        isSign,
                                        isDecrypt,
                                        isUnwrap,
                                        modulus,
                                        privateExponent
                                      };
                object = this.session.createObject(attrTypes, attrValues);
                if (debug != null) {
                    debug.exit(16384L, className, "engineGeneratePrivate_2");
                }
                return(PrivateKey) new RSAPrivateKey(
                                            object, ID, null, null, isToken,
                                            isSensitive, isSign, isDecrypt, isUnwrap, isExtractable,
                                            modulus, publicExponent, privateExponent,
                                            prime1, prime2, exponent1, exponent2, coefficient);
            } else if (keySpec instanceof PKCS11KeySpec) {
                if (debug != null) {
                    debug.exit(16384L, className, "engineGeneratePublic_3");
                }
                object = ((PKCS11KeySpec) keySpec).getObject();
                return (PrivateKey) new RSAPrivateKey(object, 
                (byte [])getAttrValue(object, 258),
                (byte [])getAttrValue(object, 257),
                (String)getAttrValue(object, 3),
                (Boolean)getAttrValue(object, 1),
                (Boolean)getAttrValue(object, 259),
                (Boolean)getAttrValue(object, 264),
                (Boolean)getAttrValue(object, 261),
                (Boolean)getAttrValue(object, 263),
                (Boolean)getAttrValue(object, 354),
                (BigInteger)getAttrValue(object, 288),
                (BigInteger)getAttrValue(object, 290),
                (BigInteger)getAttrValue(object, 291),
                (BigInteger)getAttrValue(object, 292),
                (BigInteger)getAttrValue(object, 293),
                (BigInteger)getAttrValue(object, 294),
                (BigInteger)getAttrValue(object, 295),
                (BigInteger)getAttrValue(object, 296));
            } else {
                if (debug != null) {
                    debug.text(16384L, className, "engineGeneratePrivate", "Inappropriate key specification");
                    debug.exit(16384L, className, "engineGeneratePrivate");
                }
                // Only RSAPrivateCrtKeySpec, RSAPrivateKeySpec and PKCS11KeySpec are accepted.
                // Anything else, including null, ends here.
                throw new InvalidKeySpecException("Inappropriate key specification");
            }
        } catch (InvalidKeyException ike) {
            if (debug != null) {
                debug.exception(16384L, className, "engineGeneratePrivate", ike);
                debug.exit(16384L, className, "engineGeneratePrivate");
            }
            throw new InvalidKeySpecException("Inappropriate key specification: " + ike.getMessage());
        }
    }

    /**
     * Gets the specification (material) of the provided key
     */
    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
    throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(16384L, className, "engineGetKeySpec", key, keySpec);
        }
        try {

	    // The code below casts to this provider's RSAPublicKey, so any PKCS11RSAPublicKey reaching
	    // this branch must be one.
	    if (key instanceof PKCS11RSAPublicKey) {
		Class rsaPubKeySpec;
		Class x509KeySpec;

		// These names are standard JDK classes. A ClassNotFoundException becomes
		// InvalidKeySpecException at the end of the method.
		rsaPubKeySpec = Class.forName("java.security.spec.RSAPublicKeySpec");
		x509KeySpec = Class.forName("java.security.spec.X509EncodedKeySpec");

                // isAssignableFrom matches RSAPublicKeySpec itself or any superclass or interface
                // of it. A request for KeySpec.class therefore returns an RSAPublicKeySpec, while
                // a subclass of RSAPublicKeySpec never matches and ends in
                // InvalidKeySpecException. A null keySpec makes this call throw
                // NullPointerException, which is not caught here.
                if (rsaPubKeySpec.isAssignableFrom(keySpec)) {
	            RSAPublicKey rsaPubKey = (RSAPublicKey)key;
                    if (debug != null) {
                        debug.exit(16384L, className, "engineGetKeySpec");
                    }
                    return (KeySpec) new RSAPublicKeySpec(
                                         rsaPubKey.getModulus(),
                                         rsaPubKey.getPublicExponent());
                } else if (x509KeySpec.isAssignableFrom(keySpec)) {
                    if (debug != null) {
                        debug.exit(16384L, className, "engineGetKeySpec_1");
                    }
                    return (KeySpec) new X509EncodedKeySpec(key.getEncoded());
                }
                else {
                        if (debug != null) {
                            debug.text(16384L, className, "engineGetKeySpec_2", "Inappropriate key specification");
                            debug.exit(16384L, className, "engineGetKeySpec_2");
                        }
                    throw new InvalidKeySpecException(
                                       "Inappropriate key specification");
                }
            } else if (key instanceof java.security.interfaces.RSAPublicKey) {
		Class rsaPubKeySpec;
		Class x509KeySpec;

		rsaPubKeySpec = Class.forName("java.security.spec.RSAPublicKeySpec");
		x509KeySpec = Class.forName("java.security.spec.X509EncodedKeySpec");

                if (rsaPubKeySpec.isAssignableFrom(keySpec)) {
	            java.security.interfaces.RSAPublicKey rsaPubKey = (java.security.interfaces.RSAPublicKey)key;
                    if (debug != null) {
                        debug.exit(16384L, className, "engineGetKeySpec_3");
                    }
                    return (KeySpec) new RSAPublicKeySpec(
                                         rsaPubKey.getModulus(),
                                         rsaPubKey.getPublicExponent());
                } else if (x509KeySpec.isAssignableFrom(keySpec)) {
                    if (debug != null) {
                        debug.exit(16384L, className, "engineGetKeySpec_4");
                    }
                    return (KeySpec) new X509EncodedKeySpec(key.getEncoded());
                }
                else {
                        if (debug != null) {
                            debug.text(16384L, className, "engineGetKeySpec_5", "Inappropriate key specification");
                            debug.exit(16384L, className, "engineGetKeySpec_5");
                        }
                    throw new InvalidKeySpecException(
                                       "Inappropriate key specification");
                }
            } else if (key instanceof PKCS11RSAPrivateKey) {
	        Class rsaPrivCrtKeySpec;
	        Class rsaPrivKeySpec;
	        rsaPrivCrtKeySpec = Class.forName("java.security.spec.RSAPrivateCrtKeySpec");
	        rsaPrivKeySpec = Class.forName("java.security.spec.RSAPrivateKeySpec");

                if (rsaPrivCrtKeySpec.isAssignableFrom(keySpec)) {
	            RSAPrivateKey rsaPrivCrtKey = (RSAPrivateKey)key;
                    // A key marked sensitive never has its private values exported. Keys made by
                    // this factory set sensitive to false, so their material can be read back. The
                    // PKCS11Exception is not caught in this method.
                    if (rsaPrivCrtKey.getSensitive()) {
                        if (debug != null) {
                            debug.text(16384L, className, "engineGetKeySpec_6", "Private key value is not exportable");
                            debug.exit(16384L, className, "engineGetKeySpec_6");
                        }
                        throw new PKCS11Exception("Private key value is not exportable");
                    } else {
                        if (debug != null) {
                            debug.exit(16384L, className, "engineGetKeySpec_7");
                        }
                        return (KeySpec) new RSAPrivateCrtKeySpec(
                          rsaPrivCrtKey.getModulus(),
                          rsaPrivCrtKey.getPublicExponent(),
                          rsaPrivCrtKey.getPrivateExponent(),
                          rsaPrivCrtKey.getPrime1(),
                          rsaPrivCrtKey.getPrime2(),
                          rsaPrivCrtKey.getExponent1(),
                          rsaPrivCrtKey.getExponent2(),
                          rsaPrivCrtKey.getCoefficient());
                    }
                } else if (rsaPrivKeySpec.isAssignableFrom(keySpec)) {
	            RSAPrivateKey rsaPrivKey = (RSAPrivateKey)key;
                    if (rsaPrivKey.getSensitive()) {
                        if (debug != null) {
                            debug.text(16384L, className, "engineGetKeySpec_8", "Private key value is not exportable");
                            debug.exit(16384L, className, "engineGetKeySpec_8");
                        }
                        throw new PKCS11Exception("Private key value is not exportable");
                    } else {
                        if (debug != null) {
                            debug.exit(16384L, className, "engineGetKeySpec_9");
                        }
                        return (KeySpec) new RSAPrivateKeySpec(
                          rsaPrivKey.getModulus(),
                          rsaPrivKey.getPrivateExponent()
                        );
                    }
                } else {
                    throw new InvalidKeySpecException(
                             "Inappropriate key specification");
                }
            } else if (key instanceof RSAPrivateCrtKey) {
	        Class rsaPrivCrtKeySpec;
	        rsaPrivCrtKeySpec = Class.forName("java.security.spec.RSAPrivateCrtKeySpec");
                // Only the CRT spec is offered for a CRT key. RSAPrivateCrtKeySpec is not
                // assignable from RSAPrivateKeySpec, so asking this key for an RSAPrivateKeySpec
                // ends in InvalidKeySpecException.
                if (rsaPrivCrtKeySpec.isAssignableFrom(keySpec)) {
	            RSAPrivateCrtKey rsaPrivCrtKey = (RSAPrivateCrtKey)key;
                    if (debug != null) {
                        debug.exit(16384L, className, "engineGetKeySpec_10");
                    }
                    return (KeySpec) new RSAPrivateCrtKeySpec(
                          rsaPrivCrtKey.getModulus(),
                          rsaPrivCrtKey.getPublicExponent(),
                          rsaPrivCrtKey.getPrivateExponent(),
                          rsaPrivCrtKey.getPrimeP(),
                          rsaPrivCrtKey.getPrimeQ(),
                          rsaPrivCrtKey.getPrimeExponentP(),
                          rsaPrivCrtKey.getPrimeExponentQ(),
                          rsaPrivCrtKey.getCrtCoefficient()
                        );
                } else {
                    if (debug != null) {
                        debug.text(16384L, className, "engineGetKeySpec_11", "Inappropriate key specification");
                        debug.exit(16384L, className, "engineGetKeySpec_11");
                    }
                    throw new InvalidKeySpecException(
                             "Inappropriate key specification");
                }
            } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
	        Class rsaPrivKeySpec;
	        rsaPrivKeySpec = Class.forName("java.security.spec.RSAPrivateKeySpec");
                if (rsaPrivKeySpec.isAssignableFrom(keySpec)) {
	            java.security.interfaces.RSAPrivateKey rsaPrivKey = (java.security.interfaces.RSAPrivateKey)key;
                    if (debug != null) {
                        debug.exit(16384L, className, "engineGetKeySpec_12");
                    }
                    return (KeySpec) new RSAPrivateKeySpec(
                          rsaPrivKey.getModulus(),
                          rsaPrivKey.getPrivateExponent()
                        );
                } else {
                    if (debug != null) {
                        debug.text(16384L, className, "engineGetKeySpec_13", "Inappropriate key specification");
                        debug.exit(16384L, className, "engineGetKeySpec_13");
                    }
                    throw new InvalidKeySpecException(
                             "Inappropriate key specification");
                }
            } else {
                if (debug != null) {
                    debug.text(16384L, className, "engineGetKeySpec_14", "Inappropriate key type");
                    debug.exit(16384L, className, "engineGetKeySpec_14");
                }
                // Any key that is not an RSA key ends here, and so does a null key, since
                // instanceof is false for null.
                throw new InvalidKeySpecException( "Inappropriate key type");
            }
        } catch (ClassNotFoundException cnfe) {
          if (debug != null) {
              debug.exception(16384L, className, "engineGetKeySpec", cnfe);
              debug.exit(16384L, className, "engineGetKeySpec");
          }
          throw new InvalidKeySpecException("Unsupported key specification: " + cnfe.getMessage());
        }
    }

    /**
     * Translates the provided key object into a recognized key object of
     * this key factory.
     */
    protected Key engineTranslateKey(Key key)
    throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L, className, "engineTranslateKey", key);
        }
        try {
            if (key instanceof java.security.interfaces.RSAPublicKey) {
	        // A key already of this provider's type is returned unchanged, and no new object is
	        // created.
	        if (key instanceof RSAPublicKey) return key;
                // The Class is looked up once and cached in a static field. Two threads racing
                // here only repeat the lookup and store the same Class.
                RSAPublicKeySpec rsaPubKeySpec =
		(RSAPublicKeySpec)engineGetKeySpec(key,
		  (rsaPublicKeySpecClass != null) ? rsaPublicKeySpecClass :
		  (rsaPublicKeySpecClass = classForName("java.security.spec.RSAPublicKeySpec")));
                if (debug != null) {
                    debug.exit(16384L, className, "engineTranslateKey", "RSAPublicKey");
                }
                // Other keys are copied into a new session object with a fresh ID. This works only
                // when engineGetKeySpec can export their values.
                return engineGeneratePublic((KeySpec) rsaPubKeySpec);
            } else if (key instanceof RSAPrivateCrtKey) {
                if (key instanceof RSAPrivateKey) return key;
                // The spec returned is an RSAPrivateCrtKeySpec, and the cast to its superclass
                // holds. engineGeneratePrivate still takes its CRT branch because it tests the
                // runtime type.
                RSAPrivateKeySpec rsaPrivKeySpec =
		(RSAPrivateKeySpec)engineGetKeySpec(key,
		  (rsaPrivateCrtKeySpecClass != null) ? rsaPrivateCrtKeySpecClass :
		  (rsaPrivateCrtKeySpecClass = classForName("java.security.spec.RSAPrivateCrtKeySpec")));
                if (debug != null) {
                    debug.exit(16384L, className, "engineTranslateKey", "RSAPrivateCrtKey");
                }

                return engineGeneratePrivate((KeySpec) rsaPrivKeySpec);
            } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
                if (key instanceof RSAPrivateKey) return key;
                RSAPrivateKeySpec rsaPrivKeySpec =
		(RSAPrivateKeySpec)engineGetKeySpec(key,
		  (rsaPrivateKeySpecClass != null) ? rsaPrivateKeySpecClass :
		  (rsaPrivateKeySpecClass = classForName("java.security.spec.RSAPrivateKeySpec")));
                if (debug != null) {
                    debug.exit(16384L, className, "engineTranslateKey", "RSAPrivateKey");
                }
                return engineGeneratePrivate((KeySpec) rsaPrivKeySpec);
            } else {
                if (debug != null) {
                    debug.text(16384L, className, "engineTranslateKey", "Wrong algorithm type");
                    debug.exit(16384L, className, "engineTranslateKey");
                }
                throw new InvalidKeyException("Wrong algorithm type");
            }
        } catch (InvalidKeySpecException e) {
             if (debug != null) {
                 debug.exception(16384L, className, "engineTranslateKey", e);
                 debug.exit(16384L, className, "engineTranslateKey");
             }
             // InvalidKeySpecException from either step becomes InvalidKeyException, the only
             // checked exception this method declares.
             throw new InvalidKeyException("Cannot translate key: " + e.getMessage());
        }
    }

    /**
     * Builds a 33-byte label from the 9 ASCII bytes set below at offsets 0 to 8, followed by up to
     * 24 decimal digits of a random number at offsets 9 to 32. The 24 random bytes give a value
     * below 2^192, about 6.3e57, so up to 58 digits; usually only the leading 24 are kept. A
     * shorter number leaves the tail bytes zero.
     */
    private byte[] genID(){

	byte[] labelName = new byte[33];   // the resulting RSA key label
	byte[] labelSaltData = new byte[24]; // random data for salting the key label
	byte[] labelTmp = null;
	int labelLength = 0;

	try {

	    // The generator is requested by name from this provider.
	    java.security.SecureRandom random = java.security.SecureRandom.getInstance("IBMSecureRandom", "IBMPKCS11Impl");

	    random.nextBytes(labelSaltData);

	} catch (Exception e) {}

	// Signum 1 makes the value non-negative, so the decimal string holds digits only, with no
	// minus sign.
	BigInteger bigInt =  new BigInteger(1, labelSaltData);


	try {
	    // Digits are one byte each in ISO-8859-1, so labelTmp.length equals the string length used
	    // below.
	    labelTmp = bigInt.toString().getBytes("8859_1");
	} catch (UnsupportedEncodingException e) {
	    throw new InternalError("Can not convert string");
	}

	labelLength = (bigInt.toString()).length();

	// This caps the copy at the 24 bytes between offset 9 and the end of labelName. Without it,
	// arraycopy would throw ArrayIndexOutOfBoundsException for longer numbers.
	if (labelLength > 24) {
	    labelLength = 24;
	}
	System.arraycopy(labelTmp, 0, labelName, 9, labelLength);
	labelName[0] = (byte) 'I';
	labelName[1] = (byte) 'B';
	labelName[2] = (byte) 'M';
	labelName[3] = (byte) 'P';
	labelName[4] = (byte) 'K';
	labelName[5] = (byte) 'C';
	labelName[6] = (byte) 'S';
	labelName[7] = (byte) '1';
	labelName[8] = (byte) '1';
	return labelName;
    }

    /**
     * Get attribute value.
     */
    private Object getAttrValue(PKCS11Object pkcs11obj, int attr) {
        if (debug != null) {
            debug.entry(16384L, className, "getValue", pkcs11obj, new Integer(attr));
        }

        Object rtn;
        try {
            rtn = pkcs11obj.getAttributeValue(attr);
        } catch (Exception e1) {
            if (debug != null) {
                debug.text(16384L, className, "getValue", e1.getMessage());
            }
            rtn = null;
        }
        if (debug != null) {
            debug.exit(16384L, className, "getValue");
        }
        return(rtn);
    }


    /**
     * These are lazily filled caches for engineTranslateKey and stay null until first use.
     */
    static Class rsaPublicKeySpecClass;
    static Class rsaPrivateCrtKeySpecClass;
    static Class rsaPrivateKeySpecClass;

    /**
     * Turns the checked ClassNotFoundException into an Error, so the lazy lookups in
     * engineTranslateKey need no try block.
     */
    static Class classForName(String name) {
      try {
          return Class.forName(name);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
    }

}
