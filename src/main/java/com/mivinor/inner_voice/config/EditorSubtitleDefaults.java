/*
 * Reads and writes the theme and presentation as a JSON object with "theme" and "presentation"
 * members, reusing the rule codec's Gson instance and its encoders and decoders. Loading falls
 * back to DEFAULT on any read, parse or decode failure, so a missing file simply yields the
 * defaults.
 */
package com.mivinor.inner_voice.config;

import com.google.gson.JsonObject;
import com.mivinor.inner_voice.api.PresentationPolicy;
import com.mivinor.inner_voice.api.VoiceTheme;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The editor's global subtitle look for new rules, kept in {@code editor_defaults.json}. */
public record EditorSubtitleDefaults(VoiceTheme theme, PresentationPolicy presentation) {
    public static final EditorSubtitleDefaults DEFAULT = new EditorSubtitleDefaults(VoiceTheme.DEFAULT, PresentationPolicy.DEFAULT);

    public static EditorSubtitleDefaults load(Path file) {
        try {
            JsonObject root = InnerVoiceRuleCodec.GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
            return new EditorSubtitleDefaults(InnerVoiceRuleCodec.decodeTheme(InnerVoiceRuleCodec.object(root, "theme")),
                    InnerVoiceRuleCodec.decodePresentation(InnerVoiceRuleCodec.object(root, "presentation")));
        } catch (IOException | RuntimeException missingOrBad) {
            return DEFAULT;
        }
    }

    public void save(Path file) throws IOException {
        JsonObject root = new JsonObject();
        root.add("theme", InnerVoiceRuleCodec.encodeTheme(theme));
        root.add("presentation", InnerVoiceRuleCodec.encodePresentation(presentation));
        // Creates the parent folders first so saving works before the folder exists;
        // toAbsolutePath keeps getParent from being null for a bare file name.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // The trailing line separator ends the file with a newline.
        Files.writeString(file, InnerVoiceRuleCodec.GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
    }
}
