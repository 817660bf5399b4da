package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961, section 5.1: the input is repeated, each
 * copy rotated 13 bits further right, up to the least common multiple of the
 * input and output sizes, and the output-sized pieces are added with
 * end-around carry.
 */
public final class NFold
{
  private byte[] input;

  public NFold(String input)
  {
    this(input.getBytes(StandardCharsets.UTF_8));
  }

  public NFold(byte[] input)
  {
    this.input = input;
  }

  // Folds the input to the given number of bytes
  public byte[] fold(int outBytes)
  {
    int inBytes = input.length;
    int inBits = inBytes * 8;
    int a = outBytes, b = inBytes;
    while (b != 0) {
      int c = b;
      b = a % b;
      a = c;
    }
    int lcm = outBytes * inBytes / a;
    int[] out = new int[outBytes];
    int carry = 0;
    for (int i = lcm - 1; i >= 0; i--) {
      // the most significant bit of the byte i of the repeated, rotated input
      int msbit = ((inBits - 1) + (inBits + 13) * (i / inBytes) + ((inBytes - i % inBytes) << 3)) % inBits;
      int hi = input[(inBytes - 1 - (msbit >> 3)) % inBytes] & 0xff;
      int lo = input[(inBytes - (msbit >> 3)) % inBytes] & 0xff;
      carry += (((hi << 8) | lo) >> ((msbit & 7) + 1)) & 0xff;
      carry += out[i % outBytes];
      out[i % outBytes] = carry & 0xff;
      carry >>>= 8;
    }
    for (int i = outBytes - 1; carry != 0 && i >= 0; i--) {
      carry += out[i];
      out[i] = carry & 0xff;
      carry >>>= 8;
    }
    byte[] result = new byte[outBytes];
    for (int i = 0; i < outBytes; i++) {
      result[i] = (byte)out[i];
    }
    return result;
  }
}
