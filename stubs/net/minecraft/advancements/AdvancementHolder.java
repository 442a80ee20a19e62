// Stand-in for Minecraft 1.20.2's net.minecraft.advancements.AdvancementHolder, which one of the mod's screens calls.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, Advancement value) {
}
