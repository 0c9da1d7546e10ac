/*
 * Runs ScreenService under Robolectric on a 1080×2400 screen (360×800 dp at xxhdpi) with
 * ScreenEncoderStandIn, which records every MediaFormat the service configures and every parameter
 * Bundle it sends. One test sends real frames over HelpHost and HelpClient into a RemoteView.
 * Another steps through quality profiles and congestion levels and reads the recorded formats and
 * bitrates. The last checks that each way of ending sharing clears only the session that started
 * it. HelpRuntime's static host and request link the hosts built here to the service.
 */
package com.elritec.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** ScreenService on a 1080 × 2400 phone: sharing with an approved helper, its quality rules, and how sharing ends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenEncoderStandIn.class, qualifiers = "w360dp-h800dp-xxhdpi")
public class ScreenServiceTest {
    final List<ServiceController<ScreenService>> services = new ArrayList<>();

    /**
     * Hub.profile is static, so it is reset to auto before each test.
     */
    @Before public void install() { AndroidKeyStoreStandIn.install(); ScreenEncoderStandIn.install(); VideoDisplayStandIn.install(); Hub.profile = "auto"; }

    @After public void stop() { for (ServiceController<ScreenService> service : services) service.destroy(); HelpRuntime.end(); ShadowLooper.idleMainLooper(); }

    /** A receiving phone's host that, as HelpRuntime's does, records the request and asks ScreenService for key frames. */
    static HelpHost host() throws Exception {
        // The host uses the same PhoneIdentity the helper later pins, so the direct link's pin
        // check passes.
        return new HelpHost(PhoneIdentity.load().hostContext(), new HelpHost.Listener() {
            // Storing the token lets share pass it to ScreenService.
            public void requested(String token, String name, String pin) { HelpRuntime.request = token; }
            public void changed(String state, boolean control) { }
            // Runs each task at once on the calling thread.
            public void dispatch(Runnable task) { task.run(); }
            public void input(JSONObject input) { }
            public void keyframe() { ScreenService.requestKeyframe(); }
            public void feedback(long rtt, int frames, int drops, boolean stalled) { }
            public void failed(Throwable error) { }
            public void ended() { }
        }, System::currentTimeMillis);
    }

    /** Starts sharing for HelpRuntime's current host with the intent HelpActivity sends after approval. */
    ScreenService share(CaptureConsentStandIn consent) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ScreenService.class).putExtra("help", true)
            .putExtra("helpRequest", HelpRuntime.request).putExtra("helpAudio", false).putExtra("result", Activity.RESULT_OK).putExtra("permission", consent.data);
        // Starts the service with flags 0 and start id 1, as a first start would.
        ServiceController<ScreenService> service = Robolectric.buildService(ScreenService.class, start).create().startCommand(0, 1);
        services.add(service); return service.get();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Has no timeout of its own; each test's timeout bounds it.
        while (!condition.getAsBoolean()) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
    }

    /** Waits until the encoder thread has run everything posted to it so far (a key frame request queues behind it). */
    static void settle() throws InterruptedException {
        // The encoder thread handles posted work in order, so once this key-frame request's Bundle
        // is recorded, everything posted earlier has finished.
        int count = ScreenEncoderStandIn.requests.size(); ScreenService.requestKeyframe();
        await(() -> ScreenEncoderStandIn.requests.size() > count);
    }

    static String size(MediaFormat format) {
        // For example, "576x1280@30 2500000" means width, height, frame rate and bitrate.
        return format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT) + "@"
            + format.getInteger(MediaFormat.KEY_FRAME_RATE) + " " + format.getInteger(MediaFormat.KEY_BIT_RATE);
    }

    @Test(timeout = 60000) public void theApprovedHelperSeesTheScreen() throws Exception {
        HelpHost host = host(); HelpRuntime.host = host;
        PhoneIdentity identity = PhoneIdentity.load();
        List<VideoPacket> frames = new CopyOnWriteArrayList<>(); List<String> stats = new CopyOnWriteArrayList<>();
        // A one-element array lets the RemoteView's sink reach the client, which is built after
        // the view.
        HelpClient[] client = new HelpClient[1];
        RemoteView view = new RemoteView(RuntimeEnvironment.getApplication(), new RemoteView.HelpSink() {
            public boolean controls() { return false; }
            public void press(double x, double y, long time) { }
            public void pointer(String kind, double x, double y) { }
            public void send(JSONObject value) { client[0].sendScoped(client[0].connectionScope(), value); }
            public long rtt() { return client[0].rtt(); }
            public void stats(String value) { stats.add(value); }
        });
        client[0] = new HelpClient(new JSONObject().put("host", "127.0.0.1").put("port", host.port()).put("pin", identity.pin).put("token", host.invitation()),
            PinnedSocket.factory(identity.pin, identity.keys), "Helper phone", new HelpClient.Listener() {
            public void status(String text) { }
            public void permissions(boolean connected, boolean control) { }
            public void video(VideoPacket packet) { frames.add(packet); view.video(packet); }
            public void ended() { }
        }, System::currentTimeMillis);
        SurfaceTexture texture = VideoDisplayStandIn.show(view);
        client[0].start();
        await(() -> HelpRuntime.request != null);
        // The helper's request must be approved before sharing, or the helper would receive no
        // frames.
        host.approve(HelpRuntime.request, false, false);
        ScreenService service = share(CaptureConsentStandIn.grant());
        assertEquals("Kosmo Remote is sharing your screen", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        await(() -> frames.size() >= 20);
        assertEquals(1, ScreenEncoderStandIn.formats.size());
        // Auto shrinks 1080×2400 to 576×1280, the same 9:20 ratio, at 30 fps and 2.5 Mbit/s.
        assertEquals("576x1280@30 2500000", size(ScreenEncoderStandIn.formats.get(0)));
        VideoPacket first = frames.get(0);
        assertTrue(first.key); assertEquals(576, first.width); assertEquals(1280, first.height);
        // NAL type 7 is the H.264 sequence parameter set, and the first key frame must begin with
        // it. Types 8 and 5, the picture parameter set and an IDR slice, must also be present.
        byte[] sps = VideoPacket.parameter(first.data, 7);
        assertArrayEquals(sps, java.util.Arrays.copyOf(first.data, sps.length));
        assertNotNull(VideoPacket.parameter(first.data, 8)); assertNotNull(VideoPacket.parameter(first.data, 5));
        for (int i = 1; i < 20; i++) assertTrue(frames.get(i).sequence > frames.get(i - 1).sequence);
        // At least one later frame must be a delta frame without an SPS.
        assertTrue(frames.stream().anyMatch(frame -> !frame.key && VideoPacket.parameter(frame.data, 7) == null));
        // Advancing the clock one second makes RemoteView report its stats line.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        await(() -> !stats.isEmpty());
        assertTrue(stats.get(0), stats.get(0).matches("Auto · H\\.264 · 576 × 1280 · [1-9]\\d* fps decoded · network RTT \\d+ ms"));
        VideoDisplayStandIn.hide(view, texture);
        client[0].close();
    }

    @Test(timeout = 60000) public void profilesAndCongestionShapeTheEncoderFormat() throws Exception {
        HelpRuntime.host = host();
        share(CaptureConsentStandIn.grant());
        // Each profile change rebuilds the encoder with a new format: detail 1080×2400 at 28
        // Mbit/s, cellular 576×1280 at 3 Mbit/s, and smooth 864×1920 at 60 fps and 12 Mbit/s.
        String[] expected = { "576x1280@30 2500000", "1080x2400@30 28000000", "576x1280@30 3000000", "864x1920@60 12000000" };
        String[] profiles = { "detail", "cellular", "smooth" };
        for (int i = 0; i < expected.length; i++) {
            if (i > 0) ScreenService.changeProfile(profiles[i - 1]);
            int count = i + 1; await(() -> ScreenEncoderStandIn.formats.size() == count);
            assertEquals(expected[i], size(ScreenEncoderStandIn.formats.get(i)));
        }
        // Level 1 cuts the bitrate in place by a third; further reports within 2.5 s of that change nothing.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        // The first report cuts smooth's 12 Mbit/s by a third to 8 Mbit/s. The second, and the one
        // 2.4 s later, fall inside 2.5 s and change nothing.
        ScreenService.congestion(); ScreenService.congestion(); settle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2400));
        ScreenService.congestion(); settle();
        // Level 1 only sends a bitrate parameter, so no fifth format appears.
        assertEquals(List.of(8_000_000), bitrates()); assertEquals(4, ScreenEncoderStandIn.formats.size());
        // Level 2 caps a 1920 px smooth stream at 1280 px, 30 fps and 3 Mbit/s by rebuilding the encoder.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        ScreenService.congestion();
        await(() -> ScreenEncoderStandIn.formats.size() == 5);
        assertEquals("576x1280@30 3000000", size(ScreenEncoderStandIn.formats.get(4)));
        // Level 2 rebuilds the encoder instead of sending another bitrate parameter.
        assertEquals(List.of(8_000_000), bitrates());
    }

    static List<Integer> bitrates() {
        List<Integer> bitrates = new ArrayList<>();
        for (Bundle request : ScreenEncoderStandIn.requests)
            if (request.containsKey(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE)) bitrates.add(request.getInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE));
        return bitrates;
    }

    @Test(timeout = 90000) public void theStopActionTheProjectionsEndAndTaskRemovalEndOnlyTheirOwnSession() throws Exception {
        // Runs three end triggers, each with and without a replacing session: six rounds in all.
        for (int trigger = 0; trigger < 3; trigger++) for (boolean replaced : new boolean[] { false, true }) {
            HelpHost own = host(); HelpRuntime.host = own;
            CaptureConsentStandIn consent = CaptureConsentStandIn.grant();
            ScreenService service = share(consent);
            // When replaced, a new host takes over HelpRuntime after sharing has started.
            HelpHost current = replaced ? host() : own; HelpRuntime.host = current;
            if (trigger == 0) {
                Notification.Action stop = shadowOf(service).getLastForegroundNotification().actions[0];
                assertEquals("Stop sharing", stop.title.toString());
                // Delivers the notification's stop intent as a second start command.
                service.onStartCommand(shadowOf(stop.actionIntent).getSavedIntent(), 0, 2);
            } else if (trigger == 1) { consent.revoke(); ShadowLooper.idleMainLooper(); }
            else service.onTaskRemoved(new Intent());
            String label = "trigger " + trigger + (replaced ? ", session replaced" : "");
            // Ending clears HelpRuntime.host only while it is still the session's own host. A
            // replacing host stays.
            assertEquals(label, replaced ? current : null, HelpRuntime.host);
            // The service stops itself in every round except task removal after replacement.
            assertEquals(label, !(replaced && trigger == 2), shadowOf(service).isStoppedBySelf());
            // The service is destroyed and HelpRuntime ended so the next round starts from
            // nothing.
            services.remove(0).destroy(); HelpRuntime.end();
        }
    }
}
