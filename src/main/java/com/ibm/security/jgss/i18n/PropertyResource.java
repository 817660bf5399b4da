package com.ibm.security.jgss.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the localized texts of the security classes. A key that has no
 * text is returned as it is.
 */
public class PropertyResource {

    private static PropertyResource generalInstance = null;

    private ResourceBundle bundle = null;

    private PropertyResource(String bundleName) {
        try {
            bundle = ResourceBundle.getBundle(bundleName);
        } catch (MissingResourceException e) {
            bundle = null;
        }
    }

    /**
     * Returns the resource of the general texts.
     */
    public static synchronized PropertyResource getGeneralInstance() {
        if (generalInstance == null)
            generalInstance = new PropertyResource("com.ibm.security.jgss.i18n.General");
        return generalInstance;
    }

    /**
     * Returns the text for a key, or the key when there is none.
     */
    public String getString(String key) {
        try {
            if (bundle != null && key != null)
                return bundle.getString(key);
        } catch (MissingResourceException e) {
        }
        return key;
    }
}
