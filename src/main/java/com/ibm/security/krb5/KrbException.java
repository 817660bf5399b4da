package com.ibm.security.krb5;

import java.text.MessageFormat;

/**
 * Base class of the Kerberos exceptions. The message is given with the name
 * of the class it belongs to, and with the arguments that fill it in.
 */
public class KrbException extends Exception
{
  private static final long serialVersionUID = -4993302876451928596L;

  public KrbException(String className, String message, boolean wasInit)
  {
    super(message);
  }

  public KrbException(String className, String message, Object[] args)
  {
    super(args == null || message == null ? message : MessageFormat.format(message, args));
  }
}
