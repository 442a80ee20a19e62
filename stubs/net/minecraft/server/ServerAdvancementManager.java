// Stand-in for Minecraft 1.20.1's net.minecraft.server.ServerAdvancementManager: the advancements loaded from the data packs.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private volatile Map<ResourceLocation, Advancement> advancements = Map.of();

    public void set(Collection<Advancement> loaded) {
        Map<ResourceLocation, Advancement> byId = new LinkedHashMap<>();
        loaded.forEach(advancement -> byId.put(advancement.m_138327_(), advancement));
        advancements = byId;
    }

    /**
     * This returns a copy, whereas the game returns its live collection.
     */
    public Collection<Advancement> m_136028_() {
        return List.copyOf(advancements.values());
    }

    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }
}
