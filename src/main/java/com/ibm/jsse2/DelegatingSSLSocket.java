package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

/**
 * This class provides a delegation mechanism, that is, a layer of indirection which
 * allows delegation of
 * Socket implementations to a different Socket as appropriate.  The delegate socket may
 * be a Java Socket, or a reference to the delegating SSL socket itself (the default case).
 */

abstract class DelegatingSSLSocket extends SSLSocket {
    final Socket delegate;

    static final boolean debug = Debug.getBooleanProperty(decodeString(""), false);

    /**
     * SSL3 alert codes
     */
    static final byte alert_warning = 1;
    static final byte alert_fatal = 2;

    static final byte alert_close_notify = 0;
    static final byte alert_unexpected_message = 10;
    static final byte alert_bad_record_mac = 20;
    static final byte alert_decryption_failed = 21;
    static final byte alert_record_overflow = 22;
    static final byte alert_decompression_failure = 30;
    static final byte alert_handshake_failure = 40;
    static final byte alert_no_certificate = 41;
    static final byte alert_bad_certificate = 42;
    static final byte alert_unsupported_certificate = 43;
    static final byte alert_certificate_revoked = 44;
    static final byte alert_certificate_expired = 45;
    static final byte alert_certificate_unknown = 46;
    static final byte alert_illegal_parameter = 47;
    static final byte alert_unknown_ca = 48;
    static final byte alert_access_denied = 49;
    static final byte alert_decode_error = 50;
    static final byte alert_decrypt_error = 51;
    static final byte alert_export_restriction = 60;
    static final byte alert_protocol_version = 70;
    static final byte alert_insufficient_security = 71;
    static final byte alert_internal_error = 80;
    static final byte alert_user_canceled = 90;
    static final byte alert_no_renegotiation = 100;

    DelegatingSSLSocket() {
        delegate = this;
    }

    DelegatingSSLSocket(Socket delegate) {
        this.delegate = delegate;
    }

    static String describeAlert(byte alert) {
        switch (alert) {
            case alert_bad_certificate :
                return decodeString("");
            case alert_bad_record_mac :
                return decodeString("");
            case alert_certificate_expired :
                return decodeString("");
            case alert_certificate_revoked :
                return decodeString("");
            case alert_certificate_unknown :
                return decodeString("");
            case alert_close_notify :
                return decodeString("");
            case alert_decode_error :
                return decodeString("");
            case alert_decompression_failure :
                return decodeString("");
            case alert_decrypt_error :
                return decodeString("");
            case alert_decryption_failed :
                return decodeString("");
            case alert_export_restriction :
                return decodeString("");
            case alert_handshake_failure :
                return decodeString("");
            case alert_illegal_parameter :
                return decodeString("");
            case alert_insufficient_security :
                return decodeString("");
            case alert_internal_error :
                return decodeString("");
            case alert_no_certificate :
                return decodeString("");
            case alert_no_renegotiation :
                return decodeString("");
            case alert_protocol_version :
                return decodeString("");
            case alert_record_overflow :
                return decodeString("");
            case alert_unexpected_message :
                return decodeString("");
            case alert_unknown_ca :
                return decodeString("");
            case alert_unsupported_certificate :
                return decodeString("");
            case alert_user_canceled :
                return decodeString("");
            case alert_access_denied :
                return decodeString("");
            default :
                return (decodeString("") + (alert & 0xFF) + "");
        }
    }

    static SSLException createSSLException(byte alertCode, String message) {
        return createAlertException(alertCode, null, message);
    }

    static SSLException createAlertException(byte alertCode,
                                             Throwable cause,
                                             String message) {
        if (message == null) {
            if (cause != null) {
                message = cause.toString();
            } else {
                message = "";
            }
        }
        SSLException e = null;
        switch (alertCode) {
            case alert_bad_certificate :
            case alert_unsupported_certificate :
            case alert_certificate_revoked :
            case alert_certificate_expired :
            case alert_certificate_unknown :
            case alert_unknown_ca :
            case alert_access_denied :
            case alert_insufficient_security :
            case alert_no_certificate :
            case alert_decrypt_error :
            case alert_handshake_failure :
            case alert_export_restriction :
                e = new SSLHandshakeException(message);
                break;
            default :
                e = new SSLException(message);
                break;
        }
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    public final SocketChannel getChannel() {
        if (delegate == this) {
            return super.getChannel();
        } else {
            return delegate.getChannel();
        }
    }
    
    public final void connect(SocketAddress endpoint) throws IOException {
        connect(endpoint, 0);
    }

    public final boolean isConnected() {
        if (delegate == this) {
            return super.isConnected();
        } else {
            return delegate.isConnected();
        }
    }

    public final boolean isBound() {
        if (delegate == this) {
            return super.isBound();
        } else {
            return delegate.isBound();
        }
    }

    public final void shutdownInput() throws IOException {
        throw new UnsupportedOperationException(decodeString(""));
    }

    public final void shutdownOutput() throws IOException {
        throw new UnsupportedOperationException(decodeString(""));
    }

    public final boolean isInputShutdown() {
        if (delegate == this) {
            return super.isInputShutdown();
        } else {
            return delegate.isInputShutdown();
        }
    }

    public final boolean isOutputShutdown() {
        if (delegate == this) {
            return super.isOutputShutdown();
        } else {
            return delegate.isOutputShutdown();
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        try {
            close();
        } catch (IOException e) {
            // if closing failed, close the underlying socket directly
            try {
                if (delegate == this) {
                    super.close();
                }
            } catch (IOException e1) {
                // ignored while finalizing
            }
        } finally {
            super.finalize();
        }
    }

    public final InetAddress getInetAddress() {
        if (delegate == this) {
            return super.getInetAddress();
        } else {
            return delegate.getInetAddress();
        }
    }

    public final InetAddress getLocalAddress() {
        if (delegate == this) {
            return super.getLocalAddress();
        } else {
            return delegate.getLocalAddress();
        }
    }

    public final int getPort() {
        if (delegate == this) {
            return super.getPort();
        } else {
            return delegate.getPort();
        }
    }

    public final int getLocalPort() {
        if (delegate == this) {
            return super.getLocalPort();
        } else {
            return delegate.getLocalPort();
        }
    }

    public final void setTcpNoDelay(boolean on) throws SocketException {
        if (delegate == this) {
            super.setTcpNoDelay(on);
        } else {
            delegate.setTcpNoDelay(on);
        }
    }

    public final boolean getTcpNoDelay() throws SocketException {
        if (delegate == this) {
            return super.getTcpNoDelay();
        } else {
            return delegate.getTcpNoDelay();
        }
    }

    public final void setSoLinger(boolean on, int linger) throws SocketException {
        if (delegate == this) {
            super.setSoLinger(on, linger);
        } else {
            delegate.setSoLinger(on, linger);
        }
    }

    public final int getSoLinger() throws SocketException {
        if (delegate == this) {
            return super.getSoLinger();
        } else {
            return delegate.getSoLinger();
        }
    }

    /**
     * @exception java.net.SocketException OOB connect data not supported
     */
    public final void sendUrgentData(int value) throws SocketException {
        throw new SocketException(decodeString(""));
    }

    /**
     * @exception java.net.SocketException OOB connect data not supported
     */
    public final void setOOBInline(boolean on) throws SocketException {
        throw new SocketException(decodeString(""));
    }

    /**
     * @exception java.net.SocketException OOB connect data not supported
     */
    public final boolean getOOBInline() throws SocketException {
        throw new SocketException(decodeString(""));
    }

    public final int getSoTimeout() throws SocketException {
        if (delegate == this) {
            return super.getSoTimeout();
        } else {
            return delegate.getSoTimeout();
        }
    }

    public final void setSendBufferSize(int size) throws SocketException {
        if (delegate == this) {
            super.setSendBufferSize(size);
        } else {
            delegate.setSendBufferSize(size);
        }
    }

    public final int getSendBufferSize() throws SocketException {
        if (delegate == this) {
            return super.getSendBufferSize();
        } else {
            return delegate.getSendBufferSize();
        }
    }

    public final void setReceiveBufferSize(int size) throws SocketException {
        if (delegate == this) {
            super.setReceiveBufferSize(size);
        } else {
            delegate.setReceiveBufferSize(size);
        }
    }

    public final int getReceiveBufferSize() throws SocketException {
        if (delegate == this) {
            return super.getReceiveBufferSize();
        } else {
            return delegate.getReceiveBufferSize();
        }
    }

    public final void setKeepAlive(boolean on) throws SocketException {
        if (delegate == this) {
            super.setKeepAlive(on);
        } else {
            delegate.setKeepAlive(on);
        }
    }

    public final boolean getKeepAlive() throws SocketException {
        if (delegate == this) {
            return super.getKeepAlive();
        } else {
            return delegate.getKeepAlive();
        }
    }

    public final void setTrafficClass(int value) throws SocketException {
        if (delegate == this) {
            super.setTrafficClass(value);
        } else {
            delegate.setTrafficClass(value);
        }
    }

    public final int getTrafficClass() throws SocketException {
        if (delegate == this) {
            return super.getTrafficClass();
        } else {
            return delegate.getTrafficClass();
        }
    }

    public final void setReuseAddress(boolean on) throws SocketException {
        if (delegate == this) {
            super.setReuseAddress(on);
        } else {
            delegate.setReuseAddress(on);
        }
    }

    public final boolean getReuseAddress() throws SocketException {
        if (delegate == this) {
            return super.getReuseAddress();
        } else {
            return delegate.getReuseAddress();
        }
    }

// Decodes an XOR-obfuscated string constant.
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
            case 0:
                chars[i] ^= '\u001f'; break;
            case 1:
                chars[i] ^= '\u0007'; break;
            case 2:
                chars[i] ^= '\u0016'; break;
            case 3:
                chars[i] ^= '_'; break;
            default:
                chars[i] ^= '.';
            }
        }
        return new String(chars);
    }

}
