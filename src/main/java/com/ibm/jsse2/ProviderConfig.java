package com.ibm.jsse2;

import java.security.Provider;
import java.security.Security;

/**
 * Which JCA providers the provider's crypto helpers ({@link CryptoFactory}) ask.
 * The default provider is the most preferred one installed other than this
 * provider; other providers may be asked too.
 */
final class ProviderConfig {

    private ProviderConfig() {}

    static boolean isDefaultProviderOnly() {
        return false;
    }

    static String getDefaultProviderName() {
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            if (!(providers[i] instanceof TlsProvider))
                return providers[i].getName();
        }
        return null;
    }
}
