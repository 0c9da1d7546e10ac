/*
 * The receiving phone's accessibility service: it performs remote input as gestures, global
 * actions and text. `instance` is the connected service, set when Android connects it and cleared
 * when it is unbound or destroyed; HelpActivity's setup screens poll it and Hub advertises control
 * only with it. commandApproved takes help input HelpHost already let through; command takes the
 * laptop's phone.* events only while the owner allows laptop control and sharing runs. A pointer
 * down starts one held touch that each move continues as a further stroke and up or release ends.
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
    /** The last stroke of the held touch, which the next pointer event continues; null while no touch is down. */
    private GestureDescription.StrokeDescription held;
    /** Where and when (uptime) the held touch last was; a continuing stroke starts there and lasts the time since. */
    private float heldX, heldY;
    private long heldAt;

    @Override protected void onServiceConnected() { super.onServiceConnected(); instance = this; }
    @Override public boolean onUnbind(Intent intent) { if (instance == this) instance = null; return super.onUnbind(intent); }
    @Override public void onDestroy() { if (instance == this) instance = null; super.onDestroy(); }
    @Override public void onAccessibilityEvent(AccessibilityEvent event) { }
    @Override public void onInterrupt() { }

    /** Ends a held touch, if any; safe with no service connected. */
    static void release() { PhoneInput service = instance; if (service != null) service.pointer("up", service.heldX, service.heldY); }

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
     * `down` starts a held stroke at the point (replacing any held one); `move` and `up` continue
     * it from the last point over the time since, up to 250 ms, and `up` lets it end. Moves and
     * lifts without a held touch are ignored.
     */
    private void pointer(String action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action.equals("down")) held = new GestureDescription.StrokeDescription(line(x, y, x, y), 0, 1, true);
        else if (held != null && (action.equals("move") || action.equals("up")))
            held = held.continueStroke(line(heldX, heldY, x, y), 0, Math.max(1, Math.min(250, now - heldAt)), action.equals("move"));
        else return;
        heldX = x; heldY = y; heldAt = now;
        dispatchGesture(new GestureDescription.Builder().addStroke(held).build(), null, null);
        if (action.equals("up")) held = null;
    }

    /** One stroke from (x, y) to (x2, y2) over `duration` ms; the same two points make a long press. It replaces a held touch. */
    private void gesture(JSONObject event) {
        held = null;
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
