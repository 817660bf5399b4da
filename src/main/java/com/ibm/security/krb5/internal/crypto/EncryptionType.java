package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * A Kerberos encryption type (RFC 3961): its numbers and sizes, and its
 * encryption with and without a key usage.
 */
public abstract class EncryptionType
{
  public abstract int eType();

  public abstract int keyType();

  public abstract int keySize();

  public abstract int blockSize();

  public abstract int confounderSize();

  public abstract int minimumPadSize();

  public abstract int checksumSize();

  public abstract int checksumType();

  public abstract byte[] calculateChecksum(byte[] baseKey, int keyUsage) throws KrbCryptoException;

  public abstract byte[] encrypt(byte[] plaintext, byte[] key) throws KrbCryptoException;

  public abstract byte[] encrypt(byte[] plaintext, byte[] key, byte[] ivec) throws KrbCryptoException;

  public abstract byte[] encrypt(byte[] plaintext, byte[] key, int usage) throws KrbCryptoException;

  public abstract byte[] encrypt(byte[] plaintext, byte[] key, byte[] ivec, int usage) throws KrbCryptoException;

  public abstract void decrypt(byte[] ciphertext, byte[] key) throws KrbApErrException, KrbCryptoException;

  public abstract void decrypt(byte[] ciphertext, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException;

  public abstract void decrypt(byte[] ciphertext, byte[] key, int usage) throws KrbApErrException, KrbCryptoException;

  public abstract void decrypt(byte[] ciphertext, byte[] key, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException;

  // The plaintext of the last decrypt, without confounder
  public abstract byte[] decryptedData(byte[] data);
}
