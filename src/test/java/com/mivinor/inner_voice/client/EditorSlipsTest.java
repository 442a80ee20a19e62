/*
 * Checks editor and music lookup cases through its own GameFixture and the EditorScreensTest
 * helpers. The cases are a stage whose first track is missing, the manager's reload status, adding
 * a second target to a rule, a click below the picker's last row, and stage id numbering after a
 * stage is removed and one is added. start writes three datapack rules and one music file before
 * the fixture starts: a zombie rule whose stage names two tracks, a wither rule, and a biome rule
 * with two stages.
 */
package com.mivinor.inner_voice.client;

import static com.mivinor.inner_voice.GameFixture.rule;
import static com.mivinor.inner_voice.client.EditorScreensTest.click;
import static com.mivinor.inner_voice.client.EditorScreensTest.clickAt;
import static com.mivinor.inner_voice.client.EditorScreensTest.clickText;
import static com.mivinor.inner_voice.client.EditorScreensTest.firstEditBox;
import static com.mivinor.inner_voice.client.EditorScreensTest.json;
import static com.mivinor.inner_voice.client.EditorScreensTest.open;
import static com.mivinor.inner_voice.client.EditorScreensTest.shows;
import static com.mivinor.inner_voice.client.EditorScreensTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.inner_voice.GameFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 6: slips in the editor and the music lookup, each test failing without its mend. */
class EditorSlipsTest {
    @TempDir
    static Path dir;
    static GameFixture fixture;

    @BeforeAll
    static void start() {
        // The zombie's stage lists missing.ogg first, and only present.ogg is written below, so a
        // playback target can come only from the later entry.
        GameFixture.datapackRule(dir, "test:zombie", rule("test:zombie", "entity", "minecraft:zombie",
                ", \"stages\": [{\"id\": \"a\", \"music\": [\"missing.ogg\", \"present.ogg\"]}]"));
        GameFixture.music(dir, "audio/track.ogg", "present.ogg");
        GameFixture.datapackRule(dir, "test:wither", rule("test:wither", "entity", "minecraft:wither", ""));
        GameFixture.datapackRule(dir, "test:plains", rule("test:plains", "biome", "minecraft:plains",
                ", \"stages\": [{\"id\": \"stage_1\"}, {\"id\": \"stage_2\"}]"));
        fixture = GameFixture.start(dir);
    }

    @AfterAll
    static void stop() {
        fixture.close();
    }

    @Test
    void aStageWhoseFirstTrackIsMissingPlaysALaterOne() {
        // The first output line of the spawn command ends with the entity id, and the regex
        // removes everything up to the last space.
        String zombie = fixture.run("spawn minecraft:zombie 3 64 3").get(0).replaceAll(".* ", "");
        // Any entity: target that appears shows the rule found a playable track. The zombie is
        // killed afterwards so later tests don't see it.
        fixture.waitFor("the zombie's music target", 5_000, () -> VoiceProfileManager.findCurrentPlaybackTarget(fixture.minecraft())
                .filter(target -> target.key().startsWith("entity:")).isPresent());
        fixture.run("kill " + zombie);
    }

    @Test
    void theManagerStillShowsTheReloadStatusAfterATick() {
        open(fixture);
        click(fixture, "Reload"); // a click runs a few ticks after it
        // Either wording of the reload report is accepted, and the screen dump becomes the failure
        // message.
        assertTrue(shows(fixture, "Rules reloaded") || shows(fixture, "Reloaded with"), String.join("\n", fixture.run("screen")));
    }

    @Test
    void aNewTargetBeforeTheOriginalOneGetsAnIdOfItsOwn() {
        open(fixture);
        clickText(fixture, "test:wither");
        click(fixture, "Edit");
        click(fixture, "Browse...");
        // Typing a prefix narrows the picker to the entries listed in the comment below.
        type(fixture, firstEditBox(fixture), "minecraft:w");
        // The picker lists minecraft:warden, minecraft:wither, minecraft:wolf; the wither is checked.
        clickText(fixture, "minecraft:wither");
        clickText(fixture, "minecraft:warden");
        clickText(fixture, "minecraft:wither");
        click(fixture, "Apply (2)");
        // The current feedback object is kept so the wait can end when a different object arrives,
        // which is the answer to this save.
        InnerVoiceRuleManager.SaveFeedback before = InnerVoiceRuleManager.saveFeedback();
        click(fixture, "Save");
        fixture.waitFor("the server's answer", 5_000, () -> InnerVoiceRuleManager.saveFeedback() != before);
        InnerVoiceRuleManager.SaveFeedback answer = InnerVoiceRuleManager.saveFeedback();
        // requestId is copied from the answer because it cannot be known in advance; SUCCESS with
        // a count of 2 means two rules were saved.
        assertEquals(new InnerVoiceRuleManager.SaveFeedback(answer.requestId(), "SUCCESS", 2), answer);
        // The original id keeps its file and target. The warden rule gets an id of its own, built
        // from the original's path plus the new target with its colon turned into an underscore.
        assertEquals("minecraft:wither", json(dir.resolve("config/inner_voice/rules/test/wither.json")).get("target").getAsString());
        assertTrue(Files.exists(dir.resolve("config/inner_voice/rules/test/wither_minecraft_warden.json")));
    }

    @Test
    void theStripBelowThePickersLastRowTogglesNothing() {
        open(fixture);
        click(fixture, "Biome");
        clickText(fixture, "test:plains");
        click(fixture, "Edit");
        click(fixture, "Browse...");
        // Twelve biomes; nine rows of 28 are drawn from y 64 to 316 and the strip down to 326 shows none.
        clickAt(fixture, 100, 320);
        // If Apply (1) can still be found, the click in the strip left the selection at one biome.
        click(fixture, "Apply (1)");
    }

    @Test
    void stageIdsStayUniqueAfterRemovingAndAddingAStage() {
        open(fixture);
        click(fixture, "Biome");
        clickText(fixture, "test:plains");
        click(fixture, "Edit");
        click(fixture, "Stages");
        // The result checked below is stage_2, stage_3, so - removed stage_1. Numbering the new
        // stage by the stage count would give stage_2 again; the expected stage_3 goes past the
        // highest remaining id.
        click(fixture, "-");
        click(fixture, "+");
        click(fixture, "Save");
        // Checked right after the Save click, before waiting for the editor to close.
        assertFalse(shows(fixture, "Duplicate stage id"), String.join("\n", fixture.run("screen")));
        fixture.waitFor("the editor to close after the save", 5_000,
                () -> fixture.minecraft().screen instanceof InnerVoiceManagerScreen);
        List<String> stages = json(dir.resolve("config/inner_voice/rules/test/plains.json")).getAsJsonArray("stages")
                .asList().stream().map(stage -> stage.getAsJsonObject().get("id").getAsString()).toList();
        assertEquals(List.of("stage_2", "stage_3"), stages);
    }
}
