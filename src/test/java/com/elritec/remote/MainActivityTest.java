/*
 * Drives MainActivity under Robolectric against a laptop object started for each test. The tests
 * pair by pasted link, scanned QR and view intent, control the laptop through RemoteView, share
 * the screen through ScreenService, and cover a refusal, a bad link and forgetting the laptop.
 * start() calls AndroidKeyStoreStandIn.install() and VideoDisplayStandIn.install() before any
 * activity is built. Tests wait on visible sentences rather than on callbacks, and stop()
 * disconnects the static Hub between tests.
 */
package com.elritec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Started by start() and closed by stop(). Tests read its link, token, received inputs, phone
     * packets and status, and set its refusal.
     */
    private LaptopStandIn laptop;

    @Before public void start() throws Exception { AndroidKeyStoreStandIn.install(); VideoDisplayStandIn.install(); laptop = LaptopStandIn.start("Study laptop"); }
    /**
     * Hub is used through static calls, so a connection left open would reach the next test;
     * idling the looper then runs work left on the main thread.
     */
    @After public void stop() { Hub.disconnect(); laptop.close(); ShadowLooper.idleMainLooper(); }

    /**
     * Has no limit of its own and relies on each test's timeout. Idling the paused Robolectric
     * main looper runs posted UI work, and the short sleep lets background threads move on between
     * checks.
     */
    static void waitFor(BooleanSupplier condition) throws Exception { while (!condition.getAsBoolean()) { ShadowLooper.idleMainLooper(); Thread.sleep(20); } }
    /**
     * Depth-first search that returns the first instance of type, in child order, for which
     * HelpActivityLaunchTest.shows accepts text. A null text matches any instance, and null means
     * nothing matched.
     */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || HelpActivityLaunchTest.shows(view, text))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { T found = find(((ViewGroup) view).getChildAt(i), type, text); if (found != null) return found; }
        return null;
    }
    static View screen(Activity activity) { return activity.getWindow().getDecorView(); }
    static void click(Activity activity, String label) { find(screen(activity), Button.class, label).performClick(); ShadowLooper.idleMainLooper(); }
    /**
     * Starts MainActivity with an ACTION_VIEW intent carrying the link, as when a pairing link is
     * opened from outside the app.
     */
    private MainActivity opened(String link) throws Exception {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }
    private void connected(Activity activity) throws Exception { waitFor(() -> HelpActivityLaunchTest.shows(screen(activity), "Connected to Study laptop · H.264.")); }

    @Test(timeout = 60000) public void aPastedLinkIsKeptEncryptedAndAFreshStartConnectsWithIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "Paste pairing link");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(laptop.link);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        connected(activity);
        // The token ends up in Vault, while the plain owner preferences hold no copy of it.
        assertEquals(laptop.token, Vault.load(activity).getString("token"));
        assertFalse(activity.getSharedPreferences("owner", Context.MODE_PRIVATE).getString("config", "").contains(laptop.token));
        // Disconnecting and building a new activity checks that the saved pairing alone
        // reconnects, with no link given.
        Hub.disconnect(); ShadowLooper.idleMainLooper();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(HelpActivityLaunchTest.shows(screen(again), "Paired with Study laptop."));
        connected(again);
    }

    @Test(timeout = 60000) public void aScannedPairingQrPairs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "Scan pairing QR");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertFalse(scan.hasExtra("phoneHelp"));
        // Registers a back-facing camera 0 and grants CAMERA, so ScanActivity has a camera to
        // open.
        Camera.CameraInfo rear = new Camera.CameraInfo(); rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK; ShadowCamera.addCameraInfo(0, rear);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ScanActivity> scanner = Robolectric.buildActivity(ScanActivity.class, scan).setup();
        // The surface callback is invoked directly, with a null holder, before any frame is fed.
        scanner.get().surfaceCreated(null);
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        // The camera is read from ScanActivity's private camera field and given a 640×480 preview
        // frame that carries the laptop's link as a code.
        shadowOf((Camera) ReflectionHelpers.getField(scanner.get(), "camera")).invokePreviewCallback(CameraStandIn.frame(CameraStandIn.code(laptop.link), 640, 480));
        waitFor(() -> scanner.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
        // Robolectric does not pass results between activities, so the scanner's result intent is
        // handed to MainActivity explicitly.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner.get()).getResultIntent());
        connected(activity);
    }

    @Test(timeout = 60000) public void controllingTheLaptopShowsItsDesktopAndADoubleTapClicksWhereItLands() throws Exception {
        MainActivity activity = opened(laptop.link);
        connected(activity);
        click(activity, "Control laptop");
        waitFor(() -> find(screen(activity), RemoteView.class, null) != null);
        RemoteView remote = find(screen(activity), RemoteView.class, null);
        assertTrue(HelpActivityLaunchTest.shows(screen(activity), "End view"));
        VideoDisplayStandIn.show(remote);
        waitFor(() -> (int) ReflectionHelpers.getField(remote, "videoWidth") == 1280);
        // The point sits a quarter across and halfway down the view, and is expected back as the
        // image fractions 0.25 and 0.5.
        float x = remote.getWidth() / 4f, y = remote.getHeight() / 2f; long time = SystemClock.uptimeMillis();
        // Two taps 160 ms apart, each held 60 ms, at one point and with one shared down time.
        for (int[] step : new int[][] { { 0, MotionEvent.ACTION_DOWN }, { 60, MotionEvent.ACTION_UP }, { 160, MotionEvent.ACTION_DOWN }, { 220, MotionEvent.ACTION_UP } })
            remote.dispatchTouchEvent(MotionEvent.obtain(time, time + step[0], step[1], x, y, 0));
        // The double tap reaches the laptop as two input events, a down and an up at identical
        // coordinates.
        waitFor(() -> laptop.inputs.size() == 2);
        JSONObject down = laptop.inputs.get(0), up = laptop.inputs.get(1);
        assertEquals("down", down.getString("kind")); assertEquals("up", up.getString("kind"));
        assertEquals(0.25, down.getDouble("x"), 0.01); assertEquals(0.5, down.getDouble("y"), 0.01);
        assertEquals(down.getDouble("x"), up.getDouble("x"), 0); assertEquals(down.getDouble("y"), up.getDouble("y"), 0);
    }

    @Config(shadows = ScreenEncoderStandIn.class)
    @Test(timeout = 60000) public void sharingThisPhonesScreenSendsItsVideoToTheLaptop() throws Exception {
        ScreenEncoderStandIn.install();
        MainActivity activity = opened(laptop.link);
        connected(activity);
        click(activity, "Share this phone's screen");
        // The consent request MainActivity started is answered with RESULT_OK and the data from
        // CaptureConsentStandIn.grant().
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, CaptureConsentStandIn.grant().data);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertFalse(share.hasExtra("help"));
        // Robolectric does not start services from intents, so the started intent is turned into a
        // running ScreenService by hand; finally destroys it even when an assertion fails.
        ServiceController<ScreenService> service = Robolectric.buildService(ScreenService.class, share).create().startCommand(0, 1);
        try {
            waitFor(() -> laptop.phonePackets.get() >= 3);
            assertTrue(laptop.phoneStatus.getBoolean("sharing"));
            ShadowLooper.idleMainLooper();
            assertTrue(HelpActivityLaunchTest.shows(screen(activity), "Stop sharing"));
        } finally { service.destroy(); }
    }

    @Test(timeout = 60000) public void aRefusedTokenShowsTheLaptopsRefusal() throws Exception {
        // Set before the activity opens, so the laptop refuses with this sentence and the phone
        // must show it word for word.
        laptop.refusal = "This phone was removed from Study laptop. Pair again to connect.";
        MainActivity activity = opened(laptop.link);
        waitFor(() -> HelpActivityLaunchTest.shows(screen(activity), laptop.refusal));
    }

    @Test(timeout = 20000) public void aBadPairingLinkIsRefusedWithASentence() throws Exception {
        // The data in this link is not a usable pairing, so a dialog explains it and nothing is
        // written to Vault; no connection is involved.
        MainActivity activity = opened("kosmoremote://pair?data=e30");
        assertTrue(HelpActivityLaunchTest.shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "This is not a usable pairing link."));
        assertNull(Vault.load(activity));
    }

    @Test(timeout = 60000) public void forgettingTheLaptopDisconnectsAndClearsTheVault() throws Exception {
        MainActivity activity = opened(laptop.link);
        connected(activity);
        click(activity, "Forget this laptop");
        // Vault and Hub are checked straight after the click, but the screen sentences only after
        // the main looper has run.
        assertNull(Vault.load(activity));
        assertFalse(Hub.connected());
        ShadowLooper.idleMainLooper();
        assertTrue(HelpActivityLaunchTest.shows(screen(activity), "No laptop is paired yet."));
        assertFalse(HelpActivityLaunchTest.shows(screen(activity), "Saved pairing is kept."));
    }
}
