/*
 * Decides whether an entity has an owner by trying sources in turn and stopping at the first
 * conclusive one. The two built-in owner interfaces can only confirm ownership. Registered
 * adapters may answer either way. Cached reflective getters come next, then a scan of the entity's
 * persistent data, and last a scan of a freshly saved NBT snapshot. The results are reduced to a
 * boolean for EntityOwnershipCondition.
 */
package com.mivinor.inner_voice.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;

/** Detects common owner markers without exposing their values. */
public final class EntityOwnershipMatcher {
    /**
     * Lowercase keys with non-alphanumerics removed; a tag key counts when its normalized form
     * ends with one of these.
     */
    private static final Set<String> OWNER_KEYS = Set.of("owner", "ownerid", "owneruuid", "owneruniqueid",
            "tamedby", "tamedbyuuid");
    private static final Set<String> TAME_KEYS = Set.of("tame", "tamed", "istame", "istamed", "hasowner");
    /**
     * Matched by exact name against public no-argument methods; the return type is not checked.
     */
    private static final Set<String> REFLECTIVE_METHODS = Set.of("getOwnerUUID", "getOwnerId", "getOwner",
            "isTame", "isTamed", "hasOwner");
    /**
     * Per-class cache of probe methods, so reflection runs once per entity class; the concurrent
     * map allows lookups from several threads.
     */
    private static final ConcurrentHashMap<Class<?>, List<Method>> PROBES = new ConcurrentHashMap<>();

    private EntityOwnershipMatcher() {}

    /**
     * Reads the rule's condition first so entities are only inspected when the rule restricts
     * ownership.
     */
    public static boolean matches(Entity entity, InnerVoiceRule rule) {
        EntityOwnershipCondition condition = EntityOwnershipCondition.from(rule.extensions());
        return condition == EntityOwnershipCondition.ANY || condition.matches(isOwned(entity));
    }

    /**
     * The two interface checks only short-circuit to true. A present adapter answer is final, even
     * false, and skips every later probe.
     */
    public static boolean isOwned(Entity entity) {
        if (entity instanceof TamableAnimal tameable && tameable.m_21824_()) return true;
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) return true;
        Optional<Boolean> adapter = InnerVoiceApi.resolveEntityOwnership(entity);
        if (adapter.isPresent()) return adapter.get();
        if (reflectiveOwnerProbe(entity)) return true;
        if (hasOwnershipData(entity.getPersistentData())) return true;
        // Saves the entity into an empty tag via m_20240_. If saving throws, the entity counts as
        // not owned.
        CompoundTag snapshot = new CompoundTag();
        try {
            entity.m_20240_(snapshot);
        } catch (RuntimeException ignored) {
            return false;
        }
        return hasOwnershipData(snapshot);
    }

    public static boolean hasOwnershipData(CompoundTag root) {
        return hasOwnershipData(root, 0);
    }

    private static boolean hasOwnershipData(CompoundTag root, int depth) {
        // Depth 0 is the root, so compounds nested more than 8 levels below it are not searched.
        if (depth > 8) return false;
        for (String key : root.m_128431_()) {
            Tag value = root.m_128423_(key);
            if (value == null) continue;
            // For example "Owner_UUID" becomes "owneruuid" and "IsTamed" becomes "istamed";
            // "PetOwner" also matches because "petowner" ends with "owner".
            String normalized = key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (isOwnershipKey(normalized) && indicatesOwnership(value)) return true;
            if (value instanceof CompoundTag child && hasOwnershipData(child, depth + 1)) return true;
            // Lists are scanned only for compound elements; scalar list items are never tested as
            // owner values.
            if (value instanceof CollectionTag<?> collection) {
                for (Tag item : collection) {
                    if (item instanceof CompoundTag child && hasOwnershipData(child, depth + 1)) return true;
                }
            }
        }
        return false;
    }

    private static boolean isOwnershipKey(String normalized) {
        return OWNER_KEYS.stream().anyMatch(normalized::endsWith)
                || TAME_KEYS.stream().anyMatch(normalized::endsWith);
    }

    /**
     * Numbers count when nonzero. Strings count unless blank, "false" in any case, or the excluded
     * literal. Compounds count unless m_128456_ is true, collections count when non-empty, and any
     * other tag counts by its m_7916_ text.
     */
    private static boolean indicatesOwnership(Tag value) {
        if (value instanceof NumericTag number) return number.m_7061_() != 0.0D;
        if (value instanceof StringTag text) {
            String trimmed = text.m_7916_().trim();
            return !trimmed.isBlank() && !"false".equalsIgnoreCase(trimmed)
                    && !"00000000-0000-0000-0000-000000000000".equals(trimmed);
        }
        if (value instanceof CompoundTag compound) return !compound.m_128456_();
        if (value instanceof CollectionTag<?> collection) return !collection.isEmpty();
        return !value.m_7916_().isBlank();
    }

    /**
     * A getter counts as positive when it returns true, a present Optional, a UUID, an Entity or
     * non-blank text. Null, false and other types fall through to the next method.
     */
    private static boolean reflectiveOwnerProbe(Entity entity) {
        for (Method method : PROBES.computeIfAbsent(entity.getClass(), EntityOwnershipMatcher::findProbes)) {
            try {
                Object value = method.invoke(entity);
                if (value instanceof Boolean owned && owned) return true;
                if (value instanceof Optional<?> optional && optional.isPresent()) return true;
                if (value instanceof UUID || value instanceof Entity) return true;
                if (value instanceof CharSequence text && !text.toString().isBlank()) return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Compatibility adapters take precedence over this probe.
            }
        }
        return false;
    }

    private static List<Method> findProbes(Class<?> type) {
        List<Method> result = new ArrayList<>();
        // getMethods already lists only public methods, inherited ones included; the list is
        // copied immutably because it is shared through the cache.
        for (Method method : type.getMethods()) {
            if (Modifier.isPublic(method.getModifiers()) && method.getParameterCount() == 0
                    && REFLECTIVE_METHODS.contains(method.getName())) {
                result.add(method);
            }
        }
        return List.copyOf(result);
    }
}
