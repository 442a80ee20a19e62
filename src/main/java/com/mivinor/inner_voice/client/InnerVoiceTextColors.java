/*
 * Builds the three ARGB colours for layered text: the main layer at the given alpha, a glow at 28%
 * and a shadow at 62% of it. Example: alpha 255 gives glow alpha 71 and shadow alpha 158.
 */
package com.mivinor.inner_voice.client;

import net.minecraft.util.Mth;

final class InnerVoiceTextColors {
    private InnerVoiceTextColors() {
    }

    static Layers layers(int alpha, int mainRgb, int glowRgb, int shadowRgb) {
        int clampedAlpha = Mth.m_14045_(alpha, 0, 0xFF);
        int glowAlpha = Mth.m_14045_(Math.round(clampedAlpha * 0.28F), 0, 0xFF);
        int shadowAlpha = Mth.m_14045_(Math.round(clampedAlpha * 0.62F), 0, 0xFF);
        return new Layers(
                argb(clampedAlpha, mainRgb),
                argb(glowAlpha, glowRgb),
                argb(shadowAlpha, shadowRgb)
        );
    }

    private static int argb(int alpha, int rgb) {
        // Only the low 24 bits of rgb are kept.
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    record Layers(int main, int glow, int shadow) {
    }
}
