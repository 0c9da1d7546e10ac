/*
 * Decides whether help-session audio is kept, returning true only when the audio box is ticked,
 * the phone can capture playback and the helper supports audio, and the offered and selected
 * entries match exactly.
 */
package com.elritec.remote;

/** Pure gate for keeping help-session audio. */
final class HelpAudioConsent {
    /** All three flags must be set, both selections must be the same object, and the ids must match and be non-empty. */
    static boolean selected(Object offered, String offeredId, Object selected, String selectedId,
            boolean audioSelected, boolean playbackCaptureSupported, boolean helperSupportsAudio) {
        return audioSelected && playbackCaptureSupported && helperSupportsAudio && offered != null && offered == selected
                && offeredId != null && !offeredId.isEmpty() && offeredId.equals(selectedId);
    }
}
