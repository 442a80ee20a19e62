/*
 * Tests whether a living entity fits a rule's selector by the rule's target kind: an exact entity
 * id, an entity tag, or custom conditions. When a custom rule sets none of the built-in
 * conditions, the decision goes to registered adapters. Only the selector is tested here.
 */
package com.mivinor.inner_voice.api;

import com.google.gson.JsonElement;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class EntityRuleMatcher {
    private EntityRuleMatcher() {
    }

    public static boolean matchesSelector(LivingEntity entity, InnerVoiceRule rule) {
        // The entity id is the string form of the type key returned by m_20613_, compared exactly
        // against rule targets.
        String entityId = EntityType.m_20613_(entity.m_6095_()).toString();
        return switch (rule.targetKind()) {
            // A blank ENTITY target acts as a wildcard only when the rule has NBT conditions, a
            // raw NBT predicate or a non-ANY ownership condition; a blank target with none of
            // these matches nothing.
            case ENTITY -> rule.target().equals(entityId)
                    || (rule.target().isBlank() && (!NbtRuleConditions.from(rule.extensions()).conditions().isEmpty()
                    || !RawNbtPredicate.from(rule.extensions()).isBlank()
                    || EntityOwnershipCondition.from(rule.extensions()) != EntityOwnershipCondition.ANY));
            case ENTITY_TAG -> matchesTag(entity, rule.target());
            case CUSTOM -> matchesCustom(entity, entityId, rule);
            // Any other target kind never matches here.
            default -> false;
        };
    }

    private static boolean matchesTag(LivingEntity entity, String target) {
        // When m_135820_ yields null for the target text, the rule does not match.
        ResourceLocation tagId = ResourceLocation.m_135820_(target);
        return tagId != null && entity.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, tagId));
    }

    private static boolean matchesCustom(LivingEntity entity, String entityId, InnerVoiceRule rule) {
        String type = extensionString(rule, "inner_voice:entity_type");
        String name = extensionString(rule, "inner_voice:custom_name");
        String contains = extensionString(rule, "inner_voice:custom_name_contains");
        boolean hasBuiltInCondition = !type.isBlank() || !name.isBlank() || !contains.isBlank();
        // Adapters decide only when no built-in key is set; once any is set, adapters are never
        // asked.
        if (!hasBuiltInCondition) {
            return InnerVoiceApi.matchesCustomEntity(entity, rule);
        }
        // Built-in conditions are ANDed. For example, type "minecraft:zombie" with contains "Boss"
        // matches a zombie whose m_7755_ string is "Big Boss", and no other type.
        if (!type.isBlank() && !type.equals(entityId)) {
            return false;
        }
        // The name must match exactly, including case.
        if (!name.isBlank() && !name.equals(entity.m_7755_().getString())) {
            return false;
        }
        return contains.isBlank() || entity.m_7755_().getString().contains(contains);
    }

    /**
     * Only JSON string primitives are read; numbers, booleans, objects or a missing key give "",
     * which counts as unset.
     */
    private static String extensionString(InnerVoiceRule rule, String key) {
        JsonElement value = rule.extensions().get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString()
                : "";
    }
}
