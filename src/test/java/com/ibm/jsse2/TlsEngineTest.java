/*
 * Drives the provider's SSLEngine entirely in one thread. handshake() creates a client and a
 * server engine from TlsTestKeys contexts and pumps records between them through the shared
 * toServer and toClient buffers. Those buffers are kept in fill mode: each is flipped before an
 * unwrap and compacted after it. The tests then check TLSv1.2 data exchange and close_notify,
 * underflow and overflow, and partial reads. Through SSLEngineImpl, reached by reflection, they
 * also check wraps of empty input and of input larger than one record. Each test calls handshake()
 * first, because it sets every field.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

import org.junit.Test;

public class TlsEngineTest {

    /**
     * Set by handshake(), and null until it runs.
     */
    SSLEngine client, server;
    /**
     * One engine's wrap writes into each buffer and the other engine's unwrap reads from it.
     */
    ByteBuffer toServer, toClient;

    /**
     * Makes a client and a server engine of the provider and moves records between them in one thread
     * until neither has a handshake step to take.
     */
    void handshake() throws Exception {
        client = TlsTestKeys.context(null, "server").createSSLEngine("localhost", 4433);
        server = TlsTestKeys.context("server").createSSLEngine();
        client.setUseClientMode(true);
        server.setUseClientMode(false);
        // Room for four packets lets several records queue before the peer reads them.
        toServer = ByteBuffer.allocate(client.getSession().getPacketBufferSize() * 4);
        toClient = ByteBuffer.allocate(toServer.capacity());
        ByteBuffer app = ByteBuffer.allocate(client.getSession().getApplicationBufferSize());
        client.beginHandshake();
        server.beginHandshake();
        // Caps the exchange at 100 rounds. It stops early once a round moves nothing and both
        // engines report NOT_HANDSHAKING.
        for (int steps = 0; steps < 100; steps++) {
            // The non-short-circuit | makes the server take its step even when the client moved.
            boolean moved = step(client, app, toServer, toClient) | step(server, app, toClient, toServer);
            if (!moved && client.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING
                    && server.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING)
                return;
        }
        throw new AssertionError("no handshake: " + client.getHandshakeStatus() + " " + server.getHandshakeStatus());
    }

    /**
     * Takes at most one handshake step. It wraps on NEED_WRAP, and unwraps on NEED_UNWRAP only
     * when input is queued; any other status returns false. It returns true when bytes moved or
     * the handshake finished.
     */
    private static boolean step(SSLEngine engine, ByteBuffer app, ByteBuffer out, ByteBuffer in) throws Exception {
        SSLEngineResult result;
        if (engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
            // An empty source is enough, since handshake records need no application data.
            result = engine.wrap(ByteBuffer.allocate(0), out);
        } else if (engine.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP && in.position() > 0) {
            // Flip to read the queued records, then compact to keep any unread bytes and return to
            // fill mode.
            in.flip();
            result = engine.unwrap(in, app);
            in.compact();
        } else {
            return false;
        }
        // FINISHED counts as progress even with zero bytes, so the last step is not taken as an
        // idle round.
        return result.bytesConsumed() + result.bytesProduced() > 0
                || result.getHandshakeStatus() == HandshakeStatus.FINISHED;
    }

    @Test(timeout = 60000)
    public void twoEnginesHandshakeAndExchangeData() throws Exception {
        handshake();
        assertEquals("TLSv1.2", client.getSession().getProtocol());
        assertEquals(client.getSession().getCipherSuite(), server.getSession().getCipherSuite());

        byte[] hello = "hello, server".getBytes(StandardCharsets.US_ASCII);
        // After the handshake toServer holds no unread bytes, so the server below reads only this
        // record.
        SSLEngineResult r = client.wrap(ByteBuffer.wrap(hello), toServer);
        assertEquals(SSLEngineResult.Status.OK, r.getStatus());
        assertEquals(hello.length, r.bytesConsumed());
        ByteBuffer app = ByteBuffer.allocate(server.getSession().getApplicationBufferSize());
        toServer.flip();
        r = server.unwrap(toServer, app);
        toServer.compact();
        assertEquals(hello.length, r.bytesProduced());
        assertEquals("hello, server", new String(app.array(), 0, app.position(), StandardCharsets.US_ASCII));

        // Reuses the server's application buffer to receive the client's data.
        app.clear();
        server.wrap(ByteBuffer.wrap("hello, client".getBytes(StandardCharsets.US_ASCII)), toClient);
        toClient.flip();
        client.unwrap(toClient, app);
        toClient.compact();
        assertEquals("hello, client", new String(app.array(), 0, app.position(), StandardCharsets.US_ASCII));

        // close: the client's close_notify reaches the server
        client.closeOutbound();
        // After closeOutbound, wrapping empty input produces the close_notify record and reports
        // CLOSED.
        r = client.wrap(ByteBuffer.allocate(0), toServer);
        assertEquals(SSLEngineResult.Status.CLOSED, r.getStatus());
        assertNotEquals(0, r.bytesProduced());
        assertTrue(client.isOutboundDone());
        toServer.flip();
        r = server.unwrap(toServer, app);
        assertEquals(SSLEngineResult.Status.CLOSED, r.getStatus());
        assertTrue(server.isInboundDone());
    }

    @Test(timeout = 60000)
    public void partialRecordsUnderflowAndSmallBuffersOverflow() throws Exception {
        handshake();

        byte[] data = new byte[100];
        // A 50-byte destination cannot hold the record for 100 bytes of data, so nothing is
        // written.
        assertEquals(SSLEngineResult.Status.BUFFER_OVERFLOW, client.wrap(ByteBuffer.wrap(data), ByteBuffer.allocate(50)).getStatus());
        client.wrap(ByteBuffer.wrap(data), toServer);
        toServer.flip();
        // Only the first 10 bytes of the record, too few to decrypt, so the engine reports
        // underflow and leaves part at position 0.
        ByteBuffer part = ByteBuffer.wrap(java.util.Arrays.copyOf(toServer.array(), 10));
        SSLEngineResult r = server.unwrap(part, ByteBuffer.allocate(200));
        assertEquals(SSLEngineResult.Status.BUFFER_UNDERFLOW, r.getStatus());
        assertEquals(0, part.position());

        // data larger than the destination is handed out over several calls
        ByteBuffer small = ByteBuffer.allocate(60);
        r = server.unwrap(toServer, small);
        assertEquals(60, r.bytesProduced());
        small.clear();
        r = server.unwrap(toServer, small);
        // The second call consumes no input and hands out the remaining 40 bytes that the engine
        // kept.
        assertEquals(0, r.bytesConsumed());
        assertEquals(40, r.bytesProduced());

        // a close_notify that does not fit waits for a larger buffer
        client.closeOutbound();
        // 10 bytes cannot hold the close_notify record; the 100-byte buffer below can.
        assertEquals(SSLEngineResult.Status.BUFFER_OVERFLOW, client.wrap(ByteBuffer.allocate(0), ByteBuffer.allocate(10)).getStatus());
        r = client.wrap(ByteBuffer.allocate(0), ByteBuffer.allocate(100));
        assertEquals(SSLEngineResult.Status.CLOSED, r.getStatus());
        assertNotEquals(0, r.bytesProduced());
    }

    /** The provider's engine behind the javax one. */
    private static SSLEngineImpl impl(SSLEngine engine) throws Exception {
        // Reads the private field "engine" of SSLEngineAdapter, so renaming that field breaks this
        // helper.
        Field f = SSLEngineAdapter.class.getDeclaredField("engine");
        f.setAccessible(true);
        return (SSLEngineImpl) f.get(engine);
    }

    @Test(timeout = 60000)
    public void connectedEngineTakesNoDataAndLargeData() throws Exception {
        handshake();
        SSLEngineImpl impl = impl(client);
        impl.checkReady();

        // no data to send: nothing produced
        ProtoSSLEngineResult r = impl.wrap(new ByteBuffer[] {ByteBuffer.allocate(0)}, new ByteBuffer[] {toServer});
        assertEquals(ProtoSSLEngineResult.Status.OK, r.getStatus());
        assertEquals(0, r.outBytesProduced());
        assertEquals(ProtoSSLEngineResult.Status.OK, impl.wrap(null, toServer).getStatus());

        // more than one record of data: the first 16K go
        ByteBuffer big = ByteBuffer.allocate(20000);
        // From 20000 bytes one record takes 16384, the TLS plaintext limit, leaving 3616 in big;
        // its position shows how far the source advanced.
        r = impl.wrap(big, toServer);
        assertEquals(16384, r.inBytesConsumed());
        assertEquals(16384, big.position());
        assertEquals(ProtoSSLEngineResult.Status.OK, impl.wrap(null, toServer).getStatus());
    }
}
