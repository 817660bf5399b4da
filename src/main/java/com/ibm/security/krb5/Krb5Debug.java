package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

/**
 * Trace for the Kerberos classes. The property com.ibm.security.krb5.Krb5Debug
 * gives the highest level that is traced (none when it is unset).
 */
public class Krb5Debug
{
  private static final int level = Integer.getInteger("com.ibm.security.krb5.Krb5Debug", 0).intValue();

  private String prefix;

  public Krb5Debug(String prefix)
  {
    this.prefix = prefix;
  }

  public static boolean on(int lvl)
  {
    return lvl <= level;
  }

  public void out(int lvl, String text)
  {
    if (on(lvl)) {
      System.out.println(prefix + text);
    }
  }

  public void out(int lvl, byte[] data)
  {
    if (on(lvl)) {
      System.out.println(prefix + (data == null ? null : new HexDumpEncoder().encodeBuffer(data)));
    }
  }
}
