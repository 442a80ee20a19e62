/*
 * Static registry that adapters from other mods use to extend combat music, custom entity rules
 * and ownership detection. Each adapter kind has its own list, changed only under the class lock
 * and published as an immutable volatile snapshot, so readers iterate without locking. Queries
 * walk a snapshot in priority order and contain adapter exceptions by logging once per id and
 * moving on. decideSound combines adapter answers with the music policy's protection and
 * suppression rules.
 */
package com.mivinor.inner_voice.api;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

public final class InnerVoiceApi {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * These lists are changed only inside synchronized register methods; readers use the volatile
     * snapshots instead.
     */
    private static final List<CombatMusicAdapter> ADAPTERS = new ArrayList<>();
    private static volatile List<CombatMusicAdapter> adapterSnapshot = List.of();
    private static final List<CustomEntityRuleAdapter> ENTITY_RULE_ADAPTERS = new ArrayList<>();
    private static volatile List<CustomEntityRuleAdapter> entityRuleAdapterSnapshot = List.of();
    private static final List<EntityOwnershipAdapter> OWNERSHIP_ADAPTERS = new ArrayList<>();
    private static volatile List<EntityOwnershipAdapter> ownershipAdapterSnapshot = List.of();
    /**
     * Ids whose failure has been logged; shared by all three adapter kinds, so one id logs once
     * across kinds.
     */
    private static final Set<String> LOGGED_ADAPTER_FAILURES = ConcurrentHashMap.newKeySet();

    private InnerVoiceApi() {
    }

    /**
     * Registration rejects a null adapter, a non-namespaced id or an id already in this list, and
     * then re-sorts by priority, highest first, ties by id. Priorities 5 "b:x", 5 "a:y" and 0
     * "c:z" end up ordered a:y, b:x, c:z.
     */
    public static synchronized void registerCombatMusicAdapter(CombatMusicAdapter adapter) {
        Objects.requireNonNull(adapter, "adapter");
        validateAdapterId(adapter.id());
        boolean duplicate = ADAPTERS.stream().anyMatch(candidate -> candidate.id().equals(adapter.id()));
        if (duplicate) {
            throw new IllegalArgumentException("Duplicate combat music adapter: " + adapter.id());
        }
        ADAPTERS.add(adapter);
        ADAPTERS.sort(Comparator.comparingInt(CombatMusicAdapter::priority).reversed()
                .thenComparing(CombatMusicAdapter::id));
        // A fresh immutable copy is published after sorting, so a concurrent reader sees either
        // the old full list or the new one.
        adapterSnapshot = List.copyOf(ADAPTERS);
    }

    public static List<CombatMusicAdapter> combatMusicAdapters() {
        return adapterSnapshot;
    }

    public static synchronized void registerCustomEntityRuleAdapter(CustomEntityRuleAdapter adapter) {
        Objects.requireNonNull(adapter, "adapter");
        validateAdapterId(adapter.id());
        boolean duplicate = ENTITY_RULE_ADAPTERS.stream()
                .anyMatch(candidate -> candidate.id().equals(adapter.id()));
        if (duplicate) {
            throw new IllegalArgumentException("Duplicate custom entity rule adapter: " + adapter.id());
        }
        ENTITY_RULE_ADAPTERS.add(adapter);
        ENTITY_RULE_ADAPTERS.sort(Comparator.comparingInt(CustomEntityRuleAdapter::priority).reversed()
                .thenComparing(CustomEntityRuleAdapter::id));
        entityRuleAdapterSnapshot = List.copyOf(ENTITY_RULE_ADAPTERS);
    }

    public static List<CustomEntityRuleAdapter> customEntityRuleAdapters() {
        return entityRuleAdapterSnapshot;
    }

    public static synchronized void registerEntityOwnershipAdapter(EntityOwnershipAdapter adapter) {
        Objects.requireNonNull(adapter, "adapter");
        validateAdapterId(adapter.id());
        if (OWNERSHIP_ADAPTERS.stream().anyMatch(candidate -> candidate.id().equals(adapter.id()))) {
            throw new IllegalArgumentException("Duplicate entity ownership adapter: " + adapter.id());
        }
        OWNERSHIP_ADAPTERS.add(adapter);
        OWNERSHIP_ADAPTERS.sort(Comparator.comparingInt(EntityOwnershipAdapter::priority).reversed()
                .thenComparing(EntityOwnershipAdapter::id));
        ownershipAdapterSnapshot = List.copyOf(OWNERSHIP_ADAPTERS);
    }

    /**
     * The first adapter in priority order with a present answer wins; a null or empty result, or a
     * thrown exception, moves on to the next adapter.
     */
    public static Optional<Boolean> resolveEntityOwnership(Entity entity) {
        for (EntityOwnershipAdapter adapter : ownershipAdapterSnapshot) {
            try {
                Optional<Boolean> owned = adapter.isOwned(entity);
                if (owned != null && owned.isPresent()) return owned;
            } catch (RuntimeException e) {
                logAdapterFailure(adapter.id(), e);
            }
        }
        return Optional.empty();
    }

    /**
     * True as soon as any adapter matches; with no adapters, or none matching, the result is
     * false.
     */
    public static boolean matchesCustomEntity(LivingEntity entity, InnerVoiceRule rule) {
        for (CustomEntityRuleAdapter adapter : entityRuleAdapterSnapshot) {
            try {
                if (adapter.matches(entity, rule)) {
                    return true;
                }
            } catch (RuntimeException e) {
                logAdapterFailure(adapter.id(), e);
            }
        }
        return false;
    }

    public static SoundDecision decideSound(SoundContext context, MusicPolicy policy) {
        MusicPolicy musicPolicy = policy == null ? MusicPolicy.DEFAULT : policy;
        // owned means the policy protects the sound and combat means the policy suppresses it;
        // when both hold, suppression wins and every adapter is consulted.
        boolean owned = musicPolicy.protects(context.soundId(), context.category());
        boolean combat = musicPolicy.suppresses(context.soundId(), context.category());
        for (CombatMusicAdapter adapter : adapterSnapshot) {
            // broadOnly holds for a protected, unsuppressed sound covered only by a broad category
            // and by no specific protection.
            boolean broadOnly = owned && !combat
                    && musicPolicy.hasBroadCategoryProtection(context.soundId(), context.category())
                    && !musicPolicy.hasSpecificProtection(context.soundId(), context.category());
            // Protected sounds only reach adapters that opt into overriding broad category protection.
            if (owned && !combat && (!broadOnly || !adapter.overridesBroadCategoryProtection())) continue;
            SoundDecision decision;
            try {
                decision = adapter.decide(context, musicPolicy);
            } catch (RuntimeException e) {
                logAdapterFailure(adapter.id(), e);
                continue;
            }
            // The first non-PASS decision in priority order is returned; a null decision is
            // treated as PASS.
            if (decision != null && decision.action() != SoundDecision.Action.PASS) {
                return decision;
            }
        }
        // Without an adapter decision, a protected sound is kept, an unsuppressed one passes, and
        // a suppressed one is ducked to duckGain in DUCK mode or stopped otherwise.
        if (owned && !combat) return SoundDecision.KEEP;
        if (!combat) return SoundDecision.PASS;
        return musicPolicy.conflictMode() == MusicConflictMode.DUCK
                ? SoundDecision.duck(musicPolicy.duckGain())
                : SoundDecision.STOP;
    }

    private static void validateAdapterId(String id) {
        // The id needs a colon after at least one character: "mymod:foo" passes, while "foo" and
        // ":foo" throw.
        if (id == null || id.isBlank() || id.indexOf(':') <= 0) {
            throw new IllegalArgumentException("Adapter id must be namespaced");
        }
    }

    /** Logs only the first failure of each adapter. */
    private static void logAdapterFailure(String adapterId, RuntimeException throwable) {
        // add returns false once an id is recorded, so later failures from that id go unlogged for
        // the rest of the process.
        if (LOGGED_ADAPTER_FAILURES.add(adapterId)) {
            LOGGER.warn("Inner Voice compatibility adapter {} failed; further failures from this adapter are suppressed",
                    adapterId, throwable);
        }
    }
}
