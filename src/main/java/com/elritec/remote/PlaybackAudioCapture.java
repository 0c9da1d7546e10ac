/*
 * Records the phone's media playback for a help session and encodes it as AAC-LC for the helper.
 * start builds an AudioRecord on Android's playback-capture configuration for the given
 * MediaProjection (API 29+, RECORD_AUDIO granted), which mixes only media, game and unknown
 * playback, so calls and the microphone are never included, at 48 kHz mono 16-bit, and an AAC-LC
 * MediaCodec encoder for the same format; both start before start returns, so a refusal throws to
 * the caller. One daemon thread then reads blocks of 1,024 samples into the encoder's input
 * buffers, stamped with presentation times counted from the samples read, and drains the
 * encoder's output: its csd-0, from the output format or a codec-config buffer, becomes a config
 * packet before any frame, and each encoded frame becomes a packet with the next sequence number.
 * A failure on that thread frees both and calls sink.unavailable once; close stops the thread,
 * which frees both itself, so the codec and the recorder are never released under a running read.
 */
package com.elritec.remote;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class PlaybackAudioCapture {
    private static final int RATE = 48_000;
    /** One AAC-LC frame: 1,024 mono 16-bit samples. */
    private static final int FRAME_BYTES = 2048;
    interface Sink { void packet(AudioPacket packet); void status(String message); void unavailable(String reason); }

    private final AudioRecord record;
    private final MediaCodec encoder;
    private final Sink sink;
    private final Thread worker;
    /** Set once by close; the worker leaves its loop and a failure after it is not reported. */
    private volatile boolean closed;
    /** The last csd-0 sent, so the same configuration from the format and a buffer goes out once. */
    private byte[] configuration;
    /** Sequence number of the next packet; config packets take one too. */
    private int sequence;
    private long samples;

    private PlaybackAudioCapture(AudioRecord record, MediaCodec encoder, Sink sink) {
        this.record = record; this.encoder = encoder; this.sink = sink;
        worker = new Thread(this::run, "KosmoPlaybackAudio");
        worker.setDaemon(true);
    }

    /**
     * Throws, with everything made so far released, when the projection's playback cannot be
     * recorded or the encoder cannot start.
     */
    static PlaybackAudioCapture start(Context context, MediaProjection projection, Sink sink) throws Exception {
        AudioPlaybackCaptureConfiguration playback = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA).addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build();
        AudioRecord.Builder builder = new AudioRecord.Builder().setAudioPlaybackCaptureConfig(playback)
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build());
        if (Build.VERSION.SDK_INT >= 31) builder.setContext(context);
        AudioRecord record = builder.build();
        MediaCodec encoder = null;
        try {
            if (record.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException("Media playback could not be recorded.");
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64_000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_BYTES);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                throw new IllegalStateException("Media playback recording did not start.");
        } catch (Exception error) {
            if (encoder != null) { try { encoder.stop(); } catch (Exception ignored) {} encoder.release(); }
            record.release();
            throw error;
        }
        PlaybackAudioCapture capture = new PlaybackAudioCapture(record, encoder, sink);
        capture.worker.start();
        sink.status("Sharing media playback sound: AAC-LC, 48 kHz, mono.");
        return capture;
    }

    private void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        String failure = null;
        try {
            while (!closed) {
                int input = encoder.dequeueInputBuffer(10_000L);
                if (input >= 0) {
                    ByteBuffer buffer = encoder.getInputBuffer(input);
                    if (buffer == null) throw new IllegalStateException("Audio encoder input unavailable");
                    buffer.clear();
                    // A blocking read; stop() in close makes it return.
                    int read = record.read(buffer, Math.min(buffer.remaining(), FRAME_BYTES));
                    if (closed) break;
                    if (read < 0) throw new IllegalStateException("Media playback recording stopped (" + read + ")");
                    encoder.queueInputBuffer(input, 0, read, samples * 1_000_000L / RATE, 0);
                    samples += read / 2;
                }
                for (int output; !closed && (output = encoder.dequeueOutputBuffer(info, 0L)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                    if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat format = encoder.getOutputFormat();
                        ByteBuffer csd = format.containsKey("csd-0") ? format.getByteBuffer("csd-0") : null;
                        if (csd != null) {
                            byte[] bytes = new byte[csd.remaining()];
                            csd.duplicate().get(bytes);
                            configure(bytes, info.presentationTimeUs);
                        }
                        continue;
                    }
                    if (output < 0) continue;
                    try {
                        ByteBuffer encoded = encoder.getOutputBuffer(output);
                        if (encoded == null || info.size <= 0) continue;
                        byte[] bytes = new byte[info.size];
                        encoded.position(info.offset); encoded.limit(info.offset + info.size); encoded.get(bytes);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) configure(bytes, info.presentationTimeUs);
                        // Frames before the first configuration could not be decoded by the helper.
                        else if (configuration != null)
                            sink.packet(new AudioPacket(sequence++, info.presentationTimeUs, false, bytes));
                    } finally { encoder.releaseOutputBuffer(output, false); }
                }
            }
        } catch (Exception error) {
            if (!closed) failure = "Media playback audio stopped: " + error.getMessage();
        } finally {
            try { record.stop(); } catch (Exception ignored) {}
            record.release();
            try { encoder.stop(); } catch (Exception ignored) {}
            encoder.release();
        }
        if (failure != null) { closed = true; sink.unavailable(failure); }
    }

    /** Sends a config packet only when the bytes differ from the last ones sent. */
    private void configure(byte[] bytes, long pts) {
        if (Arrays.equals(bytes, configuration)) return;
        configuration = bytes;
        sink.packet(new AudioPacket(sequence++, Math.max(0, pts), true, bytes));
    }

    /**
     * Stops recording, which ends a blocked read, and wakes the worker, which then releases the
     * recorder and the encoder; later calls do nothing.
     */
    void close() {
        synchronized (this) { if (closed) return; closed = true; }
        try { record.stop(); } catch (Exception ignored) {}
        worker.interrupt();
    }
}
