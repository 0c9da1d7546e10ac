/*
 * Stands in for the phone's hardware H.264 encoder and the screen that draws into it, which
 * Robolectric lacks: its MediaCodecList is empty, and its codec shadow gives no input surface and
 * draws nothing. install() lists one hardware AVC encoder (NAME, High profile up to level 5.2, 2 × 2
 * alignment, VBR and CBR) with ShadowMediaCodecList and gives it buffers through ShadowMediaCodec;
 * a test class that starts ScreenService also names this class as the MediaCodec shadow
 * (@Config(shadows = ScreenEncoderStandIn.class)). It extends Robolectric's codec shadow, so every
 * other codec behaves as before. Once an encoder of this name starts in callback mode, a screen thread
 * captures a frame at the configured frame rate (capped by max-fps-to-encoder) and encodes it into
 * an Annex B access unit: first a codec-config buffer (SPS with profile, level and the configured
 * size, then PPS), then an IDR slice every i-frame-interval seconds or at the next frame after a
 * request-sync parameter, and non-IDR slices between, sized from the current bitrate (the
 * video-bitrate parameter changes it). Each unit is queued into the codec's free input buffer with
 * its flags, so ShadowMediaCodec hands it to the app's own onOutputBufferAvailable on the app's
 * handler; while the app still holds the previous buffer the screen's frame is dropped, as a busy
 * encoder drops surface frames. stop and release end the screen thread. formats and requests
 * record what the app asked of the encoder, in order.
 */
package com.elritec.remote;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class ScreenEncoderStandIn extends ShadowMediaCodec {
    public static final String NAME = "c2.phone.avc.encoder";
    /** 1 MiB: a key frame at the highest listed bitrate, 40 Mbit/s, even at 5 fps. */
    private static final int BUFFER_SIZE = 1 << 20;
    /** Every format an encoder of this name was configured with, copied at configure time. */
    public static final List<MediaFormat> formats = new CopyOnWriteArrayList<>();
    /** Every setParameters call on an encoder of this name, as a Bundle. */
    public static final List<Bundle> requests = new CopyOnWriteArrayList<>();

    @RealObject private MediaCodec codec;
    private String name;
    /** True from start until stop or release; the screen thread feeds only while it holds. */
    private volatile boolean running;
    private volatile int bitrate;
    private volatile boolean syncRequested;

    /** Lists the encoder and gives it buffers; call before each test, as Robolectric resets both lists. */
    public static void install() {
        formats.clear(); requests.clear();
        MediaFormat capabilities = new MediaFormat();
        capabilities.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        capabilities.setString("size-range", "64x64-4096x4096");
        capabilities.setString("alignment", "2x2");
        capabilities.setString("block-size", "16x16");
        capabilities.setString("frame-rate-range", "1-120");
        capabilities.setString("bitrate-range", "1-40000000");
        capabilities.setString("feature-bitrate-modes", "VBR,CBR");
        int[][] levels = { { MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel52 },
                { MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCLevel52 },
                { MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel52 } };
        MediaCodecInfo.CodecProfileLevel[] profiles = new MediaCodecInfo.CodecProfileLevel[levels.length];
        for (int i = 0; i < levels.length; i++) {
            profiles[i] = new MediaCodecInfo.CodecProfileLevel();
            profiles[i].profile = levels[i][0]; profiles[i].level = levels[i][1];
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true)
                .setIsVendor(true).setIsHardwareAccelerated(true).setIsSoftwareOnly(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(capabilities).setIsEncoder(true).setProfileLevels(profiles)
                        .setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible }).build()).build());
        ShadowMediaCodec.addEncoder(NAME, new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, new CodecConfig.Codec() {
            // The access unit is encoded when the screen frame is taken; the codec passes it out whole.
            @Override public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) { out.put(in); }
            @Override public void onConfigured(MediaFormat format, android.view.Surface surface,
                    android.media.MediaCrypto crypto, int flags) { formats.add(new MediaFormat(format)); }
        }));
    }

    @Override @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        this.name = name;
        super.__constructor__(name, nameIsType, encoder);
    }

    @Override @Implementation
    protected void native_start() {
        super.native_start();
        if (!NAME.equals(name) || !(Boolean) ReflectionHelpers.getField(this, "isAsync")) return;
        MediaFormat format = getInputFormat();
        bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE, 4_000_000);
        running = true;
        Thread screen = new Thread(() -> screen(format), "ScreenStandIn");
        screen.setDaemon(true); screen.start();
    }

    @Implementation
    protected void native_stop() { synchronized (this) { running = false; } }

    @Implementation
    protected void native_release() { running = false; }

    @Implementation
    protected void setParameters(String[] keys, Object[] values) {
        Bundle request = new Bundle();
        for (int i = 0; i < keys.length; i++) {
            if (values[i] instanceof Integer) request.putInt(keys[i], (Integer) values[i]);
            else request.putString(keys[i], String.valueOf(values[i]));
        }
        if (NAME.equals(name)) requests.add(request);
        if (request.containsKey(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE))
            bitrate = request.getInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE);
        if (request.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) syncRequested = true;
    }

    /** The screen: one frame per tick, encoded and queued while the encoder runs. */
    private void screen(MediaFormat format) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);
        float rate = format.getInteger(MediaFormat.KEY_FRAME_RATE, 30);
        if (format.containsKey(MediaFormat.KEY_MAX_FPS_TO_ENCODER))
            rate = Math.min(rate, format.getFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER));
        float interval = format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL) ? format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL).floatValue() : 1f;
        int keyEvery = Math.max(1, Math.round(rate * interval));
        int profile = format.getInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        long tick = Math.max(1, Math.round(1000 / rate));
        long macroblocksPerSecond = (long) ((width + 15) / 16) * ((height + 15) / 16) * Math.round(rate);
        byte[] config = concat(unit(0x67, sequenceParameters(profile, macroblocksPerSecond, width, height)),
                unit(0x68, new byte[] { (byte) 0xee, 0x3c, (byte) 0x80 }));
        int frame = -1, sinceKey = keyEvery;
        while (running) {
            try { Thread.sleep(frame < 0 ? 0 : tick); } catch (InterruptedException stop) { return; }
            synchronized (this) {
                if (!running) return;
                List<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingQueuing");
                Integer index;
                synchronized (free) { index = free.isEmpty() ? null : free.get(0); }
                if (index == null) continue; // the app still holds the last frame: this one is dropped
                byte[] unit; int flags;
                if (frame < 0) { unit = config; flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG; }
                else {
                    boolean key = syncRequested || sinceKey >= keyEvery;
                    if (key) { syncRequested = false; sinceKey = 0; }
                    sinceKey++;
                    int size = Math.max(16, bitrate / 8 / Math.round(rate) / (key ? 1 : 8));
                    unit = unit(key ? 0x65 : 0x41, slice(frame, Math.min(size, BUFFER_SIZE - 16)));
                    flags = key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                }
                try {
                    codec.getInputBuffer(index).put(unit);
                    codec.queueInputBuffer(index, 0, unit.length, frame < 0 ? 0 : System.nanoTime() / 1000, flags);
                    frame++;
                } catch (RuntimeException stopped) { return; }
            }
        }
    }

    /**
     * profile_idc, constraint flags, level_idc (from macroblocks per second), then the size as text,
     * which holds no zero byte, so no start code can appear inside.
     */
    private static byte[] sequenceParameters(int profile, long macroblocksPerSecond, int width, int height) {
        int idc = profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh ? 100
                : profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain ? 77 : 66;
        int level = macroblocksPerSecond <= 108_000 ? 31 : macroblocksPerSecond <= 245_760 ? 40
                : macroblocksPerSecond <= 522_240 ? 42 : macroblocksPerSecond <= 983_040 ? 51 : 52;
        return concat(new byte[] { (byte) idc, 0, (byte) level }, (width + "x" + height).getBytes(StandardCharsets.US_ASCII));
    }

    /** Slice data: the frame number, then filler that never holds a zero byte, so no start code appears. */
    private static byte[] slice(int frame, int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (1 + (frame + i) % 255);
        return data;
    }

    private static byte[] unit(int header, byte[] payload) {
        return concat(new byte[] { 0, 0, 0, 1, (byte) header }, payload);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
