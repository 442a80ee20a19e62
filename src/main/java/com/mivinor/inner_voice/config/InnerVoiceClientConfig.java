/*
 * Declares the client-side Forge config spec in a static block and exposes typed getters and
 * setters over its values. Some getters add rules beyond the spec ranges: the max text distance is
 * kept at least 4 blocks past the min, and typing delays are divided by a speed factor.
 * migrateLegacyFile edits the TOML file on disk only, so it changes loaded values only when it
 * runs before the spec reads that file.
 */
package com.mivinor.inner_voice.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;

public final class InnerVoiceClientConfig {
    public enum DisplayMode {HUD, WORLD}
    public enum SubtitleLanguage {AUTO, ORIGINAL, TRANSLATION, BOTH}
    public enum AmbientMusicSwitchMode {IMMEDIATE, AFTER_CURRENT}

    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.EnumValue<DisplayMode> DISPLAY_MODE;
    public static final ForgeConfigSpec.DoubleValue WORLD_MIN_TEXT_DISTANCE;
    public static final ForgeConfigSpec.DoubleValue WORLD_MAX_TEXT_DISTANCE;
    public static final ForgeConfigSpec.LongValue SUBTITLE_OFFSET_MS;
    public static final ForgeConfigSpec.DoubleValue VOICE_TEXT_SPEED;
    public static final ForgeConfigSpec.DoubleValue LYRICS_TEXT_SPEED;
    public static final ForgeConfigSpec.DoubleValue MUSIC_VOLUME;
    public static final ForgeConfigSpec.EnumValue<SubtitleLanguage> SUBTITLE_LANGUAGE;
    public static final ForgeConfigSpec.EnumValue<AmbientMusicSwitchMode> AMBIENT_MUSIC_SWITCH_MODE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_LOGS;

    static {
        // Each define call adds one entry to the file in this order. SPEC is built only after
        // every value is defined.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        DISPLAY_MODE = b.comment("Boss inner voice display mode. HUD draws on the screen; WORLD draws floating text near the boss.")
                .defineEnum("displayMode", DisplayMode.WORLD);
        // The min and max ranges overlap, so a saved min can exceed the saved max;
        // worldMaxTextDistance() corrects this when it is read.
        WORLD_MIN_TEXT_DISTANCE = b.comment("Minimum distance in blocks from the player eye to world text.")
                .defineInRange("worldMinTextDistance", 18.0, 4.0, 128.0);
        WORLD_MAX_TEXT_DISTANCE = b.comment("Maximum distance in blocks from the player eye to world text.")
                .defineInRange("worldMaxTextDistance", 88.0, 8.0, 256.0);
        // The range is ±60 seconds; setSubtitleOffsetMs clamps to the same bounds.
        SUBTITLE_OFFSET_MS = b.comment("Global subtitle offset in milliseconds. Negative values show subtitles earlier; positive values show them later.")
                .defineInRange("subtitleOffsetMs", 0L, -60_000L, 60_000L);
        VOICE_TEXT_SPEED = b.comment("Typewriter reveal speed for configured inner voice text. 1.0 is normal; higher values reveal text faster.")
                .defineInRange("voiceTextSpeed", 1.0, 0.25, 4.0);
        LYRICS_TEXT_SPEED = b.comment("Typewriter reveal speed for music lyrics/subtitles. 1.0 is normal; higher values reveal lyrics faster.")
                .defineInRange("lyricsTextSpeed", 1.0, 0.25, 4.0);
        MUSIC_VOLUME = b.comment("Inner Voice music volume. This is independent from the vanilla Records slider.")
                .defineInRange("musicVolume", 1.0, 0.0, 2.0);
        SUBTITLE_LANGUAGE = b.comment("Subtitle display for boss music. AUTO shows translation when present, otherwise original. ORIGINAL shows source lyrics. TRANSLATION shows translated lyrics. BOTH shows both.")
                .defineEnum("subtitleLanguage", SubtitleLanguage.AUTO);
        AMBIENT_MUSIC_SWITCH_MODE = b.comment("How biome/structure music switches after the 5 second stable target delay. IMMEDIATE fades to the new track at once. AFTER_CURRENT waits for the current Inner Voice track to end naturally.")
                .defineEnum("ambientMusicSwitchMode", AmbientMusicSwitchMode.IMMEDIATE);
        ENABLE_LOGS = b.comment("Enable Inner Voice diagnostic logs. Keep this off unless you are testing or reporting a bug.")
                .define("enableLogs", false);
        SPEC = b.build();
    }

    private InnerVoiceClientConfig() {
    }

    // Rewrites old subtitle language values in an existing config file to the current ones.
    public static void migrateLegacyFile(Path gameDirectory) {
        // The path is fixed relative to the game directory, so configs stored elsewhere are not
        // migrated.
        Path file = gameDirectory.resolve("config").resolve("inner_voice-client.toml");
        // With no file yet, nothing needs migrating; the spec writes its defaults itself.
        if (Files.notExists(file)) return;
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            // These are plain text substitutions. They match only the exact `key = "VALUE"`
            // spacing and also rewrite the allowed-values comment line.
            String migrated = text.replace("subtitleLanguage = \"CHINESE\"", "subtitleLanguage = \"TRANSLATION\"")
                    .replace("subtitleLanguage = \"ENGLISH\"", "subtitleLanguage = \"ORIGINAL\"")
                    .replace("#Allowed Values: AUTO, ORIGINAL, TRANSLATION, BOTH, ENGLISH, CHINESE",
                            "#Allowed Values: AUTO, ORIGINAL, TRANSLATION, BOTH");
            // The file is written only when a substitution changed it. Read or write failures are
            // swallowed, leaving the file as it was.
            if (!migrated.equals(text)) Files.writeString(file, migrated, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    public static boolean useHud() {
        return DISPLAY_MODE.get() == DisplayMode.HUD;
    }

    public static boolean useWorld() {
        return DISPLAY_MODE.get() == DisplayMode.WORLD;
    }

    public static double worldMinTextDistance() {
        return WORLD_MIN_TEXT_DISTANCE.get();
    }

    public static double worldMaxTextDistance() {
        // Example: with min 100 and max 88, this returns 104, so max is never below min + 4.
        return Math.max(WORLD_MIN_TEXT_DISTANCE.get() + 4.0, WORLD_MAX_TEXT_DISTANCE.get());
    }

    public static SubtitleLanguage subtitleLanguage() {
        return SUBTITLE_LANGUAGE.get();
    }

    public static long subtitleOffsetMs() {
        return SUBTITLE_OFFSET_MS.get();
    }

    public static int voiceTextTypeMs(int baseMs) {
        return scaledTypeMs(baseMs, VOICE_TEXT_SPEED.get());
    }

    public static int lyricsTextTypeMs(int baseMs) {
        return scaledTypeMs(baseMs, LYRICS_TEXT_SPEED.get());
    }

    private static int scaledTypeMs(int baseMs, double speed) {
        // Zero or negative bases count as 1, speed is floored at 0.25, and the result is at least
        // 1. Example: base 40 at speed 2.0 gives 20; at speed 0.25 it gives 160.
        return Math.max(1, (int) Math.round(Math.max(1, baseMs) / Math.max(0.25, speed)));
    }

    public static AmbientMusicSwitchMode ambientMusicSwitchMode() {
        return AMBIENT_MUSIC_SWITCH_MODE.get();
    }

    public static float musicVolume() {
        return MUSIC_VOLUME.get().floatValue();
    }

    public static void setMusicVolume(float volume) {
        // Clamped to the spec's 0–2 range. Unlike setSubtitleOffsetMs, this does not save, so
        // callers need save() to persist the value.
        MUSIC_VOLUME.set((double) Math.max(0.0F, Math.min(2.0F, volume)));
    }

    public static void save() {
        SPEC.save();
    }

    public static boolean logsEnabled() {
        return ENABLE_LOGS.get();
    }

    public static void setSubtitleOffsetMs(long offsetMs) {
        // Clamped to the spec's range and saved at once.
        SUBTITLE_OFFSET_MS.set(Math.max(-60_000L, Math.min(60_000L, offsetMs)));
        SPEC.save();
    }
}
