/*
 * Robolectric tests for the update check, run against one local server that is started once and
 * kept in a static field, so its request log grows across tests and each test compares counts with
 * a snapshot taken first. serve writes a response body to root/host/path, and each request is
 * logged as "host path status". Feeds are signed with a key made here rather than ReleaseUpdate's,
 * so every check reaching verification ends as "not trusted". Tests that start a check join its
 * KosmoUpdateCheck thread, then idle the main looper so that results posted back to the screen
 * run.
 */
package com.elritec.remote;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    static final String DOWNLOADS = "downloads.vendor.example", MIRROR = "mirror.vendor.example";
    /**
     * Made on the first signedFeed call and reused, so every feed signed in the run shares one
     * key.
     */
    static KeyPair signer;
    static UpdateServer server;

    @Before public void serve() throws Exception {
        if (server == null) server = UpdateServer.start(Files.createTempDirectory("updates").toFile());
        HelpRelayStandIn.trust();
    }

    /** A well-formed release record, signed by a key made here (ReleaseUpdate's own key stays). */
    static byte[] signedFeed(Instant published, Instant expires) throws Exception {
        // A 3072-bit RSA key is made only once, on the first call.
        if (signer == null) { KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); generator.initialize(3072); signer = generator.generateKeyPair(); }
        // The sha256 of 64 'a's and the size of 10 match no served file; these tests only reach
        // the signature check.
        byte[] payload = new JSONObject().put("schema", 1).put("publishedUtc", published.toString()).put("expiresUtc", expires.toString())
                .put("releases", new JSONObject().put("android", new JSONObject().put("version", "9.9.9").put("code", 999)
                        .put("url", "https://downloads.vendor.example/kosmo.apk").put("sha256", "a".repeat(64)).put("size", 10))).toString().getBytes(UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer.getPrivate()); signature.update(payload);
        // The payload is sent as the exact bytes that were signed, Base64-encoded, so verification
        // sees them unchanged.
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signature.sign())).toString().getBytes(UTF_8);
    }

    static void serve(String host, String path, byte[] body) throws Exception {
        // A leading "/" in path still makes a child of the host directory, so "/stable.json" lands
        // in root/host/stable.json.
        File file = new File(new File(server.root, host), path);
        file.getParentFile().mkdirs(); Files.write(file.toPath(), body);
    }

    static void awaitChecks() throws InterruptedException {
        // Joins only the threads alive at this moment; a check that starts after the snapshot is
        // not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("KosmoUpdateCheck")) thread.join();
    }

    static SharedPreferences lastCheck(long time) {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("updates", Context.MODE_PRIVATE);
        // commit writes synchronously, so the activity reads the new time as soon as it starts.
        preferences.edit().putLong("lastCheck", time).commit();
        return preferences;
    }

    @Test(timeout = 60_000) public void checkForUpdatesInTheMenuShowsThatTheServedFeedIsNotTrusted() throws Exception {
        serve(DOWNLOADS, "/stable.json", signedFeed(Instant.now(), Instant.now().plusSeconds(86_400)));
        // A check time of now keeps the automatic check from also running when the activity
        // resumes.
        lastCheck(System.currentTimeMillis());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findMenuItem("Check for updates"));
        String shown = "";
        // Polls every 20 ms, idling the main looper so that posted results run; only the test
        // timeout bounds the loop.
        while (!shown.startsWith("Could not")) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) shown = String.valueOf(shadowOf(dialog).getMessage());
        }
        assertEquals("Could not check for updates. Your current app is unchanged.\n\nThe update signature is not trusted.", shown);
    }

    @Test(timeout = 60_000) public void aCheckThatEndsAfterTheScreenClosedLeavesItsGoneDialogAlone() throws Exception {
        lastCheck(System.currentTimeMillis());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RoboMenu menu = new RoboMenu(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        controller.get().onOptionsItemSelected(menu.findMenuItem("Check for updates"));
        // Closed while the check runs; Android removes a destroyed activity's windows, dialogs included.
        controller.pause().stop().destroy();
        // Passing means no exception is thrown when the check's late result reaches the screen
        // after it closed.
        WindowManagerGlobal.getInstance().closeAll(null, "MainActivity", "Activity");
        shadowOf(Looper.getMainLooper()).idle();
        awaitChecks();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void aFeedOver64KibIsRefusedBeforeParsing() throws Exception {
        // 65,537 bytes is one byte over 64 KiB; a body of '{' would fail parsing with another
        // message, so the expected text shows that size is checked first.
        byte[] feed = new byte[65_537]; Arrays.fill(feed, (byte) '{');
        try { ReleaseUpdate.verify(feed, "android", Instant.now()); fail(); }
        catch (IOException refused) { assertEquals("Update information is too large.", refused.getMessage()); }
    }

    @Test(timeout = 60_000) public void theAutomaticCheckOnResumeRunsOnceADayAndStaysSilentDuringASession() throws Exception {
        serve(DOWNLOADS, "/stable.json", signedFeed(Instant.now(), Instant.now().plusSeconds(86_400)));
        int before = server.requests().size();
        // One second under a day, so the setup resume should not fetch; the assertion after the
        // session resume covers both.
        lastCheck(System.currentTimeMillis() - 86_399_000L);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitChecks();
        lastCheck(0);
        ScreenService.running = true;
        // A check time of 0 would be due, but the running session keeps the check from starting;
        // finally resets the static flag for later tests.
        try { controller.pause().resume(); } finally { ScreenService.running = false; }
        awaitChecks();
        assertEquals(before, server.requests().size());
        // One second over a day, so this resume makes exactly one request.
        long dayOld = System.currentTimeMillis() - 86_401_000L;
        SharedPreferences preferences = lastCheck(dayOld);
        controller.pause().resume(); awaitChecks();
        assertEquals(before + 1, server.requests().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The check failed verification, so the stored time stays where it was.
        assertEquals(dayOld, preferences.getLong("lastCheck", 0));
    }

    @Test(timeout = 60_000) public void fetchFallsBackToTheMirrorOnce() throws Exception {
        // A unique path keeps files and log entries from earlier runs from matching.
        String path = "/fallback-" + System.nanoTime() + ".json";
        serve(MIRROR, path, "mirrored".getBytes(UTF_8));
        int before = server.requests().size();
        assertEquals("mirrored", new String(ReleaseUpdate.fetch("https://" + DOWNLOADS + path, 1000), UTF_8));
        try { ReleaseUpdate.fetch("https://" + DOWNLOADS + path + ".missing", 1000); fail(); }
        catch (IOException refused) { assertEquals("Update download is unavailable.", refused.getMessage()); }
        // Each fetch tries the mirror once, after the first host returns 404; when both return
        // 404, fetch throws.
        assertEquals(List.of(DOWNLOADS + " " + path + " 404", MIRROR + " " + path + " 200",
                DOWNLOADS + " " + path + ".missing 404", MIRROR + " " + path + ".missing 404"), server.requests().subList(before, before + 4));
    }
}
