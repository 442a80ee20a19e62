/*
 * Text display settings: a set of effects plus motion strength, motion speed and parallax, each
 * clamped to its range. The extra constructors fill in a motion speed of 1.0, and one builds the
 * effect set from a per-glyph flag.
 */
package com.mivinor.inner_voice.api;

import java.util.Set;

public record PresentationPolicy(Set<TextEffect> effects, float motionStrength,
                                 float motionSpeed, float parallaxStrength) {
    public static final PresentationPolicy DEFAULT =
            new PresentationPolicy(Set.of(TextEffect.TYPEWRITER), 1.0f, 1.0f, 1.0f);

    public PresentationPolicy {
        // An empty set stays empty, so turning every effect off, typewriter included, is allowed.
        effects = effects == null || effects.isEmpty() ? Set.of() : Set.copyOf(effects);
        // Strength is kept in 0 to 4, speed in 0.25 to 4 and parallax in 0 to 2.
        motionStrength = clamp(motionStrength, 0.0f, 4.0f);
        motionSpeed = clamp(motionSpeed, 0.25f, 4.0f);
        parallaxStrength = clamp(parallaxStrength, 0.0f, 2.0f);
    }

    /** Maps the per-glyph motion flag to the matching effect set. */
    public PresentationPolicy(boolean perGlyphMotion, float motionStrength, float parallaxStrength) {
        // Typewriter is always on; the flag only adds vertical shake.
        this(perGlyphMotion ? Set.of(TextEffect.TYPEWRITER, TextEffect.VERTICAL_SHAKE)
                : Set.of(TextEffect.TYPEWRITER), motionStrength, 1.0f, parallaxStrength);
    }

    /** Uses the default motion speed. */
    public PresentationPolicy(Set<TextEffect> effects, float motionStrength, float parallaxStrength) {
        this(effects, motionStrength, 1.0f, parallaxStrength);
    }

    public boolean typewriter() { return effects.contains(TextEffect.TYPEWRITER); }
    /**
     * Per-glyph motion is reported only when the vertical shake effect is present.
     */
    public boolean perGlyphMotion() { return effects.contains(TextEffect.VERTICAL_SHAKE); }

    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
}
