/*
 * The receiving phone's accessibility service: it performs remote input as gestures, global
 * actions and text. `instance` is the connected service, set when Android connects it and cleared
 * when it is unbound or destroyed; HelpActivity's setup screens poll it and Hub advertises control
 * only with it. commandApproved takes help input HelpHost already let through; command takes the
 * laptop's phone.* events only while the owner allows laptop control and sharing runs. A pointer
 * down starts one held touch whose moves are strokes continuing each other until up or release.
 * Points are fractions of the real screen, the same pixels ScreenService captures. Every call
 * runs on the main thread and does nothing while no service is connected.
 */
package com.elritec.remote;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONObject;

public final class PhoneInput extends AccessibilityService {
    static volatile PhoneInput instance;
    /** A remote pointer is down: from `down` until `up`, a release or the next `down`. */
    private boolean touching;
    /** The touch's last dispatched stroke, which the next move or up continues; null until its first move or up. */
    private GestureDescription.StrokeDescription held;
    /** Where and when (uptime) the touch last was; its next stroke starts there and lasts the time since. */
    private float heldX, heldY;
    private long heldAt;

    @Override protected void onServiceConnected() { super.onServiceConnected(); instance = this; }
    @Override public boolean onUnbind(Intent intent) { if (instance == this) instance = null; return super.onUnbind(intent); }
    @Override public void onDestroy() { if (instance == this) instance = null; super.onDestroy(); }
    @Override public void onAccessibilityEvent(AccessibilityEvent event) { }
    @Override public void onInterrupt() { }

    /** Ends a held touch, if any; safe with no service connected. */
    static void release() {
        PhoneInput service = instance;
        if (service == null) return;
        if (service.held != null) service.pointer("up", service.heldX, service.heldY);
        service.touching = false;
    }

    /** The laptop's input: performed only while laptop control is allowed and this phone is shared, as Hub.phoneStatus advertises. */
    static void command(JSONObject event) { if (Hub.controlAllowed && ScreenService.running) commandApproved(event); }

    static void commandApproved(JSONObject event) {
        PhoneInput service = instance;
        if (service == null) return;
        String type = event.optString("type"), action = event.optString("action");
        if (type.equals("phone.pointer")) service.pointer(action, service.screenX(event.optDouble("x")), service.screenY(event.optDouble("y")));
        else if (type.equals("phone.gesture")) service.gesture(event);
        else if (type.equals("phone.action") && action.equals("back")) service.performGlobalAction(GLOBAL_ACTION_BACK);
        else if (type.equals("phone.action") && action.equals("home")) service.performGlobalAction(GLOBAL_ACTION_HOME);
        else if (type.equals("phone.text")) service.text(event.optString("text"));
        else if (type.equals("phone.release")) release();
    }

    private DisplayMetrics screen() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
    private float screenX(double x) { return (float) (x * screen().widthPixels); }
    private float screenY(double y) { return (float) (y * screen().heightPixels); }
    private static Path line(float x, float y, float x2, float y2) { Path path = new Path(); path.moveTo(x, y); path.lineTo(x2, y2); return path; }

    /**
     * `down` marks the point and waits, so a tap (down, up) is one stroke and a swipe starts with
     * its first move; each `move` or `up` dispatches the stroke from the last point over the time
     * since, up to 250 ms, continuing the held stroke, and `up` lets it end. Moves and lifts with
     * no pointer down are ignored.
     */
    private void pointer(String action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        boolean more = action.equals("move");
        if (action.equals("down")) { touching = true; held = null; }
        else if (touching && (more || action.equals("up"))) {
            Path path = line(heldX, heldY, x, y);
            long duration = Math.max(1, Math.min(250, now - heldAt));
            held = held == null ? new GestureDescription.StrokeDescription(path, 0, duration, more) : held.continueStroke(path, 0, duration, more);
            dispatchGesture(new GestureDescription.Builder().addStroke(held).build(), null, null);
            if (!more) { touching = false; held = null; }
        } else return;
        heldX = x; heldY = y; heldAt = now;
    }

    /** One stroke from (x, y) to (x2, y2) over `duration` ms; the same two points make a long press. It replaces a held touch. */
    private void gesture(JSONObject event) {
        touching = false; held = null;
        Path path = line(screenX(event.optDouble("x")), screenY(event.optDouble("y")), screenX(event.optDouble("x2")), screenY(event.optDouble("y2")));
        dispatchGesture(new GestureDescription.Builder().addStroke(new GestureDescription.StrokeDescription(path, 0, Math.max(1, event.optLong("duration")))).build(), null, null);
    }

    /**
     * Types into the focused editable field: a password field (whose text cannot be read) is
     * replaced as a whole; another field gets the text in place of its selection, or at its end when
     * the selection is unknown, and the cursor after it. A field showing its hint counts as empty.
     */
    private void text(String value) {
        AccessibilityNodeInfo field = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (field == null || !field.isEditable()) return;
        String current = field.isPassword() || field.isShowingHintText() || field.getText() == null ? "" : field.getText().toString();
        int start = Math.min(field.getTextSelectionStart(), field.getTextSelectionEnd()), end = Math.max(field.getTextSelectionStart(), field.getTextSelectionEnd());
        if (start < 0 || end > current.length()) start = end = current.length();
        Bundle text = new Bundle();
        text.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, current.substring(0, start) + value + current.substring(end));
        if (!field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, text)) return;
        Bundle cursor = new Bundle();
        cursor.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, start + value.length());
        cursor.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, start + value.length());
        field.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, cursor);
    }
}
