package com.elritec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test(timeout = 20000) public void aBadPairingLinkIsRefusedWithASentence() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("kosmoremote://pair?data=e30"))).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(HelpActivityLaunchTest.shows(dialog.getWindow().getDecorView(), "This is not a usable pairing link."));
        assertNull(Vault.load(activity));
        assertTrue(HelpActivityLaunchTest.shows(activity.getWindow().getDecorView(), "Scan pairing QR"));
    }
}
