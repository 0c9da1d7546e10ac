/*
 * Keeps one paired connection to a laptop alive: a control socket carrying JSON events and a media
 * socket carrying video in both directions. connect starts a background loop that opens the
 * control socket and handles its events. A "hello" event opens the media socket on its own thread,
 * and when either socket closes both are torn down and the loop waits with ReconnectPolicy backoff
 * before trying again. All state is static and shared by that loop, the media threads, a heartbeat
 * scheduler, network callbacks and the main thread. Each thread captures the epoch at its start
 * and stops acting once disconnect or a new connect has moved it.
 */
package com.elritec.remote;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.security.cert.CertificateException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class Hub {
static final Handler main = new Handler(Looper.getMainLooper());
// Incremented on every connect/disconnect; stale threads and callbacks compare against it.
private static final AtomicInteger epoch = new AtomicInteger();
/**
 * waitRetry sleeps on this monitor and retryNow wakes it, so a network change or a repeated
 * connect cuts the backoff short.
 */
private static final Object retrySignal = new Object();
/**
 * A single worker sends control messages in submission order; when 128 are already pending,
 * AbortPolicy makes execute throw, and send handles that by closing the target socket.
 */
private static final ThreadPoolExecutor controls = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128), new ThreadPoolExecutor.AbortPolicy());
/**
 * Phone video waiting to be written by the KosmoVideoSend thread; set only when media opens, and
 * closed and cleared on every teardown.
 */
private static volatile VideoFrames outgoing;
/**
 * connecting stays true from connect until media opens, and is set again after a failed attempt of
 * the same epoch; phoneCanStream gates sendVideo and is set by the laptop's phone.ready.
 */
private static volatile boolean desired, connecting, phoneCanStream;
private static boolean networkRegistered;
private static volatile Network currentNetwork;
static Context context;
static volatile PinnedSocket socket, media;
static volatile boolean wantedDesktop, wantedControl, controlAllowed = false, desktopViewing = false, desktopControl = false;
/**
 * Records when one video send began, so heartbeat can detect a send that has blocked for more than
 * 1500 ms.
 */
private static final class WriteAttempt {
final PinnedSocket parent;
final int generation;
final long since;
WriteAttempt(PinnedSocket parent, int generation, long since) {
this.parent = parent; this.generation = generation; this.since = since;
}
}
private static volatile WriteAttempt writing;
static volatile Listener listener;
static volatile String status = "Not connected.";
static volatile String profile = "auto";
static volatile boolean autoAvailable;
static volatile long rtt;
interface Listener {
void status(String value);
void desktop(boolean viewing, boolean control);
void video(VideoPacket packet);
default void connection(boolean connected) {}
}
/**
 * Also true in the window between the control socket opening and the media socket opening.
 */
static boolean reconnecting() { return desired && !connected(); }
static void retryNow() { synchronized (retrySignal) { retrySignal.notifyAll(); } }
// Refusals and certificate failures will not succeed on retry.
private static boolean permanent(Throwable error) {
// Walks the cause chain, so a refusal wrapped in another exception still counts as permanent.
while (error != null) {
if (error instanceof PinnedSocket.Refused || error instanceof CertificateException) return true;
error = error.getCause();
}
return false;
}
/**
 * Closing both sockets makes the current attempt end and run its teardown; waking the backoff then
 * lets the next attempt start at once on the new network.
 */
private static void networkChanged() {
PinnedSocket closing = socket, closingMedia = media;
if (closing != null) closing.close();
if (closingMedia != null) closingMedia.close();
retryNow();
}
private static synchronized void watchNetwork() {
if (networkRegistered || context == null) return;
try {
ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
currentNetwork = manager.getActiveNetwork();
// A different network replacing the recorded one drops the old sockets, while the first or same
// network only wakes the backoff; onLost reacts only to the recorded network.
manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
@Override public void onAvailable(Network network) {
Network previous = currentNetwork;
currentNetwork = network;
if (previous != null && !previous.equals(network)) networkChanged();
else retryNow();
}
@Override public void onLost(Network network) {
if (network.equals(currentNetwork)) {
currentNetwork = null;
networkChanged();
}
}
});
networkRegistered = true;
} catch (Exception ignored) { }
}
private static void waitRetry(int generation, long delay) throws InterruptedException {
synchronized (retrySignal) {
// disconnect sets desired to false before calling retryNow, so checking under the same monitor
// avoids starting a wait after the wakeup has already happened.
if (desired && epoch.get() == generation) retrySignal.wait(delay);
}
}
/**
 * The value is stored at once for later readers, and the listener is read on the main thread when
 * the post runs, not when it is queued.
 */
static void notifyStatus(String value) { status = value; main.post(() -> { if (listener != null) listener.status(value); }); }
static boolean connected() { return socket != null && socket.open && media != null && media.open; }
/**
 * Shares the Hub.class lock with socket publication and teardown. The context is stored and the
 * network watch registered before the early returns, and a running loop, marked by desired or
 * connecting, is only woken rather than duplicated.
 */
static synchronized void connect(Context appContext, JSONObject config) {
if (HelpRuntime.active()) { notifyStatus("End temporary phone help before connecting to your laptop."); return; }
context = appContext.getApplicationContext();
watchNetwork();
if (connected()) return;
if (desired || connecting) { retryNow(); return; }
// Example: if disconnect moved the epoch from 3 to 4, this call makes it 5 and the thread captures
// 5, so any older thread comparing against 3 stops.
int generation = epoch.incrementAndGet();
desired = true;
connecting = true;
new Thread(() -> {
ReconnectPolicy policy = new ReconnectPolicy();
while (desired && epoch.get() == generation) {
PinnedSocket candidate = null;
ScheduledExecutorService heartbeatScheduler = null;
try {
long now = SystemClock.elapsedRealtime();
if (policy.expired(now)) {
notifyStatus("Reconnection paused after 5 minutes. Check the laptop and connection route, then tap Connect to retry.");
desired = false;
break;
}
// attempts() is 0 only before the first failure; after two failures the status reads "attempt 3".
notifyStatus(policy.attempts() == 0 ? "Connecting to your laptop…" : "Connection interrupted. Reconnecting · attempt " + (policy.attempts() + 1) + "…");
candidate = new PinnedSocket(config, "/ws/" + config.getString("deviceId") + "?v=2");
synchronized (Hub.class) {
// Opening the socket may take time, so this re-checks under the lock before publishing it.
// Returning here still runs the finally block, but the final cleanup after the loop is skipped.
if (epoch.get() != generation || !desired) { candidate.close(); return; }
socket = candidate;
rtt = 0;
}
// Starting at the current time gives a new socket a full expiry window before its first pong.
AtomicLong lastPong = new AtomicLong(SystemClock.elapsedRealtime());
PinnedSocket control = candidate;
heartbeatScheduler = Executors.newSingleThreadScheduledExecutor();
// One scheduler per attempt, first tick after 1 s and then every 2 s; the finally block shuts it
// down.
heartbeatScheduler.scheduleAtFixedRate(() -> heartbeat(control, generation, lastPong), 1, 2, TimeUnit.SECONDS);
candidate.loop(new PinnedSocket.Listener() {
@Override public void text(String value) {
// Drops events that arrive from a replaced socket or from an older epoch.
if (epoch.get() != generation || socket != control) return;
try {
JSONObject event = new JSONObject(value);
String type = event.optString("type");
if (type.equals("hello")) {
// A peer below protocol 2 stops retrying entirely rather than reconnecting.
if (event.optInt("protocol") < 2) { desired = false; notifyStatus("Update the Windows app to the new video build."); control.close(); return; }
if (!event.optBoolean("desktopAllowed")) { wantedDesktop = false; wantedControl = false; }
autoAvailable = event.optBoolean("autoQuality");
if (profile.equals("auto") && !autoAvailable) { profile = "smooth"; notifyStatus("Update Windows for Auto quality. Using Smooth for this connection."); }
// A hello without a session makes getString throw; the outer catch ignores it, so no media socket
// is opened.
String mediaToken = event.getString("session");
// The token goes into the media URL, so it must be exactly 64 lowercase hex characters; anything
// else closes the control socket.
if (!mediaToken.matches("[a-f0-9]{64}")) { control.close(); return; }
openMedia(config, control, mediaToken, generation, policy);
}
else if (type.equals("session.ended")) { desired = false; wantedDesktop = false; wantedControl = false; controlAllowed = false; desktopViewing = false; desktopControl = false; controls.getQueue().clear(); notifyStatus("Session ended by the laptop. Tap Connect to start another connection."); control.close(); }
else if (type.equals("desktop.started")) { desktopViewing = true; desktopControl = event.optBoolean("control"); main.post(() -> { if (epoch.get() == generation && socket == control && control.open && desktopViewing && listener != null) listener.desktop(true, desktopControl); }); }
else if (type.equals("desktop.availability") && !event.optBoolean("allowed")) { wantedDesktop = false; wantedControl = false; desktopViewing = false; desktopControl = false; main.post(() -> { if (epoch.get() == generation && socket == control && listener != null) listener.desktop(false, false); }); notifyStatus("Laptop sharing is off."); }
else if (type.equals("media.ready")) { phoneStatus(); if (wantedDesktop && !ScreenService.running) requestDesktop(wantedControl); }
else if (type.equals("phone.ready")) { phoneCanStream = true; ScreenService.requestKeyframe(); }
else if (type.equals("pong")) { long sent = event.optLong("time"), received = SystemClock.elapsedRealtime(); if (sent > 0 && sent <= received && received - sent <= 10000) { rtt = received - sent; lastPong.set(received); } }
else if (type.equals("video.resync")) ScreenService.requestKeyframe();
else if (type.equals("video.profile")) ScreenService.changeProfile(event.optString("profile", "auto"));
else if (type.equals("video.feedback")) {
// An rtt of 0 means the laptop had none, and the locally measured rtt is used instead.
long observedRtt = event.optLong("rtt", 0);
int frames = event.optInt("frames", -1), drops = event.optInt("drops", -1);
// Any value out of range discards the whole report. Example: rtt 12000 is dropped, while rtt 0
// with 30 frames and 2 drops passes on the local rtt.
if (observedRtt >= 0 && observedRtt <= 10000 && frames >= 0 && frames <= 1000 && drops >= 0 && drops <= 1000)
ScreenService.feedback(observedRtt > 0 ? observedRtt : rtt, frames, drops, event.optBoolean("stalled"));
}
else if (type.equals("video.info")) notifyStatus((event.optString("mode").equals("auto") ? "Auto · " : "") + "H.264 · " + event.optInt("width") + " × " + event.optInt("height") + " · " + event.optInt("targetFps") + " fps target · " + event.optString("encoder") + (event.optBoolean("adaptive") ? " · adapting to network" : ""));
else if (type.equals("error")) {
// Cancels the pending desktop wish, so media.ready will not repeat a refused request.
if (event.optString("code").startsWith("desktop.")) { wantedDesktop = false; wantedControl = false; }
notifyStatus(event.optString("message", "Request refused."));
}
else if (type.startsWith("phone.")) main.post(() -> { if (epoch.get() == generation && socket == control && control.open) PhoneInput.command(event); });
} catch (Exception ignored) { }
}
// The control socket carries text only; any binary frame ends the connection.
@Override public void binary(byte[] value) { control.close(); }
@Override public void closed(String reason) { }
});
}
catch (Exception error) {
// Only the current loop reports errors; a permanent one also stops retries.
if (desired && epoch.get() == generation) {
String message = permanent(error) ? (error instanceof PinnedSocket.Refused ? error.getMessage() : "Laptop identity verification failed. Create a fresh QR on your own laptop; identity verification stays enabled.") : "Cannot reach laptop. Reconnecting with your saved pairing…";
if (permanent(error)) desired = false;
notifyStatus(message);
}
} finally {
if (heartbeatScheduler != null) heartbeatScheduler.shutdownNow();
// Teardown runs only if this candidate is still published, since disconnect may have cleared it
// already; connecting is set again so connect wakes this loop instead of starting another.
synchronized (Hub.class) { if (socket == candidate) { socket = null; PinnedSocket closingMedia = media; media = null; if (closingMedia != null) closingMedia.close(); VideoFrames closingOutgoing = outgoing; outgoing = null; if (closingOutgoing != null) closingOutgoing.close(); phoneCanStream = false; desktopViewing = false; desktopControl = false; controlAllowed = false; if (writing != null && writing.parent == candidate) writing = null; controls.getQueue().clear(); if (epoch.get() == generation) connecting = true; } }
if (candidate != null) candidate.close();
// Phone input is released on every drop, but only for the current epoch.
main.post(() -> { if (epoch.get() == generation) { PhoneInput.release(); if (listener != null) listener.connection(false); } });
}
if (!desired || epoch.get() != generation) break;
// policy.failed both records the failure and returns the backoff delay.
long wait = policy.failed(SystemClock.elapsedRealtime());
try { waitRetry(generation, wait); }
catch (InterruptedException interrupted) { break; }
}
synchronized (Hub.class) {
// After a disconnect or a newer connect, the epoch has moved and that caller owns the state, so
// this cleanup is skipped.
if (epoch.get() == generation) {
desired = false;
connecting = false;
controlAllowed = false;
wantedDesktop = false;
wantedControl = false;
main.post(() -> {
if (epoch.get() != generation) return;
// Stops phone screen sharing so it does not outlive the connection.
context.stopService(new Intent(context, ScreenService.class));
if (listener != null) listener.desktop(false, false);
});
}
}
}, "KosmoConnection").start();
}
/**
 * Runs on its own thread: opens the media socket tied to the control socket, publishes it and
 * resets the backoff, starts a sender for phone video, then receives desktop video until the
 * socket closes.
 */
private static void openMedia(JSONObject config, PinnedSocket control, String mediaToken, int generation, ReconnectPolicy policy) {
new Thread(() -> {
PinnedSocket created = null;
try {
created = new PinnedSocket(config, "/media/" + config.getString("deviceId") + "?session=" + mediaToken, control);
VideoFrames queue = new VideoFrames(ScreenService::congestion);
synchronized (Hub.class) {
// Same publication check as the control socket; media is never published for a control socket that
// has been replaced.
if (epoch.get() != generation || socket != control || !desired) { created.close(); return; }
media = created;
outgoing = queue;
connecting = false;
policy.connected();
}
PinnedSocket stream = created;
main.post(() -> { if (epoch.get() == generation && socket == control && listener != null) listener.connection(true); });
notifyStatus("Connected to " + config.optString("laptopName", "laptop") + " · H.264.");
new Thread(() -> {
try {
while (stream.open) {
VideoPacket packet = queue.take();
// A null from take means the queue was closed during teardown.
if (packet == null) break;
WriteAttempt attempt = beginWrite(control, stream, generation);
// beginWrite returns null once this stream is no longer current, which ends the sender.
if (attempt == null) break;
// finishWrite runs even when send throws, so a failed write is not later mistaken for a stalled
// one.
try { stream.send(2, packet.bytes()); }
finally { finishWrite(attempt); }
}
} catch (Exception ignored) { stream.close(); control.close(); }
}, "KosmoVideoSend").start();
stream.loop(new PinnedSocket.Listener() {
@Override public void text(String value) { }
@Override public void binary(byte[] bytes) {
VideoPacket packet = VideoPacket.parse(bytes);
// A malformed packet closes media, and the finally block then closes control too.
if (packet == null) { stream.close(); return; }
Listener current = listener;
// Video is delivered only while the desktop view is active and this stream is still the current
// one.
if (epoch.get() == generation && socket == control && media == stream && desktopViewing && current != null) current.video(packet);
}
// Closing either socket always leads to closing both.
@Override public void closed(String reason) { control.close(); }
});
}
catch (Exception ignored) { }
// The control connection is torn down together with its media connection.
finally { if (created != null) created.close(); control.close(); }
}, "KosmoVideoConnection").start();
}
// Closes both sockets when pongs stop arriving or a video write hangs; otherwise sends a ping.
private static void heartbeat(PinnedSocket control, int generation, AtomicLong lastPong) {
long now = SystemClock.elapsedRealtime();
boolean stale, writeStalled;
PinnedSocket streamToClose = null;
synchronized (Hub.class) {
if (epoch.get() != generation || socket != control || !desired) return;
WriteAttempt current = writing;
// The expiry rule belongs to ReconnectPolicy; lastPong moves only on valid pongs.
stale = ReconnectPolicy.heartbeatExpired(now, lastPong.get());
// Example: a write that began at 10000 ms is stalled at a tick at 11600 ms, because 1600 exceeds
// 1500.
writeStalled = current != null && current.parent == control && current.generation == generation && now - current.since > 1500;
if (stale || writeStalled) streamToClose = media;
if (writeStalled) ScreenService.congestion();
}
if (stale || writeStalled) {
// The sockets are closed outside the lock; the connection loop then runs teardown and schedules a
// reconnect.
control.close();
if (streamToClose != null) streamToClose.close();
return;
}
// The laptop echoes this time in its pong, which is how rtt is measured.
try { send(control, message("ping").put("time", now)); } catch (Exception ignored) { }
}
private static synchronized WriteAttempt beginWrite(PinnedSocket control, PinnedSocket stream, int generation) {
// Refuses to start a write once anything about the connection has changed, which stops the sender
// thread.
if (epoch.get() != generation || socket != control || media != stream || !desired) return null;
WriteAttempt attempt = new WriteAttempt(control, generation, SystemClock.elapsedRealtime());
writing = attempt;
return attempt;
}
/**
 * The identity check stops an older attempt from clearing a newer one.
 */
private static synchronized void finishWrite(WriteAttempt attempt) { if (writing == attempt) writing = null; }
static void send(JSONObject value) { send(socket, value); }
private static void send(PinnedSocket target, JSONObject value) {
// Messages go only to the currently published socket; the check is repeated when the task runs,
// since the socket may change while the task is queued.
if (target == null || socket != target) return;
try {
byte[] payload = value.toString().getBytes("UTF-8");
controls.execute(() -> {
try { if (socket == target && target.open) target.send(1, payload); }
catch (Exception ignored) { target.close(); }
});
} catch (Exception ignored) { target.close(); }
}
/**
 * Values are clamped to the same ranges the receive side accepts.
 */
static void videoFeedback(int frames, int drops, boolean stalled) {
if (!desktopViewing) return;
try {
JSONObject value = message("video.feedback");
value.put("rtt", Math.max(0L, Math.min(10000L, rtt)));
value.put("frames", Math.max(0, Math.min(1000, frames)));
value.put("drops", Math.max(0, Math.min(1000, drops)));
value.put("stalled", stalled);
send(value);
} catch (Exception ignored) { }
}
static void sendVideo(VideoPacket packet) {
VideoFrames target = outgoing;
// Packets are silently dropped until phone.ready arrives and both sockets are open.
if (phoneCanStream && target != null && connected()) target.offer(packet);
}
static JSONObject message(String type) { JSONObject value = new JSONObject(); try { value.put("type", type); } catch (Exception ignored) { } return value; }
/**
 * Control is advertised only when it is allowed, PhoneInput exists and sharing is running.
 */
static void phoneStatus() { try { if (!ScreenService.running) phoneCanStream = false; JSONObject value = message("phone.status"); value.put("sharing", ScreenService.running); value.put("autoQuality", true); value.put("appVersion", "0.3.7"); value.put("control", controlAllowed && PhoneInput.instance != null && ScreenService.running); send(value); } catch (Exception ignored) { } }
/**
 * The wish is recorded so that media.ready can repeat the request after a reconnect.
 */
static void requestDesktop(boolean control) { wantedDesktop = true; wantedControl = control; try { JSONObject value = message("desktop.start"); value.put("control", control); value.put("profile", profile); send(value); } catch (Exception ignored) { } }
static void endDesktop() { wantedDesktop = false; wantedControl = false; desktopViewing = false; desktopControl = false; send(message("desktop.stop")); }
/**
 * desired is cleared before the backoff is woken so the retry loop exits; the epoch increment then
 * invalidates every thread and callback before the sockets are closed and cleared.
 */
static synchronized void disconnect() { desired = false; retryNow(); epoch.incrementAndGet(); connecting = false; phoneCanStream = false; writing = null; wantedDesktop = false; wantedControl = false; controlAllowed = false; desktopViewing = false; desktopControl = false; PinnedSocket closing = socket, closingMedia = media; socket = null; media = null; if (closing != null) closing.close(); if (closingMedia != null) closingMedia.close(); VideoFrames closingOutgoing = outgoing; outgoing = null; if (closingOutgoing != null) closingOutgoing.close(); controls.getQueue().clear(); main.post(PhoneInput::release); notifyStatus("Disconnected. Saved pairing is kept."); }
}
