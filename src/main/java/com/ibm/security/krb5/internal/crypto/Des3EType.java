/*
 * Encrypts and decrypts messages under a 24-byte base key by deriving a separate encryption key
 * (Ke) and integrity key (Ki) for each usage number. encrypt puts an 8-byte random confounder
 * before the plaintext, zero-pads to whole 8-byte blocks, enciphers with des3encrypt under Ke and
 * appends a 20-byte MAC from hmacSha1 under Ki. decrypt reverses these steps and stores the
 * message without its confounder in the decrypted field, which decryptedData returns, so a decrypt
 * call must come first. deriveKey chains cipher blocks into 21 bytes and widens them with makeKey.
 * stringToKey feeds a folded password through the same derivation.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionType
{
  private static final int KD_USAGE_MIN = 1;
  public static final int KD_AS_REQ_PA_ENC_TS = 1;
  public static final int KD_KDC_REP_TICKET = 2;
  public static final int KD_AS_REP_ENCPART = 3;
  public static final int KD_TGS_REQ_AD_SESSKEY = 4;
  public static final int KD_TGS_REQ_AD_SUBKEY = 5;
  public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
  public static final int KD_TGS_REQ_AUTH = 7;
  public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
  public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
  public static final int KD_AP_REQ_AUTH_CKSUM = 10;
  public static final int KD_AP_REQ_AUTH = 11;
  public static final int KD_AP_REP_ENCPART = 12;
  public static final int KD_KRB_PRIV_ENCPART = 13;
  public static final int KD_KRB_CRED_ENCPART = 14;
  public static final int KD_KRB_SAFE_CKSUM = 15;
  public static final int KD_APP_DATA_ENCRYPT = 16;
  public static final int KD_APP_DATA_CKSUM = 17;
  public static final int KD_KRB_ERROR_CKSUM = 18;
  public static final int KD_AD_KDCISSUED_CKSUM = 19;
  public static final int KD_AD_MTE = 20;
  public static final int KD_AD_ITE = 21;
  public static final int KD_GSS_DES_WRAP = 22;
  public static final int KD_GSS_DES_MIC = 23;
  public static final int KD_GSS_DES_SEQ = 24;
  private static final int KD_USAGE_MAX = 24;
  /**
   * Candidate values for the fifth byte of the derivation input built in encrypt and decrypt; that
   * byte selects which key comes out, so KD_ENCRYPTION and KD_INTEGRITY yield two different keys
   * from one base key and usage.
   */
  public static final byte KD_CHECKSUM = -103;
  public static final byte KD_ENCRYPTION = -86;
  public static final byte KD_INTEGRITY = 85;
  public static final int KEY_SIZE = 24;
  /**
   * makeKey accepts exactly this many bytes: three 7-byte groups, each widened to 8 bytes, give
   * KEY_SIZE 24.
   */
  public static final int NFOLD_SIZE = 21;
  public static final int BLOCK_SIZE = 8;
  public static final int SHA1_DIGEST_SIZE = 20;
  private static final byte[] KERBEROS = {};

  /**
   * Fallback when the caller passes no ivec; it is one block long, the same length checkInputs
   * demands of a supplied ivec.
   */
  private static final byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Set only after the MAC and length checks in decrypt pass, so a failed decrypt leaves the
   * earlier value, and it is null until the first success.
   */
  private byte[] decrypted = null;

  private static String DES3 = fromXorChars(toXorChars(""));

  /**
   * Texts are restored at class load through toXorChars then fromXorChars; call sites pick them by
   * fixed index, so reordering this array changes which text each site uses.
   */
  private static String[] encodedStrings = {
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")) };

  public int eType()
  {
    return 16;
  }

  public final byte[] decryptedData(byte[] data) {
    return this.decrypted;
  }

  /**
   * encrypt adds this many random bytes before the plaintext, and decrypt strips the same count.
   */
  public int confounderSize()
  {
	  return BLOCK_SIZE;
  }

  public int minimumPadSize()
  {
    return 0;
  }

  public int blockSize()
  {
    return BLOCK_SIZE;
  }

  public byte[] calculateChecksum(byte[] baseKey, int keyUsage) throws KrbCryptoException {
    return null;
  }

  public int checksumSize()
  {
    return -1;
  }

  public int checksumType()
  {
    return -1;
  }

  public int keyType() {
	return 16;
  }

  public int keySize() {
	return KEY_SIZE;
  }

  /**
   * This and the other three overloads without a usage throw an unsupported-operation exception,
   * so callers must use the forms that take a usage.
   */
  public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] ivec)
    throws KrbCryptoException {
    I18NException.throwUnsupportedOperationException(encodedStrings[0]); return null; }

  public final void decrypt(byte[] ciphertext, byte[] key, byte[] ivec)
    throws KrbApErrException, KrbCryptoException {
    I18NException.throwUnsupportedOperationException(encodedStrings[0]);
  }

  public final byte[] encrypt(byte[] plaintext, byte[] key)
    throws KrbCryptoException {
    I18NException.throwUnsupportedOperationException(encodedStrings[0]); return null; }

  public final void decrypt(byte[] ciphertext, byte[] key)
    throws KrbApErrException, KrbCryptoException {
    I18NException.throwUnsupportedOperationException(encodedStrings[0]);
  }

  /**
   * A null ivec becomes ZERO_IV in the four-argument form.
   */
  public final void decrypt(byte[] ciphertext, byte[] key, int usage)
    throws KrbApErrException, KrbCryptoException {
    decrypt(ciphertext, key, null, usage);
  }

  public final void decrypt(byte[] ciphertext, byte[] key, byte[] ivec, int usage)
    throws KrbApErrException, KrbCryptoException
  {
    // Debug text is built only when level 7 is on.
    if (Krb5Debug.on(7)) {
      new Krb5Debug(encodedStrings[5] + Thread.currentThread().getName() + encodedStrings[7]).out(7, DES3 + encodedStrings[15] + usage);
    }

    checkInputs(ciphertext, key, ivec, usage);

    // Exactly 20 bytes passes here with empty cipher data; if its MAC then matches, the
    // confounder-length check below rejects it.
    if (ciphertext.length < SHA1_DIGEST_SIZE) {
      I18NException.throwIllegalArgumentException(encodedStrings[16]);
    }

    byte[] iv = ivec == null ? ZERO_IV : ivec;
    byte[] Ke = null;
    byte[] Ki = null;
    byte[] hmac;
    try
    {
      // Bytes 0-3 hold usage big-endian and byte 4 the key kind; for usage 3 the encryption input
      // is 00 00 00 03 AA and the integrity input 00 00 00 03 55.
      byte[] keyusage = new byte[5];
      intToBytesMSBF(usage, keyusage);

      // The last 20 bytes are the MAC: a 52-byte input gives 32 bytes of cipher data and MAC bytes
      // 32-51.
      int cipherlen = ciphertext.length - SHA1_DIGEST_SIZE;
      byte[] cipher = new byte[cipherlen];
      System.arraycopy(ciphertext, 0, cipher, 0, cipherlen);

      keyusage[4] = KD_ENCRYPTION;
      Ke = deriveKey(key, keyusage);

      byte[] plaintext = des3encrypt(cipher, iv, Ke, Cipher.DECRYPT_MODE);

      hmac = new byte[SHA1_DIGEST_SIZE];
      System.arraycopy(ciphertext, cipherlen, hmac, 0, SHA1_DIGEST_SIZE);
      keyusage[4] = KD_INTEGRITY;
      Ki = deriveKey(key, keyusage);
      // The MAC covers the deciphered confounder, message and padding, the same bytes encrypt MACs
      // before enciphering, so deciphering has to come before the check.
      byte[] paddedhmac = hmacSha1(plaintext, Ki);

      if (!MessageDigest.isEqual(paddedhmac, hmac)) {
        if (Krb5Debug.on(7)) {
          Krb5Debug dbg = new Krb5Debug(encodedStrings[5] + Thread.currentThread().getName() + encodedStrings[7]);

          dbg.out(7, DES3 + encodedStrings[12]);
          dbg.out(7, DES3 + encodedStrings[13] + 
            new HexDumpEncoder().encodeBuffer(hmac));
        }

        throw new KrbApErrException(31);
      }

      // Stops a negative array length in the copy below when the deciphered data is shorter than
      // one confounder.
      if (plaintext.length < confounderSize()) {
        throw new KrbApErrException(31, encodedStrings[14], null);
      }

      // Only the confounder is removed; zero padding added by encrypt stays at the end of the
      // message.
      byte[] message = new byte[plaintext.length - confounderSize()];
      System.arraycopy(plaintext, confounderSize(), message, 0, message.length);
      this.decrypted = message;

      if (Krb5Debug.on(7)) {
        Krb5Debug dbg = new Krb5Debug(encodedStrings[5] + Thread.currentThread().getName() + encodedStrings[7]);

        dbg.out(7, DES3 + encodedStrings[11]);
        dbg.out(7, this.decrypted);
      }
    }
    catch (KrbCryptoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new KrbCryptoException(ex.toString(), true);
    }
    finally {
      // Derived keys are zeroed whether decryption succeeds or throws; the caller's key is not
      // touched.
      if (Ke != null) {
        Arrays.fill(Ke, (byte)0);
      }
      if (Ki != null)
        Arrays.fill(Ki, (byte)0);
    }
  }

  public final byte[] encrypt(byte[] plaintext, byte[] key, int usage)
    throws KrbCryptoException {
    return encrypt(plaintext, key, null, usage);
  }

  public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] ivec, int usage)
    throws KrbCryptoException
  {
    if (Krb5Debug.on(7)) {
      new Krb5Debug(encodedStrings[5] + Thread.currentThread().getName() + encodedStrings[7]).out(7, DES3 + encodedStrings[9] + usage);
    }

    checkInputs(plaintext, key, ivec, usage);

    byte[] iv = ivec == null ? ZERO_IV : ivec;
    byte[] Ke = null;
    byte[] Ki = null;
    try {
      byte[] keyusage = new byte[5];
      intToBytesMSBF(usage, keyusage);

      keyusage[4] = KD_ENCRYPTION;
      Ke = deriveKey(key, keyusage);

      keyusage[4] = KD_INTEGRITY;
      Ki = deriveKey(key, keyusage);

      // Pads the plaintext to a whole block: 13 bytes gives pad 5 and padsize 3, while a multiple
      // of 8 gives 0; because the confounder is exactly one block, confounder plus plaintext is
      // then aligned too.
      int padsize = 0;
      int pad = plaintext.length % BLOCK_SIZE;
      if (pad != 0) {
        padsize = BLOCK_SIZE - pad;
      }

      // A fresh random block per call, placed first, so the enciphered input differs between calls
      // with equal plaintext.
      byte[] confounder = RandomBytes.generate(confounderSize());

      byte[] confounderPlusPlaintext = new byte[confounder.length + plaintext.length + padsize];
      System.arraycopy(confounder, 0, confounderPlusPlaintext, 0, confounder.length);
      System.arraycopy(plaintext, 0, confounderPlusPlaintext, confounder.length, plaintext.length);
      if (padsize != 0) {
        Arrays.fill(confounderPlusPlaintext, 
          confounder.length + plaintext.length, 
          confounderPlusPlaintext.length, (byte)0);
      }

      byte[] ciphertext = des3encrypt(confounderPlusPlaintext, iv, Ke, Cipher.ENCRYPT_MODE);

      // The MAC is taken over the padded plaintext, not the ciphertext; decrypt recomputes it over
      // the deciphered bytes.
      byte[] hmac = hmacSha1(confounderPlusPlaintext, Ki);

      // For 13 bytes of plaintext, 24 bytes go into the cipher; if the cipher adds no length of
      // its own, the result is 24 + 20 = 44 bytes.
      byte[] ciphertextPlusHmac = new byte[ciphertext.length + hmac.length];

      System.arraycopy(ciphertext, 0, ciphertextPlusHmac, 0, ciphertext.length);
      System.arraycopy(hmac, 0, ciphertextPlusHmac, ciphertext.length, hmac.length);

      if (Krb5Debug.on(7)) {
        Krb5Debug dbg = new Krb5Debug(encodedStrings[5] + Thread.currentThread().getName() + encodedStrings[7]);

        dbg.out(7, DES3 + encodedStrings[10]);
        dbg.out(7, DES3 + ciphertextPlusHmac);
      }

      return ciphertextPlusHmac;
    }
    catch (KrbCryptoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new KrbCryptoException(ex.toString(), true);
    }
    finally {
      if (Ke != null) {
        Arrays.fill(Ke, (byte)0);
      }
      if (Ki != null)
        Arrays.fill(Ki, (byte)0);
    }
  }

  /**
   * Rejects null data or key, a key that is not 24 bytes and a non-null ivec that is not 8 bytes,
   * passing expected and actual lengths to the message; usage is not examined.
   */
  private void checkInputs(byte[] data, byte[] key, byte[] ivec, int usage)
  {
    if (data == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[25]);
    }

    if (key == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[3]);
    }

    if (key.length != KEY_SIZE) {
      I18NException.throwIllegalArgumentException(encodedStrings[6], new Integer[] { new Integer(24), new Integer(key.length) });
    }

    if ((ivec != null) && (ivec.length != BLOCK_SIZE))
      I18NException.throwIllegalArgumentException(encodedStrings[24], new Integer[] { new Integer(8), new Integer(ivec.length) });
  }

  /**
   * cipherMode picks the direction, a null ivec means ZERO_IV, and any exception from the Cipher
   * calls is rethrown as KrbCryptoException.
   */
  public static final byte[] des3encrypt(byte[] data, byte[] ivec, byte[] key, int cipherMode) throws KrbCryptoException
  {
    try {
      Cipher crypt = Cipher.getInstance(encodedStrings[19]);

      SecretKeySpec keyspec = new SecretKeySpec(key, encodedStrings[17]);
      byte[] iv = ivec == null ? ZERO_IV : ivec;
      crypt.init(cipherMode, keyspec, 
        new IvParameterSpec(iv), 
        new SecureRandom());

      byte[] result = crypt.doFinal(data);

      if (Krb5Debug.on(7)) {
        Krb5Debug dbg = new Krb5Debug(encodedStrings[5] + Thread.currentThread().getName() + encodedStrings[7]);

        dbg.out(7, DES3 + encodedStrings[18]);
        dbg.out(7, result);
      }

      return result;
    }
    catch (Exception ex) {
      throw new KrbCryptoException(ex.toString(), true);
    }
  }

  /**
   * Besides wrapping any Mac failure, rejects a result that is not 20 bytes, so callers can split
   * off the MAC at a fixed length.
   */
  static final byte[] hmacSha1(byte[] data, byte[] key)
    throws KrbCryptoException
  {
    Mac mac = null;
    byte[] result = (byte[])null;
    try {
      mac = Mac.getInstance(encodedStrings[23]);
      mac.init(new SecretKeySpec(key, encodedStrings[20]));
      mac.update(data);
      result = mac.doFinal();
    }
    catch (Exception ex) {
      throw new KrbCryptoException(ex.toString(), true);
    }

    if (result.length != SHA1_DIGEST_SIZE) {
      throw new KrbCryptoException(encodedStrings[21], new Integer[] { new Integer(result.length), new Integer(20) });
    }

    if (Krb5Debug.on(7)) {
      Krb5Debug dbg = new Krb5Debug(encodedStrings[5] + Thread.currentThread().getName() + encodedStrings[7]);

      dbg.out(7, DES3 + encodedStrings[22]);
      dbg.out(7, result);
    }

    return result;
  }

  /**
   * Writes code big-endian into ret[0..3] and leaves later bytes alone, which lets encrypt and
   * decrypt set ret[4] separately; 258 becomes 00 00 01 02.
   */
  static final void intToBytesMSBF(int code, byte[] ret)
  {
    ret[0] = (byte)(code >>> 24);
    ret[1] = (byte)(code >>> 16);
    ret[2] = (byte)(code >>> 8);
    ret[3] = (byte)code;
  }

  /**
   * Four-byte form used by deriveKey(byte[], int).
   */
  private static final byte[] intToBytesMSBF(int code) {
    byte[] ret = new byte[4];

    ret[0] = (byte)(code >>> 24);
    ret[1] = (byte)(code >>> 16);
    ret[2] = (byte)(code >>> 8);
    ret[3] = (byte)code;

    return ret;
  }

  /**
   * Folds the password to 21 bytes with NFold, widens them to 24 with makeKey, then runs that key
   * through deriveKey with the KERBEROS constant.
   */
  public static final byte[] stringToKey(String password)
    throws KrbCryptoException
  {
    if (password == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[27]);
    }

    byte[] key = new NFold(password).fold(NFOLD_SIZE);

    return deriveKey(makeKey(key), KERBEROS);
  }

  /**
   * The salt is appended to the password text; a null salt gives the same key as the one-argument
   * form.
   */
  public static final byte[] stringToKey(String password, String salt)
    throws KrbCryptoException
  {
    return salt != null ? 
      stringToKey(password + salt) : 
      stringToKey(password);
  }

  public static final byte[] deriveKey(byte[] baseKey, String usage)
    throws KrbCryptoException {
    if (usage == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[2]);
    }

    byte[] usagebytes = (byte[])null;
    try
    {
      // Uses the encoding named by the encoded string and falls back to the platform default if
      // that conversion throws.
      usagebytes = usage.getBytes(encodedStrings[26]);
    } catch (Exception ex) {
      usagebytes = usage.getBytes();
    }

    return deriveKey(baseKey, usagebytes);
  }

  public static final byte[] deriveKey(byte[] baseKey, int usage)
    throws KrbCryptoException
  {
    return deriveKey(baseKey, intToBytesMSBF(usage));
  }

  /**
   * A usage of exactly 8 bytes is the first block as is, and any other length (the 5-byte inputs
   * from encrypt, the 4-byte int form) is n-folded to 8. Each pass enciphers the block under
   * baseKey with ZERO_IV and feeds the output back in, so workblock holds 8, 8 and then 5 bytes of
   * the chain.
   */
  public static final byte[] deriveKey(byte[] baseKey, byte[] usage) throws KrbCryptoException {
    if (baseKey == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[3]);
    }

    if (usage == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[2]);
    }

    if (baseKey.length != KEY_SIZE) {
      I18NException.throwIllegalArgumentException(encodedStrings[6], new Integer[] { new Integer(24), new Integer(baseKey.length) });
    }

    if (Krb5Debug.on(7)) {
      Krb5Debug dbg = new Krb5Debug(encodedStrings[5] + Thread.currentThread().getName() + encodedStrings[7]);

      dbg.out(7, DES3 + encodedStrings[8]);
      dbg.out(7, DES3 + encodedStrings[1]);
      dbg.out(7, usage);
    }

    byte[] Ki = null;
    byte[] block = (byte[])null; byte[] cipherblock = (byte[])null;

    int workblock_full_len = 21;
    byte[] workblock = new byte[workblock_full_len];

    block = usage.length == BLOCK_SIZE ? new byte[BLOCK_SIZE] : new NFold(usage).fold(BLOCK_SIZE);

    if (usage.length == BLOCK_SIZE) {
      System.arraycopy(usage, 0, block, 0, BLOCK_SIZE);
    }

	for (int blocknum = 0; blocknum < workblock_full_len; blocknum += BLOCK_SIZE) {
	  cipherblock = des3encrypt(block, null, baseKey, Cipher.ENCRYPT_MODE);

      // Trace: blocknum 0 leaves 21 and copies 8, blocknum 8 leaves 13 and copies 8, and blocknum
      // 16 leaves 5, copies 5 and stops.
      if (workblock_full_len - blocknum <= BLOCK_SIZE) {
        System.arraycopy(cipherblock, 0, workblock, blocknum, workblock_full_len - blocknum);
        break;
      }
      System.arraycopy(cipherblock, 0, workblock, blocknum, BLOCK_SIZE);

      System.arraycopy(cipherblock, 0, block, 0, BLOCK_SIZE);
    }

    // Clears the chained blocks, which are derived from baseKey.
    Arrays.fill(block, (byte)0);
    Arrays.fill(cipherblock, (byte)0);

    Ki = makeKey(workblock);

    if (Krb5Debug.on(7)) {
      Krb5Debug dbg = new Krb5Debug(encodedStrings[5] + Thread.currentThread().getName() + encodedStrings[7]);

      dbg.out(7, DES3 + encodedStrings[4]);
    }

    return Ki;
  }

  /**
   * Each 7-byte group is copied, and its seven low bits go into the group's eighth byte at bits
   * 1-7. Group 01 00 01 00 00 00 01 gives 0x02|0x08|0x80 = 0x8A before DesKeyParity adjusts that
   * 8-byte part.
   */
  private static final byte[] makeKey(byte[] workblock)
  {
    if (workblock == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[28]);
    }

    // Only 21 bytes are accepted, so three groups of 7 fill exactly 24.
    if (workblock.length != 21) {
      I18NException.throwIllegalArgumentException(encodedStrings[29], new Integer[] { new Integer(workblock.length), new Integer(21) });
    }

    byte[] key = new byte[KEY_SIZE];

    for (int i = 0; i < 3; i++)
    {
      System.arraycopy(workblock, i * 7, key, i * 8, 7);
      key[(i * 8 + 7)] = (byte)(
        ((key[(i * 8)] & 0xFF & 0x1) << 1) | (
        (key[(i * 8 + 1)] & 0xFF & 0x1) << 2) | (
        (key[(i * 8 + 2)] & 0xFF & 0x1) << 3) | (
        (key[(i * 8 + 3)] & 0xFF & 0x1) << 4) | (
        (key[(i * 8 + 4)] & 0xFF & 0x1) << 5) | (
        (key[(i * 8 + 5)] & 0xFF & 0x1) << 6) | (
        (key[(i * 8 + 6)] & 0xFF & 0x1) << 7));

      DesKeyParity.adjustParity(key, i * 8);
    }

    return key;
  }

  // Single-character strings get their only character flipped with 0x35 before the main decoding pass.
  private static char[] toXorChars(String str)
  {
    char[] chars = str.toCharArray();
    if (chars.length == 0) {
      return chars; // an emptied argument: nothing to decode
    }
    int len;
    do {
      len = chars.length;
      if (len >= 2) {
        return chars;
      }
    } while (len == 0);
    chars[0] = (char)(chars[0] ^ 0x35);
    return chars;
  }

  // Decodes the characters in place with a repeating five-value xor key.
  private static String fromXorChars(char[] chars)
  {
    int len = chars.length;
    if (len == 0) {
      return new String(chars); // an emptied argument: nothing to decode
    }
    int i = 0;
    do {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 108;
          break;
        case 1:
          mask = 124;
          break;
        case 2:
          mask = 95;
          break;
        case 3:
          mask = 103;
          break;
        default:
          mask = 53;
          break;
      }
      chars[i] = (char)(chars[i] ^ mask);
      i++;
    } while (i < len);
    // Interned, so equal decoded texts share one String instance.
    return new String(chars).intern();
  }
}
