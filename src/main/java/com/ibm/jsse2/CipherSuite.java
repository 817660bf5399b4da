package com.ibm.jsse2;

/**
 * A cipher suite, by its standard name.
 */
final class CipherSuite {

    final String name;

    CipherSuite(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
