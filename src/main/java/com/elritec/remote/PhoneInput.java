package com.elritec.remote;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import org.json.JSONObject;

public final class PhoneInput extends AccessibilityService {
    private static final String TODO = "see issue: Remote control: PhoneInput (the receiver's accessibility service) and PhoneTouchGesture (the helper's touch reader)";
    static volatile PhoneInput instance;
    static void release() { throw new UnsupportedOperationException(TODO); }
    static void command(JSONObject event) { throw new UnsupportedOperationException(TODO); }
    static void commandApproved(JSONObject event) { throw new UnsupportedOperationException(TODO); }
    @Override public void onAccessibilityEvent(AccessibilityEvent event) { }
    @Override public void onInterrupt() { }
}
