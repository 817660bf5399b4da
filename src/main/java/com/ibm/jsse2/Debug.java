package com.ibm.jsse2;

import java.io.PrintStream;

/**
 * Debug switches of the provider. An option is on when the
 * <code>javax.net.debug</code> system property names it; an empty option
 * is never on.
 */
final class Debug {

    /** Where the engine's debug lines go. */
    static final PrintStream logger = System.out;

    private Debug() {}

    /** Returns a Debug for the option, or null when it is off. */
    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        String value = System.getProperty("javax.net.debug", "");
        return option.length() != 0 && value.indexOf(option) >= 0;
    }

    static boolean isEnabled(String option) {
        return isOn(option);
    }

    static boolean getBooleanProperty(String name, boolean defaultValue) {
        if (name.length() == 0)
            return defaultValue;
        String value = System.getProperty(name);
        return value == null ? defaultValue : Boolean.valueOf(value).booleanValue();
    }

    static void log(PrintStream out, String message) {
        out.println(message);
    }

    static void logDetail(PrintStream out, String message) {
        out.println(message);
    }
}
