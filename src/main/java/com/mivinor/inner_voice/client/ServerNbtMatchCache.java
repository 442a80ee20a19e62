/*
 * Holds the latest per-entity rule matches sent by the server and decides on the client whether a
 * rule applies to an entity. install replaces the whole snapshot and records its time.
 * matchesOrFallback uses the snapshot only for rules with NBT, raw NBT or ownership conditions,
 * and falls back to local matching when the snapshot lacks the entity or the rule, or is more than
 * two seconds old. Both methods synchronize on the class, so a reader never mixes maps from one
 * install with the time from another.
 */
package com.mivinor.inner_voice.client;

import com.mivinor.inner_voice.api.EntityOwnershipCondition;
import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.api.NbtRuleConditions;
import com.mivinor.inner_voice.api.NbtRuleMatcher;
import com.mivinor.inner_voice.api.RawNbtPredicate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;

/** Client-visible answers received from the authoritative logical server. */
public final class ServerNbtMatchCache {
    private static final long MAX_AGE_MS = 2_000L;
    /**
     * Keyed by the integer that the entity returns from m_19879_.
     */
    private static Map<Integer, Set<String>> matches = Map.of();
    private static Set<String> serverKnownRules = Set.of();
    private static long updatedAt;

    private ServerNbtMatchCache() {
    }

    public static synchronized void install(Map<Integer, List<String>> snapshot, List<String> knownRules) {
        Map<Integer, Set<String>> copy = new HashMap<>();
        snapshot.forEach((id, rules) -> copy.put(id, Set.copyOf(rules)));
        matches = Map.copyOf(copy);
        serverKnownRules = Set.copyOf(knownRules);
        updatedAt = System.currentTimeMillis();
    }

    static synchronized boolean matchesOrFallback(LivingEntity entity, InnerVoiceRule rule) {
        boolean needsServerSnapshot = !NbtRuleConditions.from(rule.extensions()).conditions().isEmpty()
                || !RawNbtPredicate.from(rule.extensions()).isBlank()
                || EntityOwnershipCondition.from(rule.extensions()) != EntityOwnershipCondition.ANY;
        // A rule without any of these conditions always matches here.
        if (!needsServerSnapshot) return true;
        // Use the server's answer only from a fresh snapshot that knows this rule; otherwise match locally.
        var ids = matches.get(entity.m_19879_());
        if (ids == null || !serverKnownRules.contains(rule.id())
                || System.currentTimeMillis() - updatedAt > MAX_AGE_MS) {
            return NbtRuleMatcher.matches(entity, rule);
        }
        // The entity is listed and the rule is known, so a missing id means the server answered
        // no.
        return ids.contains(rule.id());
    }
}
