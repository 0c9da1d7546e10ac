/*
 * Stands in for the internet help relay at help-relay.example:443, written from PhoneHelpRelay's and
 * RelayTunnel's calls. A TLS listener reads each request head itself: POST .../register stores a
 * room's two capability hashes (201), POST .../end with the host capability closes the room and all
 * its links; a WebSocket upgrade is checked against the room's hashes (wrong capability: 403) and
 * then spliced through a loopback socket into PinnedSocket's accepting side, so the relay speaks
 * the app's own framing. The /host link gets host.ready and an open {id} for every /client leg that
 * arrives; /bridge?id= pairs with that client leg, both get ready, and binary frames and acks pass
 * between the two until either ends, which ends the other. ping is answered with pong everywhere.
 * The TLS identity (a self-signed certificate for the stand-in host names) is made at run time and
 * kept in the temporary folder so every JVM of the run presents and trusts the same one: trust()
 * adds it to the JVM's default trust.
 */
package com.elritec.remote;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

public final class HelpRelayStandIn {
    static final String HOST = "help-relay.example";
    /** The host names of stubs/hosts; the one certificate serves every stand-in server. */
    static final String[] NAMES = { HOST, "downloads.vendor.example", "mirror.vendor.example" };
    /** The TLS identity of the run: a key entry "identity" and the same certificate as trusted entry "trust". */
    static final File IDENTITY = new File(System.getProperty("java.io.tmpdir"), "kosmo-remote-stand-in-tls.p12");
    static final String PASSWORD = "stand-in";
    /** JVM-wide mark (system properties outlive Robolectric's per-sandbox class loaders) that a relay runs here. */
    private static final String RUNNING = "com.elritec.remote.HelpRelayStandIn.running";
    private static final Pattern PATH = Pattern.compile("/v1/(help/)?rooms/([a-f0-9]{32})/(register|end|host|client|bridge\\?id=([a-f0-9]{32}))");
    private static KeyStore identity;

    /** A registered room: the capability hashes, the current host link, and the legs by id ({client, bridge}). */
    private static final class Room {
        final String hostHash, clientHash;
        volatile PinnedSocket host;
        final Map<String, AtomicReferenceArray<PinnedSocket>> legs = new ConcurrentHashMap<>();
        Room(String hostHash, String clientHash) { this.hostHash = hostHash; this.clientHash = clientHash; }
        void close() {
            PinnedSocket current = host; if (current != null) current.close();
            for (AtomicReferenceArray<PinnedSocket> pair : legs.values()) for (int i = 0; i < 2; i++) if (pair.get(i) != null) pair.get(i).close();
        }
    }

    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    /** Loopback listener through which each accepted upgrade reaches PinnedSocket.request as a plain socket. */
    private final ServerSocket splice = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

    private HelpRelayStandIn() throws Exception { splice.setSoTimeout(8000); }

    /**
     * Starts the relay in this JVM unless one already runs here. When another process holds the
     * address, waits for it to be freed if asked (tests of other runs), else returns false: the
     * relay already running there is the one to use.
     */
    public static synchronized boolean start(boolean wait) throws Exception {
        if (System.getProperties().containsKey(RUNNING)) return true;
        long deadline = System.currentTimeMillis() + 120_000;
        while (true) {
            ServerSocket server = serverContext().getServerSocketFactory().createServerSocket();
            try { server.bind(new InetSocketAddress(InetAddress.getByName(HOST), 443), 50); }
            catch (BindException busy) {
                server.close();
                if (!wait || System.currentTimeMillis() > deadline) return false;
                Thread.sleep(500); continue;
            }
            System.getProperties().put(RUNNING, HOST);
            HelpRelayStandIn relay = new HelpRelayStandIn();
            daemon(() -> { while (true) try { Socket socket = server.accept(); daemon(() -> relay.handle(socket)); } catch (Exception stopped) { return; } });
            return true;
        }
    }

    public static void main(String[] arguments) throws Exception {
        if (!start(false)) { System.out.println("A relay is already running at " + HOST + ":443."); return; }
        System.out.println("The help relay stand-in is listening at " + HOST + ":443.");
        Thread.currentThread().join();
    }

    /**
     * Makes the stand-in certificate the JVM's default trust, next to whatever trust store
     * javax.net.ssl.trustStore already names (other stand-ins' certificates): the union is written
     * to a new file that the property then names, and becomes the default SSLContext and
     * HttpsURLConnection's default factory.
     */
    public static synchronized void trust() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12"); String current = System.getProperty("javax.net.ssl.trustStore");
        if (current != null) try (InputStream input = new FileInputStream(current)) { store.load(input, System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray()); }
        else store.load(null, null);
        store.setCertificateEntry("help relay", identity().getCertificate("trust"));
        File file = File.createTempFile("help-relay-trust", ".p12"); file.deleteOnExit();
        try (OutputStream output = new FileOutputStream(file)) { store.store(output, PASSWORD.toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS"); context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context); HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** A server context presenting the stand-in identity; Conscrypt's where it is installed (Robolectric), whose JDK server fails. */
    static SSLContext serverContext() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(identity(), PASSWORD.toCharArray());
        SSLContext context = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Loads the run's identity file, making it first if no JVM of the run has (the first file written wins). */
    static synchronized KeyStore identity() throws Exception {
        if (identity != null) return identity;
        if (!IDENTITY.exists()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Principal subject = new X500Principal("CN=" + HOST);
            GeneralName[] names = new GeneralName[NAMES.length];
            for (int i = 0; i < names.length; i++) names[i] = new GeneralName(GeneralName.dNSName, NAMES[i]);
            long now = System.currentTimeMillis();
            Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                    BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 3650L * 86_400_000L), subject, pair.getPublic())
                    .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            KeyStore store = KeyStore.getInstance("PKCS12"); store.load(null, null);
            store.setKeyEntry("identity", pair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { certificate });
            store.setCertificateEntry("trust", certificate);
            File written = File.createTempFile("stand-in", ".p12", IDENTITY.getParentFile());
            try (OutputStream output = new FileOutputStream(written)) { store.store(output, PASSWORD.toCharArray()); }
            try { Files.move(written.toPath(), IDENTITY.toPath()); } catch (FileAlreadyExistsException other) { written.delete(); }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(IDENTITY)) { store.load(input, PASSWORD.toCharArray()); }
        return identity = store;
    }

    private static void daemon(Runnable task) { Thread thread = new Thread(task, "HelpRelayStandIn"); thread.setDaemon(true); thread.start(); }

    private static String random(int length) { byte[] bytes = new byte[length]; new SecureRandom().nextBytes(bytes); return PinnedSocket.hex(bytes); }

    private static String hash(String value) throws Exception { return PinnedSocket.hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); }

    private static void respond(Socket socket, int status, String reason) {
        try (Socket closing = socket) {
            closing.getOutputStream().write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: text/plain\r\nContent-Length: " + (reason.length() + 1) +
                    "\r\nConnection: close\r\n\r\n" + reason + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) { }
    }

    /** Serves one request: the HTTP room calls, or a checked upgrade to one of the room's links. */
    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(15000);
            InputStream input = socket.getInputStream(); ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) { int next = input.read(); if (next < 0) throw new EOFException(); head.write(next); }
            String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n"), request = lines[0].split(" ");
            String token = ""; int length = 0;
            for (String line : lines) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("authorization: bearer ")) token = line.substring(22).trim();
                if (lower.startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
            }
            Matcher path = PATH.matcher(request[1]);
            if (!path.matches()) { respond(socket, 404, "This relay has no such room path."); return; }
            String id = path.group(2), action = path.group(3); Room room = rooms.get(id);
            if (request[0].equals("POST") && action.equals("register")) {
                JSONObject hashes = new JSONObject(new String(input.readNBytes(length), StandardCharsets.UTF_8));
                boolean made = rooms.putIfAbsent(id, new Room(hashes.getString("hostHash"), hashes.getString("clientHash"))) == null;
                respond(socket, made ? 201 : 409, made ? "Created" : "This room is already registered.");
            } else if (room == null) respond(socket, 404, "This relay room does not exist.");
            else if (!(action.equals("client") ? room.clientHash : room.hostHash).equals(hash(token))) respond(socket, 403, "This relay room refuses that capability.");
            else if (request[0].equals("POST") && action.equals("end")) { rooms.remove(id, room); room.close(); respond(socket, 200, "Ended"); }
            else if (!request[0].equals("GET") || action.equals("end") || action.equals("register")) respond(socket, 405, "This relay path takes another method.");
            else if (action.equals("host")) host(room, upgrade(socket, head.toByteArray()));
            else if (action.equals("client")) client(room, upgrade(socket, head.toByteArray()));
            else {
                AtomicReferenceArray<PinnedSocket> pair = room.legs.get(path.group(4));
                if (pair == null || pair.get(1) != null) { respond(socket, 404, "No helper waits on this bridge."); return; }
                bridge(room, path.group(4), pair, upgrade(socket, head.toByteArray()));
            }
        } catch (Exception failed) { try { socket.close(); } catch (Exception ignored) { } }
    }

    /** Passes the upgrade (head already read) through a loopback socket pair to PinnedSocket's accepting side. */
    private PinnedSocket upgrade(Socket outer, byte[] head) throws Exception {
        Socket near = new Socket(), far;
        synchronized (splice) { near.connect(splice.getLocalSocketAddress(), 8000); far = splice.accept(); }
        outer.setSoTimeout(0); near.getOutputStream().write(head);
        daemon(() -> copy(outer, near)); daemon(() -> copy(near, outer));
        return PinnedSocket.request(far).accept();
    }

    private static void copy(Socket from, Socket to) {
        try { InputStream input = from.getInputStream(); OutputStream output = to.getOutputStream(); byte[] buffer = new byte[40000];
            for (int read; (read = input.read(buffer)) != -1; ) { output.write(buffer, 0, read); output.flush(); }
        } catch (Exception ignored) { }
        finally { try { from.close(); } catch (Exception ignored) { } try { to.close(); } catch (Exception ignored) { } }
    }

    /** Sends one frame; every link is written from its own loop and its partner's, so sends on it take turns. */
    private static boolean send(PinnedSocket link, int opcode, byte[] payload) {
        try { synchronized (link) { link.send(opcode, payload); } return true; } catch (Exception failed) { link.close(); return false; }
    }

    private static boolean send(PinnedSocket link, JSONObject message) { return send(link, 1, message.toString().getBytes(StandardCharsets.UTF_8)); }

    private static JSONObject ready(String type) throws Exception { return new JSONObject().put("type", type).put("protocol", 1).put("chunk", RelayTunnel.CHUNK).put("window", RelayTunnel.WINDOW); }

    /** The room's control link: host.ready, ping→pong, reject {id} ends that waiting helper leg. */
    private void host(Room room, PinnedSocket link) throws Exception {
        PinnedSocket previous = room.host; room.host = link; if (previous != null) previous.close();
        send(link, ready("host.ready"));
        link.loop(new PinnedSocket.Listener() {
            public void text(String text) {
                try { JSONObject message = new JSONObject(text);
                    if (message.getString("type").equals("ping")) send(link, new JSONObject().put("type", "pong"));
                    else if (message.getString("type").equals("reject")) {
                        AtomicReferenceArray<PinnedSocket> pair = room.legs.remove(message.getString("id"));
                        if (pair != null) pair.get(0).close();
                    }
                } catch (Exception unreadable) { link.close(); }
            }
            public void binary(byte[] bytes) { link.close(); }
            public void closed(String reason) { if (room.host == link) room.host = null; }
        });
    }

    /** A helper's leg: announced to the host as open {id}; waits for its bridge. */
    private void client(Room room, PinnedSocket link) throws Exception {
        String id = random(16);
        AtomicReferenceArray<PinnedSocket> pair = new AtomicReferenceArray<>(new PinnedSocket[] { link, null });
        room.legs.put(id, pair);
        PinnedSocket host = room.host;
        if (host == null || !send(host, new JSONObject().put("type", "open").put("id", id))) link.close();
        forward(room, id, pair, 0);
    }

    /** The host's leg for id: pairs with the waiting helper leg and tells both they are ready. */
    private void bridge(Room room, String id, AtomicReferenceArray<PinnedSocket> pair, PinnedSocket link) throws Exception {
        if (!pair.compareAndSet(1, null, link) || room.legs.get(id) != pair) { link.close(); return; }
        send(pair.get(0), ready("ready")); send(link, ready("ready"));
        forward(room, id, pair, 1);
    }

    /** Reads one leg until it ends: ping→pong, acks and binary frames to the partner leg; the end ends the partner. */
    private static void forward(Room room, String id, AtomicReferenceArray<PinnedSocket> pair, int side) {
        PinnedSocket link = pair.get(side);
        link.loop(new PinnedSocket.Listener() {
            public void text(String text) {
                try { PinnedSocket partner = pair.get(1 - side);
                    if (new JSONObject(text).getString("type").equals("ping")) send(link, new JSONObject().put("type", "pong"));
                    else if (partner != null) send(partner, 1, text.getBytes(StandardCharsets.UTF_8));
                } catch (Exception unreadable) { link.close(); }
            }
            public void binary(byte[] bytes) { PinnedSocket partner = pair.get(1 - side); if (partner != null && !send(partner, 2, bytes)) link.close(); }
            public void closed(String reason) { room.legs.remove(id, pair); PinnedSocket partner = pair.get(1 - side); if (partner != null) partner.close(); }
        });
    }
}
