package com.mivinor.inner_voice.api;

import java.util.function.IntUnaryOperator;

/** Small helper for the subtitle typewriter and fade timeline. */
public final class TextCueTimeline {
    private TextCueTimeline() {
    }

    /**
     * Calculates typewriter, hold and fade durations for a subtitle cue. The
     * per-character delay is passed through {@code speedScaler} once.
     */
    public static Timing subtitle(String text, long startMs, long endMs, int maximumTypeMs, IntUnaryOperator speedScaler) {
        String resolvedText = text == null ? "" : text;
        // Cues shorter than 900 ms, or with end before start, are treated as 900 ms long.
        int cueMs = (int) Math.max(900L, endMs - startMs);
        // Half of each character's share of the cue, e.g. 2000 ms over 20 characters gives 50. If
        // maximumTypeMs is below 12, the result is 12.
        int baseTypeMs = clamp(cueMs / Math.max(1, resolvedText.length()) / 2, 12, maximumTypeMs);
        int typeMs = Math.max(1, speedScaler.applyAsInt(baseTypeMs));
        int fadeMs = clamp(cueMs / 3, 700, maximumTypeMs <= 28 ? 1500 : 1600);
        // Hold is what remains after typing and half the fade, and never goes below 220 ms.
        int holdMs = Math.max(220, cueMs - resolvedText.length() * typeMs - fadeMs / 2);
        return new Timing(typeMs, holdMs, fadeMs);
    }

    /** Back-dates a cue's creation time by the time already elapsed since its start. */
    public static long createdAt(long nowMs, long elapsedMs, long cueStartMs) {
        // An elapsed time before the cue's start does not back-date it.
        return nowMs - Math.max(0L, elapsedMs - cueStartMs);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public record Timing(int typeMs, int holdMs, int fadeMs) {
    }
}
