/*
 * Runs the helper side of a remote-help session: a background thread opens a control link to the
 * host phone from a fresh copy of the invitation, sends a help request the first time or resumes
 * with a stored credential afterwards, and handles the host's JSON messages. Approval starts a
 * media thread that delivers video packets and, if audio was approved, an executor task that opens
 * an audio link. All three links belong to one control link and are dropped together by lose when
 * it fails or is replaced, after which run waits and reconnects. Outgoing messages go through a
 * single-thread command executor, and a heartbeat pings every two seconds and drops the control
 * link when pongs or writes stall. start must be called once, and close sends help.end, waits
 * briefly for the host's acknowledgement, then force-closes everything.
 */
package com.elritec.remote;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocketFactory;

/** Helper side connecting to the phone hosting the communication session. */
final class HelpClient implements AutoCloseable {
    /**
     * Callbacks are invoked from the run, media, audio and heartbeat threads, so implementations
     * must tolerate calls from several threads; the audio callbacks default to doing nothing.
     */
    interface Listener {
        void status(String text);
        void permissions(boolean connected, boolean control);
        default void audioPermissions(boolean enabled) {}
        void video(VideoPacket packet);
        default void audio(AudioPacket packet) {}
        void ended();
    }

    /**
     * Never modified; every connection parses a copy of its string, so adding the token never
     * changes it.
     */
    private final org.json.JSONObject invitation;
    private final SSLSocketFactory factory;
    private final String name;
    private final Listener listener;
    private final HelpSession.Clock clock;
    /**
     * Cleared to stop the session for good; every thread checks it before acting, and once it is
     * false run leaves its loop.
     */
    private volatile boolean desired = true;
    private volatile boolean approvedControl;
    private volatile boolean approvedAudio;
    private volatile String setupStage;
    /**
     * The current links; comparing a socket by identity with these fields is how callbacks from
     * replaced links are ignored.
     */
    private volatile PinnedSocket media;
    private volatile PinnedSocket audio;
    private volatile PinnedSocket control;
    /**
     * The control link that close is ending, so its help.ended counts as an acknowledgement and
     * losing media does not close it early.
     */
    private volatile PinnedSocket endingControl;
    /**
     * Null until the host approves; when set, run resumes instead of requesting, and setupMessage
     * returns null.
     */
    private volatile String credential;
    private volatile boolean connected;
    private volatile long rtt;
    /**
     * Zero when no command is being written, otherwise the clock time when the current write
     * began.
     */
    private volatile long writingSince;
    /**
     * One writer thread with 64 queued writes; when the queue is full, execute throws and send
     * closes the target link.
     */
    private final ThreadPoolExecutor commands = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64));
    /**
     * At most one audio open running and one waiting; a rejected submission disables audio.
     */
    private final ThreadPoolExecutor audioReaders = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1));
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor();
    private final AtomicBoolean closeRequested = new AtomicBoolean();
    /**
     * Counted down once, when help.ended arrives on the link being ended, releasing close's wait.
     */
    private final CountDownLatch endAcknowledged = new CountDownLatch(1);
    /**
     * Reset on each new control link so the 10 second pong timeout counts from the connect.
     */
    private final AtomicLong lastPong = new AtomicLong();
    /**
     * The monitor run's retry wait sleeps on, so retryNow can cut the delay short.
     */
    private final Object wake = new Object();

    HelpClient(org.json.JSONObject invitation, SSLSocketFactory factory, String name,
            Listener listener, HelpSession.Clock clock) {
        this.invitation = invitation;
        this.factory = factory;
        this.name = name;
        this.listener = listener;
        this.clock = clock;
    }

    /**
     * Pings begin after one second and repeat every two.
     */
    void start() {
        // Drops the control link when pongs stop arriving or a write stalls; otherwise pings.
        heartbeat.scheduleAtFixedRate(() -> {
            if (!desired) return;
            PinnedSocket command = control;
            if (command == null) return;
            long now = clock.now();
            // For example, a last pong at 20000 and now at 30001 is stalled, and a write started
            // at 5000 is stuck at 6600 because 1600 exceeds 1500.
            boolean stalled = ReconnectPolicy.heartbeatExpired(now, lastPong.get());
            boolean writeStalled = writingSince > 0 && now - writingSince > 1500L;
            if (stalled || writeStalled) { lose(command); return; }
            try { send(message("ping").put("time", now)); } catch (Exception ignored) {}
        }, 1, 2, TimeUnit.SECONDS);
        new Thread(this::run, "KosmoHelpClient").start();
    }

    /**
     * Explains the host's last setup stage only before approval.
     */
    String setupMessage() {
        return credential == null ? HelpSetupStatus.helperMessage(setupStage) : null;
    }

    boolean connected() { return connected; }
    /**
     * Hands out the control socket as an opaque token; callers pass it back so a message meant for
     * one connection is never sent on a replacement.
     */
    Object connectionScope() { PinnedSocket scope = control; return desired && connected ? scope : null; }
    /**
     * Same token, but only while control is approved.
     */
    Object inputScope() { return approvedControl ? connectionScope() : null; }
    boolean controls() { return connected && approvedControl; }
    boolean audioAllowed() { return connected && approvedAudio; }
    long rtt() { return rtt; }

    /**
     * Also called by close, so a sleeping run wakes, sees desired false and exits.
     */
    void retryNow() { synchronized (wake) { wake.notifyAll(); } }

    private void run() {
        ReconnectPolicy retry = new ReconnectPolicy();
        try { while (desired) {
            // When the reconnect policy reports expiry, the session ends with a final status
            // instead of retrying.
            if (retry.expired(clock.now())) {
                listener.status("Session ended after five minutes without connection. Ask for a new invitation.");
                break;
            }
            PinnedSocket socket = null;
            boolean requested = false;
            try {
                // Works on a copy so the token never lands in the shared invitation.
                org.json.JSONObject open = new org.json.JSONObject(invitation.toString());
                boolean resume = credential != null;
                if (resume) open.put("token", credential);
                listener.status(resume
                    ? "Signal lost — reconnecting to the approved phone session…"
                    : "Sending a permission request to the other phone…");
                socket = new PinnedSocket(open, resume ? "/help/resume" : "/help/request", factory,
                    text -> { HelpDiagnostics.record(text); if (desired) listener.status(text); });
                // Publishing under the same lock close uses means either close sees this socket
                // and ends it properly, or this check sees desired false and drops it.
                synchronized (this) { if (!desired) { socket.close(); break; }
                    // Reset before publishing: a stale lastPong would make the heartbeat drop the
                    // new link at once.
                    lastPong.set(clock.now()); control = socket; }
                // Only the first connection sends help.request; requested marks that it was sent,
                // so a later failure reads as an interrupted request.
                if (!resume) {
                    requested = true;
                    socket.send(1, message("help.request").put("name", name)
                        .put("audio", true).toString().getBytes("UTF-8"));
                    HelpDiagnostics.record("Request delivered; awaiting owner approval");
                    listener.status("Request sent. Tap Allow viewing or Allow control on the other phone.");
                }
                AtomicBoolean approvalReceived = new AtomicBoolean();
                PinnedSocket active = socket;
                // Only text is expected on the control link, so binary data closes it.
                socket.loop(new PinnedSocket.Listener() {
                    public void binary(byte[] bytes) { active.close(); }
                    public void closed(String reason) { }
                    // Messages from a link that is no longer current are ignored.
                    public void text(String text) { if (control != active) return;
                        try {
                            org.json.JSONObject message = new org.json.JSONObject(text);
                            String type = message.optString("type");
                            // After close, only help.ended on the link being ended matters, and it
                            // releases the waiting end thread.
                            if (!desired) {
                                if (endingControl == active && type.equals("help.ended")) {
                                    HelpDiagnostics.record("Receiver confirmed session end");
                                    endAcknowledged.countDown();
                                    active.close();
                                }
                                return;
                            }
                            if (type.equals("help.approved")) {
                                // Only the first approval per control link opens media; duplicates
                                // are ignored.
                                if (approvalReceived.getAndSet(true)) return;
                                String newCredential = message.getString("credential");
                                long attachment = message.getLong("attachment");
                                // The credential must be 64 lowercase hex characters and
                                // attachment positive; otherwise desired is cleared, so run gives
                                // up instead of retrying.
                                if (!newCredential.matches("[a-f0-9]{64}") || attachment < 1) {
                                    desired = false; active.close(); return;
                                }
                                HelpDiagnostics.record("Owner approved");
                                credential = newCredential;
                                setupStage = null;
                                approvedControl = message.optBoolean("control");
                                approvedAudio = message.optBoolean("audio", false);
                                openMedia(active, attachment, retry);
                            } else if (type.equals("help.status")) {
                                // Setup progress is shown only before approval, and stages with no
                                // explanation are skipped.
                                if (credential == null && !approvalReceived.get()) {
                                    String stage = message.optString("stage");
                                    String explanation = HelpSetupStatus.helperMessage(stage);
                                    if (explanation != null) {
                                        setupStage = stage;
                                        HelpDiagnostics.record("Owner setup stage: " + stage);
                                        listener.status(explanation);
                                    }
                                }
                            } else if (type.equals("help.permissions")) {
                                approvedControl = message.optBoolean("control");
                                // A missing audio field leaves audio as is; only an explicit false
                                // revokes it, and nothing here grants it again.
                                if (message.has("audio") && !message.optBoolean("audio")) {
                                    approvedAudio = false;
                                    PinnedSocket currentAudio = audio;
                                    if (currentAudio != null) currentAudio.close();
                                    listener.audioPermissions(false);
                                }
                                listener.permissions(connected, controls());
                            } else if (type.equals("help.audio.disabled")) {
                                approvedAudio = false;
                                PinnedSocket currentAudio = audio;
                                // Clearing the field before closing makes the reader's closed
                                // handler see audio != active, so it does not call disableAudio.
                                audio = null;
                                if (currentAudio != null) currentAudio.close();
                                listener.audioPermissions(false);
                                listener.status("Device audio is unavailable. Screen sharing continues.");
                            } else if (type.equals("help.ended")) {
                                // Clearing the credential and desired ends run without resuming; a
                                // new invitation is needed.
                                desired = false; credential = null; approvedControl = false; approvedAudio = false; connected = false;
                                listener.audioPermissions(false);
                                listener.status("Session ended. A new invitation and approval are required.");
                                active.close();
                            } else if (type.equals("pong")) {
                                long now = clock.now();
                                long sent = message.optLong("time");
                                // For example, sent 1000 and now 1080 gives an RTT of 80. A future
                                // or over-10-second timestamp is ignored and does not refresh
                                // lastPong.
                                if (sent > 0 && sent <= now) {
                                    long measured = now - sent;
                                    if (measured <= 10000L) {
                                        rtt = measured;
                                        lastPong.set(now);
                                    }
                                }
                            }
                        } catch (Exception e) { active.close(); }
                    }
                });
            } catch (Exception e) {
                // A failure before the request was written, other than a refusal or a certificate
                // error, is treated as unable to join and ends the session.
                HelpDiagnostics.record("Connection failed: " + e.getClass().getSimpleName());
                if (credential == null && !requested && !(e instanceof PinnedSocket.Refused)
                        && !identityFailure(e)) {
                    desired = false;
                    listener.status(HelpFailureGuide.join(e));
                } else if (e instanceof PinnedSocket.Refused || identityFailure(e)) {
                    desired = false;
                    listener.status(identityFailure(e)
                        ? "Phone identity could not be verified. Ask for a new invitation."
                        : credential == null ? "This invitation expired, was already used, or was ended on the other phone. Ask that phone to create a fresh invitation."
                          : "This session has ended. A fresh invitation and approval are required.");
                } else if (requested && credential == null) {
                    desired = false;
                    listener.status("The request was interrupted before approval. Ask for a new invitation.");
                }
            } finally { lose(socket); if (socket != null) socket.close(); }
            if (!desired) break;
            // Holding wake while checking desired means a close that follows either prevents the
            // wait or wakes it.
            long retryDelay = retry.failed(clock.now());
            synchronized (wake) { if (desired) wake.wait(retryDelay); }
        } } catch (InterruptedException ignored) {
        } finally { desired = false; credential = null; heartbeat.shutdownNow(); commands.shutdownNow(); audioReaders.shutdownNow(); listener.ended(); }
    }

    /**
     * Acts only while socket is still the current control, so the heartbeat and run's finally can
     * both call it and the second call does nothing.
     */
    private void lose(PinnedSocket socket) {
        final PinnedSocket oldMedia;
        final PinnedSocket oldAudio;
        synchronized (this) {
            if (socket == null || control != socket) return;
            control = null;
            oldMedia = media;
            media = null;
            oldAudio = audio;
            audio = null;
            connected = false;
            approvedControl = false;
            approvedAudio = false;
            // Clearing the queues discards queued commands and audio opens that belong to the lost
            // link.
            audioReaders.getQueue().clear();
            commands.getQueue().clear();
        }
        // Close outside the monitor.
        socket.close(); if (oldMedia != null) oldMedia.close(); if (oldAudio != null) oldAudio.close();
        // Reports the disconnect after the links are closed.
        listener.audioPermissions(false); listener.permissions(false, false);
    }

    /**
     * Reads the credential under the lock so the media link uses this approval's token.
     */
    private void openMedia(PinnedSocket ownerControl, long attachment, ReconnectPolicy retry) {
        final String activeCredential;
        synchronized (this) {
            if (!desired || control != ownerControl) return;
            activeCredential = credential;
        }
        // The link is opened on its own thread so the control handler that called this can keep
        // reading.
        new Thread(() -> { PinnedSocket socket = null; boolean fatal = false; try {
            org.json.JSONObject open = new org.json.JSONObject(invitation.toString()).put("token", activeCredential);
            socket = new PinnedSocket(open, "/help/media?attachment=" + attachment, factory);
            PinnedSocket active = socket;
            // Media is published only if its control link is still current and no media exists;
            // connected and the retry reset happen only once video is up.
            synchronized (this) { if (!desired || control != ownerControl || media != null) { socket.close(); return; } media = socket; connected = true; retry.connected(); }
            listener.status((ownerControl.viaRelay
                ? "Internet relay · encrypted · "
                : "Direct connection · encrypted · ")
                + (approvedControl ? "control allowed" : "view only"));
            listener.permissions(true, approvedControl);
            listener.audioPermissions(approvedAudio);
            // Audio is opened only if it was approved at this moment.
            if (approvedAudio) openAudio(ownerControl, active, attachment);
            // Frames from a stale link are dropped and a malformed packet closes the link; when
            // media closes, the control link is closed too, so run reconnects unless close is
            // ending it.
            socket.loop(new PinnedSocket.Listener() { public void binary(byte[] bytes) {
                if (!desired || media != active || control != ownerControl || !connected) return;
                VideoPacket packet = VideoPacket.parse(bytes);
                if (packet == null) active.close();
                else listener.video(packet);
            } public void closed(String reason) { if (endingControl != ownerControl) ownerControl.close(); }
            public void text(String text) { active.close(); } });
        } catch (Exception e) {
            // A refusal or certificate error while this control link is still current ends the
            // session; other errors just close control, which leads to a reconnect.
            synchronized (this) { if (desired && control == ownerControl && (e instanceof PinnedSocket.Refused || identityFailure(e))) { desired = false; fatal = true; } }
            if (fatal) listener.status("Phone session authorization was refused. Ask for a new invitation.");
        } finally { if (socket != null) socket.close(); if (endingControl != ownerControl) ownerControl.close(); } }, "KosmoHelpMedia").start();
    }

    /**
     * Runs on audioReaders; if the executor rejects the task, audio is disabled.
     */
    private void openAudio(PinnedSocket ownerControl, PinnedSocket ownerMedia, long attachment) {
        try { audioReaders.execute(() -> { PinnedSocket socket = null; try {
            // These checks are repeated under the lock after connecting, because state can change
            // during the connect.
            if (!desired || control != ownerControl || media != ownerMedia || !audioAllowed()) return;
            org.json.JSONObject open = new org.json.JSONObject(invitation.toString()).put("token", credential);
            socket = new PinnedSocket(open, "/help/audio?attachment=" + attachment, factory);
            PinnedSocket active = socket;
            synchronized (this) {
                if (!desired || control != ownerControl || media != ownerMedia || !audioAllowed()
                        || audio != null) { socket.close(); return; }
                audio = socket;
            }
            socket.loop(new PinnedSocket.Listener() { public void binary(byte[] bytes) {
                // Stale frames are dropped, and a malformed packet closes the link.
                if (!desired || audio != active || media != ownerMedia || control != ownerControl || !audioAllowed()) return;
                AudioPacket packet = AudioPacket.parse(bytes);
                if (packet == null) active.close(); else listener.audio(packet);
            } public void closed(String reason) { if (audio == active && control == ownerControl) disableAudio(ownerControl); }
            public void text(String text) { active.close(); } });
        } catch (Exception e) { if (desired && approvedAudio && control == ownerControl) { HelpDiagnostics.record("Audio transport interrupted"); disableAudio(ownerControl); } }
          finally { if (socket != null) socket.close(); if (socket != null && audio == socket) { disableAudio(ownerControl); audio = null; } } }); }
        catch (RejectedExecutionException refused) { disableAudio(ownerControl); }
    }

    /**
     * Only the first call per approval acts, because it clears approvedAudio; it tells the host
     * help.audio.disable.
     */
    private void disableAudio(PinnedSocket ownerControl) {
        final PinnedSocket oldAudio;
        synchronized (this) {
            if (control != ownerControl || !ownerControl.open || !desired || !approvedAudio) return;
            approvedAudio = false;
            oldAudio = audio;
            audio = null;
        }
        if (oldAudio != null) oldAudio.close();
        listener.audioPermissions(false);
        listener.status("Device audio is unavailable. Screen sharing continues.");
        send(ownerControl, message("help.audio.disable"));
    }

    /**
     * Targets whichever control link is current.
     */
    void send(org.json.JSONObject message) { send(control, message); }
    private void send(PinnedSocket target, org.json.JSONObject message) {
        // Writes are serialized on commands, and writingSince brackets each write so the heartbeat
        // can catch one stuck longer than 1.5 seconds.
        if (target == null || control != target || !desired) return;
        // If execute rejects the task because the queue is full or the executor is shut down, the
        // target link is closed.
        try { byte[] bytes = message.toString().getBytes("UTF-8"); commands.execute(() -> {
            try { if (control == target && target.open && desired) { writingSince = clock.now(); target.send(1, bytes); } }
            catch (Exception e) { target.close(); } finally { writingSince = 0; }
        }); } catch (Exception e) { target.close(); }
    }

    /**
     * Returning true only means the scope matched; the write itself may still be skipped later.
     */
    boolean sendScoped(Object scope, org.json.JSONObject message) {
        if (scope == null || connectionScope() != scope) return false;
        send((PinnedSocket) scope, message); return true;
    }

    /** Sends only while the given scope is still the current scope with control permission. */
    boolean input(Object scope, org.json.JSONObject message) {
        return scope != null && inputScope() == scope && sendScoped(scope, message);
    }

    void input(org.json.JSONObject message) { input(inputScope(), message); }

    /**
     * Walks the whole cause chain, so a CertificateException anywhere in it counts.
     */
    private static boolean identityFailure(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause())
            if (cause instanceof java.security.cert.CertificateException) return true;
        return false;
    }

    private static org.json.JSONObject message(String type) { return HelpHost.message(type); }

    /**
     * compareAndSet makes this run once, however many callers.
     */
    @Override public void close() {
        if (!closeRequested.compareAndSet(false, true)) return;
        final PinnedSocket oldControl, oldMedia, oldAudio;
        synchronized (this) {
            // endingControl is set under the lock along with clearing desired, so the control
            // handler takes help.ended as the acknowledgement.
            oldControl = control; oldMedia = media; oldAudio = audio; endingControl = oldControl;
            desired = false; connected = false; approvedControl = false; approvedAudio = false; credential = null;
        }
        listener.audioPermissions(false);
        audioReaders.getQueue().clear();
        commands.getQueue().clear();
        // Without a control link there is no one to notify, so media and audio are closed
        // directly.
        if (oldControl != null) {
            Runnable forceClose = () -> {
                oldControl.close();
                if (oldMedia != null) oldMedia.close();
                if (oldAudio != null) oldAudio.close();
            };
            // forceClose is a backstop after 1.5 seconds and runs at once if the heartbeat is
            // already shut down; the end thread also runs it, so it can run twice.
            try { heartbeat.schedule(forceClose, 1500, TimeUnit.MILLISECONDS); }
            catch (RejectedExecutionException ignored) { forceClose.run(); }
            // help.end is written directly, because send returns early once desired is false.
            new Thread(() -> { try { writingSince = clock.now();
                oldControl.send(1, message("help.end").toString().getBytes("UTF-8"));
                if (!endAcknowledged.await(1500, TimeUnit.MILLISECONDS)) {
                    HelpDiagnostics.record("Local session ended; receiver confirmation timed out");
                }
            } catch (Exception ignored) {} finally { forceClose.run(); } }, "KosmoHelpEnd").start();
        }
        else { if (oldMedia != null) oldMedia.close(); if (oldAudio != null) oldAudio.close(); }
        // Wakes run from its retry wait so it ends.
        retryNow();
    }
}
