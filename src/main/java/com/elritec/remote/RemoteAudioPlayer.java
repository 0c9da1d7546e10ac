/*
 * Plays a stream of AAC audio packets on a background daemon thread. offer buffers up to eight
 * recent frames, and the worker decodes each one with a MediaCodec and writes 16-bit mono 48 kHz
 * PCM to an AudioTrack, which it builds once the decoder reports its output format. Config
 * changes, mute, suspend and close bump a generation counter, which marks queued frames, the
 * decoder and the track as stale. The gate lock guards the queue and configuration, and trackGate
 * guards the track. On a decode or output failure the worker shuts down and notifies the listener
 * once.
 */
package com.elritec.remote;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

final class RemoteAudioPlayer implements AutoCloseable {
    private static final int RATE = 48_000;
    private static final int MAX_FRAMES = 8;
    /**
     * 200 ms in nanoseconds. A frame queued longer than this is skipped, and writing its PCM stops
     * once this age passes.
     */
    private static final long MAX_AGE_NS = 200_000_000L;
    private final Object gate = new Object();
    /**
     * Separate from gate, so callers can pause the track without waiting on the queue lock.
     */
    private final Object trackGate = new Object();
    private final ArrayDeque<Queued> frames = new ArrayDeque<>();
    private final Listener listener;
    private final Thread worker;
    /**
     * Decoder setup bytes from the latest config packet. While this is null, frames are refused.
     */
    private byte[] configuration;
    private AudioTrack track;
    private volatile boolean muted;
    // Bumped whenever queued frames and the current decoder become stale.
    private volatile long generation;
    private volatile boolean closed;

    RemoteAudioPlayer() { this(message -> {}); }
    RemoteAudioPlayer(Listener listener) {
        this.listener = listener;
        // The worker starts at once and runs until close or a failure.
        worker = new Thread(this::run, "KosmoRemoteAudio");
        worker.setDaemon(true);
        worker.start();
    }

    void offer(AudioPacket packet) {
        if (packet == null) return;
        synchronized (gate) {
            if (closed) return;
            // A config packet of 1 to 64 bytes replaces the configuration only if its bytes
            // differ, so a repeated identical config keeps the queued frames and the running
            // decoder.
            if (packet.config) {
                if (packet.data.length < 1 || packet.data.length > 64) return;
                if (!Arrays.equals(configuration, packet.data)) {
                    configuration = packet.data.clone();
                    frames.clear();
                    generation++;
                }
                gate.notifyAll();
                return;
            }
            // Frames are dropped while muted, before any config, or when outside 1 to 16,384
            // bytes.
            if (muted || configuration == null || packet.data.length < 1 || packet.data.length > AudioPacket.MAX_PAYLOAD) return;
            while (frames.size() >= MAX_FRAMES) frames.removeFirst();
            frames.addLast(new Queued(packet));
            gate.notifyAll();
        }
    }

    /**
     * Either change discards the queue and bumps the generation, so unmuting starts from fresh
     * frames on a new decoder. Muting also flushes the track at once.
     */
    void setMuted(boolean value) {
        synchronized (gate) {
            if (closed || muted == value) return;
            muted = value;
            frames.clear();
            generation++;
            gate.notifyAll();
        }
        if (value) silenceNow();
    }

    /**
     * Playback stays stopped until the next config packet, because offer refuses frames while
     * configuration is null.
     */
    void suspend() {
        synchronized (gate) {
            if (closed) return;
            configuration = null;
            frames.clear();
            generation++;
            gate.notifyAll();
        }
        silenceNow();
    }

    private void silenceNow() {
        synchronized (trackGate) {
            if (track != null) {
                try { track.pause(); track.flush(); } catch (IllegalStateException ignored) {}
            }
        }
    }

    /**
     * While this is false, the worker drops its frame, its output and any newly built track.
     */
    private boolean current(long expectedGeneration) {
        return !closed && !muted && generation == expectedGeneration;
    }

    /**
     * Writes without blocking, so a mute or close is noticed within a few milliseconds. When the
     * track is full, it waits up to 4 ms on gate, and any notifyAll cuts that wait short. It gives
     * up once the frame is older than MAX_AGE_NS.
     */
    private void writePcm(ByteBuffer pcm, long expectedGeneration, long queuedAt) throws InterruptedException {
        while (pcm.hasRemaining() && current(expectedGeneration) &&
                System.nanoTime() - queuedAt <= MAX_AGE_NS) {
            final int written;
            synchronized (trackGate) {
                // Checked again under trackGate, because silenceNow or releaseTrack may have run
                // since the loop test.
                if (!current(expectedGeneration) || track == null) return;
                written = track.write(pcm, pcm.remaining(), AudioTrack.WRITE_NON_BLOCKING);
            }
            if (written < 0) throw new IllegalStateException("Audio output stopped");
            if (written == 0) synchronized (gate) {
                if (current(expectedGeneration)) gate.wait(4L);
            }
        }
    }

    /**
     * Detaches the track under trackGate before releasing it, so writePcm never writes to a
     * released track.
     */
    private void releaseTrack() {
        final AudioTrack old;
        synchronized (trackGate) {
            old = track;
            track = null;
            if (old != null) {
                try {
                    old.pause();
                    old.flush();
                } catch (Exception ignored) {}
                old.release();
            }
        }
    }

    private void run() {
        MediaCodec codec = null;
        // Never matches, because generation starts at 0 and only grows, so the first frame always
        // builds a decoder.
        long codecGeneration = -1L;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean failed = false;
        try {
            while (!closed) {
                Queued queued;
                byte[] config;
                final long expectedGeneration;
                synchronized (gate) {
                    // The 20 ms cap makes the loop recheck even without a notify. The thread waits
                    // at most once per pass, so an early wakeup just gives an empty pass.
                    if (!closed && (muted || configuration == null || frames.isEmpty())) gate.wait(20L);
                    if (closed) return;
                    queued = null;
                    config = null;
                    expectedGeneration = generation;
                    if (!muted && configuration != null) {
                        config = configuration.clone();
                        // Drop frames that are already too old to play.
                        while (!frames.isEmpty()) {
                            Queued next = frames.removeFirst();
                            if (System.nanoTime() - next.at <= MAX_AGE_NS) {
                                queued = next;
                                break;
                            }
                        }
                    }
                }
                // A stale decoder is torn down together with its track, since the configuration or
                // mute state it served may have changed.
                if (codec != null && codecGeneration != expectedGeneration) {
                    try { codec.stop(); } catch (Exception ignored) {}
                    codec.release(); codec = null; releaseTrack();
                }
                if (config == null || queued == null) continue;
                if (codec == null) {
                    MediaFormat format = MediaFormat.createAudioFormat(
                            MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1);
                    format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                            MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    format.setInteger(MediaFormat.KEY_PCM_ENCODING,
                            AudioFormat.ENCODING_PCM_16BIT);
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
                    codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    codec.configure(format, null, null, 0);
                    codec.start();
                    codecGeneration = expectedGeneration;
                }
                // Rechecked after a possibly slow decoder start, so a frame that aged past 200 ms
                // during setup is skipped.
                if (!current(expectedGeneration) || System.nanoTime() - queued.at > MAX_AGE_NS) continue;
                // Waits up to 1 ms for an input slot. If none is free, the frame is dropped but
                // output is still drained below.
                int input = codec.dequeueInputBuffer(1_000L);
                if (input >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(input);
                    if (buffer == null || buffer.capacity() < queued.packet.data.length) {
                        throw new IllegalStateException("Audio decoder buffer unavailable");
                    }
                    buffer.clear();
                    buffer.put(queued.packet.data);
                    codec.queueInputBuffer(input, 0, queued.packet.data.length, queued.packet.pts, 0);
                }
                // Drains at most 16 outputs per frame and then returns to the queue. It stops
                // early if the generation goes stale.
                for (int guard = 0; guard < 16 && current(expectedGeneration); guard++) {
                    int output = codec.dequeueOutputBuffer(info, 0L);
                    // The track is built only here, from the decoder's real output format, which
                    // must be 48 kHz mono 16-bit or the worker fails.
                    if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat format = codec.getOutputFormat();
                        if (format.getInteger(MediaFormat.KEY_SAMPLE_RATE) != RATE ||
                                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != 1) {
                            throw new IllegalStateException("Unsupported audio output");
                        }
                        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                                format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                                        != AudioFormat.ENCODING_PCM_16BIT) {
                            throw new IllegalStateException("Unsupported PCM output");
                        }
                        releaseTrack();
                        // For example, a 3,840-byte minimum becomes a 4,096-byte buffer, while
                        // larger minimums are used as they are.
                        int min = AudioTrack.getMinBufferSize(RATE,
                                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        if (min <= 0) throw new IllegalStateException("Audio output unavailable");
                        AudioAttributes.Builder attributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                        if (Build.VERSION.SDK_INT >= 29) {
                            attributes.setAllowedCapturePolicy(
                                    AudioAttributes.ALLOW_CAPTURE_BY_NONE);
                        }
                        AudioTrack next = new AudioTrack.Builder()
                                .setAudioAttributes(attributes.build())
                                .setAudioFormat(new AudioFormat.Builder()
                                        .setSampleRate(RATE)
                                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                        .build())
                                .setTransferMode(AudioTrack.MODE_STREAM)
                                .setBufferSizeInBytes(Math.max(min, 4096))
                                .build();
                        // If the state went stale while the track was being built, the new track
                        // is released unused.
                        synchronized (trackGate) {
                            if (!current(expectedGeneration)) {
                                next.release();
                            } else {
                                track = next;
                                track.play();
                            }
                        }
                        continue;
                    }
                    if (output < 0) break;
                    final ByteBuffer pcm = codec.getOutputBuffer(output);
                    try {
                        if (pcm != null && info.size > 0) {
                            pcm.position(info.offset);
                            pcm.limit(info.offset + info.size);
                            writePcm(pcm, expectedGeneration, queued.at);
                        }
                    } finally {
                        codec.releaseOutputBuffer(output, false);
                    }
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            failed = true;
        } finally {
            if (codec != null) {
                try { codec.stop(); } catch (Exception ignored) {}
                codec.release();
            }
            releaseTrack();
            // Setting closed here turns later offer, setMuted and suspend calls into no-ops after
            // a failure.
            synchronized (gate) {
                frames.clear();
                configuration = null;
                closed = true;
            }
        }
        // Called outside all locks, and runtime errors from the listener are ignored.
        if (failed) {
            try {
                listener.unavailable(
                        "Media sound playback is unavailable. Screen sharing can continue.");
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Wakes and interrupts the worker, which releases the codec and the track itself. Repeated
     * calls return at once.
     */
    @Override public void close() {
        synchronized (gate) {
            if (closed) return;
            closed = true;
            configuration = null;
            frames.clear();
            generation++;
            gate.notifyAll();
        }
        silenceNow();
        worker.interrupt();
    }

    interface Listener {
        void unavailable(String message);
    }

    private static final class Queued {
        final AudioPacket packet;
        /**
         * Taken when the frame is queued, and MAX_AGE_NS is measured from here.
         */
        final long at = System.nanoTime();

        Queued(AudioPacket packet) {
            this.packet = packet;
        }
    }
}
