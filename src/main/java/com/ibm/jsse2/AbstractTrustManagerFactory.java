/*
 * Builds the trust managers for a JSSE trust manager factory from a keystore. Each one is an
 * X509TrustManager made by a subclass's createTrustManager. When engineInit gets a null keystore,
 * loadKeyStore builds a fallback one. It reads four system properties in a privileged block and
 * finds a location: an explicit path or URL, or one of two candidate files. It opens that location
 * as a URL stream and loads it with the configured type and password. engineGetTrustManagers works
 * only after engineInit(KeyStore) has succeeded; parameter-based init is always rejected. The two
 * nested final subclasses differ only in the string they pass to KeyStoreTrustManager.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

abstract class AbstractTrustManagerFactory extends TrustManagerFactorySpi {

    /**
     * May be null; every debug print below checks it before testing an option with Debug.isOn.
     */
    private final static Debug debug = Debug.getInstance(decodeString(""));

    /**
     * Written only by engineInit(KeyStore), together with initialized.
     */
    private X509TrustManager trustManager = null;
    /**
     * Set only after createTrustManager returns, so a throwing subclass leaves the factory in its
     * earlier state.
     */
    private boolean initialized = false;

    public AbstractTrustManagerFactory() {}

    /**
     * Receives the caller's keystore, or the fallback from loadKeyStore when the caller passed
     * null.
     */
    abstract X509TrustManager createTrustManager(KeyStore keystore) throws KeyStoreException ;

    protected void engineInit(KeyStore keystore) throws KeyStoreException {
        // if keystore is null, fallback to default
        if (keystore == null) {
            try {
                // The argument is the debug option that loadKeyStore checks before printing the
                // resolved path and store type.
                keystore = loadKeyStore(decodeString(""));  //$NON-NLS-1$
            } catch (SecurityException e) {
                // SecurityException, Error and RuntimeException are rethrown unchanged after an
                // optional debug print. They are caught before Exception so that only checked
                // failures reach the wrapping branch.
                if (debug != null && Debug.isOn(decodeString("")))  { //$NON-NLS-1$ //$NON-NLS-2$
                    System.out.println(decodeString("") + e); //$NON-NLS-1$
                }
                throw e;
            } catch (Error e) {
                if (debug != null && Debug.isOn(decodeString("")))  { //$NON-NLS-1$ //$NON-NLS-2$
                    System.out.println(decodeString("") + e); //$NON-NLS-1$
                }
                throw e;
            } catch (RuntimeException e) {
                if (debug != null && Debug.isOn(decodeString("")))  { //$NON-NLS-1$ //$NON-NLS-2$
                    System.out.println(decodeString("") + e); //$NON-NLS-1$
                }
                throw e;
            } catch (Exception e) {
                if (debug != null && Debug.isOn(decodeString("")))  { //$NON-NLS-1$ //$NON-NLS-2$
                    System.out.println( decodeString("") + e); //$NON-NLS-1$
                }
                // Checked failures from loading, such as a missing file, a bad URL or an IO error,
                // become KeyStoreException to fit this method's signature. Only the message text
                // is kept; the exception is not chained as a cause.
                throw new KeyStoreException(decodeString("") + e); //$NON-NLS-1$
            }
        }
        trustManager = createTrustManager(keystore);
        initialized = true;
    }

    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        // Only KeyStore-based init is supported, so every ManagerFactoryParameters call fails.
        throw new InvalidAlgorithmParameterException(decodeString("")); //$NON-NLS-1$
    }

    protected TrustManager[] engineGetTrustManagers() {
        if (!initialized) {
            // Guards against use before a successful engineInit(KeyStore).
            throw new IllegalStateException(decodeString("")); //$NON-NLS-1$
        }
        // A new one-element array is built per call, so a caller that replaces the element does
        // not affect the stored manager.
        return new TrustManager[] { trustManager };
    }

    static boolean fileExists(final File f) {
        // Runs the existence check with this class's own permissions under a security manager, not
        // those of the callers on the stack.
        return ((Boolean)AccessController.doPrivileged
                (new PrivilegedAction() {

        private final File target = f;
                    public Object run() {
                        if (target.exists())
                            return new Boolean(true);
                        else
                            return new Boolean(false);
                    }
                })).booleanValue();
    }

    static String canonicalPath(final File f) throws Exception {
        // Any IOException from getCanonicalPath comes back wrapped in PrivilegedActionException,
        // which this method's throws clause lets through.
        return (String)AccessController.doPrivileged
                (new PrivilegedExceptionAction() {

            private final File target = f;
            public Object run() throws IOException {
                return target.getCanonicalPath();
            }
                });
    }

    static InputStream openStream(final URL u) throws Exception {
        // The returned stream belongs to the caller; loadKeyStore closes it after loading.
        return (InputStream)AccessController.doPrivileged
                (new PrivilegedExceptionAction() {

            private final URL target = u;
            public Object run() throws IOException {
                return target.openStream();
            }
        });
    }

    /**
     * Returns null, without reading the stream, when the store-type entry is empty.
     */
    static KeyStore loadKeyStore(String debugOption) throws Exception {

        URL url = null;
        InputStream is = null;
        KeyStore ks = null;
        String path = null;
        String storeType = null;
        // Final so the anonymous action can capture it; filled inside the privileged block so
        // property reads do not need caller permission.
        final HashMap map = new HashMap();
        char[] passphrase = null;
        String fsep = File.separator;

        AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    private final HashMap props = map;
                    public Object run() throws Exception {
                        // Three lookups supply defaults, either an empty string or
                        // KeyStore.getDefaultType(). The second has no default, so its map value
                        // can be null.
                        props.put(decodePropertyName(""), //$NON-NLS-1$
                                    System.getProperty(decodePropertyName(""), "")); //$NON-NLS-1$
                        props.put(decodePropertyName(""), //$NON-NLS-1$
                                    System.getProperty(decodePropertyName(""))); //$NON-NLS-1$
                        props.put(decodePropertyName(""), //$NON-NLS-1$
                                    System.getProperty(decodePropertyName(""), KeyStore.getDefaultType())); //$NON-NLS-1$
                        props.put(decodePropertyName(""), System.getProperty(decodePropertyName(""), "")); //$NON-NLS-1$
                        return null;
                    }

                    // Decodes an XOR-obfuscated property name or map key.
                    private String decodePropertyName(String str) {
                        // Each character is XORed with one of five key characters picked by its
                        // index mod 5. The length is kept, and applying the method twice gives
                        // back the input.
                        char[] chars = str.toCharArray();
                        for (int i = 0, n = chars.length; i < n; i++) {
                            switch (i % 5) {
                            case 0:
                                chars[i] ^= 'E'; break;
                            case 1:
                                chars[i] ^= '~'; break;
                            case 2:
                                chars[i] ^= '`'; break;
                            case 3:
                                chars[i] ^= 'v'; break;
                            default:
                                chars[i] ^= 'V';
                            }
                        }
                        return new String(chars);
                    }
                });

        //
        // Try to determine URL for keystore file.
        //
        path = (String)map.get(decodeString("")); //$NON-NLS-1$

        //
        // No keystore specified.  Possible default stores
        //
        if (path.length() == 0) {
            // With no path configured, two candidate files are tried in order, each built from the
            // userHome entry and three segments.
            path = ""; //$NON-NLS-1$
            File f = null;
            String userHome = (String)map.get(decodeString("")); //$NON-NLS-1$
            f = new File(userHome+fsep+decodeString("")+fsep+ //$NON-NLS-1$
                decodeString("")+fsep+ //$NON-NLS-1$
                decodeString("")); //$NON-NLS-1$

            if (fileExists(f)) {
                path = f.getPath();
            } else {
                f = new File(userHome+fsep+decodeString("")+fsep+ //$NON-NLS-1$
                    decodeString("")+fsep+ //$NON-NLS-1$
                    decodeString("")); //$NON-NLS-1$
                if (fileExists(f)) {
                    path = f.getPath();
                } else {
                    // Only the second candidate appears in the message, because f holds it by this
                    // point.
                    throw new Exception(decodeString("") //$NON-NLS-1$
                    + f);
                }
            }
        }

        try {
            // A value with a scheme opens directly as a URL. A bare path such as /home/a/ks has no
            // scheme, so the constructor throws MalformedURLException and the file branch below
            // handles it.
            url = new URL(path);
        } catch (MalformedURLException me) {
            // Try it as a file
            File f = new File(path);
            if (!fileExists(f)) {
                throw new Exception(decodeString("") //$NON-NLS-1$
                + f);
            }
            // The URL is built from the canonical path, so relative paths and .. segments are
            // resolved before opening.
            url = new URL(decodeString("")+canonicalPath(f)); //$NON-NLS-1$
        }
        is = openStream(url);

        //
        // Determine type of keystore
        //
        storeType = (String)map.get(decodeString("")); //$NON-NLS-1$
        // Diagnostics print only when the debug handle exists and the caller's option is on.
        if (debug != null && Debug.isOn(debugOption)) {
            System.out.println(decodeString("")+path); //$NON-NLS-1$
            System.out.println(decodeString("")+storeType); //$NON-NLS-1$
        }
        if (storeType.length() != 0) {
            if (debug != null && Debug.isOn(debugOption)) {
                System.out.println(decodeString("")); //$NON-NLS-1$
            }
            // Throws KeyStoreException for an unknown type; engineInit does not wrap that
            // exception but rethrows it unchanged.
            ks = java.security.KeyStore.getInstance(storeType);
            //
            // Translate storepass to a password array.
            //
            String sp = (String)map.get(decodeString("")); //$NON-NLS-1$
            // An empty password leaves passphrase null, which KeyStore.load accepts and which
            // skips the store's integrity check.
            if (sp.length() != 0) {
                passphrase = sp.toCharArray();
            }
            ks.load(is, passphrase);
            // Overwrites the password characters with NUL after loading, so the array does not
            // keep them; the String sp is not cleared.
            if (passphrase != null)
                for (int i = 0; i < passphrase.length; passphrase[i++] = '\0')
                    ;
        }
        if (is != null) {
            is.close();
        }
        return ks;
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decodeString(String str) {
        // Same per-index XOR scheme as decodePropertyName but with its own five key characters.
        char[] chars = str.toCharArray();
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
            case 0:
                chars[i] ^= '\u0011'; break;
            case 1:
                chars[i] ^= 'F'; break;
            case 2:
                chars[i] ^= '\u0011'; break;
            case 3:
                chars[i] ^= 'm'; break;
            default:
                chars[i] ^= '8';
            }
        }
        return new String(chars);
    }

    /**
     * Each call to createTrustManager builds a new KeyStoreTrustManager from the keystore and this
     * class's decoded string.
     */
    public final static class X509TrustManagerFactory extends AbstractTrustManagerFactory {
        public X509TrustManager createTrustManager(KeyStore keystore) throws KeyStoreException {
            return new KeyStoreTrustManager(decodeString2(""), keystore);
        }
    // Decodes an XOR-obfuscated string constant.
    private static String decodeString2(String str) {
        // Uses its own five key characters, so it gives different results from the outer class's
        // decoder for the same input.
        char[] chars = str.toCharArray();
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
            case 0:
                chars[i] ^= 'N'; break;
            case 1:
                chars[i] ^= 't'; break;
            case 2:
                chars[i] ^= ' '; break;
            case 3:
                chars[i] ^= 'n'; break;
            default:
                chars[i] ^= '\u0014';
            }
        }
        return new String(chars);
    }

    }

    /**
     * Same as X509TrustManagerFactory except for the string given to KeyStoreTrustManager, which
     * comes from decodeString3.
     */
    public final static class JsseX509TrustManagerFactory extends AbstractTrustManagerFactory {
        public X509TrustManager createTrustManager(KeyStore keystore) throws KeyStoreException {
            return new KeyStoreTrustManager(decodeString3(""), keystore);
        }
    // Decodes an XOR-obfuscated string constant.
    private static String decodeString3(String str) {
        // Same index-mod-5 XOR pattern with yet another key set.
        char[] chars = str.toCharArray();
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
            case 0:
                chars[i] ^= 'Y'; break;
            case 1:
                chars[i] ^= 'A'; break;
            case 2:
                chars[i] ^= 'c'; break;
            case 3:
                chars[i] ^= '"'; break;
            default:
                chars[i] ^= 'Z';
            }
        }
        return new String(chars);
    }

    }
}
