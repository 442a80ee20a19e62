/*
 * Turns a seed, a glyph index and a time into a smooth vertical jitter. Per-frame random samples
 * are eased between with a smoothstep curve.
 */
package com.mivinor.inner_voice.client;

final class GlyphMotion {
    private static final long FRAME_MS = 72L;

    private GlyphMotion() {
    }

    static float verticalOffset(long seed, int glyphIndex, long now, float strength) {
        return verticalOffset(seed, glyphIndex, now, strength, 1F);
    }

    static float verticalOffset(long seed, int glyphIndex, long now, float strength, float speed) {
        // Speed is floored at 0.25 and the frame length at 18 ms. Speed 2 gives 36 ms, and speed
        // 10 gives 7, which is raised to 18.
        long frameMs = Math.max(18L, Math.round(FRAME_MS / Math.max(0.25F, speed)));
        long frame = Math.floorDiv(now, frameMs);
        float from = sample(seed, glyphIndex, frame);
        float to = sample(seed, glyphIndex, frame + 1L);
        float t = (float) Math.floorMod(now, frameMs) / frameMs;
        // The smoothstep curve gives zero slope at both frame ends, so motion does not jerk when a
        // frame changes.
        t = t * t * (3F - 2F * t);
        // Because samples lie in [-1, 1], the result stays within ±1.65·strength.
        return (from + (to - from) * t) * 1.65F * strength;
    }

    private static float sample(long seed, int glyphIndex, long frame) {
        // Mixes the seed, glyph and frame, then applies xor-shift and multiply rounds, so
        // neighbouring frames get unrelated values.
        long value = seed ^ glyphIndex * 0x9E3779B97F4A7C15L ^ frame * 0xD1B54A32D192ED03L;
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;
        // The top 24 bits give 0 to 16777215, which is scaled to [-1, 1].
        return (value >>> 40) / 16_777_215F * 2F - 1F;
    }
}
