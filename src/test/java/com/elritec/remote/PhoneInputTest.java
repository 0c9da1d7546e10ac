/*
 * Robolectric tests of the PhoneInput accessibility service, which turns messages built with
 * Hub.message into global actions, gesture strokes and edits of the focused field. commandApproved
 * acts at once, while command also needs Hub.controlAllowed and ScreenService.running. Each test
 * connects a fresh service, and reset() clears the static PhoneInput.instance and both flags so
 * that no test sees another's state.
 */
package com.elritec.remote;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.IAccessibilityInteractionConnectionCallback;

import java.lang.reflect.Proxy;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhoneInputTest {
    private PhoneInput service;

    @Before public void connect() { service = Robolectric.setupService(PhoneInput.class); service.onServiceConnected(); }
    /**
     * These fields are static and outlive a test, so each is put back here.
     */
    @After public void reset() { PhoneInput.instance = null; Hub.controlAllowed = false; ScreenService.running = false; }

    /**
     * Coordinates are fractions of the screen, added as x and y only when a point is given.
     */
    private static JSONObject event(String type, String key, Object value, Object... point) throws Exception {
        JSONObject event = Hub.message(type).put(key, value);
        return point.length == 0 ? event : event.put("x", point[0]).put("y", point[1]);
    }

    /** The stroke's path as x, y pairs in screen pixels. */
    static float[] points(GestureDescription.StrokeDescription stroke) {
        // Path.approximate yields triples of path fraction, x and y, so the first value of each
        // triple is skipped; 0.5 is the allowed error in pixels.
        float[] steps = stroke.getPath().approximate(0.5f), points = new float[steps.length / 3 * 2];
        for (int i = 0; i < steps.length / 3; i++) { points[2 * i] = steps[3 * i + 1]; points[2 * i + 1] = steps[3 * i + 2]; }
        return points;
    }

    @Test public void backAndHomeBecomeGlobalActions() throws Exception {
        PhoneInput.commandApproved(event("phone.action", "action", "back"));
        PhoneInput.commandApproved(event("phone.action", "action", "home"));
        assertEquals(List.of(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test public void aHeldPointerIsStrokesContinuingEachOtherUntilReleased() throws Exception {
        int width = service.getResources().getDisplayMetrics().widthPixels;
        PhoneInput.commandApproved(event("phone.pointer", "action", "down", .25, .5));
        PhoneInput.commandApproved(event("phone.pointer", "action", "move", .5, .5));
        PhoneInput.release();
        PhoneInput.commandApproved(event("phone.pointer", "action", "up", .75, .5));
        List<ShadowAccessibilityService.GestureDispatch> sent = shadowOf(service).getGesturesDispatched();
        // Down and move give one stroke marked to continue, and up gives a second stroke joined to
        // it by id, starting at 0.5 where the move ended.
        assertEquals(2, sent.size());
        GestureDescription.StrokeDescription swipe = sent.get(0).description().getStroke(0), lift = sent.get(1).description().getStroke(0);
        assertTrue(swipe.willContinue()); assertFalse(lift.willContinue()); assertEquals(swipe.getId(), lift.getContinuedStrokeId());
        // Pixels are fractions times the display width, so 0.25 becomes width / 4 for the first
        // point.
        assertEquals(width / 4f, points(swipe)[0], .5); assertEquals(width / 2f, points(lift)[0], .5);
    }

    /** Types into `field`, the focused node Android's connection (given an id on connect) answers findFocus with. */
    private String typed(AccessibilityNodeInfo field, String text) throws Exception {
        // Id 7 is set on the service and registered with AccessibilityInteractionClient, so the
        // service's findFocus call reaches the proxy below.
        ReflectionHelpers.setField(service, "mConnectionId", 7);
        AccessibilityInteractionClient.addConnection(7, (IAccessibilityServiceConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IAccessibilityServiceConnection.class}, (proxy, method, arguments) -> {
                // Only findFocus is answered: arguments[4] is the callback and arguments[3] is the
                // interaction id it must echo; every other call returns null.
                if (!method.getName().equals("findFocus")) return null;
                ((IAccessibilityInteractionConnectionCallback) arguments[4]).setFindAccessibilityNodeInfoResult(field, (int) arguments[3]);
                return new String[] {"com.example.form"};
            }), false);
        PhoneInput.commandApproved(event("phone.text", "text", text));
        // The first action recorded on field is the set-text, and its text argument is returned.
        return shadowOf(field).getPerformedActionsWithArgs().get(0).second.getCharSequence(ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString();
    }

    @Test public void textReplacesAPasswordAndIsInsertedAtAPlainFieldsSelection() throws Exception {
        AccessibilityNodeInfo password = AccessibilityNodeInfo.obtain(), plain = AccessibilityNodeInfo.obtain();
        password.setEditable(true); password.setPassword(true); password.setText("••••"); password.setTextSelection(2, 2);
        plain.setEditable(true); plain.setText("Hello world"); plain.setTextSelection(6, 11);
        // For a password field, the whole text becomes the typed text, whatever the selection.
        assertEquals("secret", typed(password, "secret"));
        // Selection 6 to 11 covers "world", so "there" replaces it, and the cursor then moves to 6
        // + 5 = 11.
        assertEquals("Hello there", typed(plain, "there"));
        assertEquals(11, shadowOf(plain).getPerformedActionsWithArgs().get(1).second.getInt(ACTION_ARGUMENT_SELECTION_START_INT));
    }

    @Test public void laptopInputIsIgnoredUnlessControlIsAllowedAndSharingRuns() throws Exception {
        JSONObject back = event("phone.action", "action", "back");
        // Control allowed without sharing, then sharing without control: both are ignored, and
        // back runs only once both are set.
        Hub.controlAllowed = true; PhoneInput.command(back);
        Hub.controlAllowed = false; ScreenService.running = true; PhoneInput.command(back);
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        Hub.controlAllowed = true; PhoneInput.command(back);
        assertEquals(List.of(GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
    }
}
