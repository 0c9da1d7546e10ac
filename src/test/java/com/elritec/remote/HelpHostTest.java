/*
 * Runs HelpHost and HelpClient against each other over loopback TLS with generated identities. It
 * covers approval, video, text input, audio and an end by the helper, then one-use and expiring
 * invitation tokens, then a cut TCP relay where the helper resumes within the window and the host
 * ends after it. The host reads time from hostTime instead of the wall clock, so tests move past
 * session limits by adding to it. Host listener callbacks become strings in hostEvents, which
 * await reads in order.
 */
package com.elritec.remote;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One help session on loopback between the app's HelpClient and HelpHost, and the host's token rules. */
@RunWith(RobolectricTestRunner.class)
public class HelpHostTest {
    /** A phone identity as PhoneIdentity holds it: a self-signed RSA 2048 certificate, its key managers and pin. */
    static final class Identity {
        final KeyManager[] keys; final String pin;
        Identity(String name) throws Exception {
            // The certificate is valid from one day (86,400,000 ms) before now until one day
            // after.
            KeyPair pair = KeyPairGenerator.getInstance("RSA").genKeyPair(); long now = System.currentTimeMillis();
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=" + name),
                BigInteger.ONE, new Date(now - 86_400_000L), new Date(now + 86_400_000L), new X500Name("CN=" + name), pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            // The key manager offers this one-certificate chain under the given name; the pin is
            // the certificate fingerprint the other side checks.
            keys = new KeyManager[] { new PhoneKeyManager(name, pair.getPrivate(), new X509Certificate[] { certificate }) };
            pin = HelpHost.fingerprint(certificate);
        }
        /** The receiving phone's server context, from PhoneIdentity's own hostContext. */
        SSLContext hostContext() throws Exception {
            // Uses reflection to reach PhoneIdentity's private (KeyManager[], String) constructor,
            // so the server context comes from the app's own hostContext.
            java.lang.reflect.Constructor<PhoneIdentity> made = PhoneIdentity.class.getDeclaredConstructor(KeyManager[].class, String.class);
            made.setAccessible(true); return made.newInstance(keys, pin).hostContext();
        }
    }
    /**
     * Static and created once by the first host() call, so all tests in the class share the same
     * two identities and pins.
     */
    static Identity receiver, helper;

    /**
     * Starts at 1,000,000 ms; tests add to it to expire invitations or reconnect windows without
     * waiting.
     */
    final AtomicLong hostTime = new AtomicLong(1_000_000L);
    /**
     * The listener adds to this queue; the blocking queue lets await wait with a timeout.
     */
    final BlockingQueue<String> hostEvents = new LinkedBlockingQueue<>();
    final BlockingQueue<VideoPacket> video = new LinkedBlockingQueue<>();
    final BlockingQueue<AudioPacket> sound = new LinkedBlockingQueue<>();

    HelpHost host() throws Exception {
        if (receiver == null) { receiver = new Identity("receiver"); helper = new Identity("helper"); }
        // dispatch runs each task at once on the calling thread, so events are queued in the order
        // the host raises them.
        return new HelpHost(receiver.hostContext(), new HelpHost.Listener() {
            // Recorded as "requested token name pin"; the helper name "Helper phone" contains a
            // space, so approve takes the pin from the last field.
            public void requested(String token, String name, String pin) { hostEvents.add("requested " + token + " " + name + " " + pin); }
            public void changed(String state, boolean control) { hostEvents.add(state + " " + control); }
            public void dispatch(Runnable task) { task.run(); }
            public void input(JSONObject input) { hostEvents.add("input " + input.optString("type")); }
            public void keyframe() { hostEvents.add("keyframe"); }
            public void feedback(long rtt, int frames, int drops, boolean stalled) { }
            public void failed(Throwable error) { }
            public void ended() { hostEvents.add("ended"); }
        }, hostTime::get);
    }

    /** The invitation as HelpActivity builds it, with the loopback host instead of phone.invalid. */
    static JSONObject invitation(HelpHost host, int port) throws Exception {
        return new JSONObject().put("host", "127.0.0.1").put("port", port).put("pin", receiver.pin).put("token", host.invitation());
    }

    HelpClient client(JSONObject invitation) throws Exception {
        // The helper pins the receiver's fingerprint and presents the helper identity's keys.
        HelpClient client = new HelpClient(invitation, PinnedSocket.factory(receiver.pin, helper.keys), "Helper phone", new HelpClient.Listener() {
            public void status(String text) { }
            public void permissions(boolean connected, boolean control) { }
            public void video(VideoPacket packet) { video.add(packet); }
            public void audio(AudioPacket packet) { sound.add(packet); }
            public void ended() { }
        }, System::currentTimeMillis);
        client.start(); return client;
    }

    /** Waits for the next host event that starts with prefix, skipping others. */
    String await(String prefix) throws InterruptedException {
        // Each poll waits up to 15 s; non-matching events are discarded, so a later await cannot
        // see them.
        for (String event; (event = hostEvents.poll(15, TimeUnit.SECONDS)) != null; ) if (event.startsWith(prefix)) return event;
        throw new AssertionError("No host event " + prefix);
    }

    String approve(HelpHost host, boolean control, boolean audio) throws Exception {
        // For "requested T Helper phone P", index 1 is the token T and the last field is the pin
        // P.
        String[] request = await("requested").split(" ");
        assertEquals(helper.pin, request[request.length - 1]);
        assertEquals("AWAITING_APPROVAL", host.state());
        host.approve(request[1], control, audio);
        // Approval must report CONNECTED with the chosen control flag, followed by a keyframe
        // request.
        await("CONNECTED " + control); await("keyframe");
        return request[1];
    }

    @Test(timeout = 60000) public void aHelperIsApprovedSeesFramesHearsAudioControlsAndEndsTheSession() throws Exception {
        HelpHost host = host();
        HelpClient client = client(invitation(host, host.port()));
        // Audio with the config flag set is sent before approval; the first audio the helper
        // receives after connecting is checked to be a config packet.
        host.audio(new AudioPacket(1, 0, true, new byte[] { 17, 8 }));
        approve(host, true, true);
        VideoPacket sent = new VideoPacket(640, 480, 7, 1234, true, new byte[] { 0, 0, 0, 1, 0x65, 9, 8 });
        host.frame(sent);
        VideoPacket received = video.poll(15, TimeUnit.SECONDS);
        // Only the payload bytes are compared.
        assertNotNull(received); assertArrayEquals(sent.bytes(), received.bytes());
        client.input(HelpHost.message("phone.text").put("text", "hello"));
        await("input phone.text");
        AudioPacket config = sound.poll(15, TimeUnit.SECONDS);
        assertTrue(config != null && config.config);
        host.audio(new AudioPacket(2, 20, false, new byte[] { 5, 6, 7 }));
        assertArrayEquals(new byte[] { 5, 6, 7 }, sound.poll(15, TimeUnit.SECONDS).data);
        client.close();
        await("ended");
        // Closing from the helper side must end the host with HELPER_ENDED and a status, leaving
        // it inactive.
        assertEquals(HelpHost.EndReason.HELPER_ENDED, host.endReason());
        assertNotNull(host.endReason().status); assertFalse(host.active());
    }

    static PinnedSocket link(HelpHost host, String path, String token) throws Exception {
        // Opens a raw pinned link on any path with any token, without HelpClient, to test what the
        // host accepts.
        return new PinnedSocket(invitation(host, host.port()).put("token", token), path, PinnedSocket.factory(receiver.pin, helper.keys));
    }

    @Test(timeout = 60000) public void usedExpiredAndCheckTokensAreRefused() throws Exception {
        HelpHost host = host();
        PinnedSocket first = link(host, "/help/request", host.invitation());
        // host.invitation() is called again for a second link on the same host, and that link must
        // be refused as already used.
        try { link(host, "/help/request", host.invitation()); fail("A used invitation was accepted."); } catch (PinnedSocket.Refused expected) { }
        HelpIdentityCheck.verify(host.port(), receiver.pin, helper.keys);
        first.close(); host.close();
        HelpHost later = host();
        // Moving host time forward by the whole invitation lifetime makes a new host's token
        // stale, both by currentInvitation and when connecting.
        hostTime.addAndGet(HelpSession.INVITATION);
        assertFalse(later.currentInvitation(later.invitation()));
        try { link(later, "/help/request", later.invitation()); fail("An expired invitation was accepted."); } catch (PinnedSocket.Refused expected) { }
        later.close();
    }

    /** A loopback TCP relay between helper and host whose links can be cut, and new ones turned away. */
    static final class Cable implements AutoCloseable {
        /**
         * Port 0 takes any free port; the server listens on loopback only, with a backlog of 16.
         */
        final ServerSocket server = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        final List<Socket> sockets = new CopyOnWriteArrayList<>();
        /**
         * volatile because the accept thread reads it while the test thread changes it.
         */
        volatile boolean blocked;
        Cable(int target) throws Exception {
            // For each accepted connection the loop opens a matching one to the target and starts
            // a pump in each direction; it stops when server.close makes accept throw.
            new Thread(() -> { try { while (true) { Socket near = server.accept();
                // While blocked, new connections are closed at once, so a reconnecting client
                // fails until the cable is unblocked.
                if (blocked) { near.close(); continue; }
                Socket far = new Socket(InetAddress.getLoopbackAddress(), target); sockets.add(near); sockets.add(far);
                pump(near, far); pump(far, near); } } catch (Exception closed) { } }).start();
        }
        void pump(Socket from, Socket to) {
            // Copies until either side closes, then closes both sockets so that the pump in the
            // other direction stops too.
            new Thread(() -> { try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) { in.transferTo(out); }
                catch (Exception ignored) { } finally { try { from.close(); to.close(); } catch (Exception ignored) { } } }).start();
        }
        /**
         * Sets blocked before closing the live sockets, so a client that retries during the cut is
         * turned away.
         */
        void cut() throws Exception { blocked = true; for (Socket socket : sockets) socket.close(); sockets.clear(); }
        public void close() throws Exception { cut(); server.close(); }
    }

    @Test(timeout = 60000) public void aDroppedHelperResumesInsideTheWindowAndTheHostEndsAfterIt() throws Exception {
        HelpHost host = host();
        try (Cable cable = new Cable(host.port())) {
            // The helper connects to the cable's port instead of the host's, so cutting the cable
            // drops the link without either end closing it.
            HelpClient client = client(invitation(host, cable.server.getLocalPort()));
            approve(host, false, false);
            cable.cut();
            await("RECONNECTING");
            // Host time stops 1 s short of the reconnect window; after 1.5 s of real time the host
            // must still be active.
            hostTime.addAndGet(HelpSession.RECONNECT - 1000);
            Thread.sleep(1500);
            assertTrue(host.active());
            // Unblocking lets the client's next retry through, and the session returns with
            // control still off.
            cable.blocked = false;
            await("CONNECTED false");
            cable.cut();
            await("RECONNECTING");
            // This time the whole window passes on host time, which must end the session as
            // RECONNECT_EXPIRED.
            hostTime.addAndGet(HelpSession.RECONNECT);
            await("ended");
            assertEquals(HelpHost.EndReason.RECONNECT_EXPIRED, host.endReason());
            client.close();
        }
    }
}
