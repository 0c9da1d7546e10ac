/*
 * Stands in for the system's screen-capture consent (the dialog behind
 * MediaProjectionManager.createScreenCaptureIntent and the projection service it grants from), which
 * Robolectric lacks. grant() gives the result Intent that "Start now" returns: its extra
 * android.media.projection.extra.EXTRA_MEDIA_PROJECTION holds a Binder whose local interface is an
 * IMediaProjection (a Proxy), so getMediaProjection(RESULT_OK, data) builds a real MediaProjection on
 * it. The token keeps the callbacks that projection hands it (start, registerCallback); revoke() ends
 * the capture the way the system does when the owner stops it from the status bar, and the app's own
 * MediaProjection.stop() ends it the same way: every callback gets onStop once, and the token is no
 * longer valid.
 */
package com.elritec.remote;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CaptureConsentStandIn {
    /** The result Intent to hand to getMediaProjection (ScreenService's "permission" extra). */
    public final Intent data = new Intent();
    /** The projection's callbacks, in the order the projection gave them. */
    private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    private CaptureConsentStandIn() {
        Binder binder = new Binder();
        IMediaProjection token = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] { IMediaProjection.class }, (proxy, method, arguments) -> {
            switch (method.getName()) {
                case "start": case "registerCallback": callbacks.add((IMediaProjectionCallback) arguments[0]); return null;
                case "unregisterCallback": callbacks.remove(arguments[0]); return null;
                case "stop": revoke(); return null;
                case "asBinder": return binder;
                case "isValid": case "canProjectVideo": case "canProjectAudio": return !stopped;
                case "canProjectSecureVideo": return false;
                // The system adds its own flags to what the app asks; the app's flags pass unchanged.
                case "applyVirtualDisplayFlags": return arguments[0];
                case "getTaskId": return -1;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == arguments[0];
                case "toString": return "Screen capture consent" + (stopped ? " (stopped)" : "");
                default: return null; // setLaunchCookie, setTaskId, notifyVirtualDisplayCreated, getLaunchCookie
            }
        });
        binder.attachInterface(token, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        data.putExtras(extras);
    }

    /** The owner approved capture: a fresh one-use token. */
    public static CaptureConsentStandIn grant() { return new CaptureConsentStandIn(); }

    /** Ends the capture once: each callback of the projection gets onStop (the projection posts it to its handlers). */
    public void revoke() {
        synchronized (this) { if (stopped) return; stopped = true; }
        for (IMediaProjectionCallback callback : callbacks) {
            try { callback.onStop(); } catch (Exception ignored) {}
        }
    }
}
