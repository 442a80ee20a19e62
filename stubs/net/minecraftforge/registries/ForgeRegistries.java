// Stand-in for Forge 47's net.minecraftforge.registries.ForgeRegistries: Forge's views of the built-in registries.
package net.minecraftforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

public final class ForgeRegistries {
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = () -> BuiltInRegistries.f_256780_::tagNames;

    private ForgeRegistries() {
    }
}
