package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Session;

import java.security.SecureRandomSpi;

/**
* <p>This class provides an implementation of the SecureRandomSpi
* defined in the Java Cryptography Architecture.
* <p>
* This class provides the functionality of a cryptographically
* strong random number generator (RNG).
* <p>
*
*/

public final class SecureRandom extends SecureRandomSpi {
  /**
   *  The PKCS#11 session object
   */
  private PKCS11Session session = IBMPKCS11Impl.session;
  static final long serialVersionUID = 8121567603736529455L;
  
  /**
   * <p>This method reseeds the secure random number generator.
   * <p>
   * @param seed the bytes to be used as a seed
   **/
  protected synchronized void engineSetSeed(byte[] seed) {
    // All three methods draw on the provider-wide session, so random data comes from the PKCS#11
    // layer. A null seed throws NullPointerException.
    session.seedRandom(seed, 0, seed.length);
  }

  /**
   * <p>This method fills the given array with random bytes.
   * <p>
   * @param bytes the array to be filled in with random bytes
   **/
  protected synchronized void engineNextBytes(byte[] bytes) {
    session.generateRandom (bytes, 0, bytes.length);
  }

  /**
   * <p>This method generates a new seed byte array.
   * <p>
   * @param numBytes the number of bytes of seed to return
   * @return the seed byte array just generated
   **/
  protected byte [] engineGenerateSeed(int numBytes) {
    // Uses the same generator as engineNextBytes. A negative numBytes throws
    // NegativeArraySizeException.
    byte [] bytes = new byte[numBytes];
    session.generateRandom (bytes, 0, bytes.length);
    return bytes;
  }
}
