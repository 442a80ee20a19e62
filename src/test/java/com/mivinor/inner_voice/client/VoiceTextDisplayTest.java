/*
 * Plays a wither boss track with timed lyrics from an .lrc file. It checks that the lyrics are
 * typed out on the HUD or in world text, on whichever DISPLAY_MODE selects, and that the other
 * layer stays empty. It also earns an advancement whose rule plays a fanfare with its own lyrics
 * in place of the boss lyrics, once, before the boss lyrics come back. start spawns the wither and
 * waits until it is the text target, so all tests share one running boss; typing and shown read
 * the recorded text of the last rendered frame. stop sets the display mode back to WORLD.
 */
package com.mivinor.inner_voice.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.inner_voice.GameFixture;
import com.mivinor.inner_voice.config.InnerVoiceClientConfig;
import com.mivinor.inner_voice.config.InnerVoiceClientConfig.DisplayMode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The boss's timed lyrics on the HUD and in the world, and an advancement's lyrics taking their place while it plays. */
class VoiceTextDisplayTest {
    static final String SINGS = "The wither sings";
    static final String ASH = "of ash";
    static final String FANFARE = "Fanfare rings out";

    @TempDir
    static Path dir;
    static GameFixture fixture;

    /**
     * Copies the sample track as <name>.ogg and writes its lyrics at
     * config/inner_voice/music/<name>.lrc.
     */
    static void track(String name, String lrc) {
        GameFixture.music(dir, "audio/track.ogg", name + ".ogg");
        GameFixture.write(dir.resolve("config/inner_voice/music/" + name + ".lrc"), lrc);
    }

    @BeforeAll
    static void start() {
        // Short acquire, grace and fade times keep the boss music's start and stop well inside the
        // test timeouts.
        GameFixture.datapackRule(dir, "test:wither", "{\"id\": \"test:wither\", \"targetKind\": \"entity\", \"target\": \"minecraft:wither\","
                + " \"enabled\": true, \"stages\": [{\"id\": \"all\", \"music\": [\"boss.ogg\"]}],"
                + " \"musicPolicy\": {\"timing\": {\"acquireMs\": 100, \"lossGraceMs\": 200, \"fadeInMs\": 50, \"fadeOutMs\": 50}}}");
        GameFixture.datapackRule(dir, "test:first_boss_music", "{\"id\": \"test:first_boss_music\", \"targetKind\": \"advancement\","
                + " \"target\": \"test:first_boss\", \"enabled\": true, \"stages\": [{\"id\": \"all\", \"music\": [\"fanfare.ogg\"]}]}");
        GameFixture.write(dir.resolve("datapacks/test/data/test/advancements/first_boss.json"),
                "{\"display\": {\"title\": {\"text\": \"First Boss\"}}, \"criteria\": {}}");
        // Boss lyrics: SINGS at 0.30 s and ASH at 2.00 s, with a declared length of 2.80 s.
        track("boss", "[00:00.30]" + SINGS + "\n[00:02.00]" + ASH + "\n[length:00:02.80]\n");
        track("fanfare", "[00:00.00]" + FANFARE + "\n");
        fixture = GameFixture.start(dir);
        fixture.run("spawn minecraft:wither 0 64 8");
        // The text target switches only after 5 s on the same boss.
        fixture.waitFor("the wither as the text target", 8000, () -> VoiceProfileManager.findCurrentTarget(fixture.minecraft()).isPresent());
    }

    @AfterAll
    static void stop() {
        InnerVoiceClientConfig.DISPLAY_MODE.set(DisplayMode.WORLD);
        fixture.close();
    }

    /** The lines of the frame drawn last, without the typewriter's blinking cursor. */
    static List<String> shown(Supplier<List<GuiGraphics.Text>> layer) {
        // Strips one trailing | and then drops empty lines, so a line that shows only the cursor
        // is not returned.
        return fixture.game.lines(layer.get()).stream().map(text -> text.endsWith("|") ? text.substring(0, text.length() - 1) : text)
                .filter(text -> !text.isEmpty()).toList();
    }

    /**
     * Watches one frame a tick until {@code line} has been seen typed out from a part to the whole of it; checks that every
     * frame shows nothing but beginnings of {@code allowed} and returns how many characters of {@code line} each frame showed.
     */
    static List<Integer> typing(Supplier<List<GuiGraphics.Text>> layer, String line, List<String> allowed, long timeoutMs) {
        List<Integer> lengths = new ArrayList<>();
        long end = System.currentTimeMillis() + timeoutMs;
        // Loops until the last recorded length reaches the whole line.
        while (lengths.isEmpty() || lengths.get(lengths.size() - 1) < line.length()) {
            assertTrue(System.currentTimeMillis() < end, "\"" + line + "\" was not typed out; shown: " + lengths);
            fixture.game.waitSeconds(0.05);
            List<String> texts = shown(layer);
            // Every drawn line must be the beginning of one of the allowed whole lines.
            texts.forEach(text -> assertTrue(allowed.stream().anyMatch(whole -> whole.startsWith(text)), "unexpected line " + text));
            Optional<String> part = texts.stream().filter(line::startsWith).findFirst();
            // The first length recorded must be a partial one, so a line already shown whole when
            // watching starts cannot end the loop at once. After that every match is recorded; for
            // "of ash", frames showing "of", "of a" and "of ash" give [2, 4, 6].
            if (part.isPresent() && (part.get().length() < line.length() || !lengths.isEmpty())) lengths.add(part.get().length());
        }
        for (int i = 1; i < lengths.size(); i++) {
            assertTrue(lengths.get(i) >= lengths.get(i - 1), "typed text shrank: " + lengths);
        }
        // At least three distinct lengths show that the text grew over several frames and did not
        // appear all at once.
        assertTrue(lengths.stream().distinct().count() >= 3, "typed out over several frames: " + lengths);
        return lengths;
    }

    @Test
    void theHudShowsTheBossLyricsTypedOutOverTime() {
        InnerVoiceClientConfig.DISPLAY_MODE.set(DisplayMode.HUD);
        // The ASH line may follow SINGS during the 4 s wait, so both are allowed, while the world
        // layer must stay empty.
        typing(() -> fixture.minecraft().lastFrame().hud(), SINGS, List.of(SINGS, ASH), 4000);
        assertEquals(List.of(), shown(() -> fixture.minecraft().lastFrame().world()));
    }

    @Test
    void theWorldTextShowsTheBossLyricsTypedOutOverTime() {
        InnerVoiceClientConfig.DISPLAY_MODE.set(DisplayMode.WORLD);
        typing(() -> fixture.minecraft().lastFrame().world(), SINGS, List.of(SINGS, ASH), 4000);
        assertEquals(List.of(), shown(() -> fixture.minecraft().lastFrame().hud()));
    }

    @Test
    void anEarnedAdvancementPlaysItsTrackOnceWithItsLyricsInsteadOfTheBosses() {
        InnerVoiceClientConfig.DISPLAY_MODE.set(DisplayMode.HUD);
        fixture.run("advancement test:first_boss");
        long started = System.currentTimeMillis();
        // The advancement subtitle key must be set straight after the command, with no wait.
        assertEquals(Optional.of("advancement:test:first_boss"), BossMusicManager.currentAdvancementSubtitleKey());
        // The playback revision is kept so that a restart of the track shows up as a new revision.
        long revision = BossMusicManager.currentSubtitleLine().orElseThrow().playbackRevision();

        typing(() -> fixture.minecraft().lastFrame().hud(), FANFARE, List.of(FANFARE), 2500);
        // While the advancement track plays, the revision must not change, only beginnings of
        // FANFARE may be shown, and the loop gives up after 5 s.
        while (BossMusicManager.hasAdvancementSubtitleTrack()) {
            assertTrue(System.currentTimeMillis() - started < 5000, "the advancement track is still playing");
            assertEquals(revision, BossMusicManager.currentSubtitleLine().orElseThrow().playbackRevision(), "played again");
            shown(() -> fixture.minecraft().lastFrame().hud()).forEach(text -> assertTrue(FANFARE.startsWith(text), text));
            fixture.game.waitSeconds(0.05);
        }
        long played = System.currentTimeMillis() - started;
        // The track lasts about 3 s, and the range from 2500 ms up to 4500 ms leaves room for tick
        // timing.
        assertTrue(played >= 2500 && played < 4500, "the 3 s track played for " + played + " ms");

        // The boss lyrics must return within 4 s, and the advancement track must not start again.
        fixture.waitFor("the boss's lyrics again", 4000, () -> shown(() -> fixture.minecraft().lastFrame().hud()).stream()
                .anyMatch(text -> !text.isEmpty() && SINGS.startsWith(text)));
        assertFalse(BossMusicManager.hasAdvancementSubtitleTrack(), "the advancement track plays once");
    }
}
