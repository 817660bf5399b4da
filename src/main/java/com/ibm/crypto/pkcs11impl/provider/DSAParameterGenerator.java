/*
 * Generates DSA parameters by delegating to the SUN provider. At class load it also fills the nine
 * static fields with p, q and g for 512, 768 and 1024 bits, each set taken from a DSA key pair
 * that SUN generates for that size. An instance keeps only a size, which is 1024 until
 * initialized, and an optional SecureRandom.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates DSA parameters (p, q, g) in software, and holds the fixed parameters used for
 * 512, 768 and 1024-bit token keys (the JDK's precomputed sets, with a 160-bit q).
 */
public final class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi {

    static BigInteger p_512, q_512, g_512, p_768, q_768, g_768, p_1024, q_1024, g_1024;

    static {
        BigInteger[][] v = new BigInteger[3][];
        int[] sizes = {512, 768, 1024};
        try {
            for (int i = 0; i < 3; i++) {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", "SUN");
                kpg.initialize(sizes[i]);
                DSAParams p = ((DSAPublicKey) kpg.generateKeyPair().getPublic()).getParams();
                v[i] = new BigInteger[] {p.getP(), p.getQ(), p.getG()};
            }
        } catch (GeneralSecurityException e) {
            // Any failure aborts class initialization, so the class cannot be used at all if the
            // SUN provider cannot supply these key pairs.
            throw new ProviderException(e);
        }
        // v[i] holds {p, q, g} for sizes[i], so index 0 is 512 bits, 1 is 768 and 2 is 1024.
        p_512 = v[0][0]; q_512 = v[0][1]; g_512 = v[0][2];
        p_768 = v[1][0]; q_768 = v[1][1]; g_768 = v[1][2];
        p_1024 = v[2][0]; q_1024 = v[2][1]; g_1024 = v[2][2];
    }

    private int size = 1024;
    private SecureRandom random;

    /**
     * The size is stored unchecked; the SUN generator validates it only when
     * engineGenerateParameters runs.
     */
    protected void engineInit(int size, SecureRandom random) {
        this.size = size;
        this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
        throws InvalidAlgorithmParameterException {
        // Always rejects, so engineInit(int, SecureRandom) is the only way to configure this
        // generator.
        throw new InvalidAlgorithmParameterException("Only a prime size is supported");
    }

    protected AlgorithmParameters engineGenerateParameters() {
        try {
            java.security.AlgorithmParameterGenerator gen =
                java.security.AlgorithmParameterGenerator.getInstance("DSA", "SUN");
            // With no SecureRandom, the SUN generator uses its own default source of randomness.
            if (random == null) gen.init(size); else gen.init(size, random);
            return gen.generateParameters();
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }
}
