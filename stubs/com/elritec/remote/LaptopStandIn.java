/*
 * Stands in for the laptop's app (the Windows side of laptop pairing), which this machine lacks.
 * It listens with TLS at laptop.example (127.0.0.1 in stubs/hosts) under a self-signed certificate
 * made at start, and prints its pairing link: deviceId, laptopName, host, port, the certificate's
 * SHA-256 fingerprint as pin and a random token. It speaks the laptop's side of Hub's protocol
 * through PinnedSocket's accepting side: the control link /ws/<deviceId>?v=2 gets hello (protocol
 * 2, a fresh session), the media link /media/<deviceId>?session=<session> gets media.ready on
 * control; it answers ping with pong, desktop.start with desktop.started and a stream of
 * VideoPackets on media until desktop.stop, and phone.status with sharing with phone.ready. It
 * counts the phone's VideoPackets and keeps every desktop.input. A test or a run tells it to send
 * any message (phone.*, video.profile), to end the session, or to refuse the token with a sentence.
 * start() serves a test; main() serves a command line and reads its orders from standard input.
 */
package com.elritec.remote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

public final class LaptopStandIn implements AutoCloseable {
    static final String HOST = "laptop.example";
    final String name, deviceId = random(8), token = random(32), pin, link;
    /** Every desktop.input the phone sent, in order. */
    final List<JSONObject> inputs = new CopyOnWriteArrayList<>();
    /** Phone VideoPackets received on media that parse. */
    final AtomicInteger phonePackets = new AtomicInteger();
    /** Desktop VideoPackets sent; a keyframe goes first and every 30th, and after video.resync. */
    final AtomicInteger desktopPackets = new AtomicInteger();
    /** The last phone.status, or null. */
    volatile JSONObject phoneStatus;
    /** While set, every control link with the token is refused with this sentence. */
    volatile String refusal;
    private final ServerSocket server;
    /** The current control and media links; a new control link replaces the old one and its session. */
    private volatile PinnedSocket control, media;
    private volatile String session = "";
    private volatile boolean streaming, keyframe;

    private LaptopStandIn(String name, int port) throws Exception {
        this.name = name;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC"); generator.initialize(256);
        KeyPair pair = generator.generateKeyPair(); X500Principal subject = new X500Principal("CN=" + HOST); long now = System.currentTimeMillis();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now),
                new java.util.Date(now - 86_400_000L), new java.util.Date(now + 365L * 86_400_000L), subject, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        pin = PinnedSocket.hex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        KeyStore store = KeyStore.getInstance("PKCS12"); store.load(null, null);
        store.setKeyEntry("laptop", pair.getPrivate(), token.toCharArray(), new Certificate[] { certificate });
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, token.toCharArray());
        // Conscrypt's server where Robolectric installed it (the JDK's fails under it), the JDK's on a command line.
        SSLContext context = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = context.getServerSocketFactory().createServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName(HOST), port), 50);
        JSONObject pairing = new JSONObject().put("deviceId", deviceId).put("laptopName", name).put("host", HOST).put("port", server.getLocalPort()).put("pin", pin).put("token", token);
        link = "kosmoremote://pair?data=" + Base64.getUrlEncoder().withoutPadding().encodeToString(pairing.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("Laptop stand-in \"" + name + "\" pairing link: " + link);
        daemon(() -> { while (true) try { Socket socket = server.accept(); daemon(() -> serve(socket)); } catch (Exception stopped) { return; } });
    }

    /** A laptop on an ephemeral port. */
    static LaptopStandIn start(String name) throws Exception { return new LaptopStandIn(name, 0); }

    /**
     * Arguments: laptop name, port. Standard input orders: a JSON object is sent to the phone as
     * is; "end" sends session.ended; "refuse <sentence>" refuses the token; "accept" takes it again;
     * "counts" prints what the phone sent.
     */
    public static void main(String[] arguments) throws Exception {
        LaptopStandIn laptop = new LaptopStandIn(arguments.length > 0 ? arguments[0] : "Laptop stand-in", arguments.length > 1 ? Integer.parseInt(arguments[1]) : 0);
        BufferedReader orders = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String order; (order = orders.readLine()) != null; ) {
            order = order.trim();
            try {
                if (order.startsWith("{")) laptop.send(new JSONObject(order));
                else if (order.equals("end")) laptop.endSession();
                else if (order.startsWith("refuse ")) laptop.refusal = order.substring(7);
                else if (order.equals("accept")) laptop.refusal = null;
                else if (order.equals("counts")) System.out.println("Phone video packets: " + laptop.phonePackets + " · desktop video packets: " + laptop.desktopPackets + " · desktop inputs: " + laptop.inputs.size() + " · phone status: " + laptop.phoneStatus);
                else if (!order.isEmpty()) System.out.println("Orders: a JSON message, end, refuse <sentence>, accept, counts.");
            } catch (Exception failed) { System.out.println("The order failed: " + failed.getMessage()); }
        }
        laptop.close();
    }

    /** Sends one message to the phone on the current control link. */
    void send(JSONObject message) throws IOException {
        PinnedSocket link = control; if (link == null || !link.open) throw new IOException("No phone is connected.");
        link.send(1, message.toString().getBytes(StandardCharsets.UTF_8));
    }
    /** Tells the phone the laptop ended the session, as the laptop's owner does. */
    void endSession() throws Exception { send(new JSONObject().put("type", "session.ended")); streaming = false; }

    /** Reads the upgrade request and serves a control or media link, or refuses it with a sentence a person reads. */
    private void serve(Socket socket) {
        try {
            PinnedSocket.Request request = PinnedSocket.request(socket);
            String refused = refusal;
            if (!token.equals(request.token)) request.refuse(401, "This phone is not paired with " + name + ". Pair again from the laptop's QR.");
            else if (request.path.equals("/ws/" + deviceId + "?v=2")) { if (refused != null) request.refuse(403, refused); else control(request.accept()); }
            else if (request.path.equals("/media/" + deviceId + "?session=" + session) && control != null) media(request.accept());
            else request.refuse(404, "The laptop does not know this connection. Connect again.");
        } catch (Exception ended) { try { socket.close(); } catch (IOException ignored) { } }
    }

    private void control(PinnedSocket link) throws Exception {
        PinnedSocket previous = control, previousMedia = media; session = random(32); streaming = false; control = link;
        if (previous != null) previous.close(); if (previousMedia != null) previousMedia.close();
        send(new JSONObject().put("type", "hello").put("protocol", 2).put("desktopAllowed", true).put("autoQuality", true).put("session", session));
        link.loop(new PinnedSocket.Listener() {
            @Override public void text(String text) {
                try {
                    JSONObject event = new JSONObject(text); String type = event.optString("type");
                    if (type.equals("ping")) send(new JSONObject().put("type", "pong").put("time", event.optLong("time")));
                    else if (type.equals("phone.status")) { phoneStatus = event; if (event.optBoolean("sharing")) send(new JSONObject().put("type", "phone.ready")); }
                    else if (type.equals("desktop.start")) { send(new JSONObject().put("type", "desktop.started").put("control", event.optBoolean("control"))); stream(link); }
                    else if (type.equals("desktop.stop")) streaming = false;
                    else if (type.equals("desktop.input")) inputs.add(event);
                    else if (type.equals("video.resync")) keyframe = true;
                } catch (Exception failed) { link.close(); }
            }
            @Override public void binary(byte[] bytes) { link.close(); }
            @Override public void closed(String reason) { if (control == link) { streaming = false; PinnedSocket open = media; if (open != null) open.close(); } }
        });
    }

    private void media(PinnedSocket link) throws Exception {
        media = link; send(new JSONObject().put("type", "media.ready"));
        link.loop(new PinnedSocket.Listener() {
            @Override public void text(String text) { }
            @Override public void binary(byte[] bytes) { if (VideoPacket.parse(bytes) != null) phonePackets.incrementAndGet(); }
            @Override public void closed(String reason) { }
        });
    }

    /**
     * Sends 1280 × 720 desktop frames at 30 per second on media while the desktop is wanted and
     * this control link is current. Each frame is an H.264 access unit in Annex B form: keyframes
     * carry SPS, PPS and an IDR slice, the others one slice; the slice bytes are a placeholder for
     * the picture, since nothing here encodes a real desktop.
     */
    private void stream(PinnedSocket owner) {
        if (streaming) return; streaming = true; keyframe = true;
        daemon(() -> {
            int sequence = 0; long started = System.nanoTime();
            while (streaming && control == owner && owner.open) {
                try {
                    PinnedSocket link = media;
                    if (link != null && link.open) {
                        boolean key = keyframe || sequence % 30 == 0; keyframe = false;
                        byte[] slice = new byte[1200]; new SecureRandom().nextBytes(slice); slice[0] = 0; slice[1] = 0; slice[2] = 0; slice[3] = 1; slice[4] = (byte) (key ? 0x65 : 0x41);
                        byte[] frame = key ? join(new byte[] { 0, 0, 0, 1, 0x67, 0x64, 0, 0x1f }, new byte[] { 0, 0, 0, 1, 0x68, (byte) 0xee, 0x3c, (byte) 0x80 }, slice) : slice;
                        link.send(2, new VideoPacket(1280, 720, sequence++, (System.nanoTime() - started) / 1000, key, frame).bytes()); desktopPackets.incrementAndGet();
                    }
                    Thread.sleep(33);
                } catch (Exception stopped) { try { Thread.sleep(33); } catch (InterruptedException interrupted) { return; } }
            }
        });
    }

    @Override public void close() {
        streaming = false; try { server.close(); } catch (IOException ignored) { }
        PinnedSocket link = control, open = media; if (link != null) link.close(); if (open != null) open.close();
    }

    private static byte[] join(byte[]... parts) { int length = 0; for (byte[] part : parts) length += part.length; byte[] whole = new byte[length]; int at = 0; for (byte[] part : parts) { System.arraycopy(part, 0, whole, at, part.length); at += part.length; } return whole; }
    private static String random(int length) { byte[] bytes = new byte[length]; new SecureRandom().nextBytes(bytes); return PinnedSocket.hex(bytes); }
    private static void daemon(Runnable task) { Thread thread = new Thread(task, "LaptopStandIn"); thread.setDaemon(true); thread.start(); }
}
