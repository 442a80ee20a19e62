/*
 * Gates a stage on a health-percent range and a day, night or all time filter, and carries music
 * and text lists. The compact constructor normalizes every field so matchesHealth and matchesTime
 * can compare directly. Unknown time values become "all".
 */
package com.mivinor.inner_voice.api;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** A condition gate for a stage or rule. */
public record VoiceStage(
        String id,
        double healthMin,
        double healthMax,
        String time,
        List<String> music,
        List<String> text,
        VoiceTheme themeOverride,
        Map<String, JsonElement> extensions) {
    public VoiceStage {
        // A null or blank id becomes "default", and other ids are trimmed and lowercased.
        id = id == null || id.isBlank() ? "default" : id.trim().toLowerCase(Locale.ROOT);
        // Taking min and max before clamping repairs swapped bounds, so healthMin 120 with
        // healthMax -5 gives the range 0 to 100.
        double low = clamp(Math.min(healthMin, healthMax), 0.0D, 100.0D);
        double high = clamp(Math.max(healthMin, healthMax), 0.0D, 100.0D);
        healthMin = low;
        healthMax = high;
        time = normalizeTime(time);
        music = clean(music);
        text = clean(text);
        extensions = InnerVoiceRule.immutableJsonMap(extensions);
    }

    public static VoiceStage defaultStage() {
        return new VoiceStage("default", 0.0D, 100.0D, "all", List.of(), List.of(), null, Map.of());
    }

    /** Both bounds are inclusive. */
    public boolean matchesHealth(double healthPercent) {
        return healthPercent >= healthMin && healthPercent <= healthMax;
    }

    public boolean matchesTime(boolean day) {
        // The day flag picks which keyword must match, and "all" passes both day and night.
        return "all".equals(time) || (day ? "day" : "night").equals(time);
    }

    private static String normalizeTime(String value) {
        String normalized = value == null ? "all" : value.trim().toLowerCase(Locale.ROOT);
        return "day".equals(normalized) || "night".equals(normalized) ? normalized : "all";
    }

    private static List<String> clean(List<String> values) {
        if (values == null) {
            return List.of();
        }
        // Null and blank entries are dropped and the rest are trimmed, and Stream.toList returns
        // an unmodifiable list.
        return values.stream().filter(Objects::nonNull).map(String::trim).filter(value -> !value.isBlank()).toList();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
