/*
 * Stands in for the sound other apps play on the phone, as Android's playback capture delivers it
 * to an AudioRecord (Robolectric records nothing). install() gives ShadowAudioRecord a source
 * provider: a recorder made by a playback-capture policy (its source is REMOTE_SUBMIX) reads a
 * 440 Hz tone as 16-bit little-endian PCM at its own sample rate, paced like a real device so a
 * blocking read waits until the samples would have played; any other recorder, such as the
 * microphone, reads silence.
 */
package com.elritec.remote;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowAudioRecord;

final class PlaybackSoundStandIn {
    static final int AMPLITUDE = 8000;

    static void install() {
        ShadowAudioRecord.setSourceProvider(PlaybackSoundStandIn::source);
    }

    private static ShadowAudioRecord.AudioRecordSource source(AudioRecord record) {
        boolean playback = record.getAudioSource() == MediaRecorder.AudioSource.REMOTE_SUBMIX;
        int rate = record.getSampleRate();
        long started = System.nanoTime();
        long[] position = { 0 };
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                int samples = Math.min(buffer.remaining(), size) / 2;
                long due = started + (position[0] + samples) * 1_000_000_000L / rate - System.nanoTime();
                if (blocking && due > 0) try { Thread.sleep(due / 1_000_000L, (int) (due % 1_000_000L)); }
                catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); return 0; }
                ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < samples; i++, position[0]++)
                    out.putShort((short) (playback ? Math.round(AMPLITUDE * Math.sin(2 * Math.PI * 440 * position[0] / rate)) : 0));
                return samples * 2;
            }
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return readInDirectBuffer(ByteBuffer.wrap(data, offset, size), size, blocking);
            }
        };
    }
}
