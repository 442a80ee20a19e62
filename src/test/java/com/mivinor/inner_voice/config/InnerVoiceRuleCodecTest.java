/*
 * Tests InnerVoiceRuleCodec decoding, validation and encoding, plus saving and loading
 * EditorSubtitleDefaults. decode returns a DecodeResult with a valid flag, a list of error
 * messages and the rule. An encode followed by a decode must give back an equal rule.
 */
package com.mivinor.inner_voice.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.api.MusicConflictMode;
import com.mivinor.inner_voice.api.MusicPolicy;
import com.mivinor.inner_voice.api.PresentationPolicy;
import com.mivinor.inner_voice.api.TextEffect;
import com.mivinor.inner_voice.api.VoiceTheme;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InnerVoiceRuleCodecTest {
    static String exampleRule() throws IOException {
        // Reads the example-rule.json test resource as UTF-8 text.
        try (InputStream in = InnerVoiceRuleCodecTest.class.getResourceAsStream("/example-rule.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void exampleRuleRoundTrips() throws IOException {
        InnerVoiceRuleCodec.DecodeResult decoded = InnerVoiceRuleCodec.decode(exampleRule());
        assertTrue(decoded.valid(), decoded.errors().toString());
        InnerVoiceRule rule = decoded.rule();
        assertEquals("examplepack:wither_boss", rule.id());
        assertEquals(MusicConflictMode.DUCK, rule.musicPolicy().conflictMode());
        // The second stage keeps both of its music entries in order: a bare file name and a path
        // with folders.
        assertEquals(List.of("wither_phase2.mp3", "packs/boss_pack/wither_final.ogg"), rule.stages().get(1).music());
        assertEquals(rule, InnerVoiceRuleCodec.decode(InnerVoiceRuleCodec.encode(rule)).rule());
    }

    @Test
    void invalidRulesReportTheirProblems() {
        // Malformed JSON is reported as invalid.
        assertFalse(InnerVoiceRuleCodec.decode("{").valid());
        InnerVoiceRuleCodec.DecodeResult decoded = InnerVoiceRuleCodec.decode("""
                {"id": "no namespace", "targetKind": "monster", "target": "",
                 "stages": [{"id": "a"}, {"id": "a"}], "musicPolicy": {"conflictMode": "loud", "suppress": [5], "protect": ["", "record"]}}""");
        // Errors found while reading values come first, in the order of the fields, and the
        // rule-level checks of id, target and stage ids follow. The number 5 and the blank "" fail
        // the same non-blank rule, while "record" passes.
        assertEquals(List.of("targetKind has unknown value: monster", "musicPolicy.conflictMode has unknown value: loud",
                "musicPolicy.suppress[0] must be a non-blank string", "musicPolicy.protect[0] must be a non-blank string",
                "Rule id must be a namespaced resource id", "Target must not be blank", "Duplicate stage id: a"),
                decoded.errors());
    }

    @Test
    void absentMatcherListsTakeThePolicyDefaults() {
        // With no musicPolicy at all, the lists take the defaults; explicitly empty arrays stay
        // empty and are not replaced.
        MusicPolicy policy = InnerVoiceRuleCodec.decode("{\"id\": \"a:b\", \"target\": \"minecraft:wither\"}").rule().musicPolicy();
        assertEquals(MusicPolicy.DEFAULT.suppress(), policy.suppress());
        assertEquals(MusicPolicy.DEFAULT.protect(), policy.protect());
        MusicPolicy empty = InnerVoiceRuleCodec.decode("""
                {"id": "a:b", "target": "minecraft:wither", "musicPolicy": {"suppress": [], "protect": []}}""")
                .rule().musicPolicy();
        assertEquals(List.of(), empty.suppress());
        assertEquals(List.of(), empty.protect());
    }

    @Test
    void stageErrorsNameTheStageByItsPosition() {
        InnerVoiceRuleCodec.DecodeResult decoded = InnerVoiceRuleCodec.decode("""
                {"id": "a:b", "target": "minecraft:wither", "stages": ["note", {"id": "x", "time": "dusk"}]}""");
        assertEquals(List.of("stages[1].time has unknown value: dusk"), decoded.errors());
    }

    @Test
    void editorDefaultsSaveAndLoad(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("inner_voice/editor_defaults.json");
        // Loading from a file that does not exist yet returns DEFAULT.
        assertEquals(EditorSubtitleDefaults.DEFAULT, EditorSubtitleDefaults.load(file));
        EditorSubtitleDefaults defaults = new EditorSubtitleDefaults(new VoiceTheme(0x112233, 0x445566, 0x778899, 0x000001),
                new PresentationPolicy(Set.of(TextEffect.VERTICAL_SHAKE), 2.0f, 0.5f, 1.5f));
        defaults.save(file);
        assertEquals(defaults, EditorSubtitleDefaults.load(file));
        Files.writeString(file, "not json");
        // Content that is not JSON also gives DEFAULT instead of an exception.
        assertEquals(EditorSubtitleDefaults.DEFAULT, EditorSubtitleDefaults.load(file));
    }
}
