package com.ibm.jsse2;

import javax.net.ssl.SSLException;

/**
 * The alert helpers of the engine; they are those of {@link DelegatingSSLSocket}.
 */
final class TlsUtil {

    private TlsUtil() {}

    static String describeAlert(byte alert) {
        return DelegatingSSLSocket.describeAlert(alert);
    }

    static SSLException createSSLException(byte alert, String message) {
        return DelegatingSSLSocket.createSSLException(alert, message);
    }

    static SSLException createAlertException(byte alert, Throwable cause, String message) {
        return DelegatingSSLSocket.createAlertException(alert, cause, message);
    }
}
