/*
 * Registers a temporary relay room over HTTPS, then keeps a host control connection to that room
 * open on a background thread and bridges every helper stream the relay announces to a loopback
 * TCP port. create generates a room id and two random capabilities, posts their hashes, starts
 * run, and waits up to 25 seconds for a host.ready message. The control listener hands each "open"
 * message to a bounded pool running bridge, which pairs a relay tunnel socket with a local socket
 * and copies bytes both ways on two threads. The closed flag, the host field and the sockets set
 * are shared, so that close and each reconnect tear down every active bridge.
 */
package com.elritec.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class PhoneHelpRelay implements AutoCloseable {
    private final JSONObject config;
    private final int port;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * Each bridge holds its thread for the stream's whole life, so nothing queues: up to eight
     * threads run at once, and the ninth concurrent bridge throws RejectedExecutionException and
     * is refused to the relay.
     */
    private final ThreadPoolExecutor bridges = new ThreadPoolExecutor(3, 8, 10, TimeUnit.SECONDS,
            new SynchronousQueue<>());
    /**
     * Released by host.ready, by run ending or by close, so create checks closed after waiting to
     * tell these apart.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Monitor for the one-second pause between reconnects, so close can wake the loop at once
     * instead of letting it sleep.
     */
    private final Object retry = new Object();
    /**
     * Holds the current control socket; bridge compares against it so streams opened on an older
     * connection stop.
     */
    private volatile PinnedSocket host; private volatile boolean closed;

    private PhoneHelpRelay(JSONObject config, int port) {
        this.config = config; this.port = port;
    }

    static PhoneHelpRelay create(int port) throws Exception {
        JSONObject invite = new JSONObject().put("origin", "wss://help-relay.example").put("kind", "help")
                .put("room", random(16)).put("hostCapability", random(32)).put("capability", random(32));
        // The relay only stores hashes of the capabilities.
        byte[] body = new JSONObject().put("hostHash", hash(invite.getString("hostCapability")))
                .put("clientHash", hash(invite.getString("capability"))).toString().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL("https://help-relay.example/v1/help/rooms/" +
                invite.getString("room") + "/register").openConnection();
        // Redirects are off so the POST is only sent to this URL; both timeouts are 15 seconds.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(15000);
        connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", "application/json");
        connection.setFixedLengthStreamingMode(body.length); connection.setDoOutput(true);
        try { try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            // Any status other than 201 fails creation, and the connection is disconnected in
            // either case.
            if (connection.getResponseCode() != 201) throw new IOException("Temporary internet invitation could not be created (" + connection.getResponseCode() + ").");
        } finally { connection.disconnect(); }
        PhoneHelpRelay relay = new PhoneHelpRelay(invite, port);
        new Thread(relay::run, "KosmoHelpRelayHost").start();
        // close here also starts the end request for the room that was just registered.
        if (!relay.ready.await(25, TimeUnit.SECONDS) || relay.closed) { relay.close(); throw new IOException("Temporary internet connection was not ready."); }
        return relay;
    }

    JSONObject invitation() throws Exception { return publicConfig(); }

    /**
     * Leaves out hostCapability, so the shared invitation carries only the helper's capability.
     */
    private JSONObject publicConfig() throws Exception {
        return new JSONObject().put("origin", "wss://help-relay.example").put("kind", "help")
                .put("room", config.getString("room")).put("capability", config.getString("capability"));
    }

    /**
     * Every relay connection authenticates with hostCapability; path selects the control channel
     * ("host") or a per-stream bridge.
     */
    private PinnedSocket open(String path) throws Exception {
        URI url = new URI("wss://help-relay.example");
        return PinnedSocket.relay(new JSONObject().put("host", url.getHost()).put("port", 443)
                .put("token", config.getString("hostCapability")), "/v1/help/rooms/" + config.getString("room") + "/" + path);
    }

    // Keeps the host control connection to the relay open, reconnecting after a short pause until closed.
    private void run() {
        while (!closed) {
            PinnedSocket socket = null;
            try {
                // closed is checked again after the blocking open so a close that ran during the
                // connect does not leave a fresh socket in host.
                socket = open("host"); if (closed) { socket.close(); break; } host = socket;
                ScheduledExecutorService ping = Executors.newSingleThreadScheduledExecutor();
                final PinnedSocket control = socket;
                // A ping every 20 seconds; a failed send closes control, which ends loop and leads
                // to a reconnect.
                ping.scheduleAtFixedRate(() -> {
                    try { control.send(1, "{\"type\":\"ping\"}".getBytes("UTF-8")); }
                    catch (Exception ignored) { control.close(); }
                }, 20, 20, TimeUnit.SECONDS);
                try { control.loop(new PinnedSocket.Listener() {
                    @Override public void text(String value) {
                        try { JSONObject message = new JSONObject(value); String type = message.getString("type");
                            // host.ready counts only with these exact protocol, chunk and window
                            // values; with any other value it falls through to the pong check and
                            // throws, closing control.
                            if (type.equals("host.ready") && message.getInt("protocol") == 1 &&
                                    message.getInt("chunk") == RelayTunnel.CHUNK &&
                                    message.getInt("window") == RelayTunnel.WINDOW) { HelpDiagnostics.record("Receiving phone relay ready"); ready.countDown(); return; }
                            if (type.equals("open")) { HelpDiagnostics.record("Helper reached receiving relay"); String id = message.getString("id");
                                // The id goes into the bridge path, so anything other than exactly
                                // 32 lowercase hex characters closes control.
                                if (!id.matches("[a-f0-9]{32}")) throw new IOException();
                                try { bridges.execute(() -> bridge(control, id)); } catch (RejectedExecutionException error) { reject(control, id); }
                            } else if (!type.equals("pong")) throw new IOException();
                        } catch (Exception ignored) { control.close(); }
                    } @Override public void binary(byte[] ignored) { control.close(); } @Override public void closed(String ignored) { } });
                } finally { ping.shutdownNow(); }
            } catch (Exception ignored) { }
            finally {
                // host is cleared only if it still points at this socket, and every bridged socket
                // is closed so its copy threads finish.
                if (socket != null) socket.close(); if (host == socket) host = null;
                for (Socket active : sockets) try { active.close(); } catch (Exception ignored) { }
            }
            // An interrupt during the pause ends the loop.
            synchronized (retry) { if (closed) break; try { retry.wait(1000); } catch (InterruptedException ignored) { break; } }
        }
        // Releases create if the loop ended before host.ready arrived.
        ready.countDown();
    }

    /**
     * Tells the relay that stream id will not be served; if even that send fails the control
     * connection is closed.
     */
    private void reject(PinnedSocket control, String id) {
        try { control.send(1, new JSONObject().put("type", "reject").put("id", id).toString().getBytes("UTF-8")); }
        catch (Exception ignored) { control.close(); }
    }

    // Connects one relayed helper stream to the local help server and pumps data both ways.
    private void bridge(PinnedSocket control, String id) {
        Socket remote = null, local = null;
        // Returns early if close ran or the control connection changed while the task was queued.
        try { if (closed || host != control) return; remote = RelayTunnel.attach(open("bridge?id=" + id)); sockets.add(remote);
            // The socket joins the set before connecting, so close can abort a connect that would
            // otherwise wait up to eight seconds.
            local = new Socket(); sockets.add(local); local.connect(new InetSocketAddress("127.0.0.1", port), 8000);
            // A zero timeout lets copy reads block indefinitely; the state is checked again
            // because connecting can take seconds.
            local.setTcpNoDelay(true); local.setSoTimeout(0); if (closed || host != control) return;
            // done reaches zero once both directions end, so the loop below returns on that, on
            // close, or on a host change, polling once a second.
            CountDownLatch done = new CountDownLatch(2); Socket first = remote, second = local;
            Thread toHost = new Thread(() -> copy(first, second, done), "KosmoHelpRelayToHost");
            Thread fromHost = new Thread(() -> copy(second, first, done), "KosmoHelpRelayFromHost");
            toHost.setDaemon(true); fromHost.setDaemon(true); toHost.start(); fromHost.start();
            while (!closed && host == control && !done.await(1, TimeUnit.SECONDS));
        } catch (Exception error) { HelpDiagnostics.record("Relay bridge failed: " + error.getClass().getSimpleName()); reject(control, id); }
        finally { for (Socket socket : new Socket[] { remote, local }) if (socket != null) { sockets.remove(socket); try { socket.close(); } catch (Exception ignored) { } } }
    }

    /**
     * Half-closes output when input ends or fails, passing end-of-stream to the other side while
     * the opposite direction keeps running.
     */
    private static void copy(Socket input, Socket output, CountDownLatch done) {
        try { byte[] buffer = new byte[RelayTunnel.CHUNK]; InputStream source = input.getInputStream(); OutputStream target = output.getOutputStream();
            // Flushes after every read so small writes are not held back; the buffer matches the
            // 32768 chunk size host.ready requires.
            int read; while ((read = source.read(buffer)) != -1) { target.write(buffer, 0, read); target.flush(); }
        } catch (Exception ignored) { }
        finally { try { output.shutdownOutput(); } catch (Exception ignored) { } done.countDown(); }
    }

    /**
     * Synchronized with the closed check so a second call returns at once.
     */
    @Override public synchronized void close() {
        if (closed) return; closed = true;
        // Revocation runs on its own thread so close does not wait on network timeouts.
        new Thread(this::endRoom, "KosmoHelpRelayRevoke").start();
        PinnedSocket current = host; if (current != null) current.close();
        for (Socket socket : sockets) try { socket.close(); } catch (Exception ignored) { }
        // Counting down ready frees a waiting create, and notifyAll ends the reconnect pause.
        bridges.shutdownNow(); ready.countDown(); synchronized (retry) { retry.notifyAll(); }
    }

    /**
     * Ends the room using hostCapability as bearer token; the response code is read only to
     * complete the request, and all failures are ignored.
     */
    private void endRoom() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://help-relay.example/v1/help/rooms/" +
                    config.getString("room") + "/end").openConnection();
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
            connection.setRequestMethod("POST"); connection.setRequestProperty("Authorization", "Bearer " + config.getString("hostCapability"));
            try { connection.getResponseCode(); } finally { connection.disconnect(); }
        } catch (Exception ignored) { }
    }

    /**
     * length is a byte count; the result comes from PinnedSocket.hex.
     */
    private static String random(int length) { byte[] bytes = new byte[length]; new SecureRandom().nextBytes(bytes); return PinnedSocket.hex(bytes); }
    private static String hash(String value) throws Exception { return PinnedSocket.hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"))); }
}
