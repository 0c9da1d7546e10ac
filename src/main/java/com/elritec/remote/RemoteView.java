/*
 * Shows the remote desktop's video on a TextureView and turns touches into pan, zoom and remote
 * pointer input. When the surface appears it creates a VideoDecoder and asks for a resync;
 * reported frame sizes feed the viewport, which `transform()` maps onto the texture. Without a
 * HelpSink, input and feedback go through Hub, and a GestureDetector turns long press and double
 * tap into remote presses. With a sink, a PhoneTouchGesture handles single-finger input and the
 * sink carries every message. Anything that reshapes the viewport or ends a gesture calls
 * `cancelInput()` first, so a held remote button is released.
 */
package com.elritec.remote;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewConfiguration;

import org.json.JSONObject;

final class RemoteView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Given only in phone-help mode; when present, control checks, pointer events, outgoing
     * messages, RTT and stats lines go through it instead of Hub.
     */
    interface HelpSink { boolean controls(); void press(double x, double y, long time); void pointer(String kind, double x, double y); void send(JSONObject value); long rtt(); void stats(String value); }
    private final DesktopViewport viewport = new DesktopViewport();
    private final int touchSlop;
    private final ScaleGestureDetector pinch;
    private GestureDetector navigation;
    private final HelpSink help;
    private final PhoneTouchGesture phoneGesture;
    private boolean panning;
    private float startX;
    private float startY;
    private float lastX;
    private float lastY;
    private boolean eligible;
    private boolean remoteDown;
    private boolean multi;
    private float focusX;
    private float focusY;
    /**
     * Volatile because `video()` may run on a thread other than the one that swaps it; readers
     * copy it to a local once and use that copy.
     */
    private volatile VideoDecoder decoder;
    private Surface surface;
    private int videoWidth;
    private int videoHeight;

    RemoteView(Context context) { this(context, null); }
    RemoteView(Context context, HelpSink sink) {
        super(context); help = sink;
        setSurfaceTextureListener(this); setOpaque(false); setFocusable(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The press callback checks `controls()` again, so control revoked mid-gesture drops the
        // press.
        phoneGesture = sink == null ? null : new PhoneTouchGesture(viewport, touchSlop, new PhoneTouchGesture.Sink() {
            public boolean controls() { return help.controls(); }
            public void pointer(String kind, double x, double y) { help.pointer(kind, x, y); }
            public void press(double x, double y, long time) { if (help.controls()) help.press(x, y, time); }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                viewport.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY()); transform(); return true;
            }
        });
        // Quick scale is off, so a double tap followed by a drag never zooms; double taps are left
        // to the navigation detector.
        pinch.setQuickScaleEnabled(false);
        // The navigation detector exists only in desktop mode; in help mode it stays null and
        // onTouchEvent skips it.
        if (sink == null) navigation = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public void onLongPress(MotionEvent event) {
                // A long press starts a held remote button at the first touch point; later moves
                // send "move" and lifting the finger sends "up".
                if (!multi && !panning && eligible && Hub.desktopControl) { send("down", startX, startY); remoteDown = true; }
            }
            @Override public boolean onDoubleTap(MotionEvent event) {
                // A double tap inside the video area sends a down and an up at the tap point,
                // giving one remote click.
                if (!multi && !panning && Hub.desktopControl && viewport.contains(event.getX(), event.getY())) {
                    send("down", event.getX(), event.getY()); send("up", event.getX(), event.getY());
                    performClick();
                }
                return true;
            }
        });
    }

    void video(VideoPacket packet) {
        VideoDecoder current = decoder;
        // The first packet after `suspend()` restores full opacity; setAlpha is posted because
        // this may run off the UI thread.
        if (current != null) { current.push(packet); post(() -> setAlpha(1f)); }
    }

    void suspend() {
        // Unlike `clear()`, the decoder is only reset and kept, and the view is dimmed until video
        // arrives again.
        cancelInput(); VideoDecoder current = decoder; if (current != null) current.reset(); setAlpha(0.35f);
    }

    void clear() {
        // The field is nulled before close, so a concurrent `video()` call reads null instead of
        // pushing into a closed decoder.
        cancelInput(); VideoDecoder previous = decoder; decoder = null;
        if (previous != null) previous.close();
        if (surface != null) { surface.release(); surface = null; }
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        decoder = new VideoDecoder(surface, new VideoDecoder.Format() {
            // Posted so the size fields and viewport are changed only on the UI thread.
            public void size(int width, int height) { post(() -> { videoWidth = width; videoHeight = height; fit(); }); }
            public void stats(String line) {
                Hub.main.post(() -> {
                    if (help != null) help.stats(line);
                    else if (Hub.listener != null && Hub.desktopViewing) Hub.listener.status(line);
                });
            }
        }, help == null ? new VideoDecoder.Network() {
            public void feedback(int frames, int drops, boolean stalled) { Hub.videoFeedback(frames, drops, stalled); }
            public void resync() { RemoteView.this.resync(); }
            public long rtt() { return Hub.rtt; }
        } : new VideoDecoder.Network() {
            public void feedback(int frames, int drops, boolean stalled) {
                try { help.send(Hub.message("video.feedback").put("frames", frames).put("drops", drops).put("stalled", stalled).put("rtt", help.rtt())); } catch (Exception ignored) {}
            }
            public void resync() { RemoteView.this.resync(); }
            public long rtt() { return help.rtt(); }
        });
        // A new decoder has no prior state, so a resync is requested right away.
        resync();
    }

    private void fit() {
        viewport.configure(getWidth(), getHeight(), videoWidth, videoHeight);
        transform();
    }

    private void transform() {
        // Skipped until the video size is known and the view is laid out, which also avoids
        // dividing by a zero width or height.
        if (viewport.width <= 0 || getWidth() == 0 || getHeight() == 0) return;
        Matrix matrix = new Matrix();
        // Scales the full-view texture down to the viewport's size, then shifts it to the
        // viewport's left and top corner.
        matrix.setScale(viewport.width / getWidth(), viewport.height / getHeight());
        matrix.postTranslate(viewport.left, viewport.top);
        setTransform(matrix);
    }

    void zoom(float multiplier) { cancelInput(); viewport.scale(multiplier, getWidth() / 2f, getHeight() / 2f); transform(); }
    void fillWidth() { cancelInput(); viewport.fillWidth(); transform(); }
    void fitScreen() { cancelInput(); viewport.reset(); transform(); }
    /**
     * Input is cancelled only when the mode really changes, so repeated calls with the same value
     * keep a running gesture.
     */
    void setMoveView(boolean enabled) { if (phoneGesture != null && phoneGesture.movingView() != enabled) { cancelInput(); phoneGesture.setMoveView(enabled); } }
    boolean movingView() { return phoneGesture != null && phoneGesture.movingView(); }
    /**
     * Asks the other side to resync the desktop video stream; a failure while building or sending
     * the message is ignored.
     */
    private void resync() {
        try {
            JSONObject message = Hub.message("video.resync"); message.put("direction", "desktop");
            if (help != null) help.send(message); else Hub.send(message);
        } catch (Exception ignored) {}
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { super.onSizeChanged(width, height, oldWidth, oldHeight); cancelInput(); fit(); }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { cancelInput(); fit(); }
    /**
     * Returning true lets the system release the SurfaceTexture, after `clear()` has already
     * closed the decoder and released the Surface.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) { clear(); return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    private void send(String kind, float x, float y) {
        // Input is dropped while control is off; desktop mode checks Hub.desktopControl and help
        // mode checks the sink.
        if ((help == null ? !Hub.desktopControl : !help.controls())) return;
        // Both paths convert view coordinates to desktop coordinates through the viewport before
        // sending.
        if (help != null) { help.pointer(kind, viewport.x(x), viewport.y(y)); return; }
        try {
            JSONObject message = Hub.message("desktop.input"); message.put("kind", kind)
                .put("x", viewport.x(x)).put("y", viewport.y(y)); Hub.send(message);
        } catch (Exception ignored) {}
    }

    void cancelInput() {
        if (phoneGesture != null) phoneGesture.cancel();
        // Releases a held remote button at the last known finger position, so the remote side is
        // never left pressed.
        if (remoteDown) send("up", lastX, lastY);
        remoteDown = false;
        eligible = false;
        multi = false;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Every new gesture starts clean: any earlier press is released and panning begins
            // unset.
            cancelInput(); panning = false; startX = lastX = event.getX(); startY = lastY = event.getY();
            // Presses may start only when control is allowed and the finger lands inside the video
            // area.
            eligible = (help == null ? Hub.desktopControl : help.controls()) && viewport.contains(startX, startY);
            if (phoneGesture != null) phoneGesture.down(startX, startY, event.getEventTime());
            // Stops a scrolling parent from taking the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // A second finger turns the gesture into navigation: any held press is released and
        // single-finger handling stays off until the gesture ends.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            if (phoneGesture != null) phoneGesture.multiplePointers();
            if (remoteDown) send("up", lastX, lastY);
            remoteDown = false; eligible = false; multi = true;
            // Stores the midpoint of the first two pointers so two-finger moves can pan by how far
            // that midpoint shifts.
            focusX = (event.getX(0) + event.getX(1)) / 2f;
            focusY = (event.getY(0) + event.getY(1)) / 2f;
        }
        // Two-finger pan, for example: the midpoint moves from (100,100) to (110,90), so the
        // viewport pans by (10,-10).
        if (multi && event.getPointerCount() >= 2 && action == MotionEvent.ACTION_MOVE) {
            float x = (event.getX(0) + event.getX(1)) / 2f;
            float y = (event.getY(0) + event.getY(1)) / 2f;
            viewport.pan(x - focusX, y - focusY); focusX = x; focusY = y; transform();
        }
        // The pinch detector sees every event, so it can scale alongside the two-finger pan.
        pinch.onTouchEvent(event);
        if (navigation != null) {
            if (multi) {
                // Multi-touch gestures must not trigger taps or long presses.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                navigation.onTouchEvent(cancel);
                cancel.recycle();
            } else {
                navigation.onTouchEvent(event);
            }
        }
        // Desktop mode, one finger: a held button sends moves. Otherwise panning starts once the
        // finger passes touchSlop from the start; with a slop of 16, a 10 px move does nothing,
        // and at 20 px the first pan covers all 20 px.
        if (help == null && action == MotionEvent.ACTION_MOVE && !multi) {
            float x = event.getX(); float y = event.getY();
            if (remoteDown) send("move", x, y);
            else if (panning || Math.hypot(x - startX, y - startY) > touchSlop) {
                if (!panning) { panning = true; viewport.pan(x - startX, y - startY); }
                else viewport.pan(x - lastX, y - lastY);
                transform();
            }
            lastX = x; lastY = y;
        }
        // PhoneTouchGesture gets the event time for moves, as for down and up; the transform is
        // refreshed only when `move()` returns true.
        if (phoneGesture != null && action == MotionEvent.ACTION_MOVE && !multi
            && phoneGesture.move(event.getX(), event.getY(), event.getEventTime())) transform();
        if (action == MotionEvent.ACTION_UP) {
            lastX = event.getX(); lastY = event.getY();
            // In help mode a true result from `up()` counts as a click; in desktop mode a held
            // button is released here.
            if (phoneGesture != null) { if (phoneGesture.up(lastX, lastY, event.getEventTime())) performClick(); }
            else if (remoteDown) { send("up", lastX, lastY); remoteDown = false; }
            multi = false; eligible = false;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            cancelInput();
        }
        return true;
    }
}
