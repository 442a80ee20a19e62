package com.mivinor.inner_voice.api;

import net.minecraft.world.entity.LivingEntity;

/** Provides matching for a custom entity rule. */
public interface CustomEntityRuleAdapter {
    String id();

    default int priority() {
        return 0;
    }

    /**
     * The first adapter returning true makes the rule match. A thrown exception counts as no
     * match.
     */
    boolean matches(LivingEntity entity, InnerVoiceRule rule);
}
