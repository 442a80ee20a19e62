/*
 * Turns a rule's target string into a chat Component for display, picking the source by target
 * kind: the entity type registry, a translation key built from a biome or structure id, an
 * advancement title from the client, or text built from the id path. When a lookup finds nothing,
 * each branch falls back to literal text made by readable(id).
 */
package com.mivinor.inner_voice.client;

import com.mivinor.inner_voice.api.InnerVoiceRule;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

final class TargetDisplayNames {
    private TargetDisplayNames() {
    }

    static Component display(Minecraft minecraft, InnerVoiceRule.TargetKind kind, String target) {
        // A null or blank target never reaches id parsing and shows the fixed any-entity screen
        // key.
        if (target == null || target.isBlank()) return Component.m_237115_("screen.inner_voice.nbt_any_entity");
        ResourceLocation id = ResourceLocation.m_135820_(target);
        // A target that does not parse to an id is shown exactly as written.
        if (id == null) return Component.m_237113_(target);
        return switch (kind) {
            // An id missing from the entity type registry falls back to the readable form of the
            // id.
            case ENTITY -> BuiltInRegistries.f_256780_.m_6612_(id)
                    .<Component>map(EntityType::m_20676_)
                    .orElseGet(() -> Component.m_237113_(readable(id)));
            case BIOME -> registryTranslation("biome", id);
            case STRUCTURE -> registryTranslation("structure", id);
            case ADVANCEMENT -> advancementTitle(minecraft, id);
            case ENTITY_TAG -> Component.m_237110_("screen.inner_voice.entity_tag_name", readable(id));
            case CUSTOM -> Component.m_237113_(target);
        };
    }

    private static Component advancementTitle(Minecraft minecraft, ResourceLocation id) {
        // Without a value from m_91403_(), no advancement can be searched, so the readable
        // fallback is used. Otherwise the scan is linear, and the first matching id with a
        // non-null m_138320_() supplies the title.
        if (minecraft.m_91403_() != null) {
            for (Advancement advancement : minecraft.m_91403_().m_105145_().m_104396_().m_139344_()) {
                if (advancement.m_138327_().equals(id) && advancement.m_138320_() != null) return advancement.m_138320_().m_14977_();
            }
        }
        return Component.m_237113_(readable(id));
    }

    private static Component registryTranslation(String prefix, ResourceLocation id) {
        // Example: prefix "biome" with m_135827_() "a" and m_135815_() "b/c" gives the key
        // "biome.a.b.c".
        String key = prefix + "." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        // The key is used only when the current Language reports it through m_6722_. Otherwise the
        // caller would see a raw key, so the readable name is used instead.
        return Language.m_128107_().m_6722_(key) ? Component.m_237115_(key) : Component.m_237113_(readable(id));
    }

    static String readable(ResourceLocation id) {
        // Example: "ender_dragon" becomes "Ender dragon", and "mobs/zombie_king" becomes "Mobs
        // zombie king".
        String path = id.m_135815_().replace('_', ' ').replace('/', ' ');
        // A blank path has no first character to capitalise, so the whole id string is returned.
        if (path.isBlank()) return id.toString();
        return Character.toUpperCase(path.charAt(0)) + path.substring(1);
    }
}
