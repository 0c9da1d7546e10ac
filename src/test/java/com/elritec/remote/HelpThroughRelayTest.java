/*
 * Tests both roles of HelpActivity across the relay. In receiveHelp the activity shows an
 * invitation, the link shared through the chooser is decoded, and a HelpClient with a
 * keystore-made key joins, views a frame and sees the end. In helpSomeone the receiving side is
 * built from PhoneIdentity, HelpHost and PhoneHelpRelay, and its link is pasted into the activity.
 * A third test checks that one relay bridges four open tunnel streams to a local server. Each test
 * starts with the keystore and relay classes installed, and ends by ending HelpRuntime and running
 * the main looper.
 */
package com.elritec.remote;

import static com.elritec.remote.HelpActivityLaunchTest.shows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Both help roles through HelpActivity, the other phone built from the app's own classes, always across the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HelpThroughRelayTest {
    /**
     * The link encoding: URL-safe alphabet, no '=' padding and no line breaks, used both to decode
     * a shared link and to build one.
     */
    static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    @Before public void standIns() throws Exception {
        AndroidKeyStoreStandIn.install(); HelpRelayStandIn.trust(); HelpRelayStandIn.start(true);
    }

    @After public void end() { HelpRuntime.end(); shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper's due work until the condition holds, while the session threads work. */
    static void idleUntil(String what, BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to 40 s, idling the main looper each time so that UI updates
        // posted by session threads are applied.
        for (long deadline = System.currentTimeMillis() + 40_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        // Returns the first view of the type in depth-first order; the text must match exactly and
        // is checked only on TextViews (buttons included), and null accepts any text.
        if (type.isInstance(view) && (text == null || !(view instanceof TextView) || ((TextView) view).getText().toString().equals(text))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text); if (found != null) return found;
        }
        return null;
    }

    static void click(Activity activity, String text) {
        Button button = find(activity.getWindow().getDecorView(), Button.class, text);
        // Fails with the label if no button matches, then idles so that the click's effects show.
        assertNotNull("No button " + text, button); button.performClick(); shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean screen(Activity activity, String text) { return shows(activity.getWindow().getDecorView(), text); }

    /** "Paste an invitation you received", the text typed into the dialog, then Connect. */
    static void paste(Activity activity, String link) {
        click(activity, "Paste an invitation you received");
        // The paste action opens an AlertDialog; its first EditText takes the link and the
        // positive button submits it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(link);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
    }

    @Test(timeout = 120_000) public void receiveHelp() throws Exception {
        Activity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        click(activity, "Get help with this phone");
        // Waits for the code screen, then expects the QR image to be visible with a drawable.
        idleUntil("the invitation", () -> screen(activity, "SHOW THIS CODE"));
        ImageView qr = find(activity.getWindow().getDecorView(), ImageView.class, null);
        assertTrue(qr.getVisibility() == View.VISIBLE && qr.getDrawable() != null);
        // After 3 s of main-looper time the countdown must read 4:5 followed by some digit, so the
        // last second is not checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen(activity, "Code expires in 4:5") && screen(activity, " · one use"));

        click(activity, "Send invitation");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The share text may surround the link with other words; the regex keeps the link up to
        // the next whitespace.
        String link = text.replaceAll("(?s).*(kosmoremote://help\\?data=\\S+).*", "$1");
        // The data value is Base64 of UTF-8 JSON with host, port, pin and token, the same shape
        // helpSomeone builds.
        JSONObject invitation = new JSONObject(new String(Base64.decode(Uri.parse(link).getQueryParameter("data"), FLAGS), StandardCharsets.UTF_8));

        // The helping phone: its own key pair from the keystore, and HelpClient as join builds it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder("helper", KeyProperties.PURPOSE_SIGN).build());
        KeyPair pair = generator.generateKeyPair(); KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        X509Certificate certificate = (X509Certificate) store.getCertificate("helper");
        KeyManager[] keys = { new PhoneKeyManager("helper", pair.getPrivate(), new X509Certificate[] { certificate }) };
        BlockingQueue<VideoPacket> video = new LinkedBlockingQueue<>(); AtomicBoolean ended = new AtomicBoolean();
        // Pins the receiver fingerprint from the invitation; the video and end callbacks are
        // captured for the checks below.
        HelpClient helper = new HelpClient(invitation, PinnedSocket.factory(invitation.getString("pin"), keys), "Ada's phone", new HelpClient.Listener() {
            public void status(String message) { }
            public void permissions(boolean connected, boolean control) { }
            public void video(VideoPacket packet) { video.add(packet); }
            public void ended() { ended.set(true); }
        }, System::currentTimeMillis);
        try {
            helper.start();
            idleUntil("the request", () -> screen(activity, "SOMEONE WANTS TO HELP"));
            // The shown code is the first 24 characters of the helper certificate's fingerprint,
            // uppercased and spaced every four: abcdefghijklmnopqrstuvwx becomes ABCD EFGH IJKL
            // MNOP QRST UVWX.
            String code = HelpHost.fingerprint(certificate).substring(0, 24).toUpperCase().replaceAll("(.{4})(?!$)", "$1 ");
            assertTrue(screen(activity, "Ada's phone") && screen(activity, code));

            // Allowing viewing asks for screen capture, and the granted result fed back starts the
            // sharing.
            click(activity, "Allow viewing");
            Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, CaptureConsentStandIn.grant().data);
            idleUntil("sharing", () -> helper.connected() && screen(activity, "YOUR SCREEN IS SHARED"));
            // Viewing alone must not give the helper control.
            assertFalse(helper.controls());

            VideoPacket frame = new VideoPacket(360, 640, 1, 1000, true, new byte[] { 0, 0, 0, 1, 0x65, 7 });
            // A frame pushed to the runtime's host must reach the helper byte for byte.
            HelpRuntime.frame(HelpRuntime.host, frame);
            idleUntil("the frame", () -> !video.isEmpty());
            assertArrayEquals(frame.bytes(), video.take().bytes());

            click(activity, "End session");
            // Ending on the receiver must reach the helper's ended callback, bring the activity
            // back home and clear HelpRuntime.host.
            idleUntil("the end on both phones", () -> ended.get() && screen(activity, "PHONE HELP"));
            assertNull(HelpRuntime.host);
        } finally { helper.close(); }
    }

    @Test(timeout = 120_000) public void aFourthHelperStreamIsBridgedWhileThreeStayOpen() throws Exception {
        List<Socket> streams = new ArrayList<>();
        // The relay forwards to this loopback server's port; accept gives up after 20 s instead of
        // hanging.
        try (ServerSocket local = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1")); PhoneHelpRelay relay = PhoneHelpRelay.create(local.getLocalPort())) {
            local.setSoTimeout(20_000);
            for (int stream = 0; stream < 4; stream++) {
                // Each stream opens its own tunnel and writes its index as one byte; the matching
                // accepted socket must read that byte while the earlier streams stay open.
                Socket helper = RelayTunnel.open(relay.invitation()); streams.add(helper);
                helper.getOutputStream().write(stream); helper.getOutputStream().flush();
                Socket bridged = local.accept(); streams.add(bridged);
                assertEquals(stream, bridged.getInputStream().read());
            }
        } finally { for (Socket stream : streams) stream.close(); }
    }

    @Test(timeout = 120_000) public void helpSomeone() throws Exception {
        // The receiving phone: its own identity (then taken out of the keystore, so this phone makes another), host and relay room.
        PhoneIdentity receiver = PhoneIdentity.load(); AndroidKeyStoreStandIn.ENTRIES.clear();
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        HelpHost host = new HelpHost(receiver.hostContext(), new HelpHost.Listener() {
            // Only the token is kept, because the test approves it directly on the host.
            public void requested(String token, String name, String pin) { requests.add(token); }
            public void changed(String state, boolean control) { }
            public void dispatch(Runnable task) { task.run(); }
            public void input(JSONObject input) { }
            public void keyframe() { }
            public void feedback(long rtt, int frames, int drops, boolean stalled) { }
            public void failed(Throwable error) { }
            public void ended() { }
        }, System::currentTimeMillis);
        PhoneHelpRelay relay = PhoneHelpRelay.create(host.port());
        try {
            // The link names a host under the reserved .invalid domain together with the relay
            // invitation, so the activity can only reach the host through the relay.
            String link = "kosmoremote://help?data=" + Base64.encodeToString(new JSONObject().put("host", "phone.invalid").put("port", host.port())
                    .put("pin", receiver.pin).put("token", host.invitation()).put("relay", relay.invitation()).toString().getBytes(StandardCharsets.UTF_8), FLAGS);
            Activity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
            // Both an empty paste and the same payload under an https address are rejected with
            // the same dialog title.
            for (String invalid : new String[] { "", "https://help-relay.example/" + link.substring(13) }) {
                paste(activity, invalid);
                assertEquals("Couldn't open invitation", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
                ShadowAlertDialog.getLatestDialog().dismiss();
            }

            paste(activity, link);
            idleUntil("the request on the other phone", () -> !requests.isEmpty());
            // Approves without control or audio; the viewer toolbar then appears.
            host.approve(requests.take(), false, false);
            idleUntil("the viewer", () -> screen(activity, "Fill width"));
            for (String tool : new String[] { "Fit", "Zoom +", "Zoom −", "Help", "End session" }) assertNotNull(tool, find(activity.getWindow().getDecorView(), Button.class, tool));
            // The status line reports the relay path, encryption and view-only mode.
            assertTrue(screen(activity, "Internet relay · encrypted · view only"));

            click(activity, "End session");
            // The other phone ends its relay room when its session ends, as HelpRuntime does.
            idleUntil("the end on the other phone", () -> !host.active()); relay.close();
            // Pasting the same link after the session has ended must be refused as already used,
            // with both ways to retry offered.
            paste(activity, link);
            idleUntil("the refusal", () -> screen(activity, "COULDN'T CONNECT"));
            // HelpRuntime.status is the message shown if this assertion fails.
            assertTrue(HelpRuntime.status, screen(activity, "already used"));
            assertNotNull(find(activity.getWindow().getDecorView(), Button.class, "Scan a fresh invitation"));
            assertNotNull(find(activity.getWindow().getDecorView(), Button.class, "Paste an invitation you received"));
        } finally { relay.close(); host.close(); }
    }
}
