/*
 * Drives one controlled help session from end to end. The receiving HelpActivity creates an
 * invitation, and a HelpClient built from it joins. The owner allows control and grants capture,
 * and a tap on the helper's RemoteView reaches PhoneInput as a gesture at the matching screen
 * point. The owner then stops control while a second tap is still held on the host, and the test
 * checks that neither that tap nor a later one is performed. Session state lives in static fields
 * (HelpRuntime, PhoneInput.instance), so the @After step clears it.
 */
package com.elritec.remote;

import static com.elritec.remote.HelpActivityLaunchTest.shows;
import static com.elritec.remote.MainActivityTest.click;
import static com.elritec.remote.MainActivityTest.screen;
import static com.elritec.remote.MainActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** One help session through the relay: the receiver sets up control, the helper taps its viewer, the receiver stops control. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenEncoderStandIn.class)
public class HelpControlTest {
    /**
     * Kept as a field so that the RemoteView sink, created before the client exists, can still
     * reach it, and so that end can close it after a failed assertion.
     */
    HelpClient client;
    ServiceController<ScreenService> sharing;

    /**
     * Closes the connection and the screen service, clears the static HelpRuntime session and
     * PhoneInput.instance, and runs pending main-looper work so that nothing carries into the next
     * test.
     */
    @After public void end() { if (client != null) client.close(); if (sharing != null) sharing.destroy(); HelpRuntime.end(); PhoneInput.instance = null; ShadowLooper.idleMainLooper(); }

    /** Taps a fraction of the picture the helper's viewer shows. */
    static void tap(RemoteView remote, float x, float y) {
        // Reads the viewer's private viewport to turn a fraction into view coordinates: x .25 on a
        // picture 400 wide whose left is 20 lands at 20 + 100 = 120.
        DesktopViewport picture = ReflectionHelpers.getField(remote, "viewport"); long time = SystemClock.uptimeMillis();
        // A down at the start time and an up 60 ms later make one short tap at a single point.
        for (int[] step : new int[][] { { 0, MotionEvent.ACTION_DOWN }, { 60, MotionEvent.ACTION_UP } })
            remote.dispatchTouchEvent(MotionEvent.obtain(time, time + step[0], step[1], picture.left + x * picture.width, picture.top + y * picture.height, 0));
    }

    @Test(timeout = 120000) public void theOwnerSetsUpControlAndTheHelpersTapLandsUntilTheOwnerStopsControl() throws Exception {
        AndroidKeyStoreStandIn.install(); ScreenEncoderStandIn.install(); VideoDisplayStandIn.install();
        HelpRelayStandIn.start(true); HelpRelayStandIn.trust();
        HelpActivity receiver = Robolectric.buildActivity(HelpActivity.class).setup().get();
        click(receiver, "Get help with this phone");
        // Polls until the receiver has stored the link it displays for the invitation.
        waitFor(() -> ReflectionHelpers.getField(receiver, "displayedLink") != null);
        String link = ReflectionHelpers.getField(receiver, "displayedLink");
        // The invitation JSON is the URL-safe Base64 text after the link's first '='.
        JSONObject invitation = new JSONObject(new String(Base64.decode(link.substring(link.indexOf('=') + 1), Base64.URL_SAFE)));
        // The helper's viewer as HelpActivity builds it: taps go out as phone.pointer while the client controls.
        Activity helper = Robolectric.buildActivity(Activity.class).setup().get();
        // Only pointer forwards anything; the other sink callbacks are inert because this test
        // checks control input alone.
        RemoteView remote = new RemoteView(helper, new RemoteView.HelpSink() {
            public boolean controls() { return client.controls(); }
            public void press(double x, double y, long time) { }
            public void pointer(String a, double x, double y) {
                // A failed send is rethrown as an AssertionError, so the tap cannot vanish
                // silently.
                try { client.input(HelpHost.message("phone.pointer").put("action", a).put("x", x).put("y", y)); } catch (Exception e) { throw new AssertionError(e); }
            }
            public void send(JSONObject value) { }
            public long rtt() { return 0; }
            public void stats(String value) { }
        });
        helper.setContentView(remote);
        // The helper accepts only the receiver certificate pinned in the invitation and presents a
        // fresh helper identity's key managers.
        client = new HelpClient(invitation, PinnedSocket.factory(invitation.getString("pin"), new HelpHostTest.Identity("helper").keys), "Helper phone", new HelpClient.Listener() {
            public void status(String text) { }
            public void permissions(boolean connected, boolean control) { }
            // Frames go straight to the viewer so that it learns the video size the tap mapping
            // needs.
            public void video(VideoPacket packet) { remote.video(packet); }
            public void ended() { }
        }, System::currentTimeMillis);
        client.start();

        waitFor(() -> shows(screen(receiver), "SOMEONE WANTS TO HELP"));
        click(receiver, "Allow control");
        // Allowing control first shows a setup screen; it moves to ready only once PhoneInput is
        // connected and the main looper has run for 600 ms.
        assertTrue(shows(screen(receiver), "SET UP PHONE CONTROL"));
        PhoneInput service = Robolectric.setupService(PhoneInput.class); service.onServiceConnected();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(shows(screen(receiver), "CONTROL SETUP READY"));
        click(receiver, "Allow control · continue");
        // Continuing must ask for screen capture; the started intent is matched by component
        // against the platform's own capture intent.
        Intent consent = shadowOf(receiver).getNextStartedActivityForResult().intent;
        assertEquals(receiver.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(), consent.getComponent());

        shadowOf(receiver).receiveResult(consent, Activity.RESULT_OK, CaptureConsentStandIn.grant().data);
        // The OK result starts ScreenService, which is then built from that started intent and
        // given one start command.
        sharing = Robolectric.buildService(ScreenService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        VideoDisplayStandIn.show(remote);
        // The tap must wait for both control and a known video width; otherwise the viewport has
        // nothing to map onto.
        waitFor(() -> client.controls() && ReflectionHelpers.<Integer>getField(remote, "videoWidth") > 0);
        tap(remote, .25f, .5f);
        List<ShadowAccessibilityService.GestureDispatch> gestures = shadowOf(service).getGesturesDispatched();
        waitFor(() -> gestures.size() == 1);
        DisplayMetrics real = service.getResources().getDisplayMetrics();
        float[] point = PhoneInputTest.points(gestures.get(0).description().getStroke(0));
        // The tap at (.25, .5) must land at a quarter of the real width and half the height,
        // within 2 px: a 1080x2400 display gives (270, 1200).
        assertEquals(real.widthPixels / 4f, point[0], 2); assertEquals(real.heightPixels / 2f, point[1], 2);

        // A tap the host holds, not yet performed, when the owner stops control is dropped, and so is any later one.
        waitFor(() -> shows(screen(receiver), "Stop control · keep viewing"));
        tap(remote, .5f, .5f);
        // Reads the host's private input queue; the loop waits until two inputs, the down and up
        // of the second tap, are held there.
        HelpInputQueue held = ReflectionHelpers.getField(HelpRuntime.host, "inputs");
        while (held.pending() < 2) Thread.sleep(20);
        click(receiver, "Stop control · keep viewing");
        tap(remote, .5f, .5f);
        // Lets 1.5 s of wall time pass so that any wrongly performed gesture would show up before
        // the count is checked.
        long quiet = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > quiet);
        assertEquals(1, gestures.size());
    }
}
