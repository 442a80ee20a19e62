// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries: the static registries the mod reads.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    public static final MappedRegistry<EntityType<?>> f_256780_ = new MappedRegistry<>(Registries.f_256939_);
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = f_256780_;
    private static final ResourceKey<Registry<SoundEvent>> SOUND_EVENT_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.m_135820_("minecraft:sound_event"));
    public static final MappedRegistry<SoundEvent> f_256894_ = new MappedRegistry<>(SOUND_EVENT_KEY);

    static {
        EntityType.bootstrap();
        // Only these nine sound events are registered here, while Minecraft's sound registry holds
        // every vanilla sound, so any other sound id gives null from m_7745_.
        for (String id : new String[] {"music.game", "music.creative", "music.menu", "music_disc.cat", "music_disc.pigstep",
                "ui.button.click", "entity.wither.spawn", "entity.wither.ambient", "block.stone.step"}) {
            ResourceLocation location = ResourceLocation.m_135820_("minecraft:" + id);
            f_256894_.register(location, SoundEvent.createVariableRangeEvent(location));
        }
    }

    private BuiltInRegistries() {
    }
}
