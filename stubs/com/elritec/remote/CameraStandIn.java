/*
 * Stands in for the phone's rear camera and whatever its owner holds in front of it, which this
 * machine lacks. As Camera's shadow (@Config(shadows = CameraStandIn.class)) it keeps the camera
 * the app opened; install() lists one rear camera. show(text) holds a QR code of that text up to
 * the lens, and each frame() gives the open, previewing camera's preview callback one NV21 frame at
 * the preview size the app set: the code black on white in the middle of the frame, then grey
 * chroma. Nothing held up, no frame is sent.
 */
package com.elritec.remote;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    /** The camera the app opened last, and the QR code held in front of it, or null. */
    private static volatile Camera opened;
    private static volatile BitMatrix held;

    /** Lists the rear camera, mounted at 90° as on most phones, with nothing in front of it. */
    public static void install() {
        Camera.CameraInfo rear = new Camera.CameraInfo(); rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK; rear.orientation = 90;
        ShadowCamera.addCameraInfo(0, rear); opened = null; held = null;
    }

    /** A camera opened sees nothing held up until show. */
    @Implementation protected static Camera open(int id) { held = null; return opened = ShadowCamera.open(id); }

    /** Holds the text's QR code up to the camera; WriterException when no QR code holds that much text. */
    public static void show(String text) throws WriterException { held = code(text); }

    /** The text's QR code, one pixel a module, with its quiet zone. */
    static BitMatrix code(String text) throws WriterException { return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0); }

    /** One preview frame of the held code to the open camera's preview callback, if it previews. */
    public static void frame() {
        Camera camera = opened; BitMatrix code = held;
        if (camera == null || code == null || shadowOf(camera).isReleased() || !shadowOf(camera).isPreviewing()) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
    }

    /** An NV21 frame of the given size with the code, as large as whole pixels a module allow, in its middle. */
    static byte[] frame(BitMatrix code, int width, int height) {
        int scale = Math.min(width / code.getWidth(), height / code.getHeight()), left = (width - code.getWidth() * scale) / 2, top = (height - code.getHeight() * scale) / 2;
        byte[] nv21 = new byte[width * height * 3 / 2]; Arrays.fill(nv21, 0, width * height, (byte) 0xff); Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        for (int y = 0; y < code.getHeight() * scale; y++) for (int x = 0; x < code.getWidth() * scale; x++) if (code.get(x / scale, y / scale)) nv21[(top + y) * width + left + x] = 0;
        return nv21;
    }
}
