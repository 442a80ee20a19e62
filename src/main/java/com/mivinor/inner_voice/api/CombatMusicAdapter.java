package com.mivinor.inner_voice.api;

/** Decides how a third-party sound interacts with matched combat music. */
public interface CombatMusicAdapter {
    String id();

    /**
     * Higher values run first. Ties are ordered by id when registered in InnerVoiceApi.
     */
    default int priority() {
        return 0;
    }

    /** Opt in only when handling this adapter's sounds is safe inside broad category protection. */
    default boolean overridesBroadCategoryProtection() {
        return false;
    }

    /**
     * Returning null or a PASS decision lets the next adapter in priority order decide.
     */
    SoundDecision decide(SoundContext context, MusicPolicy policy);
}
