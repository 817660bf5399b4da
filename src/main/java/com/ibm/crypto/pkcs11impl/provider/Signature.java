package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * Signature   -  signs and verifies data with RSA or DSA keys through the
 *                PKCS#11 session, using the mechanism given at construction.
 *
 *                Data can be signed or verified either incrementally via
 *                engineUpdate or in one step from a byte[].
 */

final class Signature {
  // State used for signing and verification
  private MessageDigest msgdig;
  private PKCS11Session session;
  private PKCS11Object keyObject;
  private boolean isSign;
  private int mechanism;
  /**
   * Output buffer size for signing. It stays 256 for DSA keys. For RSA it becomes the modulus
   * bytes plus 10, e.g. a 2048-bit key gives 2048/8 + 10 = 266.
   */
  private int modSize = 256;

  private static Debug debug = Debug.getInstance( "pkcs11impl" );
  private static String className = "com.ibm.crypto.pkcs11impl.provider.Signature";

  /**
   * Creates a signature object for the given PKCS#11 mechanism.
   */
  protected Signature (int mechanism)
                 throws NoSuchAlgorithmException, NoSuchProviderException  {
    if ( debug != null )
      debug.entry( 16384L, className, "Signature", new Integer( mechanism ) );

    this.mechanism = mechanism;
    // Shares the static provider-wide session with the keys and SecureRandom.
    session = IBMPKCS11Impl.session;

    if ( debug != null )
      debug.exit( 16384L, className, "Signature" );
  }

  /**
  * Initialises this object for signing. If this method is called again
  * with a different argument, it negates the effect of this call.
  *
  * @param privateKey the private key of the identity whose signature is
  * going to be generated.
  * @exception InvalidKeyException if the key is improperly encoded,
  * parameters are missing, and so on.
  */
  protected void engineInitSign(PrivateKey privateKey)
       throws InvalidKeyException {

    if ( debug != null )
      debug.entry( 16384L, className, "engineInitSign", privateKey );

    // Routes engineUpdate to signing. Only the latest init call decides the mode.
    isSign = true;

    PrivateKey ppkey = privateKey;

    // RSAPrivateKey and DSAPrivateKey here are this package's key classes. Keys of those types are
    // used directly.
    if (!(privateKey instanceof RSAPrivateKey)
        && !(privateKey instanceof DSAPrivateKey)) {
      // Other RSA or DSA keys are converted by this provider's KeyFactory, chosen by
      // getAlgorithm(). Any algorithm other than DSA is treated as RSA.
      if (privateKey instanceof java.security.interfaces.RSAPrivateKey
          || privateKey instanceof RSAPrivateCrtKey ||  privateKey instanceof java.security.interfaces.DSAPrivateKey) {
        KeyFactory kf = null;
        String alg = privateKey.getAlgorithm();
        try {
          if (alg.equalsIgnoreCase("DSA")) {
            kf = KeyFactory.getInstance("DSA", "IBMPKCS11Impl");
            ppkey = (PKCS11PrivateKey) kf.translateKey(privateKey);
          } else {
            kf = KeyFactory.getInstance("RSA", "IBMPKCS11Impl");
            ppkey = (PKCS11PrivateKey) kf.translateKey(privateKey);
          }
        } catch (Exception ex) {
          if ( debug != null ) {
            debug.exception( 16384L, className, "engineInitSign_1", new InvalidKeyException("Cannot convert private key: "+privateKey+" with reason: "+ex.getMessage()) );
            debug.exit( 16384L, className, "engineInitSign" );
          }
          // Any conversion failure, including a factory result that is not a PKCS11PrivateKey,
          // becomes InvalidKeyException.
          throw new InvalidKeyException("Cannot convert private key: "+privateKey+" with reason: "+ex.getMessage());
        }
      } else {
        if ( debug != null ) {
          debug.exception( 16384L, className, "engineInitSign_2", new InvalidKeyException("not a PKCS11 DSA or PKCS11 RSA private key") );
          debug.exit( 16384L, className, "engineInitSign" );
        }
        throw new InvalidKeyException("not a DSA or RSA private key: "+privateKey);
      }
    }

    if(ppkey instanceof RSAPrivateKey) {
      this.keyObject = ((RSAPrivateKey) ppkey).getObject();
      // Integer division, e.g. a 1023-bit modulus gives 127 + 10 = 137 bytes.
      modSize = ((RSAPrivateKey)ppkey).getModulus().bitLength() / 8 + 10;
    }
    if(ppkey instanceof DSAPrivateKey) {
      this.keyObject = ((DSAPrivateKey) ppkey).getObject();
    }

    // Starts the operation with the configured mechanism and no mechanism parameters.
    session.signInit(mechanism, null, keyObject);

    if ( debug != null )
      debug.exit( 16384L, className, "engineInitSign" );
  }

  /**
  * Initialises this object for verification. If this method is called
  * again with a different argument, it negates the effect of this call.
  *
  * @param publicKey the public key of the identity whose signature is
  * going to be verified.
  * @exception InvalidKeyException if the key is improperly encoded,
  * parameters are missing, and so on.
  */

  protected void engineInitVerify(PublicKey publicKey)
       throws InvalidKeyException {

    if ( debug != null )
      debug.entry( 16384L, className, "engineInitVerify", publicKey );

    isSign = false;

    PublicKey ppkey = publicKey;
    // As in engineInitSign, this package's key classes are used directly, while other RSA or DSA
    // public keys are translated.
    if (!(publicKey instanceof RSAPublicKey) && !(publicKey instanceof DSAPublicKey)) {
      if (publicKey instanceof java.security.interfaces.RSAPublicKey || publicKey instanceof java.security.interfaces.DSAPublicKey) {
        KeyFactory kf = null;
        String alg = publicKey.getAlgorithm();
        try {
          if (alg.equalsIgnoreCase("DSA")) {
            kf = KeyFactory.getInstance("DSA", "IBMPKCS11Impl");
            ppkey = (PKCS11PublicKey) kf.translateKey(publicKey);
          } else {
            kf = KeyFactory.getInstance("RSA", "IBMPKCS11Impl");
            ppkey = (PKCS11PublicKey) kf.translateKey(publicKey);
          }
        } catch (Exception ex) {
          if ( debug != null ) {
            debug.exception( 16384L, className, "engineInitVerify_1", new InvalidKeyException("Cannot convert public key: "+publicKey+" with reason: "+ex.getMessage()) );
            debug.exit( 16384L, className, "engineInitVerify" );
          }
          throw new InvalidKeyException("Cannot convert public key: "+publicKey+" with reason: "+ex.getMessage());
        }
      } else {
        if ( debug != null ) {
          debug.exception( 16384L, className, "engineInitVerify_2", new InvalidKeyException("not a DSA or RSA public key") );
          debug.exit( 16384L, className, "engineInitVerify" );
        }
        throw new InvalidKeyException("not a DSA or RSA public key: "+publicKey);
      }
    }

    if(ppkey instanceof RSAPublicKey) {
      this.keyObject = ((RSAPublicKey) ppkey).getObject();
    }

    if(ppkey instanceof DSAPublicKey) {
      this.keyObject = ((DSAPublicKey) ppkey).getObject();
    }

    // Verification needs no output buffer, so modSize is left unchanged.
    session.verifyInit(mechanism, null, keyObject);

    if ( debug != null )
      debug.exit( 16384L, className, "engineInitVerify" );
  }

  /**
  * Updates the data to be signed or verified, using the
  * specified array of bytes, starting at the specified offset.
  *
  * @param data the array of bytes.
  * @param off the offset to start from in the array of bytes.
  * @param len the number of bytes to use, starting at offset.
  */

  protected void engineUpdate(byte[] data, int off, int len) {
    if ( debug != null ) {
      Object[] parms = {data,  new Integer(off), new Integer(len) };
      debug.entry( 16384L, className, "engineUpdate", parms );
    }

    // Before any init, isSign is false, so data goes to verifyUpdate.
    if ( isSign == true ) {
        session.signUpdate(data, off, len);
      }
    else {
        session.verifyUpdate(data, off, len);
      }

    if ( debug != null )
      debug.exit( 16384L, className, "engineUpdate" );
  }

  /**
  * Finishes the signing and returns the signature.
  */

  protected byte[] engineSign()
        throws SignatureException {

    if ( debug != null )
      debug.entry( 16384L, className, "engineSign" );

    int size=0;
    byte[] signature = null;

    // modSize must be at least the signature length. The result is trimmed to the size signFinal
    // reports.
    byte[] outdata = new byte[modSize];

    size = session.signFinal(outdata, 0);
    signature = new byte[size];
    System.arraycopy(outdata, 0, signature, 0, size);

    if ( debug != null )
      debug.exit( 16384L, className, "engineSign" );

    return signature;
  }
  /**
  *   Signs the first length bytes of data in a single operation
  */

  protected byte[] engineSign(byte[] data,int length)
        throws SignatureException {

    if ( debug != null )
      debug.entry( 16384L, className, "engineSign", data, new Integer(length) );

    int size=0;
    byte[] signature = null;

    byte[] outdata = new byte[modSize];

    // Signs data[0..length) in one call, without any prior engineUpdate.
    size = session.sign(data, 0, length, outdata, 0);
    signature = new byte[size];
    System.arraycopy(outdata, 0, signature, 0, size);

    if ( debug != null )
      debug.exit( 16384L, className, "engineSign" );

    return signature;
  }

 /**
  *
  *  Finish verifying a signature and indicate whether or not the signature was
  *  verified.
  *
  *  @param signature signature bytes to be verified
  */

  protected boolean engineVerify(byte[] signature) throws SignatureException {
    boolean result = false;

    // Both debug events are logged before verifying, so the trace carries no result.
    if ( debug != null ) {
      debug.entry( 16384L, className, "engineVerify", signature );
      debug.exit( 16384L, className, "engineVerify" );
    }

    try {
      // PKCS11Exception is rethrown as SignatureException with the same message.
      result = session.verifyFinal(signature, 0, signature.length);
      return result;
    } catch (PKCS11Exception e) {
      throw new SignatureException("PKCS11 Exception : "+e.getMessage());
    }  
  }

  /**
   * Verifies a signature on a byte array
   *
   * @param signature The signature
   * @param data The data to verify
   * @param length The length of the data
   */
  
  protected boolean engineVerify(byte[] signature,byte[] data, int length) throws SignatureException {
     boolean result = false;

     if ( debug != null ) {
       Object[] parms = {signature, data, new Integer(length) };
       debug.entry( 16384L, className, "engineVerify", parms );
       debug.exit( 16384L, className, "engineVerify" );
     }

     try {
        // Verifies data[0..length) against the whole signature array in one call.
        result = session.verify(data, 0, length, signature, 0, signature.length);
        return result;
     } catch (PKCS11Exception e) {
        throw new SignatureException("PKCS11 Exception : "+e.getMessage());
     }
  }
}
