package com.ibm.jsse2;

/**
 * Key of a value bound to a session: the name together with the security
 * context of the code that bound it, so that each context sees its own names.
 */
final class SessionValueKey {

    /** The context of all callers when no security manager is installed. */
    private static final Object NO_CONTEXT = new Object();

    private final String name;

    private final Object context;

    SessionValueKey(String name) {
        this.name = name;
        this.context = currentContext();
    }

    static Object currentContext() {
        SecurityManager sm = System.getSecurityManager();
        return sm == null ? NO_CONTEXT : sm.getSecurityContext();
    }

    Object getContext() {
        return context;
    }

    String getName() {
        return name;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SessionValueKey))
            return false;
        SessionValueKey other = (SessionValueKey) obj;
        return name.equals(other.name) && context.equals(other.context);
    }

    public int hashCode() {
        return name.hashCode() ^ context.hashCode();
    }
}
