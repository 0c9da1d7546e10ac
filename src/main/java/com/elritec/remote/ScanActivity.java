/*
 * Runs a full-screen rear-camera scanner that decodes a pairing QR code and returns its text as
 * the "link" result extra. Opening the camera needs three things: the preview surface exists, the
 * activity is resumed and camera permission is granted. `open()` is called when each of these
 * becomes true and does nothing until all hold. Preview frames are handed to a single background
 * thread for QrPairing decoding, one frame at a time. The first decoded value closes the camera
 * and finishes the activity. A slider and pinch gestures pick among the camera's zoom steps, and a
 * tap runs one autofocus pass.
 */
package com.elritec.remote;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScanActivity extends Activity implements SurfaceHolder.Callback {
    private SurfaceView preview;
    private TextView status;
    private TextView zoomLabel;
    private SeekBar zoom;
    private Camera camera;
    private ScaleGestureDetector pinch;
    private List<Integer> zoomRatios;
    private float pinchRatio;
    /** True once a second finger joins the current touch. */
    private boolean pinched;
    private boolean ready;
    /**
     * Volatile because the preview callback and the decoder thread read it.
     */
    private volatile boolean resumed;
    /**
     * Set once a code is found or the activity is destroyed; every frame and decode result is
     * ignored after that, so only one result is ever returned.
     */
    private volatile boolean finished;
    /**
     * Limits the permission prompt to once per activity instance; after a refusal, `open()`
     * returns quietly until the permission result arrives.
     */
    private boolean asked;
    /**
     * Time of the last frame handed to the decoder, read and written only in the preview callback.
     */
    private long lastFrame;
    /**
     * True while a frame is queued or being decoded; cleared in a finally block so a failed decode
     * never blocks later frames.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * Converts dp to pixels, rounded to nearest; at density 2.5, 16 dp gives 40 px.
     */
    private int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density + 0.5f); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(0xff111418); getWindow().setNavigationBarColor(0xff111418);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff111418); root.setPadding(dp(16), dp(16), dp(16), dp(16)); setContentView(root);
        TextView title = new TextView(this); title.setText(getIntent().getBooleanExtra("phoneHelp", false) ? "SCAN THEIR HELP CODE" : "SCAN PAIRING QR"); title.setTextSize(22); title.setTextColor(ComicStyle.GOLD);
        ComicStyle.heading(title); root.addView(title);
        status = new TextView(this); status.setText(getIntent().getBooleanExtra("phoneHelp", false) ? "On the other phone choose Get help with this phone. Scan the whole code. The owner will approve your request next." : "On Windows choose Pair a phone. Point this camera at the entire QR. Your camera is used only on this screen."); status.setTextSize(16); status.setTextColor(ComicStyle.PAPER); status.setPadding(0, dp(12), 0, dp(12)); root.addView(status);
        preview = new SurfaceView(this); root.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1)); preview.getHolder().addCallback(this);
        zoomLabel = new TextView(this); zoomLabel.setText("Camera zoom · checking camera…"); zoomLabel.setTextColor(ComicStyle.PAPER); zoomLabel.setTextSize(16); root.addView(zoomLabel);
        zoom = new SeekBar(this); zoom.setEnabled(false); root.addView(zoom, new LinearLayout.LayoutParams(-1, dp(48)));
        zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) { if (fromUser) setZoom(progress); }
            public void onStartTrackingTouch(SeekBar seek) { }
            public void onStopTrackingTouch(SeekBar seek) { }
        });
        pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Without zoom steps the pinch is refused and later scale events are ignored.
                if (zoomRatios == null || zoomRatios.isEmpty()) return false;
                // The pinch starts from the ratio of the current slider step, not from the last
                // pinch.
                pinchRatio = zoomRatios.get(zoom.getProgress()); return true;
            }
            @Override public boolean onScale(ScaleGestureDetector detector) {
                if (zoomRatios == null || zoomRatios.isEmpty()) return false;
                // Ratios are in hundredths and are clamped to the supported range. With steps 100,
                // 150 and 200, a start of 150 and a scale factor of 1.2 gives 180, which snaps to
                // index 2 (200).
                pinchRatio = Math.max(zoomRatios.get(0), Math.min(zoomRatios.get(zoomRatios.size() - 1), pinchRatio * detector.getScaleFactor()));
                // Snap to the supported zoom step closest to the pinched ratio.
                int nearest = 0; for (int index = 1; index < zoomRatios.size(); index++) if (Math.abs(zoomRatios.get(index) - pinchRatio) < Math.abs(zoomRatios.get(nearest) - pinchRatio)) nearest = index;
                setZoom(nearest); return true;
            }
        });
        preview.setOnTouchListener((view, event) -> {
            pinch.onTouchEvent(event);
            // Only the lift of a one-finger touch triggers focus, so lifting after a pinch does not
            // refocus.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) pinched = false;
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) pinched = true;
            if (event.getActionMasked() == MotionEvent.ACTION_UP && !pinched) { view.performClick(); focus(); }
            return true;
        });
        Button cancel = new Button(this); cancel.setText("Cancel · use pairing link instead"); ComicStyle.button(cancel); cancel.setOnClickListener(view -> finish()); root.addView(cancel);
    }

    @Override protected void onResume() { super.onResume(); resumed = true; open(); }
    @Override protected void onPause() { resumed = false; closeCamera(); super.onPause(); }
    /**
     * `shutdownNow` makes later `execute` calls throw RejectedExecutionException, which the
     * preview callback catches before clearing busy.
     */
    @Override protected void onDestroy() { finished = true; decoder.shutdownNow(); super.onDestroy(); }
    @Override public void surfaceCreated(SurfaceHolder holder) { ready = true; open(); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
    @Override public void surfaceDestroyed(SurfaceHolder holder) { ready = false; closeCamera(); }
    @Override public void onRequestPermissionsResult(int code, String[] names, int[] result) {
        super.onRequestPermissionsResult(code, names, result);
        // Code 50 matches the request made in `open()`; a grant tries the open again.
        if (code != 50) return; if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) open();
        else status.setText("Camera permission was declined. Tap Cancel, then use Paste pairing link, or allow Camera in Android's app permissions and try again.");
    }

    private void open() {
        // Each of onResume, surfaceCreated and the permission result calls this, and the camera
        // opens only on the call where every condition is met.
        if (!ready || !resumed || camera != null || finished) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!asked) { asked = true; requestPermissions(new String[] { Manifest.permission.CAMERA }, 50); }
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo(); int id = -1;
            for (int index = 0; index < Camera.getNumberOfCameras(); index++) { Camera.getCameraInfo(index, info); if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { id = index; break; } }
            if (id < 0) throw new Exception("No rear camera is available. Use Paste pairing link.");
            camera = Camera.open(id); Camera.Parameters settings = camera.getParameters(); settings.setPreviewFormat(ImageFormat.NV21);
            Camera.Size best = null; for (Camera.Size size : settings.getSupportedPreviewSizes()) {
                // Picks the preview size no larger than 1920×1080 whose width is closest to 1280;
                // from 1920×1080, 1280×720 and 640×480 it picks 1280×720. If none fits, the
                // camera's default size is kept.
                if (size.width <= 1920 && size.height <= 1080 && (best == null || Math.abs(size.width - 1280) < Math.abs(best.width - 1280))) best = size;
            }
            if (best != null) settings.setPreviewSize(best.width, best.height);
            List<String> focusModes = settings.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) settings.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(settings);
            zoomRatios = settings.isZoomSupported() ? settings.getZoomRatios() : null;
            // The slider index is the camera's zoom index, so slider positions map one-to-one onto
            // zoomRatios entries.
            zoom.setEnabled(zoomRatios != null && zoomRatios.size() > 1); zoom.setMax(zoomRatios == null ? 0 : zoomRatios.size() - 1); zoom.setProgress(settings.isZoomSupported() ? settings.getZoom() : 0); updateZoomLabel();
            int rotation = getWindowManager().getDefaultDisplay().getRotation(); int degrees = rotation == 1 ? 90 : rotation == 2 ? 180 : rotation == 3 ? 270 : 0;
            // Compensates for display rotation; a sensor at 90° with the display at rotation 1
            // (90°) gives (90 − 90 + 360) % 360 = 0.
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
            // The size is read back from the camera, because the one actually applied is what the
            // decoder must use to read the frame bytes.
            camera.setPreviewDisplay(preview.getHolder()); Camera.Size size = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback((bytes, source) -> {
                long now = SystemClock.elapsedRealtime();
                // Decode at most one frame at a time and no more often than every 220 ms.
                if (finished || !resumed || now - lastFrame < 220 || !busy.compareAndSet(false, true)) return;
                lastFrame = now; try {
                    decoder.execute(() -> {
                        // Setting finished before posting stops later frames from being decoded;
                        // the UI thread then closes the camera and returns the value as "link".
                        try { String value = QrPairing.decode(bytes, size.width, size.height); if (value != null && !finished && resumed) { finished = true; runOnUiThread(() -> { closeCamera(); setResult(Activity.RESULT_OK, new Intent().putExtra("link", value)); finish(); }); } }
                        finally { busy.set(false); }
                    });
                } catch (RejectedExecutionException ignored) { busy.set(false); }
            });
            camera.startPreview();
        } catch (Exception e) { closeCamera(); status.setText("Could not open the scanner: " + e.getMessage() + " Close other camera apps and retry, or use Paste pairing link."); }
    }

    /**
     * Ratios are in hundredths, so 150 shows as "Zoom 1.5×".
     */
    private void updateZoomLabel() { zoomLabel.setText(zoomRatios == null ? "Camera does not support zoom · tap preview to focus" : String.format(Locale.ROOT,"Zoom %.1f× · slide or pinch · tap to focus", zoomRatios.get(zoom.getProgress()) / 100f)); }
    private void setZoom(int progress) {
        if (camera == null || zoomRatios == null) return;
        // Out-of-range indexes are clamped to the first or last step; the slider moves only after
        // the camera accepts the new setting.
        progress = Math.max(0, Math.min(progress, zoomRatios.size() - 1));
        try { Camera.Parameters settings = camera.getParameters(); settings.setZoom(progress); camera.setParameters(settings); zoom.setProgress(progress); updateZoomLabel(); }
        catch (RuntimeException ignored) { status.setText("Camera could not change zoom. Try a lower setting."); }
    }
    private void focus() {
        // Works on a local copy so the callback can tell whether this camera is still the active
        // one.
        final Camera active = camera; if (active == null) return;
        try {
            Camera.Parameters settings = active.getParameters(); List<String> modes = settings.getSupportedFocusModes();
            if (modes == null || !modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) return;
            settings.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO); active.setParameters(settings);
            // After the one-shot autofocus, continuous focus is restored, but only if the camera
            // was not closed or replaced in the meantime.
            active.autoFocus((success, focused) -> { if (camera != focused) return; try { Camera.Parameters back = focused.getParameters(); if (back.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) { back.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); focused.setParameters(back); } } catch (RuntimeException ignored) { } });
        } catch (RuntimeException ignored) { }
    }

    private void closeCamera() {
        // The field is nulled first, so later calls and pending callbacks see no camera even if
        // teardown fails.
        Camera old = camera; camera = null; if (old == null) return;
        // The callback is removed before stopping so no more frames arrive; release still runs if
        // stopping throws.
        try { old.setPreviewCallback(null); old.stopPreview(); } catch (Exception ignored) { }
        old.release();
    }
}
