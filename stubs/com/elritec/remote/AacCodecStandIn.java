/*
 * Stands in for the phone's AAC-LC encoder and decoder (Robolectric's MediaCodec only copies bytes
 * through a configured transform). install() registers both for audio/mp4a-latm with
 * ShadowMediaCodec. The encoder accepts only an AAC-LC format, puts the matching two-byte
 * AudioSpecificConfig (object type 2, sample-rate index, channel count) into its output format as
 * csd-0, as a device encoder does, and turns each block of PCM into one self-contained frame by
 * deflating it. The decoder needs that csd-0 at configure time, refuses any object type but AAC-LC,
 * reports the sample rate and channel count it reads there, 16-bit PCM, in its output format, and
 * inflates each frame back to the PCM it carried; a damaged frame makes it throw.
 */
package com.elritec.remote;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.robolectric.shadows.ShadowMediaCodec;

final class AacCodecStandIn {
    private static final int[] RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

    static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 8192, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                if (format.containsKey(MediaFormat.KEY_AAC_PROFILE)
                        && format.getInteger(MediaFormat.KEY_AAC_PROFILE) != MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    throw new IllegalArgumentException("Only AAC-LC is encoded");
                int index = rateIndex(format.getInteger(MediaFormat.KEY_SAMPLE_RATE)), channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] { (byte) (2 << 3 | index >> 1), (byte) ((index & 1) << 7 | channels << 3) }));
            }
            @Override public void process(ByteBuffer pcm, ByteBuffer frame) {
                Deflater deflater = new Deflater();
                deflater.setInput(pcm); deflater.finish();
                while (!deflater.finished()) if (deflater.deflate(frame) == 0 && !frame.hasRemaining()) throw new IllegalStateException("Frame too large");
                deflater.end();
            }
        }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 8192, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                ByteBuffer csd = format.containsKey("csd-0") ? format.getByteBuffer("csd-0").duplicate() : null;
                if (csd == null || csd.remaining() < 2) throw new IllegalArgumentException("AAC decoder needs csd-0");
                int first = csd.get() & 0xff, second = csd.get() & 0xff, index = (first & 7) << 1 | second >> 7;
                if (first >> 3 != 2 || index >= RATES.length) throw new IllegalArgumentException("Not an AAC-LC configuration");
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, RATES[index]);
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, second >> 3 & 15);
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            }
            @Override public void process(ByteBuffer frame, ByteBuffer pcm) {
                Inflater inflater = new Inflater();
                inflater.setInput(frame);
                try { while (!inflater.finished()) if (inflater.inflate(pcm) == 0 && (inflater.needsInput() || !pcm.hasRemaining())) throw new IllegalStateException("Damaged AAC frame"); }
                catch (DataFormatException damaged) { throw new IllegalStateException("Damaged AAC frame", damaged); }
                finally { inflater.end(); }
            }
        }));
    }

    private static int rateIndex(int rate) {
        for (int i = 0; i < RATES.length; i++) if (RATES[i] == rate) return i;
        throw new IllegalArgumentException("Unsupported AAC sample rate " + rate);
    }

    private AacCodecStandIn() {}
}
