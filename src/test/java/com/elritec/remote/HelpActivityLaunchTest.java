/*
 * Opens HelpActivity under Robolectric and checks that its home heading shows and that the app
 * icon resolves; the other help tests import shows statically.
 */
package com.elritec.remote;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityLaunchTest {
    /**
     * Walks the view tree depth first and returns true at the first TextView whose text contains
     * the substring, so a partial match is enough.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test public void theHelpHomeScreenOpensWithTheAppsResources() {
        Activity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(shows(activity.getWindow().getDecorView(), "PHONE HELP"));
        assertTrue(activity.getResources().getDrawable(R.drawable.icon, null) != null);
    }
}
