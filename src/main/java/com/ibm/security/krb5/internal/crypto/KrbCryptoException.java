/*
 * Signals failures in the crypto code, passing KrbException a class name decoded once at class
 * load together with a message and either a wasInit flag or message arguments.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException
{
  private static final String className;
  private static final long serialVersionUID = 2197903121180605165L;

  // Decodes the class name in place with a repeating five-value xor key.
  static
  {
    char[] chars = "".toCharArray();
    int length = chars.length;
    int i = 0;
    if (length > 0) // an emptied argument: nothing to decode
    do {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 20;
          break;
        case 1:
          mask = 14;
          break;
        case 2:
          mask = 71;
          break;
        case 3:
          mask = 98;
          break;
        default:
          mask = 80;
          break;
      }
      chars[i] = (char)(chars[i] ^ mask);
      i++;
    } while (i < length);

    // Interned so every instance shares one name String.
    className = new String(chars).intern();
  }

  /**
   * Des3EType wraps caught exceptions with this form, passing their toString text and true.
   */
  public KrbCryptoException(String message, boolean wasInit)
  {
    super(className, message, wasInit);
  }

  /**
   * Used with a message and arguments, such as hmacSha1's actual and expected MAC lengths.
   */
  public KrbCryptoException(String message, Object[] args)
  {
    super(className, message, args);
  }
}
