/*
 * Carries a Kerberos protocol error code. When no message is given, the code's decimal text
 * becomes the message, and returnCode() gives the code back.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos error with its protocol error code (e.g. 31,
 * KRB_AP_ERR_BAD_INTEGRITY).
 */
public class KrbApErrException extends KrbException
{
  private static final long serialVersionUID = 7545264413323118315L;

  private final int returnCode;

  public KrbApErrException(int code)
  {
    this(code, null, null);
  }

  public KrbApErrException(int code, String message, Object[] args)
  {
    // KrbException formats args into the message only when both are non-null.
    super(null, message == null ? String.valueOf(code) : message, args);
    this.returnCode = code;
  }

  public int returnCode()
  {
    return returnCode;
  }
}
