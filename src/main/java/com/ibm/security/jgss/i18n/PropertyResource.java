package com.ibm.security.jgss.i18n;

/**
 * Looks up the localized texts of the security classes. No texts ship
 * (their keys are hidden), so a key is returned as it is.
 */
public class PropertyResource {

    private static final PropertyResource generalInstance = new PropertyResource();

    /**
     * Returns the resource of the general texts.
     */
    public static PropertyResource getGeneralInstance() {
        return generalInstance;
    }

    /**
     * Returns the text for a key: the key itself.
     */
    public String getString(String key) {
        return key;
    }
}
