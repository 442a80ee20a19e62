/*
 * Checks InnerVoiceRuleRepository against a temporary folder, using the rule decoded from the
 * codec test's example. That rule is saved under its namespace and path, saved again, then loaded
 * beside a broken file whose faults come back as problems rather than stopping the load, and
 * deleted twice. A second test checks that a rule id reaching out of the folder is refused.
 */
package com.mivinor.inner_voice.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.inner_voice.api.InnerVoiceRule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InnerVoiceRuleRepositoryTest {
    @Test
    void savesLoadsAndDeletesRules(@TempDir Path dir) throws IOException {
        InnerVoiceRuleRepository repository = new InnerVoiceRuleRepository(dir);
        InnerVoiceRule rule = InnerVoiceRuleCodec.decode(InnerVoiceRuleCodecTest.exampleRule()).rule();
        Path file = repository.save(rule);
        assertEquals(dir.resolve("examplepack/wither_boss.json"), file);
        // A second save of the same rule must leave a .bak copy beside the rule file.
        repository.save(rule);
        assertTrue(Files.exists(dir.resolve("examplepack/wither_boss.json.bak")));
        // This root file has an id that is not namespaced and no target, so load reports one
        // problem for each, in that order, and still returns the good rule.
        Files.writeString(dir.resolve("broken.json"), "{\"id\": \"bad\"}");

        InnerVoiceRuleRepository.LoadResult loaded = repository.load();
        assertEquals(rule, loaded.rules().get("examplepack:wither_boss"));
        assertEquals(List.of("Rule id must be a namespaced resource id", "Target must not be blank"),
                loaded.problems().stream().map(InnerVoiceRuleRepository.Problem::message).toList());

        // Delete answers true once, leaving a .deleted file, and false when the rule is gone; the
        // final load finds no rules, so the .bak and .deleted files are not read as rules.
        assertTrue(repository.delete("examplepack:wither_boss"));
        assertTrue(Files.exists(dir.resolve("examplepack/wither_boss.json.deleted")));
        assertFalse(repository.delete("examplepack:wither_boss"));
        assertTrue(repository.load().rules().isEmpty());
    }

    @Test
    void refusesIdsThatEscapeItsFolder(@TempDir Path dir) {
        InnerVoiceRuleRepository repository = new InnerVoiceRuleRepository(dir.resolve("rules"));
        // The id x:../../outside would resolve above the rules folder, so resolveRuleFile throws
        // instead of returning a path.
        assertThrows(IllegalArgumentException.class, () -> repository.resolveRuleFile("x:../../outside"));
    }
}
