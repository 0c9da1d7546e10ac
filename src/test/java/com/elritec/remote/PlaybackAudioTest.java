/*
 * Drives a whole help session with sound in one Robolectric process: the receiving phone's
 * HelpActivity and ScreenService, and a HelpClient acting as the helper and reaching the receiver
 * through HelpRelayStandIn. @Before clicks through the invitation, lets the client join, allows
 * viewing with video sound, grants capture consent, and waits for the media link. Each test then
 * starts ScreenService with startSharing. The tests check that captured playback reaches the
 * helper's AudioTrack until muted, that a capture failure leaves screen sharing running, and that
 * losing the helper's audio link stops the receiver's capture. @After tears everything down and
 * waits for the audio capture to be released.
 */
package com.elritec.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

/**
 * Playback sound in a help session through the relay: the receiving phone runs HelpRuntime, its HelpActivity and
 * ScreenService; the helping phone is a HelpClient forwarding to its own HelpActivity as HelpRuntime.join's listener
 * does (one process holds one HelpRuntime, so the helper's viewer is built, before sharing starts, while the
 * receiver's host is set aside).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenEncoderStandIn.class)
public class PlaybackAudioTest {
    /**
     * The note that both phones must show when sound cannot be captured.
     */
    static final String UNAVAILABLE = "Device audio is unavailable. Screen sharing continues.";
    HelpActivity receiver;
    /**
     * Volatile because the audio callback reads it while the test thread assigns it.
     */
    volatile HelpActivity helper;
    ActivityController<HelpActivity> helperScreen;
    HelpClient client;
    Intent share;
    ServiceController<ScreenService> service;
    final List<String> helperStatus = new CopyOnWriteArrayList<>();
    /**
     * Counts every audio packet reaching the helper, even while muted.
     */
    final AtomicInteger packets = new AtomicInteger();

    /**
     * Polls every 20 ms for up to 45 s, idling the main looper each time so posted UI work and
     * callbacks run.
     */
    static void until(BooleanSupplier condition, String what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 45_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Depth-first search for a TextView whose text matches exactly; returns null when none does.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found; }
        return null;
    }

    static void click(Activity activity, String text) {
        // The looper is idled after the click so the work the click posts has run before the
        // caller continues.
        View view = find(activity.getWindow().getDecorView(), text); assertNotNull("No " + text, view); view.performClick(); ShadowLooper.idleMainLooper();
    }

    /** The receiver creates an invitation, the helper joins it, and the receiver allows viewing with video sound. */
    @Before public void receiverSharesWithSound() throws Exception {
        AndroidKeyStoreStandIn.install(); HelpRelayStandIn.trust(); HelpRelayStandIn.start(true);
        ScreenEncoderStandIn.install(); AacCodecStandIn.install(); PlaybackSoundStandIn.install();
        // RECORD_AUDIO is granted up front because sound capture is requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        receiver = Robolectric.buildActivity(HelpActivity.class).setup().get();
        click(receiver, "Get help with this phone");
        until(() -> HelpRuntime.host != null, "the invitation");
        // The host name phone.invalid can never resolve, so the session runs through the relay
        // given in the invitation.
        JSONObject invitation = new JSONObject().put("host", "phone.invalid").put("port", HelpRuntime.host.port())
                .put("pin", HelpRuntime.hostPin).put("token", HelpRuntime.host.invitation()).put("relay", HelpRuntime.relay.invitation());
        client = new HelpClient(invitation, PinnedSocket.factory(HelpRuntime.hostPin, PhoneIdentity.load().keys), "Helper phone", new HelpClient.Listener() {
            public void status(String text) { helperStatus.add(text); }
            public void permissions(boolean connected, boolean control) { }
            public void video(VideoPacket packet) { }
            // Audio is forwarded to the helper's HelpActivity once one exists. Packets that arrive
            // earlier are only counted.
            public void audio(AudioPacket packet) { packets.incrementAndGet(); HelpActivity screen = helper; if (screen != null) screen.audio(packet); }
            public void ended() { }
        }, System::currentTimeMillis);
        client.start();
        // The "Share video sound" choice appears only after the helper's request reaches the
        // receiver.
        until(() -> find(receiver.getWindow().getDecorView(), "Share video sound") != null, "the helper's request");
        click(receiver, "Share video sound"); click(receiver, "Allow viewing");
        // Answers the capture-consent activity HelpActivity started with RESULT_OK and the granted
        // consent data.
        shadowOf(receiver).receiveResult(shadowOf(receiver).getNextStartedActivity(), Activity.RESULT_OK, CaptureConsentStandIn.grant().data);
        share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service intent HelpActivity sends must ask for help audio, because startSharing
        // starts ScreenService with exactly this intent.
        assertTrue(share.getBooleanExtra("helpAudio", false));
        until(() -> client.connected(), "the helper's media link");
    }

    /** ScreenService starts sharing as Android starts it from HelpActivity's request. */
    void startSharing() { service = Robolectric.buildService(ScreenService.class, share).create().startCommand(0, 1); }

    /**
     * Tears down the service, the helper's screen, the client and then HelpRuntime, and waits
     * until no capture stays registered, so the next test starts clean.
     */
    @After public void endSession() throws Exception {
        if (service != null) service.destroy();
        if (helperScreen != null) helperScreen.pause().stop().destroy();
        if (client != null) client.close();
        HelpRuntime.end(); ShadowLooper.idleMainLooper();
        until(() -> AudioPolicyStandIn.registered().isEmpty(), "the capture's release");
    }

    /**
     * Reads each block as little-endian 16-bit samples and returns the largest magnitude. A
     * trailing odd byte is ignored.
     */
    static int peak(List<byte[]> pcm) {
        int peak = 0;
        for (byte[] block : pcm) for (ByteBuffer samples = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN); samples.remaining() > 1; )
            peak = Math.max(peak, Math.abs(samples.getShort()));
        return peak;
    }

    /**
     * AudioPolicyStandIn lets playback capture start. The test that omits it sees the capture
     * fail.
     */
    @Config(shadows = AudioPolicyStandIn.class)
    @Test(timeout = 120_000) public void playbackSoundPlaysOnTheHelpersSpeakerUntilMuted() throws Exception {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        int[] format = new int[2];
        ShadowAudioTrack.addAudioDataListener((track, pcm, audio) -> { played.add(pcm); format[0] = audio.getSampleRate(); format[1] = audio.getChannelCount(); });
        // While the host is null and the client is set, the new HelpActivity builds as the
        // helper's viewer. The finally block restores the host and points the listener back at the
        // receiver.
        HelpHost host = HelpRuntime.host; HelpRuntime.host = null; HelpRuntime.client = client;
        try { helper = (helperScreen = Robolectric.buildActivity(HelpActivity.class).setup()).get(); }
        finally { HelpRuntime.host = host; HelpRuntime.listener = receiver; }
        startSharing();
        // Requires more than half of the source amplitude, so silence or near-silence does not
        // count as heard.
        until(() -> peak(played) > PlaybackSoundStandIn.AMPLITUDE / 2, "the phone's playback on the helper's speaker");
        // Playback must be configured as 48 kHz mono.
        assertArrayEquals(new int[] { 48_000, 1 }, format);
        click(helper, "Sound ON · Mute");
        assertNotNull(find(helper.getWindow().getDecorView(), "Sound OFF · Unmute"));
        // The 300 ms pause lets audio already in flight finish before the counts are taken. Over
        // the next second, nothing more may play, yet packets keep arriving.
        Thread.sleep(300);
        int heard = played.size(), sent = packets.get();
        Thread.sleep(1000);
        assertEquals(heard, played.size());
        assertTrue("Capture goes on while the helper is muted", packets.get() > sent);
    }

    /**
     * Without the audio policy shadow, capture fails here.
     */
    @Test(timeout = 120_000) public void soundThatCannotBeCapturedLeavesScreenSharingOnBothPhones() throws Exception {
        startSharing();
        until(() -> helperStatus.contains(UNAVAILABLE), "help.audio.disabled at the helper");
        // The failure is recorded while the permission stays granted.
        assertTrue(HelpRuntime.host.audioFailed()); assertTrue(HelpRuntime.host.audioAuthorized());
        // The helper loses sound but stays connected for the screen.
        assertFalse(client.audioAllowed()); assertTrue(client.connected());
        until(() -> find(receiver.getWindow().getDecorView(), UNAVAILABLE) != null, "the receiver's note");
        assertTrue(ScreenService.running); assertEquals(0, packets.get());
    }

    @Config(shadows = AudioPolicyStandIn.class)
    @Test(timeout = 120_000) public void theHelpersFailingAudioLinkStopsTheReceiversCapture() throws Exception {
        startSharing();
        until(() -> packets.get() > 2 && AudioPolicyStandIn.registered().size() == 1, "sound on the helper's audio link");
        // Closes the client's private audio link directly, as a broken link would close.
        Field audio = HelpClient.class.getDeclaredField("audio"); audio.setAccessible(true);
        ((PinnedSocket) audio.get(client)).close();
        // The receiver withdraws audio permission and then stops capturing, while sharing and the
        // helper's connection go on.
        until(() -> !HelpRuntime.host.audioAuthorized(), "help.audio.disable at the receiver");
        until(() -> AudioPolicyStandIn.registered().isEmpty(), "the receiver's capture to stop");
        // This is withdrawal, not a capture failure.
        assertFalse(HelpRuntime.host.audioFailed()); assertTrue(helperStatus.contains(UNAVAILABLE));
        assertTrue(ScreenService.running); assertTrue(client.connected());
    }
}
