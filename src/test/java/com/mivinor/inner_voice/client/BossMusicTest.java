/*
 * Boss music tests on the running game with four data pack rules: a two-stage wither rule with
 * measured timing, and short rules for zombie, skeleton and elder guardian under duck, coexist and
 * replace, the last with subtitle extensions. Every track is the same 3 s audio with its own .lrc,
 * so which track plays is read from the text of the current cue. Spawned bosses are tracked in
 * alive so that cleanUp kills any a failing test left and waits for silence before the next test;
 * subtitle offset and language are global config and are reset each time.
 */
package com.mivinor.inner_voice.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.inner_voice.GameFixture;
import com.mivinor.inner_voice.config.InnerVoiceClientConfig;
import com.mivinor.inner_voice.config.InnerVoiceClientConfig.SubtitleLanguage;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Boss music through the client as the game runs it: acquisition, loss grace, stages, other music, timed lyrics, logout. */
class BossMusicTest {
    /**
     * The wither rule's timings, and the bounds the first test measures against.
     */
    static final long WITHER_ACQUIRE_MS = 600;
    static final long WITHER_GRACE_MS = 800;

    @TempDir
    static Path dir;
    static GameFixture fixture;
    /** Ids of the bosses a test spawned and has not killed yet. */
    static final Set<String> alive = new TreeSet<>();

    /**
     * Builds a rule with one conflict mode, acquire and loss grace times and 100 ms fades; stages
     * is the raw JSON of the stage objects.
     */
    static String rule(String id, String entity, String mode, long acquireMs, long graceMs, String stages) {
        return "{\"id\": \"" + id + "\", \"targetKind\": \"entity\", \"target\": \"" + entity + "\", \"enabled\": true,"
                + " \"stages\": [" + stages + "], \"musicPolicy\": {\"conflictMode\": \"" + mode + "\", \"duckGain\": 0.3,"
                + " \"timing\": {\"acquireMs\": " + acquireMs + ", \"lossGraceMs\": " + graceMs + ", \"fadeInMs\": 100, \"fadeOutMs\": 100}}}";
    }

    /** A copy of the 3 s test track with an .lrc beside it. */
    static void track(String name, String lrc) {
        GameFixture.music(dir, "audio/track.ogg", name + ".ogg");
        GameFixture.write(dir.resolve("config/inner_voice/music/" + name + ".lrc"), lrc);
    }

    @BeforeAll
    static void start() {
        // Stage a covers health 50 to 100 and stage b 0 to 49.9.
        GameFixture.datapackRule(dir, "test:wither", rule("test:wither", "minecraft:wither", "replace", WITHER_ACQUIRE_MS, WITHER_GRACE_MS,
                "{\"id\": \"a\", \"healthMin\": 50, \"healthMax\": 100, \"music\": [\"stage_one.ogg\"]},"
                        + " {\"id\": \"b\", \"healthMin\": 0, \"healthMax\": 49.9, \"music\": [\"stage_two.ogg\"]}"));
        GameFixture.datapackRule(dir, "test:zombie", rule("test:zombie", "minecraft:zombie", "duck", 100, 200,
                "{\"id\": \"all\", \"music\": [\"ducking.ogg\"]}"));
        GameFixture.datapackRule(dir, "test:skeleton", rule("test:skeleton", "minecraft:skeleton", "coexist", 100, 200,
                "{\"id\": \"all\", \"music\": [\"coexisting.ogg\"]}"));
        GameFixture.datapackRule(dir, "test:guardian", rule("test:guardian", "minecraft:elder_guardian", "replace", 100, 200,
                "{\"id\": \"all\", \"music\": [\"lyrics.ogg\"], \"extensions\": {\"inner_voice:subtitle_offset_ms\": 400,"
                        + " \"inner_voice:subtitle_time_scale\": 2.0}}"));
        track("stage_one", "[00:00.00]stage one\n");
        track("stage_two", "[00:00.00]stage two\n");
        track("ducking", "[00:00.00]ducking\n");
        track("coexisting", "[00:00.00]coexisting\n");
        // Lyrics time = track time x 2 - (400 + config offset): with no config offset "first" shows from 200 ms of the track.
        track("lyrics", "[00:00.00]first\n[00:00.00]erste\n[00:01.00]second\n[00:03.00]third\n[length:00:04.00]\n");
        fixture = GameFixture.start(dir);
    }

    @AfterAll
    static void stop() {
        fixture.close();
    }

    /** Leaves no boss and no music behind, even when a test fails half-way. */
    @AfterEach
    void cleanUp() {
        InnerVoiceClientConfig.SUBTITLE_OFFSET_MS.set(0L);
        InnerVoiceClientConfig.SUBTITLE_LANGUAGE.set(SubtitleLanguage.AUTO);
        // Kills over a copy, since killAndWaitForSilence removes each id from alive.
        for (String id : List.copyOf(alive)) killAndWaitForSilence(id);
    }

    static String spawn(String type, String... health) {
        // The first output line of spawn ends with the new entity's id, which later kill and hurt
        // lines take.
        String line = fixture.run("spawn " + type + " 0 64 8" + (health.length > 0 ? " " + String.join(" ", health) : "")).get(0);
        String id = line.substring(line.lastIndexOf(' ') + 1);
        alive.add(id);
        return id;
    }

    /** The text of the cue shown now: every track of this class but the lyrics has one cue from 0 to its end. */
    static Optional<String> playing() {
        return BossMusicManager.currentSubtitleLine().map(BossMusicManager.SubtitleLine::text);
    }

    static void waitForTrack(String text, long timeoutMs) {
        fixture.waitFor("the track \"" + text + "\"", timeoutMs, () -> playing().filter(text::equals).isPresent());
    }

    /** Kills a boss and waits until its track is gone (past the 200 ms target cache and the short rules' 200 ms grace). */
    static void killAndWaitForSilence(String id) {
        fixture.run("kill " + id);
        alive.remove(id);
        fixture.game.waitSeconds(0.5);
        fixture.waitFor("the music to stop", 3000, () -> playing().isEmpty());
    }

    @Test
    void theWitherTrackPlaysAfterAcquireMsAndStopsLossGraceMsAfterTheWitherIsGone() {
        long spawned = System.currentTimeMillis();
        String wither = spawn("minecraft:wither");
        // Checked right after spawning, inside the 600 ms acquire delay.
        assertEquals(Optional.empty(), playing(), "no music before acquireMs");
        waitForTrack("stage one", 3000);
        long acquired = System.currentTimeMillis() - spawned;
        // Music must start no sooner than acquireMs and within a second of it: 600 to 1599 ms
        // after spawning.
        assertTrue(acquired >= WITHER_ACQUIRE_MS && acquired < WITHER_ACQUIRE_MS + 1000, "started after " + acquired + " ms");

        long before = BossMusicManager.currentSubtitleLine().orElseThrow().elapsedMs();
        fixture.game.waitSeconds(0.5);
        long advanced = BossMusicManager.currentSubtitleLine().orElseThrow().elapsedMs() - before;
        // The elapsed time follows the real clock: 500 ms of waiting must move it by 300 to 800
        // ms.
        assertTrue(advanced >= 300 && advanced <= 800, "the track position moved " + advanced + " ms in 500 ms");

        long killed = System.currentTimeMillis();
        fixture.run("kill " + wither);
        alive.remove(wither);
        // Unlike killAndWaitForSilence there is no fixed wait first, so the time until silence is
        // measured from the kill.
        fixture.waitFor("the music to stop", 3000, () -> playing().isEmpty());
        long lost = System.currentTimeMillis() - killed;
        // Stopping must take at least lossGraceMs and less than a second more: 800 to 1799 ms.
        assertTrue(lost >= WITHER_GRACE_MS && lost < WITHER_GRACE_MS + 1000, "stopped " + lost + " ms after the wither was gone");
    }

    @Test
    void aHealthStageChangeMovesToThatStagesMusic() {
        String wither = spawn("minecraft:wither", "300", "300");
        waitForTrack("stage one", 3000);
        // The damage takes the wither out of stage a's health band into stage b's, and the music
        // moves to that stage's track.
        fixture.run("hurt " + wither + " 200");
        waitForTrack("stage two", WITHER_ACQUIRE_MS + 1500);
        killAndWaitForSilence(wither);
    }

    /** Plays vanilla music and a record, as the game would, and returns what the sound manager then plays. */
    static List<String> playOtherMusic() {
        var sounds = fixture.minecraft().m_91106_();
        // Clears what the sound manager is playing so that the listing holds just the two sounds
        // played next.
        sounds.playing().forEach(sounds::m_120399_);
        return fixture.run("sound minecraft:music.game music", "sound minecraft:music_disc.cat record", "sounds");
    }

    @Test
    void vanillaMusicIsStoppedUnderReplaceDuckedUnderDuckAndKeptUnderCoexistOrWhenProtected() {
        // Each entry is sound id, category and volume; the sound played in category record is
        // listed under records.
        List<String> unchanged = List.of("minecraft:music.game music volume 1.00", "minecraft:music_disc.cat records volume 1.00");
        assertEquals(unchanged, playOtherMusic(), "with no track playing");

        String wither = spawn("minecraft:wither");
        waitForTrack("stage one", 3000);
        // Under REPLACE the music sound is gone from the list, while the protected record keeps
        // playing.
        assertEquals(List.of("minecraft:music_disc.cat records volume 1.00"), playOtherMusic(), "REPLACE stops music, keeps records");
        killAndWaitForSilence(wither);

        String zombie = spawn("minecraft:zombie");
        waitForTrack("ducking", 2000);
        // Under DUCK, music keeps playing at the rule's duckGain of 0.3.
        assertEquals(List.of("minecraft:music.game music volume 0.30", "minecraft:music_disc.cat records volume 1.00"), playOtherMusic(),
                "DUCK lowers music to duckGain");
        killAndWaitForSilence(zombie);

        String skeleton = spawn("minecraft:skeleton");
        waitForTrack("coexisting", 2000);
        assertEquals(unchanged, playOtherMusic(), "COEXIST keeps music");
        killAndWaitForSilence(skeleton);
    }

    /** Lyrics cue times of lyrics.lrc, then the end given by [length:]; AUTO shows the translation of the first. */
    static final long[] CUES = {0, 1000, 3000, 4000};
    /**
     * TEXTS[i] shows from CUES[i] up to CUES[i + 1].
     */
    static final String[] TEXTS = {"erste", "second", "third"};

    @Test
    void lrcCuesShowAtTheirTimesShiftedByTheOffsetsAndScaledByTheTimeScale() {
        InnerVoiceClientConfig.SUBTITLE_OFFSET_MS.set(200L);
        // The rule's 400 ms offset plus the 200 ms just set in the config.
        long offset = 400 + 200;
        double scale = 2.0;
        String guardian = spawn("minecraft:elder_guardian");
        Set<String> seen = new TreeSet<>();
        long end = System.currentTimeMillis() + 6000;
        // Sample every tick over a whole playback of the 3 s track (lyrics 0..4 s at twice the speed, 600 ms later),
        // until the gap after the last cue.
        while (true) {
            assertTrue(System.currentTimeMillis() < end, "saw only " + seen);
            fixture.game.waitSeconds(0.05);
            Optional<BossMusicManager.SubtitleLine> shown = BossMusicManager.currentSubtitleLine();
            // Nothing shows before erste starts or after third ends; only a gap seen once all
            // three texts have shown ends the loop.
            if (shown.isEmpty()) {
                if (seen.size() == TEXTS.length) break;
                continue;
            }
            BossMusicManager.SubtitleLine line = shown.get();
            // Turns track time into lyrics time: 800 ms of track gives 800 x 2 - 600 = 1000, the
            // start of second.
            double position = line.elapsedMs() * scale - offset;
            int cue = -1;
            while (cue + 1 < TEXTS.length && CUES[cue + 1] <= position) cue++;
            // Any shown line must fall inside a cue: nothing may show before lyrics time 0 or from
            // 4000 on.
            assertTrue(cue >= 0 && position < CUES[CUES.length - 1], "no cue is due at track time " + line.elapsedMs() + " but " + line);
            assertEquals(TEXTS[cue], line.text(), "at track time " + line.elapsedMs());
            // Cue bounds map back to track time as (cue + 600) / 2: erste from 300 to 800 ms,
            // second up to 1800, third up to 2300.
            assertEquals(Math.round((CUES[cue] + offset) / scale), line.startMs(), "start of " + line);
            assertEquals(Math.round((CUES[cue + 1] + offset) / scale), line.endMs(), "end of " + line);
            seen.add(line.text());
        }
        killAndWaitForSilence(guardian);
    }

    static String shownIn(SubtitleLanguage language) {
        // The language is applied as the current line is read, so each call sees the line in the
        // language just set.
        InnerVoiceClientConfig.SUBTITLE_LANGUAGE.set(language);
        return BossMusicManager.currentSubtitleLine().map(BossMusicManager.SubtitleLine::text).orElse("<none>");
    }

    @Test
    void theSubtitleLanguageChoosesOriginalTranslationOrBoth() {
        String guardian = spawn("minecraft:elder_guardian");
        fixture.waitFor("the first cue", 4000, () -> BossMusicManager.currentSubtitleLine().filter(line -> line.index() == 0).isPresent());
        assertEquals(List.of("erste", "first", "erste"),
                List.of(shownIn(SubtitleLanguage.AUTO), shownIn(SubtitleLanguage.ORIGINAL), shownIn(SubtitleLanguage.TRANSLATION)));
        String both = shownIn(SubtitleLanguage.BOTH);
        // BOTH puts the original before the translation.
        assertTrue(both.contains("first") && both.indexOf("first") < both.indexOf("erste"), both);

        InnerVoiceClientConfig.SUBTITLE_LANGUAGE.set(SubtitleLanguage.AUTO);
        fixture.waitFor("the second cue", 2000, () -> BossMusicManager.currentSubtitleLine().filter(line -> line.index() == 1).isPresent());
        // Cue index 1 has only second, so AUTO falls back to the original.
        assertEquals("second", shownIn(SubtitleLanguage.AUTO), "AUTO shows the original when there is no translation");
        killAndWaitForSilence(guardian);
    }

    @Test
    void leavingTheServerStopsTheMusicAndClearsTheServersRules() {
        String zombie = spawn("minecraft:zombie");
        waitForTrack("ducking", 2000);
        // While connected, the client holds the server's rule snapshot.
        assertTrue(InnerVoiceRuleManager.hasServerSnapshot());
        try {
            fixture.run("leave");
            // Checked right after leaving, without waiting out the 200 ms grace: leaving stops the
            // music at once.
            assertEquals(Optional.empty(), playing());
            assertFalse(InnerVoiceRuleManager.hasServerSnapshot());
            // The server's rules are dropped too, so test:zombie is no longer in the snapshot.
            assertFalse(InnerVoiceRuleManager.snapshot().containsKey("test:zombie"));
            fixture.game.waitSeconds(0.3);
            // Nothing restarts while away, though the zombie is still alive.
            assertEquals(Optional.empty(), playing(), "nothing starts again while away");
        } finally {
            // Kills the zombie and joins again, then waits for the rules to come back so that
            // later tests find them.
            fixture.run("kill " + zombie, "join");
            alive.remove(zombie);
            fixture.waitFor("the rules after joining again", 2000, InnerVoiceRuleManager::hasServerSnapshot);
        }
    }
}
