/*
 * Drives the provider's TLS sockets end to end against an echo server in the same process, on the
 * loopback address. Each test builds client and server contexts from TlsTestKeys and starts an
 * EchoServer. Its accept thread echoes every byte until the client closes. The test then reads the
 * server's view of that connection from the server's result queue: the SSLSession, or the
 * IOException that ended it. The server records a result only once the client side has closed or
 * failed, so each test closes its client socket before asking for that result.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class TlsSocketTest {

    /** A server of the provider on a free loopback port that echoes each connection until its end. */
    static final class EchoServer implements AutoCloseable {
        /**
         * The listening socket; closing it makes accept throw, which ends the serving thread.
         */
        final SSLServerSocket server;
        /**
         * Holds one entry per finished connection, in the order they end: the server-side
         * SSLSession after a clean end of stream, or the IOException that stopped the echo.
         */
        final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(16);

        /**
         * clientAuth selects the client-certificate policy: 2 requires a certificate, 1 asks for
         * one but accepts none, and any other value asks for none. Port 0 lets the system pick a
         * free port, with a backlog of 5, bound to the loopback address only.
         */
        EchoServer(SSLContext context, int clientAuth) throws IOException {
            server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5,
                    InetAddress.getLoopbackAddress());
            if (clientAuth == 2)
                server.setNeedClientAuth(true);
            if (clientAuth == 1)
                server.setWantClientAuth(true);
            // Connections are served one at a time on this single thread, so a second client waits
            // in the backlog until the first one closes.
            Thread t = new Thread(this::serve);
            // As a daemon, the thread does not keep the JVM alive if a test ends without closing
            // the server.
            t.setDaemon(true);
            t.start();
        }

        private void serve() {
            while (!server.isClosed()) {
                // An IOException from accept, which is what closing the server socket causes,
                // lands in the outer catch and ends the thread. So does one from setting up or
                // closing the accepted socket.
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    // Ten seconds without data from the client turns a stalled echo into a
                    // SocketTimeoutException, which is recorded as the result.
                    s.setSoTimeout(10000);
                    try {
                        InputStream in = s.getInputStream();
                        OutputStream out = s.getOutputStream();
                        byte[] b = new byte[4096];
                        int n;
                        // The handshake runs on the first read. read returns -1 only once the
                        // client closes, so the session is recorded after the client is done.
                        while ((n = in.read(b)) >= 0)
                            out.write(b, 0, n);
                        results.add(s.getSession());
                    } catch (IOException e) {
                        results.add(e);
                    }
                } catch (IOException closed) {
                    return;
                }
            }
        }

        int port() {
            return server.getLocalPort();
        }

        /**
         * Waits up to ten seconds for the next recorded result and returns null if none arrives,
         * so a test asserting on it fails instead of hanging.
         */
        Object result() throws InterruptedException {
            return results.poll(10, TimeUnit.SECONDS);
        }

        public void close() throws IOException {
            server.close();
        }
    }

    /**
     * Writes data and blocks until exactly as many bytes come back; on a fresh socket the write
     * starts the handshake. readFully throws EOFException if the peer ends the stream early, and
     * SocketTimeoutException after ten seconds of silence.
     */
    static byte[] echo(SSLSocket socket, byte[] data) throws IOException {
        socket.setSoTimeout(10000);
        socket.getOutputStream().write(data);
        byte[] back = new byte[data.length];
        new DataInputStream(socket.getInputStream()).readFully(back);
        return back;
    }

    @Test(timeout = 60000)
    public void clientExchangesDataBothWaysAndClosesCleanly() throws Exception {
        try (EchoServer server = new EchoServer(TlsTestKeys.context("server"), 0)) {
            SSLSocket socket = (SSLSocket) TlsTestKeys.context(null, "server").getSocketFactory()
                    .createSocket("127.0.0.1", server.port());
            // 40000 bytes is more than two full TLS records of 16384 bytes, so the data crosses
            // record boundaries both ways. Byte i holds i modulo 256; for example, index 300 holds
            // 44.
            byte[] data = new byte[40000];
            for (int i = 0; i < data.length; i++)
                data[i] = (byte) i;
            assertArrayEquals(data, echo(socket, data));
            SSLSession session = socket.getSession();
            // TLSv1.3 is among the supported protocols, yet the negotiated one is expected to be
            // TLSv1.2.
            assertEquals("TLSv1.2", session.getProtocol());
            assertTrue(java.util.Arrays.asList(socket.getSupportedProtocols()).contains("TLSv1.3"));
            assertTrue(session.getCipherSuite().startsWith("TLS_"));
            assertEquals("CN=server", ((java.security.cert.X509Certificate) session.getPeerCertificates()[0])
                    .getSubjectX500Principal().getName());
            // Closing the client ends the server's read loop; only then does the server record its
            // session.
            socket.close();
            Object serverSide = server.result();
            assertTrue("server saw " + serverSide, serverSide instanceof SSLSession);
            // Both sides must report the same suite, which ties the recorded server session to
            // this client's handshake.
            assertEquals(session.getCipherSuite(), ((SSLSession) serverSide).getCipherSuite());
        }
    }

    @Test(timeout = 60000)
    public void serverNeedsOrWantsClientAuthentication() throws Exception {
        SSLContext serverContext = TlsTestKeys.context("server", "client");
        // Both servers share one context that holds the server key and trusts only the client
        // certificate; they differ only in need versus want.
        try (EchoServer need = new EchoServer(serverContext, 2); EchoServer want = new EchoServer(serverContext, 1)) {
            SSLSocket anonymous = (SSLSocket) TlsTestKeys.context(null, "server").getSocketFactory()
                    .createSocket("127.0.0.1", need.port());
            try {
                // Without a client certificate, the server that requires one aborts the handshake,
                // so the echo fails on the client.
                echo(anonymous, new byte[] {1});
                fail("a needed client certificate was not asked for");
            } catch (IOException expected) {
                anonymous.close();
            }
            // The first result of the requiring server is the failed handshake of the anonymous
            // client.
            assertTrue(need.result() instanceof IOException);

            SSLSocket known = (SSLSocket) TlsTestKeys.context("client", "server").getSocketFactory()
                    .createSocket("127.0.0.1", need.port());
            assertArrayEquals(new byte[] {2}, echo(known, new byte[] {2}));
            known.close();
            // The server's session names the client certificate it verified.
            assertEquals("CN=client", ((SSLSession) need.result()).getPeerPrincipal().getName());

            anonymous = (SSLSocket) TlsTestKeys.context(null, "server").getSocketFactory()
                    .createSocket("127.0.0.1", want.port());
            // The server that only wants a certificate lets an anonymous client through.
            assertArrayEquals(new byte[] {3}, echo(anonymous, new byte[] {3}));
            anonymous.close();
            // The recorded session has no peer certificate, so asking for one throws
            // SSLPeerUnverifiedException.
            try {
                ((SSLSession) want.result()).getPeerCertificates();
                fail("no client certificate was sent");
            } catch (javax.net.ssl.SSLPeerUnverifiedException expected) {
            }
        }
    }

    @Test(timeout = 60000)
    public void tlsOverAConnectedSocket() throws Exception {
        try (EchoServer server = new EchoServer(TlsTestKeys.context("server"), 0)) {
            Socket plain = new Socket("127.0.0.1", server.port());
            // TLS is layered over the already connected plain socket; the false argument keeps the
            // plain socket open when the TLS socket closes.
            SSLSocket socket = (SSLSocket) TlsTestKeys.context(null, "server").getSocketFactory()
                    .createSocket(plain, "127.0.0.1", server.port(), false);
            assertArrayEquals(new byte[] {4, 5}, echo(socket, new byte[] {4, 5}));
            socket.close();
            // The plain socket must still be open, and its next read returns -1 because the server
            // closed its side once the client's TLS close ended its echo loop.
            assertTrue(!plain.isClosed() && plain.getInputStream().read() < 0);
            plain.close();
            assertTrue(server.result() instanceof SSLSession);
        }
    }

    @Test(timeout = 60000)
    public void handshakeListenersAreTold() throws Exception {
        try (EchoServer server = new EchoServer(TlsTestKeys.context("server"), 0)) {
            SSLSocket socket = (SSLSocket) TlsTestKeys.context(null, "server").getSocketFactory()
                    .createSocket("127.0.0.1", server.port());
            BlockingQueue<HandshakeCompletedEvent> events = new ArrayBlockingQueue<HandshakeCompletedEvent>(2);
            // The event may be delivered on another thread, so it goes into a queue that the test
            // polls with a timeout.
            socket.addHandshakeCompletedListener(events::add);
            socket.startHandshake();
            HandshakeCompletedEvent event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull(event);
            assertSame(socket, event.getSocket());
            assertSame(socket.getSession(), event.getSession());
            assertEquals(socket.getSession().getCipherSuite(), event.getCipherSuite());
            // The expected certificate equals the served one because the key store file for a name
            // is made once and reloaded on each call.
            assertEquals(TlsTestKeys.certificate("server"), event.getPeerCertificates()[0]);
            socket.close();
        }
    }

    @Test(timeout = 60000)
    public void secondConnectionResumesTheSession() throws Exception {
        // One client context serves all three connections, so they share its client session cache.
        SSLContext client = TlsTestKeys.context(null, "server");
        try (EchoServer server = new EchoServer(TlsTestKeys.context("server"), 0)) {
            SSLSocket first = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", server.port());
            // Each connection exchanges data before closing, so its handshake completes and the
            // session is cached.
            echo(first, new byte[] {6});
            first.close();
            SSLSocket second = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", server.port());
            echo(second, new byte[] {7});
            second.close();
            // The second handshake resumed the first session, so both sockets hold the same
            // session object.
            assertSame(first.getSession(), second.getSession());
            byte[] id = first.getSession().getId();
            // The first id in this context's cache is the one session made here, since no other
            // test uses this context.
            assertArrayEquals(id, java.util.Collections.list(client.getClientSessionContext().getIds()).get(0));
            assertSame(first.getSession(), client.getClientSessionContext().getSession(id));

            // an invalidated session is not resumed
            first.getSession().invalidate();
            SSLSocket third = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", server.port());
            echo(third, new byte[] {8});
            third.close();
            // After invalidate, the third connection runs a full handshake and gets a new session
            // id.
            assertFalse(java.util.Arrays.equals(id, third.getSession().getId()));
        }
    }

    @Test(timeout = 60000)
    public void unknownServerIsRefusedAndBothSidesEndAtOnce() throws Exception {
        try (EchoServer server = new EchoServer(TlsTestKeys.context("server"), 0)) {
            // The client trusts only the stranger certificate, so the server's certificate fails
            // verification.
            SSLSocket socket = (SSLSocket) TlsTestKeys.context(null, "stranger").getSocketFactory()
                    .createSocket("127.0.0.1", server.port());
            // With a one-second read timeout, a read that waits after the failed handshake shows
            // up as SocketTimeoutException.
            socket.setSoTimeout(1000);
            try {
                // The first write starts the handshake, which fails on the client side.
                socket.getOutputStream().write(1);
                fail("an unknown server was trusted");
            } catch (javax.net.ssl.SSLHandshakeException expected) {
            }
            try {
                // After the failed handshake the input must end at once with an IOException other
                // than a timeout.
                socket.getInputStream().read();
            } catch (SocketTimeoutException waits) {
                fail("the client's read waits after the failed handshake");
            } catch (IOException ended) {
            }
            // Polls the queue directly with a one-second wait, so the server must see the failure
            // promptly as well.
            Object serverSide = server.results.poll(1, TimeUnit.SECONDS);
            assertTrue("server saw " + serverSide, serverSide instanceof javax.net.ssl.SSLException);
            socket.close();
        }
    }
}
