package com.ibm.security.krb5.internal.crypto;

/**
 * Sets odd parity in the low bit of each byte of a DES key.
 */
public final class DesKeyParity
{
  // Adjusts the 8 bytes of the key that start at offset
  public static void adjustParity(byte[] key, int offset)
  {
    for (int i = offset; i < offset + 8; i++) {
      int b = key[i] & 0xfe;
      key[i] = (byte)(Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
    }
  }
}
