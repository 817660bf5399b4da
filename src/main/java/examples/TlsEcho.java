/*
 * Runs a TLS server thread and a client in the same process, both set up from one PKCS12 key
 * store. The server gets key managers and trust managers, and the client gets the same trust
 * managers. The server thread echoes each line until the client closes its socket. The client
 * connects twice and compares session IDs to see whether the session was resumed. Closing the
 * server socket at the end stops the accept loop, and the thread is a daemon so it cannot keep the
 * JVM alive.
 */
package examples;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.jsse2.TlsProvider;

/**
 * TLS echo server and client of the com.ibm.jsse2 provider on this machine.
 * The server (key from the key store, client authentication wanted) echoes
 * lines on a free loopback port; the client trusts the key store's
 * certificates through the provider's trust manager factory, connects twice
 * and shows the echo, the session and whether the second connection resumed it.
 *
 * Usage: TlsEcho keystore.p12 password [message]
 */
public class TlsEcho {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: TlsEcho keystore.p12 password [message]");
            System.exit(2);
        }
        // One password opens the store and its private keys.
        char[] password = args[1].toCharArray();
        String message = args.length > 2 ? args[2] : "hello over TLS";
        Provider provider = new TlsProvider();
        Security.addProvider(provider);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        // The key manager factory uses the default algorithm, not one looked up in this provider
        // by name.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", provider);
        // The trust anchors are the store's own certificates, so the client trusts the server's
        // certificate from the same file.
        tmf.init(keys);

        SSLContext serverContext = SSLContext.getInstance("TLS", provider);
        serverContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Client authentication is wanted, not needed, so a client with no certificate can still
        // connect.
        server.setWantClientAuth(true);
        Thread serving = new Thread(() -> {
            try {
                while (true) {
                    try (SSLSocket s = (SSLSocket) server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                        for (String line; (line = in.readLine()) != null;)
                            out.println(line);
                    } catch (IOException e) {
                        // After close() the error ends the accept loop; while the server is open,
                        // the failed connection is only logged and the loop goes on.
                        if (server.isClosed())
                            throw e;
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // The exception thrown when the server is closed is expected and is not printed.
                if (!server.isClosed())
                    e.printStackTrace();
            }
        });
        serving.setDaemon(true);
        serving.start();
        System.out.println("server listening on 127.0.0.1:" + server.getLocalPort());

        SSLContext clientContext = SSLContext.getInstance("TLS", provider);
        // The client has no key managers, so it has no certificate to offer for the wanted client
        // authentication.
        clientContext.init(null, tmf.getTrustManagers(), null);
        byte[] firstId = null;
        for (int i = 1; i <= 2; i++) {
            try (SSLSocket socket = (SSLSocket) clientContext.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
                // A 10-second read timeout keeps readLine from blocking forever if no echo comes.
                socket.setSoTimeout(10000);
                socket.addHandshakeCompletedListener(e -> System.out.println("handshake completed: "
                        + e.getCipherSuite() + ", server " + e.getSession().getPeerHost()));
                OutputStream out = socket.getOutputStream();
                // The newline is needed because the server echoes whole lines.
                out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                System.out.println("echo: " + in.readLine());
                SSLSession session = socket.getSession();
                System.out.println("connection " + i + ": " + session.getProtocol() + " " + session.getCipherSuite()
                        + (firstId == null ? "" : Arrays.equals(firstId, session.getId()) ? ", session resumed" : ", new session"));
                firstId = session.getId();
            }
        }
        // Closing the socket makes accept throw, which ends the serving thread.
        server.close();
    }
}
