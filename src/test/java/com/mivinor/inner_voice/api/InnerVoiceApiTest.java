/*
 * Checks how InnerVoiceApi.decideSound turns a sound and a MusicPolicy into a SoundDecision: the
 * conflict mode, the suppress and protect matchers and which of them is most specific, then the
 * registered combat music adapters in priority order. Adapters live in shared static state that
 * lasts across tests, so the built-ins are added at most once, and the test adapters answer only
 * for test: sounds.
 */
package com.mivinor.inner_voice.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mivinor.inner_voice.compat.BuiltinCombatMusicAdapters;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InnerVoiceApiTest {
    private static final SoundContext VANILLA_MUSIC = new SoundContext("minecraft:music.game", "music");
    private static final SoundContext RECORD = new SoundContext("minecraft:music_disc.cat", "record");
    private static final SoundContext CATACLYSM = new SoundContext("cataclysm:ignis_music_1", "record");
    private static final SoundContext STEP = new SoundContext("minecraft:block.stone.step", "block");

    @BeforeAll
    static void registerBuiltins() {
        // Registering an id twice throws, as the last test shows, so the built-ins are added only
        // when the Cataclysm adapter is not already there from an earlier test class.
        if (InnerVoiceApi.combatMusicAdapters().stream().noneMatch(adapter -> adapter.id().equals("inner_voice:cataclysm"))) {
            BuiltinCombatMusicAdapters.register();
        }
    }

    /**
     * Only the mode and the two matcher lists vary; 0.3f is the gain that DUCK decisions carry, as
     * duck(0.3f) below shows.
     */
    private static MusicPolicy policy(MusicConflictMode mode, List<String> suppress, List<String> protect) {
        return new MusicPolicy(mode, 1.0f, 0.3f, -16.0, EncounterTiming.DEFAULT,
                suppress.stream().map(SoundMatchRule::parse).toList(), protect.stream().map(SoundMatchRule::parse).toList());
    }

    @Test
    void eachConflictModeDecidesForSuppressedMusic() {
        // The default lists are turned back into expressions and parsed again, so these checks run
        // on the same matchers as the default policy.
        List<String> suppress = MusicPolicy.DEFAULT.suppress().stream().map(SoundMatchRule::expression).toList();
        List<String> protect = MusicPolicy.DEFAULT.protect().stream().map(SoundMatchRule::expression).toList();
        assertEquals(SoundDecision.STOP, InnerVoiceApi.decideSound(VANILLA_MUSIC, policy(MusicConflictMode.REPLACE, suppress, protect)));
        assertEquals(SoundDecision.duck(0.3f), InnerVoiceApi.decideSound(VANILLA_MUSIC, policy(MusicConflictMode.DUCK, suppress, protect)));
        assertEquals(SoundDecision.PASS, InnerVoiceApi.decideSound(VANILLA_MUSIC, policy(MusicConflictMode.COEXIST, suppress, protect)));
        assertEquals(SoundDecision.KEEP, InnerVoiceApi.decideSound(RECORD, policy(MusicConflictMode.REPLACE, suppress, protect)));
        assertEquals(SoundDecision.PASS, InnerVoiceApi.decideSound(STEP, policy(MusicConflictMode.REPLACE, suppress, protect)));
        // EXCLUSIVE stops even a block step that no suppress rule names, while REPLACE lets it
        // pass; with no policy at all, music is stopped.
        assertEquals(SoundDecision.STOP, InnerVoiceApi.decideSound(STEP, policy(MusicConflictMode.EXCLUSIVE, suppress, protect)));
        assertEquals(SoundDecision.STOP, InnerVoiceApi.decideSound(VANILLA_MUSIC, null));
    }

    @Test
    void theMostSpecificMatcherWins() {
        // Every id below matches the namespace rule; the cat disc also matches the exact rule and
        // both protect rules and is stopped, so exact beats prefix and category, while pigstep is
        // kept because a prefix or category match outranks the namespace match.
        MusicPolicy policy = policy(MusicConflictMode.REPLACE, List.of("namespace:minecraft", "exact:minecraft:music_disc.cat"),
                List.of("category:record", "prefix:minecraft:music_disc"));
        assertEquals(SoundDecision.STOP, InnerVoiceApi.decideSound(RECORD, policy));
        assertEquals(SoundDecision.KEEP, InnerVoiceApi.decideSound(new SoundContext("minecraft:music_disc.pigstep", "record"), policy));
        assertEquals(SoundDecision.STOP, InnerVoiceApi.decideSound(STEP, policy));
    }

    @Test
    void adaptersDecideInPriorityOrderAndFailuresAreSkipped() {
        MusicPolicy replace = policy(MusicConflictMode.REPLACE, List.of("category:music"), List.of("category:record"));
        // The built-in Cataclysm adapter may override broad record protection for its own boss music.
        assertEquals(SoundDecision.STOP, InnerVoiceApi.decideSound(CATACLYSM, replace));
        // Under DUCK the adapter lowers the sound to the policy's own gain instead of stopping it.
        assertEquals(SoundDecision.duck(0.3f), InnerVoiceApi.decideSound(CATACLYSM,
                policy(MusicConflictMode.DUCK, List.of(), List.of("category:record"))));
        // An exact protect rule still wins over the adapter.
        assertEquals(SoundDecision.KEEP, InnerVoiceApi.decideSound(CATACLYSM,
                policy(MusicConflictMode.REPLACE, List.of(), List.of("exact:cataclysm:ignis_music_1"))));

        // With no decision this adapter throws for test: sounds; the failure is skipped and the
        // next adapter is asked.
        InnerVoiceApi.registerCombatMusicAdapter(adapter("test:failing", 300, null));
        InnerVoiceApi.registerCombatMusicAdapter(adapter("test:first", 200, SoundDecision.duck(0.5f)));
        InnerVoiceApi.registerCombatMusicAdapter(adapter("test:second", 150, SoundDecision.STOP));
        // The list is sorted by priority, highest first, and the built-in comes after all three
        // test adapters.
        assertEquals(List.of("test:failing", "test:first", "test:second", "inner_voice:cataclysm"),
                InnerVoiceApi.combatMusicAdapters().stream().map(CombatMusicAdapter::id).toList());
        // first is asked before second, so its 0.5 duck wins over second's STOP.
        assertEquals(SoundDecision.duck(0.5f), InnerVoiceApi.decideSound(new SoundContext("test:boss", "music"), replace));
        // An id already registered, and one without a namespace, are both rejected.
        assertThrows(IllegalArgumentException.class, () -> InnerVoiceApi.registerCombatMusicAdapter(adapter("test:first", 0, null)));
        assertThrows(IllegalArgumentException.class, () -> InnerVoiceApi.registerCombatMusicAdapter(adapter("nonamespace", 0, null)));
    }

    private static CombatMusicAdapter adapter(String id, int priority, SoundDecision decision) {
        return new CombatMusicAdapter() {
            public String id() { return id; }
            public int priority() { return priority; }
            public SoundDecision decide(SoundContext context, MusicPolicy policy) {
                // Answering PASS for anything outside test: keeps these adapters, which stay
                // registered, from changing decisions on other sounds.
                if (!context.soundId().startsWith("test:")) return SoundDecision.PASS;
                if (decision == null) throw new IllegalStateException("adapter failure");
                return decision;
            }
        };
    }
}
