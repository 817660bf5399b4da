package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * Generates the 32 random bytes of a session identifier.
 */
final class SecretGenerator {

    final byte[] bytes = new byte[32];

    SecretGenerator(SecureRandom prng) {
        (prng != null ? prng : new SecureRandom()).nextBytes(bytes);
    }
}
