/*
 * Reports true only when the polled subtitle's playback revision or cue index differs from the
 * last one presented, so each cue is shown once.
 */
package com.mivinor.inner_voice.client;

/** Converts polled BossMusic state into edge-triggered text changes. */
final class SubtitleCueTracker {
    private long playbackRevision = Long.MIN_VALUE;
    private int cueIndex = -1;

    boolean shouldPresent(BossMusicManager.SubtitleLine subtitle) {
        if (subtitle.playbackRevision() == playbackRevision && subtitle.index() == cueIndex) {
            return false;
        }
        playbackRevision = subtitle.playbackRevision();
        cueIndex = subtitle.index();
        return true;
    }

    void noActiveCue() {
        // Only the index is cleared, so the same cue shows again within the same playback.
        cueIndex = -1;
    }

    void reset() {
        playbackRevision = Long.MIN_VALUE;
        cueIndex = -1;
    }
}
