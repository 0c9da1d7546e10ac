/*
 * Bridges a relay connection (PinnedSocket) to a plain local Socket so that callers can use a byte
 * stream. open checks the parameters and builds the relay path. start runs a receiver thread for
 * JSON control messages and numbered binary frames, waits for the "ready" handshake, then pairs
 * two loopback sockets: the returned endpoint and the internal bridge. An upload thread turns
 * bridge reads into frames, with at most WINDOW frames unacknowledged, while a download thread
 * writes queued frames to the bridge and acks each one. The four sequence counters are guarded by
 * the credit monitor; close tears everything down, while remoteEnd only marks the peer finished so
 * that buffered data can drain.
 */
package com.elritec.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class RelayTunnel {
    static final String ORIGIN = "wss://help-relay.example";
    static final int CHUNK = 32 * 1024;
    static final int WINDOW = 8;
    /**
     * Capacity equals WINDOW, so a peer that respects the window never fills it; a failed offer is
     * treated as a protocol error and closes the tunnel.
     */
    private final ArrayBlockingQueue<byte[]> inbound = new ArrayBlockingQueue<>(WINDOW);
    private final CountDownLatch ready = new CountDownLatch(1);
    private final Object credit = new Object();
    private final PinnedSocket outer;
    private Socket endpoint;
    private Socket bridge;
    private ScheduledExecutorService clock;
    /**
     * sent and acked count upload frames, and received and consumed count download frames; all
     * four are read and written only while holding credit.
     */
    private long sent;
    private long acked;
    private long received;
    private long consumed;
    private volatile boolean negotiated;
    private volatile boolean closed;
    private volatile boolean remoteEnded;
    /**
     * Each holds the System.nanoTime of a blocking write in progress and is 0 otherwise; the
     * watchdog closes the tunnel when a stamp is older than 8 seconds.
     */
    private volatile long writeStarted;
    private volatile long downloadStarted;

    private RelayTunnel(PinnedSocket outer) {
        this.outer = outer;
    }

    static void validate(JSONObject parameters) throws Exception {
        // Because && binds tighter than ||, a "kind" other than "help" fails, while an absent kind
        // is accepted. room must be 32 and capability 64 lowercase hex characters. A missing
        // origin, room or capability makes getString throw before any comparison.
        if (parameters.has("kind") && !"help".equals(parameters.getString("kind")) ||
                !ORIGIN.equals(parameters.getString("origin")) ||
                !parameters.getString("room").matches("[a-f0-9]{32}") ||
                !parameters.getString("capability").matches("[a-f0-9]{64}")) throw new IOException("Invalid private relay configuration.");
    }

    static Socket open(JSONObject parameters) throws Exception {
        validate(parameters);
        URI origin = new URI(parameters.getString("origin"));
        // For example, kind "help" and room r yield the path "/v1/help/rooms/r/client".
        String roomsPath = "help".equals(parameters.optString("kind")) ? "/v1/help/rooms/" : "/v1/rooms/";
        PinnedSocket outer = PinnedSocket.relay(new JSONObject()
                .put("host", origin.getHost()).put("port", 443)
                .put("token", parameters.getString("capability")), roomsPath + parameters.getString("room") + "/client");
        return attach(outer);
    }

    static Socket attach(PinnedSocket outer) throws Exception {
        RelayTunnel tunnel = new RelayTunnel(outer);
        // Closing on failure stops the receiver thread's relay and any sockets already opened.
        try { return tunnel.start(); }
        catch (Exception exception) { tunnel.close(); throw exception; }
    }

    private Socket start() throws Exception {
        Thread receiver = new Thread(() -> outer.loop(new PinnedSocket.Listener() {
            public void text(String payload) {
                try { RelayTunnel.this.command(new JSONObject(payload)); }
                catch (Exception exception) { RelayTunnel.this.close(); }
            }
            public void binary(byte[] payload) {
                try {
                    synchronized (credit) {
                        // A frame needs at least one data byte after the 4-byte header and at most
                        // CHUNK data bytes; received at 0xffffffff means the 32-bit sequence space
                        // is used up.
                        if (!negotiated || payload.length < 5 || payload.length > CHUNK + 4 ||
                                received >= 0xffffffffL) throw new IOException();
                        // Frames carry a 4-byte unsigned sequence number followed by the data.
                        long sequence = ByteBuffer.wrap(payload, 0, 4).getInt() & 0xffffffffL;
                        // Sequences must arrive exactly in order. With consumed 0, received 7
                        // still accepts frame 8, but received 8 rejects frame 9 because eight
                        // frames are already undelivered.
                        if (sequence != received + 1 || received - consumed >= WINDOW) throw new IOException();
                        received = sequence;
                        if (!inbound.offer(Arrays.copyOfRange(payload, 4, payload.length))) throw new IOException();
                    }
                } catch (Exception exception) { RelayTunnel.this.close(); }
            }
            public void closed(String reason) { RelayTunnel.this.remoteEnd(); }
        }), "RelayReceive");
        receiver.setDaemon(true);
        receiver.start();
        // close, remoteEnd and a successful handshake all release ready, so the flags tell which
        // one happened.
        if (!ready.await(20, TimeUnit.SECONDS) || closed || !negotiated) throw new IOException("Relay tunnel was not accepted.");
        try (ServerSocket listener = new ServerSocket()) {
            // Uses an ephemeral loopback port and a backlog of one; the endpoint and bridge become
            // the two ends of this local connection.
            listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 1);
            listener.setSoTimeout(8000);
            endpoint = new Socket();
            endpoint.setTcpNoDelay(true);
            endpoint.connect(listener.getLocalSocketAddress(), 8000);
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
            // Only accept the loopback connection that came from our own endpoint.
            while (true) {
                Socket candidate = listener.accept();
                // A match on the source port against the endpoint's local port identifies our own
                // connection; any other local client is dropped.
                if (candidate.getPort() == endpoint.getLocalPort()) { bridge = candidate; bridge.setTcpNoDelay(true); break; }
                candidate.close();
                // Each accept is also bounded by the 8-second socket timeout, which throws instead
                // of returning.
                if (System.nanoTime() > deadline) throw new IOException("Local relay bridge timed out.");
            }
        }
        if (closed || remoteEnded) throw new IOException("Relay disconnected.");
        Thread uploader = new Thread(this::upload, "RelayUpload");
        Thread downloader = new Thread(this::download, "RelayDownload");
        uploader.setDaemon(true);
        downloader.setDaemon(true);
        uploader.start();
        downloader.start();
        // Two threads, so the watchdog and the ping task do not delay each other.
        clock = Executors.newScheduledThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "RelayWatchdog");
            thread.setDaemon(true);
            return thread;
        });
        clock.scheduleAtFixedRate(() -> {
            long now = System.nanoTime();
            long writing = writeStarted;
            long downloading = downloadStarted;
            if ((writing != 0 && now - writing > TimeUnit.SECONDS.toNanos(8)) ||
                    (downloading != 0 && now - downloading > TimeUnit.SECONDS.toNanos(8))) close();
        }, 1, 1, TimeUnit.SECONDS);
        // Sends a ping every 20 seconds; a failed send is treated as the peer ending.
        clock.scheduleAtFixedRate(() -> {
            if (remoteEnded) return;
            try { sendText(new JSONObject().put("type", "ping")); }
            catch (Exception exception) { remoteEnd(); }
        }, 20, 20, TimeUnit.SECONDS);
        // close only shuts down clock if it is already set, so a close that ran before this point
        // is caught here and clock is stopped.
        if (closed || remoteEnded) { clock.shutdownNow(); throw new IOException("Relay disconnected."); }
        return endpoint;
    }

    private void command(JSONObject value) throws Exception {
        synchronized (credit) {
            String type = value.getString("type");
            if ("ready".equals(type)) {
                // Protocol 1, CHUNK and WINDOW must match exactly, and only the first ready is
                // accepted.
                if (negotiated || value.getInt("protocol") != 1 || value.getInt("chunk") != CHUNK ||
                        value.getInt("window") != WINDOW) throw new IOException();
                negotiated = true;
                ready.countDown();
            } else if ("ack".equals(type)) {
                long sequence = value.getLong("seq");
                // Acks are cumulative and must advance without passing sent. With sent 5 and acked
                // 2, ack 4 frees two window slots, while ack 2 or ack 6 closes the tunnel.
                if (!negotiated || sequence <= acked || sequence > sent) throw new IOException();
                acked = sequence;
                credit.notifyAll();
            } else if (!"pong".equals(type)) throw new IOException();
        }
    }

    private void sendText(JSONObject value) throws Exception {
        send(1, value.toString().getBytes("UTF-8"));
    }

    /**
     * Synchronizing on this keeps frames from the upload, ack and ping paths from interleaving on
     * outer.
     */
    private synchronized void send(int opcode, byte[] payload) throws Exception {
        if (closed) throw new IOException("Relay closed.");
        writeStarted = System.nanoTime();
        try { outer.send(opcode, payload); } finally { writeStarted = 0; }
    }

    private void upload() {
        try {
            InputStream loopback = bridge.getInputStream();
            byte[] data = new byte[CHUNK];
            while (!closed) {
                int length = loopback.read(data);
                if (length == -1) break;
                long sequence;
                synchronized (credit) {
                    // Wait until the remote side has acknowledged enough frames.
                    while (!closed && !remoteEnded && sent - acked >= WINDOW) credit.wait();
                    if (closed || remoteEnded || sent >= 0xffffffffL) throw new IOException();
                    sequence = ++sent;
                }
                byte[] frame = new byte[length + 4];
                // The int cast keeps the low 32 bits; sequence 0x80000000 goes out as bytes 80 00
                // 00 00, and the receiver masks it back to unsigned.
                ByteBuffer.wrap(frame).putInt((int) sequence).put(data, 0, length);
                send(2, frame);
            }
        } catch (Exception exception) {
            // A failure not caused by close is treated as the remote side ending; in the finally
            // block, local EOF without a remote end closes the whole tunnel.
            if (!closed) remoteEnd();
        } finally {
            if (!remoteEnded) close();
        }
    }

    private void download() {
        try {
            OutputStream loopback = bridge.getOutputStream();
            while (!closed) {
                // The one-second poll makes the loop recheck closed and remoteEnded regularly; a
                // remote end stops the loop only once the queue is empty, so frames already
                // received still reach the bridge.
                byte[] data = inbound.poll(1, TimeUnit.SECONDS);
                if (data == null) {
                    if (remoteEnded) break;
                    continue;
                }
                downloadStarted = System.nanoTime();
                try { loopback.write(data); loopback.flush(); } finally { downloadStarted = 0; }
                long sequence;
                // The ack is sent only after the data is written and flushed, so the peer gets
                // credit back only for delivered frames.
                synchronized (credit) { sequence = ++consumed; }
                if (!remoteEnded) try {
                    sendText(new JSONObject().put("type", "ack").put("seq", sequence));
                } catch (Exception exception) { remoteEnd(); }
            }
        } catch (Exception exception) {
            // Shutdown is handled below.
        }
        finally {
            if (!remoteEnded || closed) close();
            else try { bridge.shutdownOutput(); bridge.close(); } catch (Exception ignored) {}
            if (clock != null) clock.shutdownNow();
        }
    }

    private void remoteEnd() {
        // Unlike close, this leaves the local sockets open so that download can finish delivering
        // the queue.
        synchronized (credit) { remoteEnded = true; credit.notifyAll(); }
        ready.countDown();
        outer.close();
    }

    private void close() {
        synchronized (credit) { closed = true; credit.notifyAll(); }
        ready.countDown();
        outer.close();
        try { if (endpoint != null) endpoint.close(); } catch (Exception ignored) {}
        try { if (bridge != null) bridge.close(); } catch (Exception ignored) {}
        if (clock != null) clock.shutdownNow();
        // Drops any frames still queued so that download has nothing left to write.
        inbound.clear();
    }
}
