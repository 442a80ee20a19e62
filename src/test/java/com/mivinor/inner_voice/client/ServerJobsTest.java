/*
 * Tests server-side commands and packets, with the game joining client and server in one
 * GameFixture, by checking their effect on client state. It covers permission levels for commands
 * and the editor, the rule and structure snapshots sent to the client, the structure reported
 * around the player, answers for NBT rules, and the advancement catalog. start writes datapack and
 * config rules, an advancement and a music file before the fixture starts. The op level carries
 * over between tests, so each test that needs a level sets it itself.
 */
package com.mivinor.inner_voice.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.mivinor.inner_voice.GameFixture.rule;

import com.mivinor.inner_voice.GameFixture;
import com.mivinor.inner_voice.network.InnerVoiceNetwork;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server-side jobs, seen from the client as the game joins the two. */
class ServerJobsTest {
    @TempDir
    static Path dir;
    static GameFixture fixture;

    @BeforeAll
    static void start() {
        GameFixture.datapackRule(dir, "test:wither", rule("test:wither", "entity", "minecraft:wither",
                ", \"stages\": [{\"id\": \"a\", \"text\": [\"Hello\"]}]"));
        GameFixture.write(dir.resolve("config/inner_voice/rules/test/zombie.json"), rule("test:zombie", "entity", "minecraft:zombie", ""));
        GameFixture.datapackRule(dir, "test:fortress", rule("test:fortress", "structure", "minecraft:fortress",
                ", \"stages\": [{\"id\": \"all\", \"music\": [\"hall.ogg\"]}]"));
        GameFixture.datapackRule(dir, "test:marked", rule("test:marked", "entity", "minecraft:skeleton",
                ", \"extensions\": {\"inner_voice:nbt_conditions\": [{\"path\": \"ForgeData.marked\", \"operator\": \"exists\"}]}"));
        GameFixture.write(dir.resolve("datapacks/test/data/test/advancements/first_boss.json"),
                "{\"display\": {\"title\": {\"text\": \"First Boss\"}}, \"criteria\": {}}");
        GameFixture.music(dir, "audio/track.ogg", "hall.ogg");
        fixture = GameFixture.start(dir);
    }

    @AfterAll
    static void stop() {
        fixture.close();
    }

    @Test
    void reloadAndValidateNeedPermissionLevelTwo() {
        // At op 0 both commands are unknown to the player, so each gives one "Unknown or
        // incomplete command" line.
        List<String> refused = fixture.run("op 0", "/inner_voice validate", "/inner_voice reload");
        assertEquals(2, refused.stream().filter(line -> line.startsWith("Unknown or incomplete command")).count(), refused.toString());
        // \d allows a rule count of a single digit only.
        assertTrue(String.join("\n", fixture.run("op 2", "/inner_voice validate")).matches("\\d rules loaded, 0 problems found"));
        assertTrue(String.join("\n", fixture.run("/inner_voice reload"))
                .matches("Reloading Inner Voice rules...\nReloaded \\d Inner Voice rules"));
    }

    @Test
    void editorOpensForOperatorsOnly() {
        fixture.run("op 2", "/inner_voice editor");
        assertInstanceOf(InnerVoiceManagerScreen.class, fixture.minecraft().screen);
        // m_91152_(null) runs after the close command and the drop to op 0, so the request sent
        // directly below starts from a null screen.
        fixture.run("close", "op 0");
        fixture.minecraft().m_91152_(null);
        InnerVoiceNetwork.requestOpenEditor();
        // run with no commands returns only the refusal line, and the screen must stay null.
        assertEquals(List.of("You don't have permission to edit Inner Voice rules"), fixture.run());
        assertEquals(null, fixture.minecraft().screen);
    }

    @Test
    void rulesReachTheClientAtLoginAndAfterAReload() {
        assertTrue(InnerVoiceRuleManager.hasServerSnapshot());
        assertTrue(InnerVoiceRuleManager.snapshot().keySet().containsAll(List.of("test:wither", "test:zombie", "test:fortress")));
        assertTrue(StructureCatalog.snapshot().contains("minecraft:fortress"));
        // The warden rule is written after startup, so it can appear in the client snapshot only
        // after the reload below.
        GameFixture.datapackRule(dir, "test:warden", rule("test:warden", "entity", "minecraft:warden", ""));
        fixture.run("op 2", "/inner_voice reload");
        assertTrue(InnerVoiceRuleManager.snapshot().containsKey("test:warden"));
    }

    @Test
    void theServerTellsTheClientWhichEnabledStructureSurroundsThePlayer() {
        fixture.run("structure minecraft:fortress");
        // Polls for up to 10 s for a structure target whose key starts with the fortress id, which
        // only the enabled test:fortress rule can give.
        fixture.waitFor("the fortress music target", 10_000, () -> VoiceProfileManager.findCurrentPlaybackTarget(fixture.minecraft())
                .filter(target -> target.key().startsWith("structure:minecraft:fortress")).isPresent());
        fixture.run("structure none");
        // After the structure command with none, no target at all may remain.
        fixture.waitFor("no structure target", 10_000, () -> VoiceProfileManager.findCurrentPlaybackTarget(fixture.minecraft()).isEmpty());
    }

    @Test
    void theServerAnswersNbtRulesForTheClient() {
        // The spawn output ends with the entity id, taken as the last space-separated word.
        String marked = fixture.run("spawn minecraft:skeleton 4 64 4").get(0).replaceAll(".* ", "");
        String plain = fixture.run("spawn minecraft:skeleton -4 64 4").get(0).replaceAll(".* ", "");
        // Only the first skeleton gets ForgeData.marked, the path that the exists condition of
        // test:marked checks.
        fixture.run("data " + marked + " {ForgeData:{marked:1b}}");
        var rule = InnerVoiceRuleManager.snapshot().get("test:marked");
        // The client copies are looked up by passing the numeric id to m_6815_ and casting the
        // result to LivingEntity.
        LivingEntity markedCopy = (LivingEntity) fixture.minecraft().f_91073_.m_6815_(Integer.parseInt(marked));
        LivingEntity plainCopy = (LivingEntity) fixture.minecraft().f_91073_.m_6815_(Integer.parseInt(plain));
        // The marked skeleton may not match before the server's answer arrives, so the test polls;
        // after that the unmarked copy must not match.
        fixture.waitFor("the server's answer", 5_000, () -> ServerNbtMatchCache.matchesOrFallback(markedCopy, rule));
        assertFalse(ServerNbtMatchCache.matchesOrFallback(plainCopy, rule));
        fixture.run("kill " + marked, "kill " + plain);
    }

    @Test
    void theAdvancementCatalogComesFromTheServer() {
        InnerVoiceNetwork.requestAdvancementCatalog();
        // run with no commands lets the catalog request be answered before the entries are read.
        fixture.run();
        // The id comes from the advancement file's datapack location,
        // test/advancements/first_boss.json.
        assertEquals(List.of("test:first_boss"), AdvancementCatalog.entries().stream().map(AdvancementCatalog.Entry::id).toList());
        assertEquals("First Boss", AdvancementCatalog.entries().get(0).title().getString());
    }
}
