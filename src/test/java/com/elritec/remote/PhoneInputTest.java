package com.elritec.remote;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.os.Bundle;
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
    @After public void reset() { PhoneInput.instance = null; Hub.controlAllowed = false; ScreenService.running = false; }

    private static JSONObject event(String type, Object... pairs) throws Exception {
        JSONObject value = Hub.message(type);
        for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]);
        return value;
    }

    /** The stroke's points as (x, y) pairs along its path, in screen pixels. */
    static float[] points(GestureDescription.StrokeDescription stroke) {
        float[] approximation = stroke.getPath().approximate(0.5f), points = new float[approximation.length / 3 * 2];
        for (int i = 0; i < approximation.length / 3; i++) { points[2 * i] = approximation[3 * i + 1]; points[2 * i + 1] = approximation[3 * i + 2]; }
        return points;
    }

    @Test public void backAndHomeBecomeGlobalActions() throws Exception {
        PhoneInput.commandApproved(event("phone.action", "action", "back"));
        PhoneInput.commandApproved(event("phone.action", "action", "home"));
        assertEquals(List.of(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test public void pointerEventsHoldOneTouchAsContinuingStrokesUntilReleased() throws Exception {
        int width = service.getResources().getDisplayMetrics().widthPixels;
        PhoneInput.commandApproved(event("phone.pointer", "action", "move", "x", .5, "y", .5));
        PhoneInput.commandApproved(event("phone.pointer", "action", "down", "x", .25, "y", .5));
        PhoneInput.commandApproved(event("phone.pointer", "action", "move", "x", .5, "y", .5));
        PhoneInput.release();
        PhoneInput.commandApproved(event("phone.pointer", "action", "up", "x", .75, "y", .5));
        List<ShadowAccessibilityService.GestureDispatch> gestures = shadowOf(service).getGesturesDispatched();
        assertEquals(2, gestures.size());
        GestureDescription.StrokeDescription swipe = gestures.get(0).description().getStroke(0), lift = gestures.get(1).description().getStroke(0);
        assertTrue(swipe.willContinue()); assertFalse(lift.willContinue()); assertEquals(swipe.getId(), lift.getContinuedStrokeId());
        assertEquals(width / 4f, points(swipe)[0], .5); assertEquals(width / 2f, points(lift)[0], .5);
    }

    /** Feeds `node` to AccessibilityService.findFocus the way Android's connection (given an id on connect) would. */
    private void focus(AccessibilityNodeInfo node) {
        ReflectionHelpers.setField(service, "mConnectionId", 7);
        AccessibilityInteractionClient.addConnection(7, (IAccessibilityServiceConnection) Proxy.newProxyInstance(
            PhoneInputTest.class.getClassLoader(), new Class<?>[] {IAccessibilityServiceConnection.class}, (proxy, method, arguments) -> {
                if (!method.getName().equals("findFocus")) return null;
                ((IAccessibilityInteractionConnectionCallback) arguments[4]).setFindAccessibilityNodeInfoResult(node, (int) arguments[3]);
                return new String[] {"com.example.form"};
            }), false);
    }

    private String typed(AccessibilityNodeInfo node, String text) throws Exception {
        focus(node); PhoneInput.commandApproved(event("phone.text", "text", text));
        Bundle arguments = shadowOf(node).getPerformedActionsWithArgs().get(0).second;
        return arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString();
    }

    @Test public void textReplacesAPasswordAndIsInsertedAtAPlainFieldsSelection() throws Exception {
        AccessibilityNodeInfo password = AccessibilityNodeInfo.obtain(), plain = AccessibilityNodeInfo.obtain();
        password.setEditable(true); password.setPassword(true); password.setText("••••"); password.setTextSelection(2, 2);
        plain.setEditable(true); plain.setText("Hello world"); plain.setTextSelection(6, 11);
        assertEquals("secret", typed(password, "secret"));
        assertEquals("Hello there", typed(plain, "there"));
        Bundle cursor = shadowOf(plain).getPerformedActionsWithArgs().get(1).second;
        assertEquals(11, cursor.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT));
    }

    @Test public void laptopInputIsIgnoredUnlessControlIsAllowedAndSharingRuns() throws Exception {
        JSONObject back = event("phone.action", "action", "back");
        Hub.controlAllowed = true; PhoneInput.command(back);
        Hub.controlAllowed = false; ScreenService.running = true; PhoneInput.command(back);
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        Hub.controlAllowed = true; PhoneInput.command(back);
        assertEquals(List.of(GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
    }
}
