// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level: one side's world: its entities, registries, time of day
// and biome (this stand-in's world has one biome at a time and no blocks).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;

public abstract class Level {
    private final boolean clientSide;
    private final RegistryAccess registries;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private volatile long dayTime = 1000L;
    private volatile ResourceLocation biome = ResourceLocation.m_135820_("minecraft:plains");

    protected Level(boolean clientSide, RegistryAccess registries) {
        this.clientSide = clientSide;
        this.registries = registries;
    }

    public boolean m_5776_() {
        return clientSide;
    }

    public RegistryAccess m_9598_() {
        return registries;
    }

    public RegistryAccess registryAccess() {
        return m_9598_();
    }

    /**
     * Returns nothing, where Minecraft's addFreshEntity returns whether the entity was added.
     */
    public synchronized void addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.m_19879_(), entity);
    }

    public synchronized void removeEntity(Entity entity) {
        entities.remove(entity.m_19879_(), entity);
    }

    public synchronized List<Entity> entities() {
        return new ArrayList<>(entities.values());
    }

    public synchronized Entity m_6815_(int id) {
        return entities.get(id);
    }

    public long m_46468_() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public ResourceLocation biome() {
        return biome;
    }

    public void setBiome(ResourceLocation biome) {
        this.biome = biome;
    }

    /**
     * Ignores pos and gives the one current biome, where Minecraft looks up the biome at that
     * position.
     */
    public Holder<Biome> m_204166_(BlockPos pos) {
        return new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_256952_, biome),
                registries.m_175515_(Registries.f_256952_).m_7745_(biome));
    }
}
