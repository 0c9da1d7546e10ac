/*
 * Stands in for the viewing phone's H.264 decoder and for the part of a TextureView that only a
 * hardware-drawn window runs, both missing under Robolectric. install() gives the decoder that
 * MediaCodec.createDecoderByType("video/avc") makes (VideoDecoder's) its buffers and its work
 * through ShadowMediaCodec: configure refuses a format that is not H.264 with a size, and each
 * queued access unit is split at its Annex B start codes. Input with no start code is refused with
 * IllegalArgumentException, as a decoder reports a broken stream; otherwise the output buffer holds
 * one decoded picture per slice (IDR or not), one byte naming the slice type, and nothing for
 * parameter sets alone. show(view) makes a TextureView's surface available the way the window's
 * first hardware draw does: a SurfaceTexture of the view's size goes to the view's
 * SurfaceTextureListener. hide(view, texture) is the window going away: the listener's
 * onSurfaceTextureDestroyed, and the texture released when the listener lets it go.
 */
package com.elritec.remote;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowMediaCodec;

public final class VideoDisplayStandIn {
    private VideoDisplayStandIn() {}

    /** Installs the decoder; call before each test, as Robolectric resets the codec list. */
    public static void install() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(2_000_000, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                if (!MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME))
                        || format.getInteger(MediaFormat.KEY_WIDTH, 0) <= 0 || format.getInteger(MediaFormat.KEY_HEIGHT, 0) <= 0)
                    throw new IllegalArgumentException("The decoder needs an H.264 format with a size.");
            }
            @Override public void process(ByteBuffer in, ByteBuffer out) {
                boolean foundUnit = false;
                for (int i = in.position(); i + 3 < in.limit(); i++) {
                    if (in.get(i) != 0 || in.get(i + 1) != 0) continue;
                    int start = in.get(i + 2) == 1 ? i + 3 : in.get(i + 2) == 0 && in.get(i + 3) == 1 ? i + 4 : -1;
                    if (start < 0 || start >= in.limit()) continue;
                    foundUnit = true;
                    int type = in.get(start) & 0x1f;
                    if (type == 5 || type == 1) out.put((byte) type);
                    i = start;
                }
                if (!foundUnit) throw new IllegalArgumentException("The decoder was given data that is not H.264.");
                in.position(in.limit());
            }
        }));
    }

    /** The view's surface becomes available at the view's laid-out size (1 × 1 before layout). */
    public static SurfaceTexture show(TextureView view) {
        SurfaceTexture texture = new SurfaceTexture(false);
        int width = Math.max(1, view.getWidth()), height = Math.max(1, view.getHeight());
        texture.setDefaultBufferSize(width, height);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, width, height);
        return texture;
    }

    public static void hide(TextureView view, SurfaceTexture texture) {
        if (view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture)) texture.release();
    }
}
