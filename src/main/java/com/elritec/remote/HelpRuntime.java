/*
 * Holds the single process-wide help session, either as the receiver (HelpHost plus relay) or as
 * the helper (HelpClient). receive and join first end any earlier session, then bump a generation
 * counter and build the new session on a background thread. Every callback and completion compares
 * its captured generation with the current one, so work from an ended or replaced attempt is
 * dropped. Fields are volatile for lock-free UI reads. Changes that must stay consistent happen
 * under the class lock, and update posts the refresh to Hub.main.
 */
package com.elritec.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** Owns the visible Help session lifecycle. */
final class HelpRuntime {
    interface Listener {
        void update();
        default void audio(AudioPacket packet) {}
        void video(VideoPacket packet);
    }

    /**
     * Incremented by every receive, join and end; each attempt keeps the value it got and compares
     * it later.
     */
    private static final AtomicInteger generation = new AtomicInteger();
    static volatile String status = "Choose receive help or help someone.";
    static volatile HelpHost host;
    static volatile HelpClient client;
    static volatile PhoneHelpRelay relay;
    static volatile String request;
    static volatile String helper;
    static volatile String pin;
    static volatile String hostPin;
    static volatile String link;
    static volatile boolean preparing;
    static volatile Listener listener;
    /**
     * The application context set by receive or join; end uses it to stop ScreenService.
     */
    static Context context;

    /**
     * Also true while preparing, before a host or client exists.
     */
    static boolean active() { return preparing || host != null || client != null; }
    static boolean hostActive() {
        HelpHost current = host;
        return current != null && current.active();
    }
    static boolean hostConnected() {
        HelpHost current = host;
        return current != null && current.connected();
    }
    /**
     * Always posts to Hub.main, so it may be called from any thread; the listener is read when the
     * post runs.
     */
    static void update() {
        Hub.main.post(() -> {
            Listener current = listener;
            if (current != null) current.update();
            ScreenService.helpNotification();
        });
    }

    /**
     * Passing the object the caller holds means a HelpHost from an ended session gets 0 rather
     * than the current host's time.
     */
    static synchronized long invitationRemainingMillis(HelpHost target) {
        return target != null && host == target
                ? target.invitationRemainingMillis() : 0L;
    }

    static synchronized boolean currentInvitation(HelpHost target, String token) {
        return target != null && host == target && target.currentInvitation(token);
    }

    /**
     * Ignores an end from an earlier generation or after the host is cleared. The reason is read
     * before end(), because end() nulls host and writes the generic status; a reason other than
     * NONE then replaces that status.
     */
    private static void hostEnded(int attempt) {
        synchronized (HelpRuntime.class) {
            if (generation.get() != attempt || host == null) return;
            HelpHost.EndReason reason = host.endReason();
            end();
            if (reason != HelpHost.EndReason.NONE) status = reason.status;
        }
        update();
    }

    /**
     * Accepted only for the current host and only when the token matches the pending request.
     */
    static synchronized boolean setupStatus(HelpHost target, String token, String message) {
        return target != null && host == target && Objects.equals(request, token)
                && target.setupStatus(token, message);
    }

    /**
     * If the package lookup fails, the version stays "unknown"; HelpDiagnostics.context filters it
     * further.
     */
    private static void diagnosticContext(Context owner, String role) {
        String version = "unknown";
        try {
            version = owner.getPackageManager().getPackageInfo(
                    owner.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        HelpDiagnostics.context(version, Build.VERSION.SDK_INT, role);
    }

    static void receive(Context owner) {
        // Ending first closes any old session and advances the generation before this attempt
        // takes its own value.
        end();
        HelpDiagnostics.reset();
        diagnosticContext(owner, "receiver");
        HelpDiagnostics.record("Creating invitation");
        context = owner.getApplicationContext();
        Hub.disconnect();
        preparing = true;
        context.stopService(new Intent(context, ScreenService.class));
        // This value identifies the attempt; every callback below drops its work once another
        // receive, join or end has moved the counter.
        int attempt = generation.incrementAndGet();
        status = "Preparing a temporary invitation…";
        update();
        // Identity loading, host creation, the local TLS check and relay opening all run off the
        // calling thread.
        new Thread(() -> {
            try {
                PhoneIdentity identity = PhoneIdentity.load();
                HelpHost next = new HelpHost(identity.hostContext(), new HelpHost.Listener() {
                    public void requested(String token, String displayName, String displayPin) {
                        synchronized (HelpRuntime.class) {
                            if (generation.get() != attempt) return;
                            request = token; helper = displayName; pin = displayPin;
                            status = "Request from " + displayName + " — waiting for your approval";
                        }
                        update();
                    }
                    public void changed(String state, boolean controlAllowed) {
                        synchronized (HelpRuntime.class) {
                            if (generation.get() != attempt) return;
                            if (state.equals("WAITING_FOR_MEDIA")) {
                                status = "Approved — establishing the video connection…";
                            } else if (state.equals("CONNECTED")) {
                                status = helper + " · "
                                        + (controlAllowed ? "control allowed" : "view only");
                            } else if (state.equals("RECONNECTING")) {
                                status = "Signal lost — reconnecting for up to 5 minutes. You can End session now.";
                            } else if (state.equals("AWAITING_APPROVAL")) {
                                status = "Request from " + helper + " — waiting for your approval";
                            } else {
                                status = state;
                            }
                        }
                        update();
                    }
                    public void dispatch(Runnable task) { Hub.main.post(task); }
                    public void input(JSONObject input) {
                        if (generation.get() != attempt) return;
                        if (input.optString("type").equals("phone.release")) {
                            PhoneInput.release();
                        } else {
                            PhoneInput.commandApproved(input);
                        }
                    }
                    public void keyframe() { ScreenService.requestKeyframe(); }
                    public void feedback(long rtt, int frames, int drops, boolean stalled) {
                        ScreenService.feedback(rtt, frames, drops, stalled);
                    }
                    // Failures only reach diagnostics; they do not end the session.
                    public void failed(Throwable error) {
                        synchronized (HelpRuntime.class) {
                            if (generation.get() != attempt) return;
                            HelpDiagnostics.failure("Receiving encryption transport", error);
                        }
                    }
                    public void ended() { hostEnded(attempt); }
                }, SystemClock::elapsedRealtime);
                PhoneHelpRelay nextRelay;
                try {
                    HelpDiagnostics.record("Checking this phone’s encrypted transport");
                    // The relay is opened only after the local check passes. On any failure the
                    // new host is closed and the exception goes to the outer catch.
                    HelpIdentityCheck.verify(next.port(), identity.pin, identity.keys);
                    HelpDiagnostics.record("Local mutual TLS verified; opening relay");
                    nextRelay = PhoneHelpRelay.create(next.port());
                } catch (Exception failure) {
                    next.close();
                    throw failure;
                }
                synchronized (HelpRuntime.class) {
                    // If end or a new receive or join ran meanwhile, the freshly built relay and
                    // host are closed instead of published.
                    if (generation.get() != attempt) { nextRelay.close(); next.close(); return; }
                    relay = nextRelay;
                    host = next; preparing = false; pin = identity.pin; hostPin = identity.pin;
                    status = "Internet invitation ready. Share it only with the person helping you.";
                }
                update();
            } catch (Exception error) {
                synchronized (HelpRuntime.class) {
                    if (generation.get() != attempt) return;
                    HelpDiagnostics.failure("Invitation failed", error);
                    preparing = false; status = HelpFailureGuide.create(error);
                }
                update();
            }
        }, "KosmoHelpHostStart").start();
    }
    static synchronized boolean keepPending(JSONObject invitation) {
        // The key is "pin:token". Scanning the same invitation again while preparing or with a
        // client only refreshes the status and returns true. For example, a repeat scan while the
        // request waits shows "Request already sent…", or the client's setup message if it has
        // one.
        if ((invitation.optString("pin") + ":" + invitation.optString("token")).equals(link)
                && (preparing || client != null)) {
            status = client != null && client.connected()
                    ? "Already connected to this phone."
                    : client == null
                    ? "Connecting to the other phone. Keep this screen open."
                    : "Request already sent. Waiting for approval on the other phone.";
            if (client != null && !client.connected()) {
                String setup = client.setupMessage();
                if (setup != null) status = setup;
            }
            update();
            return true;
        }
        return false;
    }

    static void join(Context owner, JSONObject invitation) {
        if (keepPending(invitation)) return;
        end();
        HelpDiagnostics.reset();
        diagnosticContext(owner, "helper");
        HelpDiagnostics.record("Invitation scanned");
        // Stored after end() cleared it, so keepPending can recognise a repeat of this invitation.
        link = invitation.optString("pin") + ":" + invitation.optString("token");
        context = owner.getApplicationContext();
        Hub.disconnect();
        preparing = true;
        context.stopService(new Intent(context, ScreenService.class));
        int attempt = generation.incrementAndGet();
        status = "Connecting to the phone owner…";
        update();
        new Thread(() -> {
            try {
                PhoneIdentity identity = PhoneIdentity.load();
                HelpClient next = new HelpClient(invitation,
                        PinnedSocket.factory(invitation.getString("pin"), identity.keys),
                        Build.MANUFACTURER + " " + Build.MODEL, new HelpClient.Listener() {
                    public void status(String message) {
                        synchronized (HelpRuntime.class) {
                            if (generation.get() != attempt) return;
                            status = message;
                        }
                        update();
                    }
                    public void permissions(boolean control, boolean audio) {
                        if (generation.get() != attempt) return;
                        update();
                    }
                    public void video(VideoPacket packet) {
                        if (generation.get() != attempt) return;
                        Listener screen = listener;
                        if (screen != null) screen.video(packet);
                    }
                    public void audio(AudioPacket packet) {
                        // Audio is delivered while holding the class lock, so it cannot interleave
                        // with end(); video above is delivered without the lock.
                        synchronized (HelpRuntime.class) {
                            if (generation.get() != attempt) return;
                            Listener screen = listener;
                            if (screen != null) screen.audio(packet);
                        }
                    }
                    public void audioPermissions(boolean allowed) {
                        if (generation.get() != attempt) return;
                        update();
                    }
                    // Only client is cleared; status and the other fields stay until the next end,
                    // receive or join.
                    public void ended() {
                        synchronized (HelpRuntime.class) {
                            if (generation.get() != attempt) return;
                            client = null;
                        }
                        update();
                    }
                }, SystemClock::elapsedRealtime);
                synchronized (HelpRuntime.class) {
                    if (generation.get() != attempt) { next.close(); return; }
                    client = next; preparing = false; pin = identity.pin;
                }
                // start runs only after client is published and outside the lock, so send and
                // input checks against client already see this client.
                next.start();
                update();
            } catch (Exception error) {
                synchronized (HelpRuntime.class) {
                    if (generation.get() != attempt) return;
                    preparing = false;
                    HelpDiagnostics.failure("Joining invitation failed", error);
                    status = HelpFailureGuide.join(error);
                }
                update();
            }
        }, "KosmoHelpJoin").start();
    }
    /**
     * These forward only while target is still the current host; calls for an old host are
     * dropped.
     */
    static synchronized void audioUnavailable(HelpHost target) {
        if (target != null && host == target) target.audioUnavailable();
    }

    static synchronized void audio(HelpHost target, AudioPacket packet) {
        if (target != null && host == target && target.audioAllowed()) target.audio(packet);
    }

    static synchronized void frame(HelpHost target, VideoPacket packet) {
        if (target != null && host == target) target.frame(packet);
    }

    static synchronized boolean send(HelpClient target, Object session, JSONObject message) {
        return target != null && client == target && target.sendScoped(session, message);
    }

    static synchronized boolean input(HelpClient target, Object session, JSONObject input) {
        return target != null && client == target && target.input(session, input);
    }

    /**
     * Only the holder of the current client can end the session this way; a stale client gets
     * false.
     */
    static synchronized boolean end(HelpClient target) {
        if (target == null || client != target) return false;
        end();
        return true;
    }

    static synchronized void end() {
        // Bumping the generation first makes every in-flight callback and background start see
        // itself as stale.
        generation.incrementAndGet();
        HelpHost currentHost = host;
        HelpClient currentClient = client;
        PhoneHelpRelay currentRelay = relay;
        relay = null;
        host = null; client = null; preparing = false;
        request = null; helper = null; pin = null; hostPin = null; link = null;
        status = "Session ended. Fresh invitation and approval required.";
        if (currentHost != null) {
            // The host is closed on its own thread, and the relay is closed only after the host
            // and a further 250 ms. Without a host, the relay is closed right away.
            new Thread(() -> {
                currentHost.close();
                if (currentRelay != null) {
                    try { Thread.sleep(250L); } catch (InterruptedException ignored) {}
                    currentRelay.close();
                }
            }, "KosmoHelpHostEnd").start();
        } else if (currentRelay != null) {
            currentRelay.close();
        }
        if (currentClient != null) currentClient.close();
        Hub.main.post(PhoneInput::release);
        // ScreenService is stopped only when a host existed.
        if (context != null && currentHost != null) {
            context.stopService(new Intent(context, ScreenService.class));
        }
        update();
    }
}
