package com.ibm.jsse2;

/**
 * Base of the provider's buffer-to-buffer engine, whose wrap and unwrap
 * return a {@link ProtoSSLEngineResult}. {@link SSLEngineAdapter} presents it
 * as a javax.net.ssl.SSLEngine.
 */
abstract class ProtoSSLEngine {
}
