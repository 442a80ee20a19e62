/*
 * Registers built-in compatibility adapters with InnerVoiceApi. One combat music adapter reacts to
 * a fixed set of sound ids, and two entity ownership adapters are registered only when their mod
 * ids are loaded. Ownership adapters return an empty Optional when they have no answer. The quest
 * adapter marks quest-managed mobs as not owned. The other ownership adapter reaches a foreign
 * taming API by reflection, resolving it lazily and caching the result.
 */
package com.mivinor.inner_voice.compat;

import com.mivinor.inner_voice.api.CombatMusicAdapter;
import com.mivinor.inner_voice.api.EntityOwnershipAdapter;
import com.mivinor.inner_voice.api.InnerVoiceApi;
import com.mivinor.inner_voice.api.MusicPolicy;
import com.mivinor.inner_voice.api.SoundContext;
import com.mivinor.inner_voice.api.SoundDecision;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

public final class BuiltinCombatMusicAdapters {
    private BuiltinCombatMusicAdapters() {
    }

    public static void register() {
        // Registered unconditionally; decide() returns PASS for any sound outside its fixed id
        // set.
        InnerVoiceApi.registerCombatMusicAdapter(new CataclysmAdapter());
        // Guarded by ModList because this adapter loads classes by name, and the lookup would fail
        // without that mod.
        if (ModList.get().isLoaded("findme_salvation")) {
            InnerVoiceApi.registerEntityOwnershipAdapter(new FindMeSalvationOwnershipAdapter());
        }
        if (ModList.get().isLoaded("hunting_quest")) {
            InnerVoiceApi.registerEntityOwnershipAdapter(new HuntingQuestOwnershipAdapter());
        }
    }

    static final class HuntingQuestOwnershipAdapter implements EntityOwnershipAdapter {
        private static final String QUEST_MOB = "HuntingQuestMob";
        private static final String QUEST_OWNER = "HuntingQuestOwner";

        @Override
        public String id() {
            return "inner_voice:hunting_quest_ownership";
        }

        @Override
        public int priority() {
            // Ranks above the other ownership adapter's 100; how priorities are ordered is decided
            // by InnerVoiceApi.
            return 200;
        }

        @Override
        public Optional<Boolean> isOwned(Entity entity) {
            CompoundTag data = entity.getPersistentData();
            // Optional.of(false) is an explicit "not owned" answer, whereas empty leaves the
            // decision to other adapters.
            return isQuestManaged(data) ? Optional.of(false) : Optional.empty();
        }

        /**
         * Both conditions must hold: the flag read by m_128471_ is true, and m_128403_ reports the
         * owner key. Null data counts as not quest-managed.
         */
        static boolean isQuestManaged(CompoundTag data) {
            return data != null
                    && data.m_128471_(QUEST_MOB)
                    && data.m_128403_(QUEST_OWNER);
        }
    }

    private static final class FindMeSalvationOwnershipAdapter implements EntityOwnershipAdapter {
        /**
         * All three fields stay null until ensureInitialized assigns them together.
         */
        private Object tamingService;
        private Method isTamedMethod;
        private Method ownerUuidMethod;

        @Override
        public String id() {
            return "inner_voice:findme_salvation_ownership";
        }

        @Override
        public int priority() {
            return 100;
        }

        @Override
        public Optional<Boolean> isOwned(Entity entity) {
            // Non-living entities get an empty answer without touching reflection.
            if (!(entity instanceof LivingEntity living)) return Optional.empty();
            try {
                this.ensureInitialized();
                boolean tamed = (Boolean) this.isTamedMethod.invoke(this.tamingService, living);
                Object owner = this.ownerUuidMethod.invoke(this.tamingService, living);
                // Owned means either tamed or an ownerUuid result that is a present Optional. As a
                // result this adapter returns only true or empty, never false.
                boolean owned = tamed || owner instanceof Optional<?> optional && optional.isPresent();
                return owned ? Optional.of(true) : Optional.empty();
            } catch (ReflectiveOperationException exception) {
                // Any reflective failure becomes an unchecked exception, including a missing class
                // or method on first use. Because tamingService is then still null, the next call
                // tries the lookup again.
                throw new IllegalStateException("FindMe Salvation ownership query failed", exception);
            }
        }

        // Looks up the taming service reflectively on first use.
        private synchronized void ensureInitialized() throws ReflectiveOperationException {
            // This check runs inside the synchronized method, so every call takes the lock, even
            // after initialisation.
            if (this.tamingService != null) return;
            Class<?> api = Class.forName("com.mivinor.findmesalvation.api.SalvationApi");
            Object service = api.getMethod("taming").invoke(null);
            Method tamedMethod = service.getClass().getMethod("isSalvationTamed", LivingEntity.class);
            Method ownerMethod = service.getClass().getMethod("ownerUuid", LivingEntity.class);
            // The fields are assigned only after all three lookups succeed. A failure part-way
            // therefore never leaves a service without its methods.
            this.tamingService = service;
            this.isTamedMethod = tamedMethod;
            this.ownerUuidMethod = ownerMethod;
        }
    }

    private static final class CataclysmAdapter implements CombatMusicAdapter {
        /**
         * Matched against context.soundId() by exact string equality.
         */
        private static final Set<String> COMBAT_MUSIC = Set.of(
                "cataclysm:enderguardian_music_1",
                "cataclysm:enderguardian_music_2",
                "cataclysm:harbinger_music",
                "cataclysm:ignis_music_1",
                "cataclysm:ignis_music_2",
                "cataclysm:ignis_music_3",
                "cataclysm:leviathan_music",
                "cataclysm:leviathan_music_1",
                "cataclysm:leviathan_music_2",
                "cataclysm:maledictus_music",
                "cataclysm:monstrosity_music",
                "cataclysm:remnant_music",
                "cataclysm:scylla_music"
        );

        @Override
        public String id() {
            return "inner_voice:cataclysm";
        }

        @Override
        public int priority() {
            return 100;
        }

        @Override
        public boolean overridesBroadCategoryProtection() {
            return true;
        }

        @Override
        public SoundDecision decide(SoundContext context, MusicPolicy policy) {
            // Sounds outside the set are left to other adapters and rules.
            if (!COMBAT_MUSIC.contains(context.soundId())) return SoundDecision.PASS;
            // Maps the policy's conflict mode: EXCLUSIVE and REPLACE give STOP, DUCK ducks to
            // policy.duckGain(), and COEXIST passes.
            return switch (policy.conflictMode()) {
                case EXCLUSIVE, REPLACE -> SoundDecision.STOP;
                case DUCK -> SoundDecision.duck(policy.duckGain());
                case COEXIST -> SoundDecision.PASS;
            };
        }
    }
}
