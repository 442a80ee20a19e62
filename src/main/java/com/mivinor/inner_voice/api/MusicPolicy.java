/*
 * Decides how a rule's music treats other sounds: the conflict mode, gains, loudness target and
 * timing, plus suppress and protect lists of sound match rules. The constructor clamps the numbers
 * and copies the lists. suppresses weighs the most specific matching rule on each list.
 */
package com.mivinor.inner_voice.api;

import java.util.List;

public record MusicPolicy(MusicConflictMode conflictMode, float trackGain, float duckGain, double targetLufs,
                          EncounterTiming timing, List<SoundMatchRule> suppress, List<SoundMatchRule> protect) {
    /**
     * By default the music category is suppressed and the record category is protected.
     */
    public static final MusicPolicy DEFAULT = new MusicPolicy(MusicConflictMode.REPLACE, 1.0f, 0.25f, -16.0,
            EncounterTiming.DEFAULT,
            List.of(new SoundMatchRule(SoundMatchRule.MatchType.CATEGORY, "music")),
            List.of(new SoundMatchRule(SoundMatchRule.MatchType.CATEGORY, "record")));

    public MusicPolicy {
        conflictMode = conflictMode == null ? MusicConflictMode.REPLACE : conflictMode;
        // Track gain is kept in 0 to 2 and duck gain in 0 to 1; the loudness target on the next
        // lines is kept in -36 to -6.
        trackGain = clamp(trackGain, 0.0f, 2.0f);
        duckGain = clamp(duckGain, 0.0f, 1.0f);
        targetLufs = Math.max(-36.0, Math.min(-6.0, targetLufs));
        timing = timing == null ? EncounterTiming.DEFAULT : timing;
        suppress = suppress == null ? List.of() : List.copyOf(suppress);
        protect = protect == null ? List.of() : List.copyOf(protect);
    }

    public boolean protects(String soundId, String category) {
        return protect.stream().anyMatch(rule -> rule.matches(soundId, category));
    }

    /** Most-specific matching rule wins; on equal specificity protection wins. With no match, only Exclusive mode suppresses. */
    public boolean suppresses(String soundId, String category) {
        if (conflictMode == MusicConflictMode.COEXIST) return false;
        int suppressSpecificity = strongestMatch(suppress, soundId, category);
        int protectSpecificity = strongestMatch(protect, soundId, category);
        // With DEFAULT, a sound in category "music" scores 0 against the suppress list and -1
        // against the protect list, so it is suppressed. A "record" sound scores -1 against 0, so
        // it is kept. If neither list matches, both are -1 and the next check fails, so only the
        // mode decides.
        if (suppressSpecificity > protectSpecificity) return true;
        if (protectSpecificity >= suppressSpecificity && protectSpecificity >= 0) return false;
        return conflictMode == MusicConflictMode.EXCLUSIVE;
    }

    /**
     * Only category-wide protect rules count here, while the method below counts only namespace,
     * prefix and exact rules.
     */
    public boolean hasBroadCategoryProtection(String soundId, String category) {
        return protect.stream().anyMatch(rule -> rule.type() == SoundMatchRule.MatchType.CATEGORY && rule.matches(soundId, category));
    }

    public boolean hasSpecificProtection(String soundId, String category) {
        return protect.stream().anyMatch(rule -> rule.type() != SoundMatchRule.MatchType.CATEGORY && rule.matches(soundId, category));
    }

    /**
     * Returns -1 when nothing matches, so any match, even a category one at 0, beats no match.
     */
    private static int strongestMatch(List<SoundMatchRule> rules, String soundId, String category) {
        int strongest = -1;
        for (SoundMatchRule rule : rules) {
            if (!rule.matches(soundId, category)) continue;
            strongest = Math.max(strongest, switch (rule.type()) {
                case CATEGORY -> 0;
                case NAMESPACE -> 1;
                case PREFIX -> 2;
                case EXACT -> 3;
            });
        }
        return strongest;
    }

    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
}
