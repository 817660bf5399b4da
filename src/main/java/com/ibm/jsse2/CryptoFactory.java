/*
 * Picks the provider for each cipher, signature, message digest, key pair generator and random
 * source requested here. Each getter first honours ProviderConfig: when only the default provider
 * is allowed it goes straight there. Otherwise it uses a provider found by name through
 * Security.getProvider, and falls back to the default provider when that one is absent or fails.
 * Ciphers and key pair generators remember the provider that worked in static maps, and one
 * SecureRandom is shared, so only the synchronized getters and their private helpers write that
 * state. Signatures and key-bound ciphers instead choose a provider from the private key's type.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * All state is static and is guarded by the class monitor, which the synchronized getters lock;
 * the private constructor prevents instances.
 */
final class CryptoFactory {

  /**
   * May be null; every trace print below checks it first and then asks Debug.isOn for its option.
   */
  private static final Debug debugLog =
      Debug.getInstance(decodeString(""));
  /**
   * Shared random source. It is written only by the two private SecureRandom helpers, which run
   * under the class lock taken by getSecureRandom, and is reused by later calls once set.
   */
  private static SecureRandom secureRandom = null;
  /**
   * Maps a cipher transformation name to the provider name (a String) that last succeeded, so
   * repeat calls skip the probing in getCipherWithProvider. It is written only on paths reached
   * from the synchronized getCipherByName.
   */
  private static HashMap cipherProviders = new HashMap();
  /**
   * Maps a key pair algorithm to the Provider object that served it. Unlike cipherProviders the
   * value is a Provider, so the cached lookup does not go through the registered-provider list by
   * name.
   */
  private static HashMap keyPairGeneratorProviders = new HashMap();

  private CryptoFactory() {
  }

  /**
   * Every call returns a new Cipher; only the provider choice is cached.
   */
  static synchronized Cipher getCipherByName(String cipherName)
      throws NoSuchAlgorithmException {

    Cipher cipher = null;

    // Cached path: any failure here, even one caused by the provider having been removed, is
    // printed and turned into NoSuchAlgorithmException, with no retry through the fallbacks below.
    if (cipherProviders.containsKey(cipherName)) {
      try {
        cipher = Cipher.getInstance(cipherName,
            (String) cipherProviders.get(cipherName));
        if (debugLog != null &&
            Debug.isOn(
                decodeString(""))) {
          System.out.println(decodeString("") +
              cipherName + decodeString("") +
              cipher.getProvider().getName());
        }
      } catch (Exception e) {
        String msg = decodeString("") +
                cipherName + decodeString("");
        System.out.println(msg);
        throw new NoSuchAlgorithmException(msg);
      }

      return cipher;
    }

    // Uncached path: a default-only configuration goes straight to the default provider. Otherwise
    // a named provider is used if Security.getProvider finds it registered, and
    // getCipherWithProvider still falls back to the default if that provider fails.
    if (ProviderConfig.isDefaultProviderOnly()) {
      cipher = getCipherFromDefaultProvider(cipherName);

    } else {
      // Both platform branches have the same shape; only the provider-name arguments can differ.
      if (isIbmPlatform) {
        if (Security.getProvider(decodeString(""))
            == null) {
          cipher = getCipherFromDefaultProvider(cipherName);

        } else {
          cipher = getCipherWithProvider(cipherName, decodeString(""));
        }

      } else {
        // non-IBM platform (isIbmPlatform == false)
        if (Security.getProvider(decodeString(""))
            == null) {
          cipher = getCipherFromDefaultProvider(cipherName);

        } else {
          cipher = getCipherWithProvider(cipherName, decodeString(""));
        }
      }
    }

    return cipher;
  }

  private static Cipher getCipherFromDefaultProvider(String cipherName)
      throws NoSuchAlgorithmException {
    Cipher cipher = null;
    try {
      cipher = Cipher.getInstance(cipherName,
                                  ProviderConfig.getDefaultProviderName());
      if (debugLog != null &&
          Debug.isOn(decodeString(""))) {
        System.out.println(decodeString("") + cipherName +
                         decodeString("") + ProviderConfig.getDefaultProviderName());
      }
      // Recording the default here means a later call for this name takes the cached path, also
      // when this method is reached as a fallback.
      cipherProviders.put(cipherName, ProviderConfig.getDefaultProviderName());

      return cipher;
    } catch (Exception e) {
      String msg = decodeString("") +
          cipherName + decodeString("");
      throw new NoSuchAlgorithmException(msg);
    }
  }

  /**
   * Does not throw for a failure of the named provider itself. Any exception from the lookup or
   * the trial run falls back to getCipherFromDefaultProvider, which throws only if the default
   * provider also lacks the cipher.
   */
  private static Cipher getCipherWithProvider(String cipherName, String name) throws NoSuchAlgorithmException {

    Cipher cipher = null;
    try {
      cipher = Cipher.getInstance(cipherName, name);
      if (debugLog != null && Debug.isOn(decodeString(""))) {
        System.out.println(decodeString("") + cipherName + decodeString("") + name);
      }
      // For two particular transformation names the cipher is also test-run, so a provider that
      // lists the cipher but cannot use it is replaced before it is cached.
      if (cipherName.equals(decodeString("")) || cipherName.equals(decodeString(""))) {
        /*
         * Trial encryption; if it fails, fall back to the default provider.
         */
        try {
          // Fixed 8-byte IV and key bytes. The trial's output is discarded; only whether init and
          // doFinal throw matters.
          byte[] ivBytes = {
              0, 1, 2, 3, 4, 5, 6, 7};
          IvParameterSpec params = null;

          params = new IvParameterSpec(ivBytes);

          // getSecureRandom locks the same class monitor already held through getCipherByName, so
          // this reentrant call cannot deadlock. It may set the shared secureRandom as a side
          // effect.
          SecureRandom r = getSecureRandom(decodeString(""));
          SecretKeySpec k = null;
          // One name uses an 8-byte key; the other uses a 24-byte key made of the same 8-byte
          // pattern three times.
          if (cipherName.equals(decodeString(""))) {
            byte[] keyBytes = {
                0, 1, 2, 3, 4, 5, 6, 7};
            k = new SecretKeySpec(keyBytes, decodeString(""));

          } else {
            byte[] keyBytes = {
                0, 1, 2, 3, 4, 5, 6, 7,
                0, 1, 2, 3, 4, 5, 6, 7,
                0, 1, 2, 3, 4, 5, 6, 7};
            k = new SecretKeySpec(keyBytes, decodeString(""));
          }

          cipher.init(Cipher.ENCRYPT_MODE, k, params, r);
          // doFinal with no input ends the trial and its result is not used; an exception from
          // init or here drops this provider.
          cipher.doFinal();

        } catch (Exception e) {
          if (debugLog != null && Debug.isOn(decodeString(""))) {
            System.out.println(decodeString("") + cipherName + decodeString("") + name);
          }
          return getCipherFromDefaultProvider(cipherName);
        }
      }
      // Cached only after the lookup and, where required, the trial have both passed.
      cipherProviders.put(cipherName, name);

      return cipher;
    } catch (Exception e) {
      return getCipherFromDefaultProvider(cipherName);
    }
  }

  /**
   * The provider is chosen from the private key's type rather than from a cache, and the method
   * touches no shared state. Any exception inside, including the NoSuchAlgorithmException thrown
   * for a rejected key, is caught below and replaced with one generic message, so the specific
   * reason appears only in debug output.
   */
  static Cipher getCipher(String algorithm, PrivateKey key)
      throws NoSuchAlgorithmException {
    Cipher cipher;
    String keyAlg = key.getAlgorithm();
    try {
      String provStr;
      // Keys whose algorithm matches this name, compared case-insensitively, go through the first
      // branch; all other keys go through the second.
      if (keyAlg.equalsIgnoreCase(decodeString(""))) {
        // The PKCS11 key class is tested before the general RSAPrivateKey interface, so it wins if
        // a key matches both. It uses a fixed provider, which is refused when ProviderConfig
        // allows only the default provider.
        if (key instanceof PKCS11RSAPrivateKey) {
          provStr = decodeString("");
          if (ProviderConfig.isDefaultProviderOnly()) {
            String msg = decodeString("");
            throw new NoSuchAlgorithmException(msg);
          }

        } else if (key instanceof RSAPrivateKey) {

          if (isIbmPlatform) {
            // Matched by exact class name, so subclasses of that class get the default provider
            // instead.
            if (key.getClass().getName().equals(decodeString(""))) {
              provStr = decodeString("");
              if (ProviderConfig.isDefaultProviderOnly()) {
                String msg = decodeString("");
                throw new NoSuchAlgorithmException(msg);
              }

            } else {
              provStr = ProviderConfig.getDefaultProviderName();
            }

          } else {
            provStr = ProviderConfig.getDefaultProviderName();
          }

        } else {
          // The key reports this algorithm but is neither accepted key type, so it is rejected.
          String msg = decodeString("") +
              key;
          throw new NoSuchAlgorithmException(msg);
        }
        cipher = Cipher.getInstance(algorithm, provStr);

      } else {
        if (key instanceof PKCS11DSAPrivateKey) {
          provStr = decodeString("");
          if (ProviderConfig.isDefaultProviderOnly()) {
            String msg = decodeString("");
            throw new NoSuchAlgorithmException(msg);
          }

        } else if (key instanceof DSAPrivateKey) {
          // Any other DSAPrivateKey goes to the default provider; a key of the named class that is
          // not a DSAPrivateKey gets its own fixed provider below.
          provStr = ProviderConfig.getDefaultProviderName();

        } else if (key.getClass().getName().equals(decodeString(""))) {
          provStr = decodeString("");
          if (ProviderConfig.isDefaultProviderOnly()) {
            String msg = decodeString("");
            throw new NoSuchAlgorithmException(msg);
          }

        } else {
          String msg = decodeString("") +
              key;
          throw new NoSuchAlgorithmException(msg);
        }
        cipher = Cipher.getInstance(algorithm, provStr);
      }
      if (debugLog != null && Debug.isOn(decodeString(""))) {
        System.out.println(decodeString("") +
                         keyAlg + decodeString("") + provStr);
      }
      return cipher;

    } catch (Exception e) {
      // Under debug, the original message, such as the inner rejection, is printed before the
      // generic one that is thrown.
      String msg = decodeString("") + algorithm + decodeString("");
      if (debugLog != null && Debug.isOn(decodeString(""))) {
        if (e.getMessage() != null) {
          System.out.println(e.getMessage());
        }
        System.out.println(msg);
      }
      throw new NoSuchAlgorithmException(msg);
    }
  }

  /**
   * No key-based selection and no caching: this always uses the default provider and rethrows any
   * failure as NoSuchAlgorithmException naming that provider.
   */
  static Signature getSignatureFromDefaultProvider(String algName)
      throws NoSuchAlgorithmException {
    Signature signature = null;
    try {
      signature = Signature.getInstance(algName, ProviderConfig.getDefaultProviderName());
      if (debugLog != null &&
          Debug.isOn(decodeString(""))) {
        System.out.println(decodeString("") + algName +
                         decodeString("") + ProviderConfig.getDefaultProviderName());
      }
      return signature;
    } catch (Exception e) {
      String msg = decodeString("") + algName +
          decodeString("") + ProviderConfig.getDefaultProviderName();
      throw new NoSuchAlgorithmException(msg);
    }
  }

  /**
   * The selection mirrors getCipher branch for branch. As there, rejections inside the try are
   * caught and rethrown with a generic message.
   */
  static Signature getSignature(PrivateKey key, String algName)
      throws NoSuchAlgorithmException {
    Signature sig;
    String keyAlg = key.getAlgorithm();
    try {
      String provStr;
      if (keyAlg.equalsIgnoreCase(decodeString(""))) {
        if (key instanceof PKCS11RSAPrivateKey) {
          provStr = decodeString("");
          if (ProviderConfig.isDefaultProviderOnly()) {
            String msg = decodeString("");
            throw new NoSuchAlgorithmException(msg);
          }

        } else if (key instanceof RSAPrivateKey) {

          if (isIbmPlatform) {
            if (key.getClass().getName().equals(decodeString(""))) {
              provStr = decodeString("");
              if (ProviderConfig.isDefaultProviderOnly()) {
                String msg = decodeString("");
                throw new NoSuchAlgorithmException(msg);
              }

            } else {
              provStr = ProviderConfig.getDefaultProviderName();
            }

          } else {
            provStr = ProviderConfig.getDefaultProviderName();
          }

        } else {
          String msg = decodeString("") + key;
          throw new NoSuchAlgorithmException(msg);
        }

      } else {
        if (key instanceof PKCS11DSAPrivateKey) {
          provStr = decodeString("");
          if (ProviderConfig.isDefaultProviderOnly()) {
            String msg = decodeString("");
            throw new NoSuchAlgorithmException(msg);
          }

        } else if (key instanceof DSAPrivateKey) {
          provStr = ProviderConfig.getDefaultProviderName();

        } else if (key.getClass().getName().equals(decodeString(""))) {
          provStr = decodeString("");
          if (ProviderConfig.isDefaultProviderOnly()) {
            String msg = decodeString("");
            throw new NoSuchAlgorithmException(msg);
          }

        } else {
          String msg = decodeString("") + key;
          throw new NoSuchAlgorithmException(msg);
        }
      }
      // Single lookup point for both key branches; an unavailable algorithm or provider ends up in
      // the catch below.
      sig = Signature.getInstance(algName, provStr);
      if (debugLog != null && Debug.isOn(decodeString(""))) {
        System.out.println(decodeString("") +
                         algName + decodeString("") + provStr);
      }
      return sig;

    } catch (Exception e) {
      String msg = decodeString("") +
          algName + decodeString("") + ProviderConfig.getDefaultProviderName();
      if (debugLog != null && Debug.isOn(decodeString(""))) {
        if (e.getMessage() != null) {
          System.out.println(e.getMessage());
        }
        System.out.println(msg);
      }
      throw new NoSuchAlgorithmException(msg);
    }
  }

  /**
   * Returns a new digest on every call. Failures surface as RuntimeException from
   * getMessageDigestWithProvider, not as checked exceptions.
   */
  static MessageDigest getDefaultMessageDigest() {
    return getMessageDigestWithProvider(decodeString(""), ProviderConfig.getDefaultProviderName());
  }

  /**
   * On isIbmPlatform, a missing named provider falls back to the default. A registered one is
   * refused with a RuntimeException under a default-only configuration rather than falling back.
   * On other platforms the default provider is always used.
   */
  static MessageDigest getMessageDigest() {
    if (isIbmPlatform) {
      if (Security.getProvider(decodeString("")) == null) {
        return getMessageDigestWithProvider(decodeString(""), ProviderConfig.getDefaultProviderName());
      } else if (ProviderConfig.isDefaultProviderOnly()) {
        String msg = decodeString("");
        throw new RuntimeException(msg);
      }
      return getMessageDigestWithProvider(decodeString(""), decodeString(""));
    } else {
      return getMessageDigestWithProvider(decodeString(""), ProviderConfig.getDefaultProviderName());
    }
  }

  /**
   * Both checked lookup exceptions are rethrown unchecked with the original as the cause, so
   * callers of the two digest getters need no throws clause.
   */
  private static MessageDigest getMessageDigestWithProvider(String digestName, String name) {

    try {
      MessageDigest result = MessageDigest.getInstance(digestName, name);
      if (debugLog != null && Debug.isOn(decodeString(""))) {
        System.out.println(decodeString("") + digestName + decodeString("") + name);
      }
      return result;
    } catch (NoSuchAlgorithmException e) {
      String msg = decodeString("") +
          digestName + decodeString("") + name;
      if (debugLog != null && Debug.isOn(decodeString(""))) {
        System.out.println(msg);
      }
      throw new RuntimeException(decodeString("") + digestName + decodeString(""), e);
    } catch (NoSuchProviderException e) {
      String msg = decodeString("") + name;
      if (debugLog != null && Debug.isOn(decodeString(""))) {
        System.out.println(msg);
      }
      throw new RuntimeException(decodeString("") + name, e);
    }
  }

  /**
   * Returns a new KeyPairGenerator for the algorithm, from the provider
   * cached for it, or finds that provider.
   */
  static synchronized KeyPairGenerator getKeyPairGenerator(String algName)
      throws NoSuchAlgorithmException {
    KeyPairGenerator keyPairGenerator = null;
    if (keyPairGeneratorProviders.containsKey(algName)) {
      // The cached path uses the stored Provider object directly. A failure here propagates as the
      // NoSuchAlgorithmException from getInstance, with no fallback.
      keyPairGenerator = KeyPairGenerator.getInstance(algName, (Provider) keyPairGeneratorProviders.get(algName));
      if (debugLog != null && Debug.isOn(decodeString(""))) {
        System.out.println(decodeString("") + algName + decodeString("") + keyPairGenerator.getProvider().getName());
      }
      return keyPairGenerator;

    } else if (ProviderConfig.isDefaultProviderOnly()) {
      // The uncached path follows the same default-only and registered-provider rules as
      // getCipherByName.
      keyPairGenerator = getKeyPairGeneratorFromDefaultProvider(algName);

    } else {
      if (isIbmPlatform) {
        if (Security.getProvider(decodeString("")) == null) {
          keyPairGenerator = getKeyPairGeneratorFromDefaultProvider(algName);

        } else {
          keyPairGenerator = getKeyPairGeneratorWithProvider(algName, decodeString(""));
        }
      } else {
        if (Security.getProvider(decodeString("")) == null) {
          keyPairGenerator = getKeyPairGeneratorFromDefaultProvider(algName);

        } else {
          keyPairGenerator = getKeyPairGeneratorWithProvider(algName, decodeString(""));
        }
      }
    }
    return keyPairGenerator;
  }

  private static KeyPairGenerator getKeyPairGeneratorFromDefaultProvider(String algName)
      throws NoSuchAlgorithmException {
    KeyPairGenerator keyPairGenerator = null;
    try {
      keyPairGenerator = KeyPairGenerator.getInstance(algName, ProviderConfig.getDefaultProviderName());
      if (debugLog != null &&
          Debug.isOn(decodeString(""))) {
        System.out.println(decodeString("") + algName + decodeString("") + ProviderConfig.getDefaultProviderName());
      }
      // Stores the provider actually returned, not its name.
      keyPairGeneratorProviders.put(algName, keyPairGenerator.getProvider());
      return keyPairGenerator;

    } catch (Exception e) {
      String msg = decodeString("") + algName + decodeString("") + ProviderConfig.getDefaultProviderName();
      throw new NoSuchAlgorithmException(msg);
    }
  }

  private static KeyPairGenerator getKeyPairGeneratorWithProvider(String algName, String provName)
      throws NoSuchAlgorithmException {
    KeyPairGenerator keyPairGenerator = null;
    try {
      keyPairGenerator = KeyPairGenerator.getInstance(algName, provName);
      if (debugLog != null &&
          Debug.isOn(decodeString(""))) {
        System.out.println(decodeString("") + algName + decodeString("") + provName);
      }
      keyPairGeneratorProviders.put(algName, keyPairGenerator.getProvider());
      return keyPairGenerator;

    } catch (Exception e) {
      // Any failure with the named provider, including an unknown provider name, retries with the
      // default provider and caches that provider instead.
      return getKeyPairGeneratorFromDefaultProvider(algName);
    }
  }

  /**
   * Create SecureRandom objects.
   */
  static synchronized SecureRandom getSecureRandom(String algName)
      throws NoSuchAlgorithmException {
    // Once either helper has stored an instance, it is returned on later calls without a new
    // lookup.
    if (secureRandom != null) {
      if (debugLog != null && Debug.isOn(decodeString(""))) {
        System.out.println(decodeString("") + algName + decodeString("") + secureRandom.getProvider().getName());
      }
      return secureRandom;
    } else if (ProviderConfig.isDefaultProviderOnly()) {
      // Same provider order as getCipherByName; each helper assigns the shared field before
      // returning it.
      return getSecureRandomFromDefaultProvider(algName);

    } else {
      if (isIbmPlatform) {
        if (Security.getProvider(decodeString("")) == null) {
          return getSecureRandomFromDefaultProvider(algName);

        } else {
          return getSecureRandomWithProvider(algName, decodeString(""));
        }
      } else {
        if (Security.getProvider(decodeString("")) == null) {
          return getSecureRandomFromDefaultProvider(algName);

        } else {
          return getSecureRandomWithProvider(algName, decodeString(""));
        }
      }
    }
  }

  private static SecureRandom getSecureRandomWithProvider(String algName, String provName)
      throws NoSuchAlgorithmException {

    try {
      // Sets the shared instance that the cached branch of getSecureRandom returns from now on.
      secureRandom = SecureRandom.getInstance(algName, provName);
      if (debugLog != null &&
          Debug.isOn(decodeString(""))) {
        System.out.println(decodeString("") + algName + decodeString("") + provName);
      }
      return secureRandom;

    } catch (Exception e) {
      // Falls back on any exception; a failure there too throws NoSuchAlgorithmException.
      return getSecureRandomFromDefaultProvider(algName);
    }
  }

  private static SecureRandom getSecureRandomFromDefaultProvider(String algName)
      throws NoSuchAlgorithmException {

    try {
      secureRandom = SecureRandom.getInstance(algName, ProviderConfig.getDefaultProviderName());
      if (debugLog != null &&
          Debug.isOn(decodeString(""))) {
        System.out.println(decodeString("") + algName + decodeString("") + ProviderConfig.getDefaultProviderName());
      }
      return secureRandom;

    } catch (Exception e) {
      String msg = decodeString("") + algName + decodeString("") + ProviderConfig.getDefaultProviderName();
      if (debugLog != null &&
          Debug.isOn(decodeString(""))) {
        System.out.println(msg);
      }
      throw new NoSuchAlgorithmException(msg);
    }
  }

  /**
   * Read once at class initialization; isIbmPlatform depends on both values.
   */
  static final String vmVendor = System.getProperty(decodeString(""));
  static final String osName = System.getProperty(decodeString(""));
  /**
   * True only when osName equals one of three decoded values and vmVendor equals one of two. It is
   * fixed for the life of the class, so the platform branches above never switch at runtime.
   */
  static final boolean isIbmPlatform =
      (osName.equals(decodeString(""))
          || osName.equals(decodeString(""))
          || osName.equals(decodeString(""))
      ) && (vmVendor.equals(decodeString(""))
      || vmVendor.equals(decodeString("")));
  static final String reservedH = "";
  static final String reservedI = "";
  static final String reservedJ = "";
  static final String reservedK = "";
  static final String reservedL = "";
  static final String reservedM = "";
  static final String reservedN2 = "";
  static final String reservedO = "";
  static final String reservedP = "";
  static final String reservedQ2 = "";
  static final String reservedR = "";
  static final String reservedS = "";

  // XOR-decodes a string with a repeating five-value key.
  private static String decodeString(String toBeDecoded) {
    // Empty input returns at once. XOR flips bits, so applying the same key twice restores the
    // input.
    if (toBeDecoded.length() == 0) return toBeDecoded;
    char chars[] = toBeDecoded.toCharArray();
    int len = chars.length;
    int mask;
    boolean flag;
    // flag gates the end-of-string check. For a single character the first pass skips the check,
    // and the check after index 0 stops the loop; for longer input the check runs before every
    // character.
    if (len <= 1) {
      flag = false;
    } else {
      flag = true;
    }
    int next = 0;
    do {
      if (flag) {
        if (next >= len) {
          return new String(chars);
        }
        flag = false;
      }
      // The mask cycles by position: index 0 uses 110, index 7 gives 7 % 5 = 2 and so uses 43, and
      // index 9 uses 112.
      switch (next % 5) {
        case 0:
          mask = 110;
          break;

        case 1:
          mask = 11;
          break;

        case 2:
          mask = 43;
          break;

        case 3:
          mask = 47;
          break;

        default:
          mask = 112;
          break;
      }
      // Every mask is below 128, so only the low seven bits of each character can change.
      chars[next] = (char) (chars[next] ^ mask);
      next++;
      flag = true;
    } while (true);
  }

}
