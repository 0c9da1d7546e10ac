/*
 * Checks PinnedSocket against a TLS server on loopback that uses a freshly generated self-signed
 * RSA certificate, whose fingerprint becomes the pin. Each accepted connection is answered through
 * PinnedSocket's accepting side: request reads the path and token, then refuse or accept decides.
 * The served queue hands each accepted path, then its server-side link, to the tests in that
 * order. Client sockets are built from JSON configs and then read on daemon threads through
 * receive. Tests cover pin and token checks, text and binary echo, closing while blocked, and
 * keeping a quiet link open past read timeouts.
 */
package com.elritec.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Against a TLS WebSocket server built on PinnedSocket's own accepting side. */
@RunWith(RobolectricTestRunner.class)
public class PinnedSocketTest {
    /**
     * The 64-character token the server accepts; any other token is refused with 403.
     */
    static final String TOKEN = "ab".repeat(32);
    /**
     * readTimeout is read when a connection is accepted, so a test must set it before it connects.
     */
    ServerSocket server; String pin; int readTimeout = 8000;
    /**
     * For each accepted link, two entries arrive: the request path, then the server's
     * PinnedSocket.
     */
    final BlockingQueue<Object> served = new ArrayBlockingQueue<>(16);

    @Before public void serve() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // Self-signed with the same subject and issuer, valid from one minute ago for one day, so
        // clock skew does not matter.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=host"), BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000), new X500Name("CN=host"), pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        // The pin is computed the same way HelpHost fingerprints certificates, so factory(pin, …)
        // accepts exactly this certificate.
        pin = HelpHost.fingerprint(certificate);
        KeyStore store = KeyStore.getInstance("PKCS12"); store.load(null, null);
        store.setKeyEntry("host", pair.getPrivate(), new char[0], new X509Certificate[] { certificate });
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, new char[0]);
        // The TLS context comes from the Conscrypt provider with no trust managers, since the
        // server presents a certificate but does not check clients.
        SSLContext context = SSLContext.getInstance("TLS", "Conscrypt"); context.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, bound to loopback with a backlog of 4.
        server = context.getServerSocketFactory().createServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        // The accept loop runs until @After closes the server. An accept that fails on close is
        // swallowed, and the loop then ends on the isClosed check.
        Thread accepting = new Thread(() -> { while (!server.isClosed()) try {
            Socket accepted = server.accept(); accepted.setSoTimeout(readTimeout);
            // Each connection gets its own daemon thread, so one blocked or silent link does not
            // stop the next accept.
            Thread answering = new Thread(() -> answer(accepted)); answering.setDaemon(true); answering.start();
        } catch (Exception ignored) { } });
        accepting.setDaemon(true); accepting.start();
    }

    /** Echoes text with a prefix and binary as it is, or on /still reads nothing; a wrong token is refused with a sentence. */
    void answer(Socket accepted) {
        try {
            PinnedSocket.Request request = PinnedSocket.request(accepted);
            // A wrong token gets a refusal whose sentence the client surfaces as Refused's
            // message.
            if (!request.token.equals(TOKEN)) { request.refuse(403, "This invitation is no longer valid."); return; }
            PinnedSocket link = request.accept(); served.add(request.path); served.add(link);
            // /still accepts the link but never reads it, so the peer's writes eventually fill the
            // buffers.
            if (request.path.equals("/still")) return;
            link.loop(new PinnedSocket.Listener() {
                // Replies use type 1 for text, prefixed "echo ", and type 2 for binary, returned
                // unchanged. A failed send closes the server link.
                public void text(String text) { try { link.send(1, ("echo " + text).getBytes(StandardCharsets.UTF_8)); } catch (IOException e) { link.close(); } }
                public void binary(byte[] bytes) { try { link.send(2, bytes); } catch (IOException e) { link.close(); } }
                public void closed(String reason) { }
            });
        } catch (Exception ignored) { }
    }

    @After public void stop() throws Exception { server.close(); }

    JSONObject config(String token) throws Exception {
        return new JSONObject().put("host", "localhost").put("port", server.getLocalPort()).put("pin", pin).put("token", token);
    }

    /**
     * Runs the socket's blocking loop on a daemon thread and queues texts, byte arrays and the
     * word "closed". The counter shows how often closed was reported.
     */
    static BlockingQueue<Object> receive(PinnedSocket socket, AtomicInteger closed) {
        BlockingQueue<Object> received = new ArrayBlockingQueue<>(16);
        Thread reading = new Thread(() -> socket.loop(new PinnedSocket.Listener() {
            public void text(String text) { received.add(text); }
            public void binary(byte[] bytes) { received.add(bytes); }
            public void closed(String reason) { closed.incrementAndGet(); received.add("closed"); }
        }));
        reading.setDaemon(true); reading.start();
        return received;
    }

    @Test(timeout = 60_000) public void theRightPinOpensALinkThatCarriesTextAndBinaryBothWays() throws Exception {
        PinnedSocket socket = new PinnedSocket(config(TOKEN), "/help/request", PinnedSocket.factory(pin, null));
        // The constructor connects directly here, so the link is open and not via the relay.
        assertTrue(socket.open); assertFalse(socket.viaRelay);
        assertEquals("/help/request", served.poll(10, TimeUnit.SECONDS));
        BlockingQueue<Object> received = receive(socket, new AtomicInteger());
        socket.send(1, "hello ✓".getBytes(StandardCharsets.UTF_8));
        assertEquals("echo hello ✓", received.poll(10, TimeUnit.SECONDS));
        // 200 and 70000 bytes take the 16-bit and the 64-bit length forms.
        for (int size : new int[] { 200, 70_000 }) {
            // The repeating i * 7 pattern makes truncated or reordered bytes show up in the
            // comparison.
            byte[] bytes = new byte[size]; for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 7);
            socket.send(2, bytes);
            assertArrayEquals(bytes, (byte[]) received.poll(10, TimeUnit.SECONDS));
        }
        socket.close();
    }

    @Test(timeout = 60_000) public void aWrongPinFailsWithACertificateException() throws Exception {
        // A pin of 64 zeros cannot match. The failure may be wrapped, so the cause chain is
        // searched for a CertificateException.
        try { new PinnedSocket(config(TOKEN), "/help/request", PinnedSocket.factory("0".repeat(64), null)); fail("A wrong pin opened the link."); }
        catch (Exception failure) {
            Throwable cause = failure; while (cause != null && !(cause instanceof CertificateException)) cause = cause.getCause();
            assertTrue(String.valueOf(failure), cause instanceof CertificateException);
        }
    }

    @Test(timeout = 60_000) public void aRefusalThrowsRefusedWithThePeersMessage() throws Exception {
        // The "cd" token is refused, and the server's sentence must come back unchanged.
        try { new PinnedSocket(config("cd".repeat(32)), "/help/request", PinnedSocket.factory(pin, null)); fail("A wrong token opened the link."); }
        catch (PinnedSocket.Refused refused) { assertEquals("This invitation is no longer valid.", refused.getMessage()); }
    }

    @Test(timeout = 60_000) public void closeEndsABlockedLoopAndABlockedSendAndReportsOnce() throws Exception {
        PinnedSocket socket = new PinnedSocket(config(TOKEN), "/still", PinnedSocket.factory(pin, null));
        AtomicInteger closed = new AtomicInteger();
        BlockingQueue<Object> received = receive(socket, closed), failures = new ArrayBlockingQueue<>(1);
        // The peer reads nothing, so this writer soon blocks with the buffers full.
        Thread writer = new Thread(() -> { try { while (true) socket.send(2, new byte[1 << 20]); } catch (IOException e) { failures.add(e); } });
        writer.setDaemon(true); writer.start();
        // Two seconds let the writer fill the buffers and block.
        Thread.sleep(2000);
        // Closes twice from another thread; it must return within 5 s even though the writer is
        // blocked inside send.
        Thread closing = new Thread(() -> { socket.close(); socket.close(); }); closing.setDaemon(true); closing.start(); closing.join(5000);
        assertFalse("close waited for the blocked writer.", closing.isAlive());
        assertEquals("closed", received.poll(10, TimeUnit.SECONDS));
        assertTrue(failures.poll(10, TimeUnit.SECONDS) instanceof IOException);
        // The pause gives a second closed report time to appear, if one were made, before the
        // count is checked.
        Thread.sleep(200);
        assertEquals(1, closed.get()); assertFalse(socket.open);
        // After close, send must throw rather than write.
        try { socket.send(1, new byte[1]); fail("A closed link sent."); } catch (IOException expected) { }
    }

    @Test(timeout = 60_000) public void aSilentSideSurvivesReadTimeoutsBecauseThePeerAnswersItsPings() throws Exception {
        // The server side times out reads after 1 s.
        readTimeout = 1000;
        PinnedSocket socket = new PinnedSocket(config(TOKEN), "/help/media?attachment=1", PinnedSocket.factory(pin, null));
        // Drops the path and takes the server-side link, which will send to the client.
        served.poll(10, TimeUnit.SECONDS);
        PinnedSocket sender = (PinnedSocket) served.poll(10, TimeUnit.SECONDS);
        BlockingQueue<Object> received = receive(socket, new AtomicInteger());
        // Five seconds of application silence span several read timeouts, yet the server link must
        // still be open.
        Thread.sleep(5000);
        assertTrue(sender.open);
        sender.send(2, new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) received.poll(10, TimeUnit.SECONDS));
        socket.close();
    }
}
