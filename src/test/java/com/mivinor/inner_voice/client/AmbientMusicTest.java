/*
 * Runs biome music through the running game: one rule per biome with a single stage, a copy of the
 * 3 s test track and a one-cue .lrc. The tests run in order on one shared game, the second relying
 * on the forest music the first started, and the switch mode is global config that stop sets back.
 * Which track plays is read from BossMusicManager's ambient key and the position of its current
 * subtitle line.
 */
package com.mivinor.inner_voice.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.inner_voice.GameFixture;
import com.mivinor.inner_voice.config.InnerVoiceClientConfig;
import com.mivinor.inner_voice.config.InnerVoiceClientConfig.AmbientMusicSwitchMode;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Biome music: it starts once the player has been 5 s in the biome; AFTER_CURRENT lets the playing track end first. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AmbientMusicTest {
    /**
     * Ambient keys as the manager reports them: kind, biome id, then the stage id all.
     */
    static final String FOREST = "biome:minecraft:forest:all";
    static final String DESERT = "biome:minecraft:desert:all";

    @TempDir
    static Path dir;
    static GameFixture fixture;

    static void biomeRule(String biome) {
        // Short 50 ms fades keep the measured start and end times close to the switches
        // themselves.
        GameFixture.datapackRule(dir, "test:" + biome, "{\"id\": \"test:" + biome + "\", \"targetKind\": \"biome\","
                + " \"target\": \"minecraft:" + biome + "\", \"enabled\": true, \"stages\": [{\"id\": \"all\", \"time\": \"all\","
                + " \"music\": [\"" + biome + ".ogg\"]}], \"musicPolicy\": {\"timing\": {\"fadeInMs\": 50, \"fadeOutMs\": 50}}}");
        GameFixture.music(dir, "audio/track.ogg", biome + ".ogg");
        // One cue over the whole 3 s track, so that its position can always be read.
        GameFixture.write(dir.resolve("config/inner_voice/music/" + biome + ".lrc"), "[00:00.00]" + biome + "\n");
    }

    @BeforeAll
    static void start() {
        biomeRule("forest");
        biomeRule("desert");
        fixture = GameFixture.start(dir);
    }

    @AfterAll
    static void stop() {
        // The switch mode is global, so it is set back to IMMEDIATE for whatever runs after this
        // class.
        InnerVoiceClientConfig.AMBIENT_MUSIC_SWITCH_MODE.set(AmbientMusicSwitchMode.IMMEDIATE);
        fixture.close();
    }

    static String playingKey() {
        // An empty string stands for no ambient music.
        return BossMusicManager.currentAmbientSubtitleKey().orElse("");
    }

    @Test
    @Order(1)
    void biomeMusicStartsAfterFiveSecondsInTheBiome() {
        assertEquals("", playingKey(), "no music in the plains");
        long entered = System.currentTimeMillis();
        fixture.run("biome minecraft:forest");
        fixture.waitFor("the forest music", 8000, () -> FOREST.equals(playingKey()));
        long waited = System.currentTimeMillis() - entered;
        // The 7000 bound leaves up to 2 s for ticks and fade-in after the 5 s wait.
        assertTrue(waited >= 5000 && waited < 7000, "started after " + waited + " ms in the forest");
    }

    @Test
    @Order(2)
    void afterCurrentLetsTheTrackEndBeforeTheNextBiomesMusic() {
        InnerVoiceClientConfig.AMBIENT_MUSIC_SWITCH_MODE.set(AmbientMusicSwitchMode.AFTER_CURRENT);
        // The forest track may be between playbacks, so this waits until it plays again.
        fixture.waitFor("the forest music", 8000, () -> FOREST.equals(playingKey()));
        // Leave at 2 s into the 3 s track: the 5 s wait then ends 1-2 s into a later playback, well before its end.
        fixture.waitFor("2 s into the forest track", 4000, () -> BossMusicManager.currentSubtitleLine()
                .filter(line -> line.elapsedMs() >= 1900 && line.elapsedMs() < 2200).isPresent());
        long left = System.currentTimeMillis();
        fixture.run("biome minecraft:desert");
        Optional<BossMusicManager.SubtitleLine> lastForest = Optional.empty();
        // Polls every 50 ms, keeping the last forest line seen, until the desert music is the one
        // playing.
        while (!DESERT.equals(playingKey())) {
            assertTrue(System.currentTimeMillis() - left < 10_000, "no desert music after 10 s");
            if (FOREST.equals(playingKey())) lastForest = BossMusicManager.currentSubtitleLine();
            fixture.game.waitSeconds(0.05);
        }
        long waited = System.currentTimeMillis() - left;
        // Even under AFTER_CURRENT, the switch still waits the full 5 s in the desert.
        assertTrue(waited >= 5000, "switched after " + waited + " ms");
        long forestReached = lastForest.orElseThrow().elapsedMs();
        // The last forest line must be within 300 ms of the 3000 ms end, so the forest track ran
        // out rather than being cut.
        assertTrue(forestReached >= 2700, "the forest track was cut at " + forestReached + " ms of 3000 (after " + waited + " ms)");
        long desertAt = BossMusicManager.currentSubtitleLine().orElseThrow().elapsedMs();
        // The desert music begins a fresh playback rather than taking over the forest position.
        assertTrue(desertAt < 300, "the desert track starts from its beginning, not at " + desertAt);
    }
}
