package com.elritec.remote;

import android.content.Context;
import android.media.projection.MediaProjection;

final class PlaybackAudioCapture {
    private static final String TODO = "see issue: Playback audio to the helper: PlaybackAudioCapture, the host's audio link, the helper's player";
    interface Sink { void packet(AudioPacket packet); void status(String message); void unavailable(String reason); }
    static PlaybackAudioCapture start(Context context, MediaProjection projection, Sink sink) throws Exception { throw new UnsupportedOperationException(TODO); }
    void close() { throw new UnsupportedOperationException(TODO); }
}
