/*
 * Runs the phone's screen capture as a foreground service. A MediaProjection feeds a virtual
 * display that draws into an H.264 encoder's input surface, and each encoded frame goes either to
 * the help session or to Hub for the paired laptop. All encoder work runs on one HandlerThread.
 * The static entry points reach the live service through instance and post onto that thread, so
 * codec, level and the size fields change only there. configure() rebuilds the encoder when the
 * profile, captured size or quality level changes, while the virtual display is created once and
 * then resized and given the new surface. In help mode it can also capture playback audio,
 * rechecking the session owner before each packet.
 */
package com.elritec.remote;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

public final class ScreenService extends Service {
    /**
     * Read by other classes and by callbacks on other threads; set once the projection, thread and
     * display metrics are ready and cleared first in onDestroy, so later callbacks drop their
     * work.
     */
    static volatile boolean running;
    /**
     * The live service that the static methods post to; onDestroy clears it only if it still
     * points to that service.
     */
    private static volatile ScreenService instance;

    private MediaProjection projection;
    private VirtualDisplay display;
    private MediaCodec codec;
    private HandlerThread thread;
    private Handler handler;
    private Surface surface;

    /**
     * Size of the captured content in pixels, taken from the real display metrics at start and
     * later from onCapturedContentResize; width and height below hold the scaled, aligned encoder
     * size that configure picks.
     */
    private int actualWidth;
    private int actualHeight;
    private int density;
    private int width;
    private int height;
    private int bitrate;
    private int fps;
    /**
     * Manual congestion step from 0 to 4, used while automatic is null: congestion() raises it, 25
     * s without congestion lowers it by one, and changeProfile resets it.
     */
    private int level;
    /**
     * Frame number for VideoPacket, restarted at 0 each time configure builds a new encoder.
     */
    private int sequence;
    /**
     * Both hold elapsedRealtime milliseconds: the last congestion report and the last manual level
     * change.
     */
    private long lastCongestion;
    private long lastChange;
    private AutoVideoQuality automatic;
    /**
     * SPS/PPS bytes prepended to keyframes; emptied on every reconfigure so a new encoder never
     * reuses the old one's configuration.
     */
    private byte[] headers = new byte[0];
    private boolean helpMode;
    private HelpHost helpOwner;
    private boolean shareAudio;
    private PlaybackAudioCapture audioCapture;

    /**
     * Returning null makes the service start-only, so all control comes through onStartCommand
     * intents and the static methods.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    static void requestKeyframe() {
        // Asks the running encoder for an immediate sync frame and does nothing when no service or
        // encoder thread exists.
        ScreenService active = instance;
        // The codec is owned by the encoder thread, so the request runs there.
        if (active != null && active.handler != null) active.handler.post(() -> {
            try {
                if (active.codec == null) return; // encoder already gone
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                active.codec.setParameters(params);
            } catch (Exception ignored) {}
        });
    }

    static void changeProfile(String selected) {
        // Accepts only the four exact profile names and silently ignores anything else, including
        // other letter case; selected must not be null.
        if (!selected.equals("auto") && !selected.equals("smooth") && !selected.equals("detail")
                && !selected.equals("cellular")) return;
        Hub.profile = selected;
        // Saved under the "quality" key even when nothing is sharing.
        if (Hub.context != null) Hub.context.getSharedPreferences("options", MODE_PRIVATE)
                .edit().putString("quality", selected).apply();
        ScreenService active = instance;
        if (active == null || active.handler == null) return;
        active.handler.post(() -> {
            // A profile change clears the manual level and, for "auto", starts a fresh
            // AutoVideoQuality whose second argument is 4 when the long edge is at most 1920 and 5
            // otherwise, so a 1080 × 2400 screen gets 5.
            active.level = 0;
            active.automatic = selected.equals("auto") ? new AutoVideoQuality(SystemClock.elapsedRealtime(),
                    Math.max(active.actualWidth, active.actualHeight) <= 1920 ? 4 : 5) : null;
            active.configure();
        });
    }

    // Steps the quality level down at most once every 2.5 s: first by
    // lowering the bitrate in place, from level 2 on by reconfiguring.
    static void congestion() {
        ScreenService active = instance;
        if (active == null || active.handler == null) return;
        active.handler.post(() -> {
            long now = SystemClock.elapsedRealtime();
            // Recorded before any early return, so the 25 s step-up timer in the output callback
            // counts from the latest report even when the level stays the same.
            active.lastCongestion = now;
            // In auto mode AutoVideoQuality decides, and configure runs only when it reports a
            // change; the manual level is left untouched.
            if (active.automatic != null) {
                if (active.automatic.congestion(now)) active.configure();
                return;
            }
            if (now - active.lastChange < 2500 || active.codec == null) return;
            active.lastChange = now;
            active.level = Math.min(4, active.level + 1);
            try {
                // Two thirds of the current bitrate, never below 750 kbit/s: 12,000,000 becomes
                // 8,000,000, while 1,000,000 gives 666,666 and is raised to 750,000.
                int requested = Math.max(750_000, active.bitrate * 2 / 3);
                // When this branch reconfigures, requested is unused and bitrate becomes whatever
                // configure picks under the level caps.
                if (active.level >= 2 && Math.max(active.width, active.height) > 1280) {
                    // A full reconfigure also lowers the resolution.
                    active.configure(); return;
                }
                // Otherwise the running encoder takes the lower bitrate and a keyframe without
                // being rebuilt.
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, requested);
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                active.codec.setParameters(params);
                active.bitrate = requested;
            } catch (Exception ignored) {}
        });
    }

    /**
     * Passes receiver statistics to AutoVideoQuality on the encoder thread and rebuilds the
     * encoder when it reports a change; outside auto mode nothing happens.
     */
    static void feedback(long rtt, int frames, int drops, boolean stalled) {
        ScreenService active = instance;
        if (active == null || active.handler == null) return;
        active.handler.post(() -> {
            if (active.automatic != null && active.automatic.feedback(
                    SystemClock.elapsedRealtime(), rtt, frames, drops, stalled)) active.configure();
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like the stop action, and the help session ends only if it
        // still belongs to the host this service recorded.
        if (intent == null || "stop".equals(intent.getAction())) {
            stopAudio();
            if (helpMode && HelpRuntime.host == helpOwner) HelpRuntime.end();
            stopSelf(); return START_NOT_STICKY;
        }
        // A second start while sharing is ignored, so only one projection and encoder exist at a
        // time.
        if (running) return START_NOT_STICKY;
        helpMode = intent.getBooleanExtra("help", false);
        helpOwner = helpMode ? HelpRuntime.host : null;
        // Audio is shared only in help mode, when requested and allowed by the host.
        shareAudio = helpMode
                && intent.getBooleanExtra("helpAudio", false)
                && helpOwner != null && helpOwner.audioAllowed();
        // Help mode needs an active host and a matching request id, and normal mode needs a Hub
        // connection; either failure stops the service before any notification or projection
        // exists, and drops helpOwner so onDestroy leaves the current host's session alone.
        if (helpMode ? (!HelpRuntime.hostActive()
                || !Objects.equals(intent.getStringExtra("helpRequest"), HelpRuntime.request))
                : !Hub.connected()) { helpOwner = null; stopSelf(); return START_NOT_STICKY; }
        try {
            NotificationManager notifications = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            notifications.createNotificationChannel(new NotificationChannel(
                    "sharing", "Screen sharing", NotificationManager.IMPORTANCE_LOW));
            // Request codes 2 and 3 and notification id 1 are reused by helpNotification, so its
            // notification replaces this one.
            PendingIntent stop = PendingIntent.getService(this, 2,
                    new Intent(this, ScreenService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE |
                    PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent open = PendingIntent.getActivity(this, 3,
                    new Intent(this, helpMode ? HelpActivity.class : MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this, "sharing")
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("Kosmo Remote is sharing your screen")
                    .setContentText(helpMode ? HelpRuntime.status
                            : "Encrypted H.264 to your paired laptop")
                    .setContentIntent(open)
                    .addAction(new Notification.Action.Builder(null, "Stop sharing", stop).build())
                    .setOngoing(true).build();
            // The service enters the foreground, typed as media projection from API 29, before the
            // projection token is used.
            if (Build.VERSION.SDK_INT >= 29) startForeground(1, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            else startForeground(1, notification);

            // result and permission carry the outcome of the user's capture approval; a missing
            // token or a null projection lands in the catch, which reports the message and stops.
            Intent permission = intent.getParcelableExtra("permission");
            if (permission == null) throw new Exception("Approve screen sharing first.");
            MediaProjectionManager manager = (MediaProjectionManager)
                    getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(
                    intent.getIntExtra("result", 0), permission);
            if (projection == null) throw new Exception("Screen sharing was not approved.");
            // The encoder thread exists before the projection callback can post to it.
            thread = new HandlerThread("KosmoVideoEncoder"); thread.start();
            handler = new Handler(thread.getLooper());
            // Callbacks arrive on the main looper, and resize work moves onto the encoder thread
            // so it never runs alongside configure.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override public void onCapturedContentResize(int sourceWidth, int sourceHeight) {
                    // Ignored before start completes and for zero or negative sizes.
                    if (!running || sourceWidth <= 0 || sourceHeight <= 0) return;
                    handler.post(() -> {
                        // Only a real change in captured size rebuilds the encoder.
                        if (sourceWidth != actualWidth || sourceHeight != actualHeight) {
                            actualWidth = sourceWidth;
                            actualHeight = sourceHeight;
                            configure();
                        }
                    });
                }
                // Runs when the projection ends and stops audio and the service the same way the
                // stop action does.
                @Override public void onStop() {
                    stopAudio();
                    // Projection teardown also ends this service's help session.
                    if (helpMode && HelpRuntime.host == helpOwner)
                        HelpRuntime.end();
                    stopSelf();
                }
            }, Hub.main);

            // Real metrics include the system bars, so the starting capture size covers the full
            // screen.
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay().getRealMetrics(metrics);
            actualWidth = metrics.widthPixels; actualHeight = metrics.heightPixels;
            // instance and running are set before the first configure is posted, because configure
            // returns at once while running is false.
            density = metrics.densityDpi; instance = this; running = true;
            automatic = Hub.profile.equals("auto") ? new AutoVideoQuality(
                    SystemClock.elapsedRealtime(),
                    Math.max(actualWidth, actualHeight) <= 1920 ? 4 : 5) : null;
            // Both timers start now, so the first manual step-down waits 2.5 s and the first
            // step-up 25 s.
            lastChange = SystemClock.elapsedRealtime();
            lastCongestion = lastChange;
            Hub.phoneStatus();
            // The first encoder is built on the encoder thread, and audio starts only after it, so
            // a failing audio start never delays video.
            handler.post(() -> { configure(); startAudio(); });
        } catch (Exception error) {
            // Any setup failure, including the two approval messages above, is shown through Hub
            // and the service stops.
            Hub.notifyStatus("Could not share phone: " + error.getMessage());
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts best-effort playback audio capture for a help session.  Video
     * continues whether or not capture succeeds, and each packet is checked
     * again against the current service, projection and owner.
     */
    private synchronized void startAudio() {
        // Every guard must hold: audio requested, no capture yet, still the live service with a
        // projection, the same help owner allowing audio, API 29 or later and RECORD_AUDIO
        // granted; otherwise it returns without reporting anything.
        if (!shareAudio || audioCapture != null || !running
                || instance != this || projection == null
                || HelpRuntime.host != helpOwner
                || !helpOwner.audioAllowed()
                || Build.VERSION.SDK_INT < 29
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) return;

        // The projection at start time is kept so packets from a capture tied to an older
        // projection are dropped.
        MediaProjection activeProjection = projection;
        try {
            PlaybackAudioCapture capture = PlaybackAudioCapture.start(this,
                    activeProjection, new PlaybackAudioCapture.Sink() {
                        @Override public void packet(AudioPacket packet) {
                            if (running && instance == ScreenService.this
                                    && projection == activeProjection
                                    && HelpRuntime.host == helpOwner
                                    && helpOwner.audioAllowed())
                                HelpRuntime.audio(helpOwner, packet);
                        }

                        // Status messages are discarded.
                        @Override public void status(String message) {}

                        // A failure the capture reports later is handled like a failure to start:
                        // the owner is told and video goes on.
                        @Override public void unavailable(String reason) {
                            HelpRuntime.audioUnavailable(helpOwner);
                            HelpDiagnostics.record(
                                    "Media playback audio unavailable; video continues");
                        }
                    });
            // Both audio methods are synchronized, so stopAudio runs either before this call,
            // leaving shareAudio false so it returns early, or after it, finding and closing this
            // capture.
            audioCapture = capture;
        } catch (Exception error) {
            HelpRuntime.audioUnavailable(helpOwner);
            HelpDiagnostics.record("Media playback audio unavailable; video continues");
        }
    }

    private synchronized void stopAudio() {
        // Clearing shareAudio stops a later startAudio from restarting capture, and the field is
        // nulled before close so repeated calls close it once.
        shareAudio = false;
        PlaybackAudioCapture previous = audioCapture;
        audioCapture = null;
        if (previous != null) previous.close();
    }

    private synchronized void configure() {
        // Rebuilds the encoder from the profile, the auto budget and the manual level; it runs
        // only on the encoder thread, and any failure stops the service. It holds the service's
        // lock, as startAudio does, so onDestroy's stopAudio waits for a rebuild already under way
        // instead of leaving it to build an encoder for a stopped share.
        if (!running || projection == null) return;
        try {
            // The old encoder goes first, and headers and sequence are reset so nothing from it
            // leaks into the new stream.
            releaseCodec(); headers = new byte[0]; sequence = 0;
            // detail starts at 3840 px, 30 fps, 28 Mbit/s; cellular at 1280 px, 30 fps, 3 Mbit/s;
            // smooth at 1920 px, 60 fps, 12 Mbit/s; any other name at 1920 px, 30 fps, 12 Mbit/s,
            // which the auto budget then replaces as long edge, fps and bitrate.
            int longEdge = Hub.profile.equals("detail") ? 3840 :
                    (Hub.profile.equals("cellular") ? 1280 : 1920);
            int targetFps = Hub.profile.equals("smooth") ? 60 : 30;
            int targetBitrate = Hub.profile.equals("detail") ? 28_000_000 :
                    (Hub.profile.equals("cellular") ? 3_000_000 : 12_000_000);
            if (automatic != null) {
                int[] budget = automatic.profile();
                longEdge = budget[0]; targetFps = budget[1]; targetBitrate = budget[2];
            }
            // Levels only lower values: level 2 caps at 1280 px and 3 Mbit/s with 30 fps, level 3
            // at 960 px and 1.5 Mbit/s with 24 fps, level 4 at 854 px and 900 kbit/s with 20 fps,
            // so smooth at level 3 becomes 960 px, 1.5 Mbit/s, 24 fps.
            if (level >= 2) { longEdge = Math.min(longEdge, 1280);
                targetBitrate = Math.min(targetBitrate, 3_000_000); targetFps = 30; }
            if (level >= 3) { longEdge = Math.min(longEdge, 960);
                targetBitrate = Math.min(targetBitrate, 1_500_000); targetFps = 24; }
            if (level >= 4) { longEdge = Math.min(longEdge, 854);
                targetBitrate = Math.min(targetBitrate, 900_000); targetFps = 20; }
            // Level 1 keeps size and rate and takes two thirds of the bitrate, the same cut
            // congestion makes in place: 12 Mbit/s becomes 8 Mbit/s.
            if (level == 1) targetBitrate = targetBitrate * 2 / 3;
            // Fallback long edges from the target down; a 1280 target gives 1280, 1280, 1280, 960,
            // so one size can be tried several times.
            int[] edges = { longEdge, Math.min(longEdge, 1920),
                    Math.min(longEdge, 1280), Math.min(longEdge, 960) };

            // Hardware encoders are tried first, then any encoder, from the
            // largest size and frame rate down.
            MediaCodecInfo best = null; MediaFormat bestFormat = null;
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            // The first supported combination wins, so a hardware encoder at 960 px beats a
            // software one at full size, and frame rate falls before size: the target, then at
            // most 30, then 24 fps at each edge.
            codecSearch:
            for (boolean requireHardware : new boolean[] { true, false })
                for (int edge : edges)
                    for (int fps : new int[] { targetFps, Math.min(targetFps, 30), 24 })
                        for (MediaCodecInfo candidate : list.getCodecInfos()) {
                            if (!candidate.isEncoder()) continue;
                            // Before API 29 there is no hardware flag, so encoder names containing
                            // "google" count as software.
                            boolean hardware = Build.VERSION.SDK_INT >= 29
                                    ? candidate.isHardwareAccelerated()
                                    : !candidate.getName().toLowerCase().contains("google");
                            if (requireHardware && !hardware) continue;
                            try {
                                MediaCodecInfo.CodecCapabilities capability =
                                        candidate.getCapabilitiesForType(
                                                MediaFormat.MIMETYPE_VIDEO_AVC);
                                MediaCodecInfo.VideoCapabilities video =
                                        capability.getVideoCapabilities();
                                // Scale never enlarges: a 1080 × 2400 screen at edge 1920 gives
                                // 0.8 and so 864 × 1920, then each side is rounded down to the
                                // encoder's alignment and kept at least 64.
                                double scale = Math.min(1.0, (double) edge
                                        / Math.max(actualWidth, actualHeight));
                                int alignW = video.getWidthAlignment();
                                int alignH = video.getHeightAlignment();
                                int newWidth = Math.max(64, (int) (actualWidth * scale)
                                        / alignW * alignW);
                                int newHeight = Math.max(64, (int) (actualHeight * scale)
                                        / alignH * alignH);
                                // An encoder rejecting this size and rate is skipped; one without
                                // AVC support throws, and the catch skips it too.
                                if (!video.areSizeAndRateSupported(newWidth, newHeight, fps))
                                    continue;
                                MediaFormat format = MediaFormat.createVideoFormat(
                                        MediaFormat.MIMETYPE_VIDEO_AVC, newWidth, newHeight);
                                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                                format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                                // Capped at the encoder's upper bitrate and read back into the
                                // bitrate field once chosen, so the field holds what was
                                // requested.
                                format.setInteger(MediaFormat.KEY_BIT_RATE, Math.min(
                                        targetBitrate, video.getBitrateRange().getUpper()));
                                // Requests a keyframe every half second; requestKeyframe can force
                                // extra ones.
                                format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, 0.5f);
                                format.setInteger(MediaFormat.KEY_PRIORITY, 0);
                                if (Build.VERSION.SDK_INT >= 29) {
                                    // With no B-frames, output comes in display order, and the fps
                                    // cap limits the frames taken from the virtual display.
                                    format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
                                    format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, fps);
                                }
                                // VBR is set only when the encoder supports it; otherwise the
                                // encoder's default mode stays.
                                if (capability.getEncoderCapabilities()
                                        .isBitrateModeSupported(MediaCodecInfo
                                                .EncoderCapabilities.BITRATE_MODE_VBR))
                                    format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                                            MediaCodecInfo.EncoderCapabilities
                                                    .BITRATE_MODE_VBR);
                                // High profile is requested whenever the encoder lists it at any
                                // level.
                                boolean high = false;
                                for (MediaCodecInfo.CodecProfileLevel profile :
                                        capability.profileLevels)
                                    if (profile.profile == MediaCodecInfo.CodecProfileLevel
                                            .AVCProfileHigh) high = true;
                                if (high) format.setInteger(MediaFormat.KEY_PROFILE,
                                        MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                                // The fields change only for the winning combination.
                                best = candidate; bestFormat = format;
                                width = newWidth; height = newHeight; this.fps = fps;
                                bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                                break codecSearch;
                            } catch (Exception ignored) {}
                        }
            // Reaching here means no encoder accepted even the smallest edge at 24 fps.
            if (best == null || bestFormat == null)
                throw new Exception("No compatible H.264 encoder. Try Cellular quality.");

            // codec is set before the callback is installed, so callbacks tell the current encoder
            // from a replaced one by identity.
            MediaCodec newCodec = MediaCodec.createByCodecName(best.getName());
            codec = newCodec;
            newCodec.setCallback(new MediaCodec.Callback() {
                @Override public void onInputBufferAvailable(
                        MediaCodec mediaCodec, int inputIndex) {}
                @Override public void onOutputFormatChanged(
                        MediaCodec mediaCodec, MediaFormat format) {
                    // A format change from a replaced encoder is ignored.
                    if (mediaCodec != codec) return;
                    try {
                        // Keep the csd-0/csd-1 codec configuration (SPS/PPS)
                        // so it can be prepended to keyframes.
                        ByteArrayOutputStream reconstructed = new ByteArrayOutputStream();
                        for (String key : new String[] { "csd-0", "csd-1" }) {
                            ByteBuffer buffer = format.containsKey(key)
                                    ? format.getByteBuffer(key) : null;
                            if (buffer == null) continue;
                            byte[] bytes = new byte[buffer.remaining()];
                            // duplicate() reads the bytes without moving the format buffer's own
                            // position.
                            buffer.duplicate().get(bytes);
                            reconstructed.write(bytes);
                        }
                        headers = reconstructed.toByteArray();
                    } catch (Exception ignored) {}
                }
                @Override public void onOutputBufferAvailable(
                        MediaCodec mediaCodec, int outputIndex, MediaCodec.BufferInfo info) {
                    try {
                        // Empty buffers and those above 2,000,000 bytes are dropped, though the
                        // finally still returns them to the encoder.
                        if (mediaCodec != codec || !running || info.size <= 0 ||
                                info.size > 2_000_000) return;
                        ByteBuffer source = mediaCodec.getOutputBuffer(outputIndex);
                        if (source == null) return;
                        source.position(info.offset); source.limit(info.offset + info.size);
                        byte[] encoded = new byte[info.size]; source.get(encoded);
                        // Configuration buffers become the new headers, replacing whatever
                        // onOutputFormatChanged stored, and are never sent on their own.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            headers = encoded; return;
                        }
                        boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        // Prepend the stored SPS/PPS to each keyframe.
                        if (key && headers.length > 0) {
                            // With 40 header bytes and a 50,000-byte keyframe, joined is 50,040
                            // bytes with the headers first.
                            byte[] joined = new byte[headers.length + encoded.length];
                            System.arraycopy(headers, 0, joined, 0, headers.length);
                            System.arraycopy(encoded, 0, joined, headers.length, encoded.length);
                            encoded = joined;
                        }
                        // The joined keyframe is checked against the limit again; a dropped frame
                        // uses no sequence number.
                        if (encoded.length <= 2_000_000) {
                            VideoPacket packet = new VideoPacket(
                                    ScreenService.this.width, ScreenService.this.height, sequence++,
                                    info.presentationTimeUs, key, encoded);
                            // Help mode hands the frame to the help owner recorded at start;
                            // otherwise it goes to Hub.
                            if (helpMode) HelpRuntime.frame(helpOwner, packet);
                            else Hub.sendVideo(packet);
                        }
                        // Without congestion for 25 s, step the quality level back up.
                        long now = SystemClock.elapsedRealtime();
                        if (automatic == null) {
                            // Both timers must exceed 25 s and lastChange is reset, so the level
                            // rises at most one step per 25 s; configure is posted because it
                            // releases the codec whose buffer the finally still returns.
                            if (level > 0 && now - lastCongestion > 25_000
                                    && now - lastChange > 25_000) { level--;
                                lastChange = now; handler.post(() -> configure()); }
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // Runs on every path, early returns included, so every output buffer goes
                        // back to the encoder.
                        try { mediaCodec.releaseOutputBuffer(outputIndex, false); }
                        catch (Exception ignored) {}
                    }
                }
                @Override public void onError(MediaCodec mediaCodec, MediaCodec.CodecException error) {
                    // Errors from a replaced encoder are ignored; an error from the current one
                    // stops the service from the main thread.
                    if (mediaCodec != codec) return;
                    Hub.notifyStatus("Phone video encoder stopped. Try Cellular quality and restart sharing.");
                    Hub.main.post(ScreenService.this::stopSelf);
                }
            }, handler);
            // configure, createInputSurface and start must come in this order, since the input
            // surface exists only after configure.
            newCodec.configure(bestFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = newCodec.createInputSurface(); newCodec.start();
            // The display is created once per projection; later rebuilds resize it and switch it
            // to the new surface within the same projection.
            if (display == null) {
                display = projection.createVirtualDisplay("KosmoRemote", width, height,
                        density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface,
                        null, handler);
            } else {
                display.resize(width, height, density); display.setSurface(surface);
            }
            Hub.notifyStatus((automatic != null ? "Auto · " : "") + "Phone H.264 · " + width +
                    " × " + height + " · " + fps + " fps target · " + best.getName() +
                    (level > 0 ? " · adapting to network" : ""));
            // The request is posted and runs after configure returns, so the new encoder soon
            // emits a keyframe.
            requestKeyframe();
        } catch (Exception error) {
            Hub.notifyStatus("Could not start phone video: " + error.getMessage());
            // stopSelf is posted to the main thread, and onDestroy then tears everything down.
            Hub.main.post(this::stopSelf);
        }
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Audio always stops; sharing ends only in help mode and only for this service's own
        // session.
        stopAudio();
        if (helpMode && HelpRuntime.host == helpOwner) {
            HelpRuntime.end(); stopSelf(); }
        super.onTaskRemoved(rootIntent);
    }

    static void helpNotification() {
        // Refreshes the ongoing help notification with the current status; outside help mode or
        // after stopping it does nothing.
        ScreenService active = instance;
        if (active == null || !active.helpMode || !running) return;
        // Stop audio once the owner has changed or audio is no longer authorised.
        if (HelpRuntime.host != active.helpOwner || active.helpOwner == null
                || !active.helpOwner.audioAuthorized()) active.stopAudio();
        try {
            // Same request codes and notification id 1 as onStartCommand, so this replaces the
            // foreground notification instead of adding one.
            PendingIntent stop = PendingIntent.getService(active, 2,
                    new Intent(active, ScreenService.class).setAction("stop"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent open = PendingIntent.getActivity(active, 3,
                    new Intent(active, HelpActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(active, "sharing")
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("Phone help — your screen is shared")
                    .setContentText(HelpRuntime.status).setContentIntent(open)
                    .addAction(new Notification.Action.Builder(null, "End session", stop).build())
                    .setOngoing(true).build();
            ((NotificationManager) active.getSystemService(NOTIFICATION_SERVICE))
                    .notify(1, notification);
        } catch (Exception ignored) {}
    }

    private void releaseCodec() {
        // The display detaches first so it stops drawing into the surface, codec is cleared before
        // stopping so late callbacks from it fail the identity check, and the surface is released
        // last.
        if (display != null) try { display.setSurface(null); } catch (Exception ignored) {}
        MediaCodec current = codec; codec = null;
        if (current != null) { try { current.stop(); } catch (Exception ignored) {}
            current.release(); }
        if (surface != null) { surface.release(); surface = null; }
    }

    @Override
    public void onDestroy() {
        // Cleared first so encoder and projection callbacks arriving during teardown do nothing.
        running = false;
        stopAudio();
        // Remote control is switched off and input released on every stop.
        Hub.controlAllowed = false;
        PhoneInput.release();
        if (helpMode && HelpRuntime.host == helpOwner) HelpRuntime.end();
        else Hub.phoneStatus();
        if (instance == this) instance = null;
        // projection is nulled before stop so a configure still queued returns early.
        MediaProjection activeProjection = projection; projection = null;
        if (activeProjection != null) activeProjection.stop();
        if (display != null) { display.release(); display = null; }
        // releaseCodec runs on the encoder thread, and quitSafely still lets messages already
        // queued, this one included, run before the thread ends.
        if (handler != null) { handler.post(this::releaseCodec); thread.quitSafely(); }
        stopForeground(STOP_FOREGROUND_REMOVE);
        Hub.notifyStatus("Phone sharing stopped.");
        super.onDestroy();
    }
}
