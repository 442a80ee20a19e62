/*
 * Holds four 24-bit colors for rendering text and converts colors to and from hex strings. Each
 * color is masked to its low 24 bits, so an alpha byte passed in is dropped.
 */
package com.mivinor.inner_voice.api;

/** Display colors for one rule or stage. */
public record VoiceTheme(int mainRgb, int accentRgb, int glowRgb, int shadowRgb) {
    public static final VoiceTheme DEFAULT = new VoiceTheme(0xF1E7FF, 0xFFD77A, 0xFFFFFF, 0x160F20);

    public VoiceTheme {
        mainRgb &= 0xffffff;
        accentRgb &= 0xffffff;
        glowRgb &= 0xffffff;
        shadowRgb &= 0xffffff;
    }

    public int textRgb() {
        return accentRgb;
    }

    public int backgroundTextRgb() {
        return glowRgb;
    }

    /** Accepts {@code RRGGBB}, {@code #RRGGBB}, or {@code 0xRRGGBB}. */
    public static int parseRgb(String value, int fallback) {
        if (value == null) {
            return fallback & 0xffffff;
        }
        String normalized = value.trim();
        if (normalized.startsWith("#")) {
            normalized = normalized.substring(1);
        } else if (normalized.startsWith("0x") || normalized.startsWith("0X")) {
            normalized = normalized.substring(2);
        }
        // Anything but six digits after the prefix is stripped falls back, such as "#FFF" or
        // "0x80FFFFFF".
        if (normalized.length() != 6) {
            return fallback & 0xffffff;
        }
        try {
            // Six characters that are not hex, such as "GGGGGG", throw and fall back.
            return Integer.parseInt(normalized, 16) & 0xffffff;
        } catch (NumberFormatException ignored) {
            return fallback & 0xffffff;
        }
    }

    public static String formatRgb(int rgb) {
        // Zero-pads to six uppercase digits, so 0xFF becomes "#0000FF", which parseRgb reads back.
        return String.format("#%06X", rgb & 0xffffff);
    }
}
