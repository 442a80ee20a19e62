/*
 * Immutable timing set whose values are clamped when constructed, so every instance stays within
 * fixed bounds.
 */
package com.mivinor.inner_voice.api;

/** Per-rule encounter acquisition, stable loss grace and crossfade timing. Values are milliseconds. */
public record EncounterTiming(long acquireMs, long lossGraceMs, long fadeInMs, long fadeOutMs) {
    public static final EncounterTiming DEFAULT = new EncounterTiming(500, 3000, 900, 900);

    /**
     * For example, lossGraceMs 90000 becomes 60000 and a negative acquireMs becomes 0.
     */
    public EncounterTiming {
        acquireMs = clamp(acquireMs, 0, 30000);
        lossGraceMs = clamp(lossGraceMs, 0, 60000);
        fadeInMs = clamp(fadeInMs, 0, 30000);
        fadeOutMs = clamp(fadeOutMs, 0, 30000);
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }
}
