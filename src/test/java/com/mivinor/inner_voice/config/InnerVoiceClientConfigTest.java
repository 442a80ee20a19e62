/*
 * Writes a client TOML that uses the CHINESE subtitleLanguage value, runs migrateLegacyFile on the
 * game directory and then loads the spec from that file. It checks that CHINESE is read back as
 * TRANSLATION, that subtitleOffsetMs keeps its value and that the word CHINESE is gone from the
 * file. The migration runs before SPEC.load; at the end the file is deleted and the spec is loaded
 * again.
 */
package com.mivinor.inner_voice.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InnerVoiceClientConfigTest {
    @Test
    void legacySubtitleLanguagesAreMigrated(@TempDir Path gameDir) throws IOException {
        Path file = gameDir.resolve("config/inner_voice-client.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                #Allowed Values: AUTO, ORIGINAL, TRANSLATION, BOTH, ENGLISH, CHINESE
                subtitleLanguage = "CHINESE"
                subtitleOffsetMs = 120
                """);

        InnerVoiceClientConfig.migrateLegacyFile(gameDir);
        InnerVoiceClientConfig.SPEC.load(file);

        assertEquals(InnerVoiceClientConfig.SubtitleLanguage.TRANSLATION, InnerVoiceClientConfig.subtitleLanguage());
        assertEquals(120L, InnerVoiceClientConfig.subtitleOffsetMs());
        assertFalse(Files.readString(file).contains("CHINESE"));
        // Loading the spec again from the deleted path runs after the asserts, so the values
        // loaded here do not stay in the static config.
        Files.delete(file);
        InnerVoiceClientConfig.SPEC.load(file);
    }
}
