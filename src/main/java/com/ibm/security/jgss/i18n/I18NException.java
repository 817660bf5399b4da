/*
 * Builds an exception message by looking its key up in PropertyResource's general instance and
 * filling in any arguments with MessageFormat, then throws a GSSException,
 * IllegalArgumentException or UnsupportedOperationException carrying that text.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose texts are looked up by key in the general
 * resource and filled in with their arguments. Each method always throws.
 */
public class I18NException {

    public static void throwGSSException(int major, int minor, String key)
        throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args)
        throws GSSException {
        throw new GSSException(major, minor, getMessage(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(getMessage(key, null));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(getMessage(key, args));
    }

    private static String getMessage(String key, Object[] args) {
        String text = PropertyResource.getGeneralInstance().getString(key);
        // Arguments are applied only when both they and the text are non-null; for example, text
        // "bad {0}" with args {"x"} becomes "bad x", while a null text is passed on unchanged.
        return (args == null || text == null) ? text : MessageFormat.format(text, args);
    }
}
