// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries: the static registries the mod reads.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    public static final MappedRegistry<EntityType<?>> f_256780_ = new MappedRegistry<>(Registries.f_256939_);
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = f_256780_;

    static {
        EntityType.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
