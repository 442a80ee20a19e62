/*
 * Reads an optional music file for one advancement, named after its id, into a Profile holding an
 * enabled flag, music entries, subtitle offset and time scale. Parsing is line-based key = value.
 * An unreadable file or a bad number yields a disabled, empty profile.
 */
package com.mivinor.inner_voice.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/** Legacy per-advancement music profiles: one TOML file per advancement in {@code config/inner_voice/advancements}. */
final class AdvancementMusicProfiles {
    /**
     * Returned for a missing file or a failed parse: disabled, no music, no offset, scale 1.
     */
    private static final Profile ABSENT = new Profile(false, List.of(), 0L, 1.0);

    private AdvancementMusicProfiles() {
    }

    record Profile(boolean enabled, List<String> music, long subtitleOffsetMs, double subtitleTimeScale) {
    }

    static Path directory(Minecraft minecraft) {
        return VoiceProfileManager.rootDirectory(minecraft).resolve("advancements");
    }

    static Path profileFile(Minecraft minecraft, String advancementId) {
        // Lowercases the id and replaces colons and slashes with underscores, so
        // minecraft:story/mine_stone becomes minecraft_story_mine_stone.toml.
        return directory(minecraft).resolve(advancementId.toLowerCase(Locale.ROOT).replace(':', '_').replace('/', '_') + ".toml");
    }

    static Profile load(Minecraft minecraft, String advancementId) {
        Path file = profileFile(minecraft, advancementId);
        if (!Files.isRegularFile(file)) return ABSENT;
        boolean enabled = false;
        List<String> music = new ArrayList<>();
        long offset = 0L;
        double scale = 1.0;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int equals = line.indexOf('=');
                // Comment lines, lines without =, and lines with = at position 0 (an empty key)
                // are skipped.
                if (line.trim().startsWith("#") || equals <= 0) continue;
                String key = line.substring(0, equals).trim();
                String value = unquote(line.substring(equals + 1).trim());
                switch (key) {
                    case "enabled" -> enabled = Boolean.parseBoolean(value);
                    // Each music line adds one entry, so repeating the key builds a playlist;
                    // blank values are ignored.
                    case "music" -> { if (!value.isBlank()) music.add(value); }
                    case "subtitleOffsetMs" -> offset = Long.parseLong(value);
                    // Scale is clamped to 0.25..4, so 10 becomes 4.
                    case "subtitleTimeScale" -> scale = Math.max(0.25, Math.min(4.0, Double.parseDouble(value)));
                    default -> { }
                }
            }
        } catch (IOException | NumberFormatException invalid) {
            return ABSENT;
        }
        return new Profile(enabled, List.copyOf(music), offset, scale);
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            // Strips one pair of surrounding quotes and unescapes \" and \\; unquoted values are
            // kept as written.
            return value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return value;
    }
}
