/*
 * The receiving phone's help server. It listens with mutual TLS on the loopback address at an
 * ephemeral port (PhoneHelpRelay bridges relay streams there) and answers HelpClient: an accept
 * thread hands each socket to its own thread, which handshakes, reads the upgrade request through
 * PinnedSocket and either refuses it or publishes the link and reads it until it ends. The token
 * rules (one-use invitation, credential, reconnect window) live in a HelpSession over the Clock.
 * /help/request consumes the invitation and becomes the control link; help.request makes the
 * request pending until approve sends help.approved with the credential and an attachment number;
 * /help/media and /help/audio with that credential and number carry video and audio out through a
 * VideoFrames and an AudioFrames queue, each drained by its own sender thread. A control link lost
 * after approval leaves the session RECONNECTING until /help/resume brings a new one (with a new
 * attachment) or a one-second tick finds the window over and ends the host. Control messages go
 * out through one writer thread, so callers on the main thread never write to a socket. State
 * changes happen under this object's lock and the listener is called outside it, because
 * HelpRuntime calls in here while holding its own lock.
 */
package com.elritec.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

final class HelpHost {
    /**
     * Called from the host's link, writer and tick threads, and from the caller's thread for
     * approve, revokeControl and audioUnavailable; input runs through listener.dispatch.
     */
    interface Listener {
        void requested(String token, String displayName, String displayPin);
        void changed(String state, boolean controlAllowed);
        void dispatch(Runnable task);
        void input(JSONObject input);
        void keyframe();
        void feedback(long rtt, int frames, int drops, boolean stalled);
        void failed(Throwable error);
        void ended();
    }
    /** Why the host ended by itself; status is the sentence HelpRuntime shows, null for NONE. */
    enum EndReason {
        NONE(null),
        HELPER_ENDED("The helper ended the session. Create a new invitation to get help again."),
        REQUEST_INTERRUPTED("The help request was interrupted before approval. Create a new invitation when ready."),
        RECONNECT_EXPIRED("Session ended after five minutes without connection. Create a new invitation when ready.");
        final String status; EndReason(String status) { this.status = status; }
    }
    /** The state before a request arrives; HelpFlow shows the invitation for any unknown name. */
    private static final String INVITED = "INVITED";
    private static final String REFUSED = "This invitation expired, was already used, or the session has ended. Ask for a fresh invitation.";
    private final Listener listener;
    private final HelpSession session;
    private final SSLServerSocket server;
    private final HelpInputQueue inputs;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService tick = Executors.newSingleThreadScheduledExecutor();
    /** Cleared once, by close or by the host ending itself; nothing is admitted afterwards. */
    private volatile boolean active = true;
    private volatile EndReason reason = EndReason.NONE;
    private volatile String state = INVITED;
    private volatile boolean controlAllowed, helperAudio, audioApproved, audioDisabled, audioFailed;
    /**
     * The current links; a link's callbacks compare themselves with these, so a replaced link's
     * close or messages change nothing.
     */
    private volatile PinnedSocket control, media, audio;
    private VideoFrames videoOut;
    private AudioFrames audioOut;
    /** The latest audio configuration packet, sent first on every new audio link. */
    private AudioPacket audioConfig;
    /** Set by help.request; the id HelpActivity approves with. */
    private String requestId;
    /** The helper's certificate fingerprint from /help/request; later links must present the same. */
    private String helperFingerprint;
    /** Counts approved control links; media and audio links name the one they belong to. */
    private long attachment;

    HelpHost(SSLContext context, Listener listener, HelpSession.Clock clock) throws Exception {
        this.listener = listener;
        session = new HelpSession(clock);
        inputs = new HelpInputQueue(listener::dispatch);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        server.setNeedClientAuth(true);
        new Thread(this::accept, "KosmoHelpHost").start();
        tick.scheduleWithFixedDelay(this::expire, 1, 1, TimeUnit.SECONDS);
    }

    static JSONObject message(String type) { JSONObject value = new JSONObject(); try { value.put("type", type); } catch (Exception ignored) { } return value; }

    /** SHA-256 of the encoded certificate as 64 lowercase hex characters. */
    static String fingerprint(X509Certificate certificate) throws Exception { return PinnedSocket.hex(java.security.MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())); }

    int port() { return server.getLocalPort(); }
    String state() { return state; }
    String invitation() { return session.invitation(); }
    long invitationRemainingMillis() { return session.invitationRemainingMillis(); }
    boolean currentInvitation(String token) { return active && session.currentInvitation(token); }
    boolean controlAllowed() { return controlAllowed; }
    boolean helperSupportsAudio() { return helperAudio; }
    /** The approval still grants audio: approved and not turned off by the helper. */
    boolean audioAuthorized() { return audioApproved && !audioDisabled; }
    boolean audioAllowed() { return audioAuthorized() && !audioFailed; }
    boolean audioFailed() { return audioFailed; }
    EndReason endReason() { return reason; }
    boolean active() { return active; }
    boolean connected() { return active && state.equals("CONNECTED"); }

    /** Sends help.status to the pending helper; false once that request is no longer pending. */
    boolean setupStatus(String token, String stage) {
        PinnedSocket link;
        synchronized (this) { if (!pending(token)) return false; link = control; }
        try { write(link, message("help.status").put("stage", stage)); } catch (Exception ignored) { }
        return true;
    }

    private boolean pending(String token) {
        return active && state.equals("AWAITING_APPROVAL") && token != null && token.equals(requestId) && control != null;
    }

    void approve(String token, boolean allowControl, boolean allowAudio) {
        PinnedSocket link; JSONObject approved;
        synchronized (this) {
            if (!pending(token)) return;
            controlAllowed = allowControl; audioApproved = allowAudio; link = control;
            approved = approval(session.approve());
            state = "WAITING_FOR_MEDIA";
        }
        write(link, approved);
        listener.changed("WAITING_FOR_MEDIA", allowControl);
    }

    /** Starts a new attachment; called under the lock when a control link is approved or resumed. */
    private JSONObject approval(String credential) {
        JSONObject value = message("help.approved");
        try { value.put("credential", credential).put("attachment", ++attachment).put("control", controlAllowed).put("audio", audioAllowed()); }
        catch (Exception ignored) { }
        return value;
    }

    /** Keeps viewing; the release runs next on the dispatcher, ahead of any queued input. */
    void revokeControl() {
        PinnedSocket link;
        synchronized (this) { if (!active || !controlAllowed) return; controlAllowed = false; link = control; }
        inputs.replaceWith(this::release);
        try { if (link != null) write(link, message("help.permissions").put("control", false)); } catch (Exception ignored) { }
        listener.changed(state, false);
    }

    private void release() { listener.input(message("phone.release")); }

    void frame(VideoPacket packet) {
        VideoFrames out;
        synchronized (this) { out = videoOut; }
        if (out != null) out.offer(packet);
    }

    void audio(AudioPacket packet) {
        AudioFrames out;
        synchronized (this) { if (packet.config) audioConfig = packet; out = audioOut; }
        if (out != null) out.offer(packet);
    }

    /** Capture failed: the audio link closes and the helper is told help.audio.disabled. */
    void audioUnavailable() {
        PinnedSocket link, old;
        synchronized (this) { if (!active || audioFailed) return; audioFailed = true; link = control; old = dropAudio(); }
        if (link != null) write(link, message("help.audio.disabled"));
        if (old != null) old.close();
        listener.changed(state, controlAllowed);
    }

    private PinnedSocket dropAudio() {
        PinnedSocket old = audio; audio = null;
        if (audioOut != null) { audioOut.close(); audioOut = null; }
        return old;
    }

    /** Tells the helper on the control link help.ended, then frees the port; the reason stays NONE. */
    void close() {
        PinnedSocket link;
        synchronized (this) { if (!active) return; active = false; link = control; }
        if (link != null) write(link, message("help.ended"));
        shutdown();
    }

    private void end(EndReason why) {
        synchronized (this) { if (!active) return; active = false; reason = why; }
        shutdown();
        listener.ended();
    }

    /** Lets queued control writes finish for up to 1.5 s, then closes every link and the port. */
    private void shutdown() {
        writer.shutdown();
        try { writer.awaitTermination(1500, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) { }
        PinnedSocket[] links;
        synchronized (this) {
            links = new PinnedSocket[] { control, media, dropAudio() }; control = null; media = null;
            if (videoOut != null) { videoOut.close(); videoOut = null; }
        }
        for (PinnedSocket link : links) if (link != null) link.close();
        try { server.close(); } catch (IOException ignored) { }
        inputs.clear();
        tick.shutdownNow();
    }

    private void expire() {
        if (state.equals("RECONNECTING") && session.reconnectExpired()) end(EndReason.RECONNECT_EXPIRED);
    }

    /** Control messages are written in order on the writer thread; a failed write closes the link. */
    private void write(PinnedSocket link, JSONObject message) {
        byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
        try { writer.execute(() -> { try { if (link.open) link.send(1, bytes); } catch (Exception e) { link.close(); } }); }
        catch (RejectedExecutionException ignored) { }
    }

    private void accept() {
        while (active) {
            try { Socket socket = server.accept(); new Thread(() -> serve((SSLSocket) socket), "KosmoHelpLink").start(); }
            catch (IOException e) { if (active) listener.failed(e); return; }
        }
    }

    /**
     * The helper's fingerprint comes from the handshake; the path and Bearer token decide which
     * link this is. Anything not admitted is refused with a sentence before it is read further.
     */
    private void serve(SSLSocket socket) {
        try {
            socket.setSoTimeout(8000);
            socket.startHandshake();
            String fingerprint = fingerprint((X509Certificate) socket.getSession().getPeerCertificates()[0]);
            PinnedSocket.Request request = PinnedSocket.request(socket);
            String path = request.path, token = request.token;
            int query = path.indexOf("?attachment=");
            String kind = query < 0 ? path : path.substring(0, query);
            long number = -1;
            try { if (query >= 0) number = Long.parseLong(path.substring(query + 12)); } catch (NumberFormatException ignored) { }
            if (kind.equals("/help/request")) request(request, token, fingerprint);
            else if (kind.equals("/help/resume")) resume(request, token, fingerprint);
            else if (kind.equals("/help/media") && query >= 0) media(request, token, fingerprint, number);
            else if (kind.equals("/help/audio") && query >= 0) audio(request, token, fingerprint, number);
            else request.refuse(403, REFUSED);
        } catch (Exception e) {
            try { socket.close(); } catch (IOException ignored) { }
            if (active) listener.failed(e);
        }
    }

    private void request(PinnedSocket.Request request, String token, String fingerprint) throws IOException {
        PinnedSocket link;
        synchronized (this) {
            if (!active || !state.equals(INVITED) || control != null || !session.consume(token)) { link = null; }
            else { link = request.accept(); control = link; helperFingerprint = fingerprint; }
        }
        if (link == null) { request.refuse(403, REFUSED); return; }
        link.loop(new Control(link));
    }

    /** A credential-bearing link from the approved helper; resume also needs an approved session. */
    private boolean admitted(String token, String fingerprint) {
        return active && session.credential(token) && fingerprint.equals(helperFingerprint);
    }

    private void resume(PinnedSocket.Request request, String token, String fingerprint) throws IOException {
        PinnedSocket link; PinnedSocket[] old; JSONObject approved;
        synchronized (this) {
            if (!admitted(token, fingerprint)) { link = null; old = null; approved = null; }
            else {
                link = request.accept();
                old = new PinnedSocket[] { control, media, dropAudio() };
                if (videoOut != null) { videoOut.close(); videoOut = null; }
                control = link; media = null; session.resumed();
                approved = approval(token);
                state = "WAITING_FOR_MEDIA";
            }
        }
        if (link == null) { request.refuse(403, REFUSED); return; }
        for (PinnedSocket socket : old) if (socket != null) socket.close();
        write(link, approved);
        listener.changed("WAITING_FOR_MEDIA", controlAllowed);
        link.loop(new Control(link));
    }

    private void media(PinnedSocket.Request request, String token, String fingerprint, long number) throws IOException {
        PinnedSocket link, old; VideoFrames out;
        synchronized (this) {
            if (!admitted(token, fingerprint) || number != attachment || control == null) { link = null; old = null; out = null; }
            else {
                link = request.accept(); old = media; media = link;
                if (videoOut != null) videoOut.close();
                out = videoOut = new VideoFrames(listener::keyframe);
                state = "CONNECTED";
            }
        }
        if (link == null) { request.refuse(403, REFUSED); return; }
        if (old != null) old.close();
        send(link, "KosmoHelpVideo", () -> { VideoPacket packet = out.take(); return packet == null ? null : packet.bytes(); });
        listener.changed("CONNECTED", controlAllowed);
        listener.keyframe();
        link.loop(new Outgoing(link));
    }

    private void audio(PinnedSocket.Request request, String token, String fingerprint, long number) throws IOException {
        PinnedSocket link, old; AudioFrames out;
        synchronized (this) {
            if (!admitted(token, fingerprint) || number != attachment || media == null || !audioAllowed()) { link = null; old = null; out = null; }
            else {
                link = request.accept(); old = dropAudio(); audio = link;
                out = audioOut = new AudioFrames();
                if (audioConfig != null) out.offer(audioConfig);
            }
        }
        if (link == null) { request.refuse(403, REFUSED); return; }
        if (old != null) old.close();
        send(link, "KosmoHelpAudio", () -> { AudioPacket packet = out.take(); return packet == null ? null : packet.bytes(); });
        link.loop(new Outgoing(link));
    }

    private interface Source { byte[] next() throws InterruptedException; }

    /** Writes binary frames from the queue until it closes or a write fails, then closes the link. */
    private static void send(PinnedSocket link, String name, Source source) {
        new Thread(() -> {
            try { for (byte[] bytes = source.next(); bytes != null && link.open; bytes = source.next()) link.send(2, bytes); }
            catch (Exception ignored) { }
            finally { link.close(); }
        }, name).start();
    }

    /** The media and audio links carry data only outward; when one ends, its queue closes. */
    private final class Outgoing implements PinnedSocket.Listener {
        private final PinnedSocket link;
        Outgoing(PinnedSocket link) { this.link = link; }
        public void text(String text) { }
        public void binary(byte[] bytes) { }
        public void closed(String why) {
            synchronized (HelpHost.this) {
                if (media == link) { media = null; if (videoOut != null) { videoOut.close(); videoOut = null; } }
                if (audio == link) dropAudio();
            }
        }
    }

    /** Reads the helper's messages on a control link; only the current link's messages count. */
    private final class Control implements PinnedSocket.Listener {
        private final PinnedSocket link;
        Control(PinnedSocket link) { this.link = link; }
        public void binary(byte[] bytes) { link.close(); }
        public void text(String text) {
            if (control != link || !active) return;
            try {
                JSONObject message = new JSONObject(text);
                String type = message.optString("type");
                if (type.equals("ping")) write(link, message("pong").put("time", message.optLong("time")));
                else if (type.equals("help.request")) requested(message);
                else if (type.equals("help.end")) { write(link, message("help.ended")); end(EndReason.HELPER_ENDED); }
                else if (type.equals("help.audio.disable")) {
                    PinnedSocket old;
                    synchronized (HelpHost.this) { audioDisabled = true; old = dropAudio(); }
                    if (old != null) old.close();
                    listener.changed(state, controlAllowed);
                }
                else if (type.equals("video.feedback"))
                    listener.feedback(message.optLong("rtt"), message.optInt("frames"), message.optInt("drops"), message.optBoolean("stalled"));
                else if (type.equals("video.resync")) listener.keyframe();
                else if (type.startsWith("phone.") && controlAllowed) {
                    if (type.equals("phone.release")) inputs.replaceWith(() -> listener.input(message));
                    else inputs.offer(() -> { if (controlAllowed) listener.input(message); });
                }
            } catch (Exception e) { listener.failed(e); link.close(); }
        }

        private void requested(JSONObject message) {
            String id, name, fingerprint;
            synchronized (HelpHost.this) {
                if (!state.equals(INVITED)) return;
                id = requestId = HelpSession.token().substring(0, 32); name = message.optString("name");
                helperAudio = message.optBoolean("audio"); fingerprint = helperFingerprint;
                state = "AWAITING_APPROVAL";
            }
            listener.requested(id, name, fingerprint);
            listener.changed("AWAITING_APPROVAL", false);
        }

        /**
         * Before approval the request cannot come back, so the host ends; after it, the session
         * waits for /help/resume, releasing any touch the helper was holding.
         */
        public void closed(String why) {
            PinnedSocket[] old; boolean approved;
            synchronized (HelpHost.this) {
                if (control != link || !active) return;
                control = null; approved = session.approved();
                old = new PinnedSocket[] { media, dropAudio() }; media = null;
                if (videoOut != null) { videoOut.close(); videoOut = null; }
                if (approved) { state = "RECONNECTING"; session.lost(); }
            }
            for (PinnedSocket socket : old) if (socket != null) socket.close();
            if (!approved) { end(EndReason.REQUEST_INTERRUPTED); return; }
            if (controlAllowed) inputs.replaceWith(HelpHost.this::release);
            listener.changed("RECONNECTING", controlAllowed);
        }
    }
}
