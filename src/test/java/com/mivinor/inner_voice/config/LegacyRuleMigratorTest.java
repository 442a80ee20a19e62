/*
 * Runs LegacyRuleMigrator over a temporary folder of old TOML profiles for entities, biomes,
 * structures and advancements, and checks the rules it writes through an InnerVoiceRuleRepository.
 * The first test covers how profile fields map onto rules and stages, which profile files are
 * renamed and which stay. The second shows that a profile whose text file cannot be read stays in
 * place and is reported, and no rule is written for it.
 */
package com.mivinor.inner_voice.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.api.VoiceStage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyRuleMigratorTest {
    @Test
    void legacyProfilesBecomeRules(@TempDir Path root) throws IOException {
        // The trailing # comment after the entity id must be ignored. The first phase sets no
        // music or texts, so its stage takes calm.ogg and the wither.txt lines from the top level;
        // the second phase sets its own music and a subtitle offset.
        write(root.resolve("entities/wither.toml"), """
                entity = "minecraft:wither" # the boss
                enabled = true
                range = 80
                mainColor = "#112233"
                music = "calm.ogg"
                texts = "wither.txt"
                [[phase]]
                healthMin = 50
                healthMax = 100
                [[phase]]
                healthMin = 0
                healthMax = 49
                music = "angry.ogg"
                subtitleOffsetMs = 250
                """);
        // The # line and the blank line are dropped, leaving the two text lines the calm stage is
        // expected to hold.
        write(root.resolve("entities/wither.txt"), "# comment\nFirst line\n\nSecond line\n");
        // This profile names the same entity but is disabled. It is not among the four migrated
        // files, keeps its name and does not replace the wither rule.
        write(root.resolve("entities/minecraft_wither.toml"), "entity = \"minecraft:wither\"\nenabled = false\n");
        // The phase here is chosen by time, not health. The rule's stages come out as night_1 and
        // then all.
        write(root.resolve("biomes/plains.toml"), """
                biome = "minecraft:plains"
                enabled = true
                music = "day.ogg"
                [[phase]]
                time = "night"
                music = "night.ogg"
                """);
        write(root.resolve("structures/fortress.toml"), "structure = \"minecraft:fortress\"\nenabled = true\nmusic = \"hall.ogg\"\n");
        // The repeated music key must give both files in order, not just the last one.
        // subtitleTimeScale ends up as a stage extension.
        write(root.resolve("advancements/stone.toml"), """
                advancement = "minecraft:story/mine_stone"
                enabled = true
                music = "a.ogg"
                music = "b.ogg"
                subtitleTimeScale = 2.0
                """);
        InnerVoiceRuleRepository repository = new InnerVoiceRuleRepository(root.resolve("rules"));

        LegacyRuleMigrator.MigrationResult result = LegacyRuleMigrator.migrate(root, repository, Set.of());

        // The four migrated files are wither.toml, plains.toml, fortress.toml and stone.toml; the
        // disabled minecraft_wither.toml is not counted.
        assertEquals(List.of(), result.problems());
        assertEquals(4, result.migratedFiles().size());
        // A migrated profile is renamed with a .migrated suffix instead of being deleted.
        assertTrue(Files.exists(root.resolve("entities/wither.toml.migrated")));
        assertTrue(Files.exists(root.resolve("entities/minecraft_wither.toml")), "generated template stays");
        Map<String, InnerVoiceRule> rules = repository.load().rules();
        // Rule ids follow inner_voice:<kind>/<namespace>/<path>, so minecraft:wither becomes
        // inner_voice:entity/minecraft/wither, and the advancement's path story/mine_stone stays
        // nested.
        InnerVoiceRule wither = rules.get("inner_voice:entity/minecraft/wither");
        assertEquals(80.0, wither.activationRange());
        // The colour #112233 is read as the hex RGB value 0x112233.
        assertEquals(0x112233, wither.theme().mainRgb());
        VoiceStage calm = wither.stages().get(0);
        VoiceStage angry = wither.stages().get(1);
        assertEquals(List.of("calm.ogg"), calm.music());
        assertEquals(List.of("First line", "Second line"), calm.text());
        assertEquals(List.of("angry.ogg"), angry.music());
        assertEquals(0.0, angry.healthMin());
        assertEquals(250L, angry.extensions().get(LegacyRuleMigrator.SUBTITLE_OFFSET_EXTENSION).getAsLong());
        assertEquals(List.of("night_1", "all"),
                rules.get("inner_voice:biome/minecraft/plains").stages().stream().map(VoiceStage::id).toList());
        assertEquals(InnerVoiceRule.TargetKind.STRUCTURE, rules.get("inner_voice:structure/minecraft/fortress").targetKind());
        VoiceStage advancement = rules.get("inner_voice:advancement/minecraft/story/mine_stone").stages().get(0);
        assertEquals(List.of("a.ogg", "b.ogg"), advancement.music());
        assertEquals(2.0, advancement.extensions().get(LegacyRuleMigrator.SUBTITLE_SCALE_EXTENSION).getAsDouble());
    }

    @Test
    void aProfileWhoseTextFileCannotBeReadStaysAndIsReported(@TempDir Path root) throws IOException {
        write(root.resolve("entities/zombie.toml"), "entity = \"minecraft:zombie\"\nenabled = true\ntexts = \"zombie.txt\"\n");
        // These bytes cannot be read as the text file, so the whole profile fails instead of
        // migrating without its lines.
        Files.write(root.resolve("entities/zombie.txt"), new byte[] {(byte) 0xFF, (byte) 0xFE, 'a'});
        InnerVoiceRuleRepository repository = new InnerVoiceRuleRepository(root.resolve("rules"));

        LegacyRuleMigrator.MigrationResult result = LegacyRuleMigrator.migrate(root, repository, Set.of());

        assertEquals(1, result.problems().size());
        assertEquals(List.of(), result.migratedFiles());
        assertTrue(Files.exists(root.resolve("entities/zombie.toml")));
        assertEquals(Map.of(), repository.load().rules());
    }

    /**
     * Parent folders are created first because each profile sits in a kind subfolder that the
     * temporary directory lacks.
     */
    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
