// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientAdvancements: the advancements the server sent
// (with the 1.20.2 getTree() as well, which one of the mod's screens calls).
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementList;
import net.minecraft.advancements.AdvancementTree;

public class ClientAdvancements {
    private volatile List<Advancement> advancements = List.of();

    public void set(Collection<Advancement> received) {
        advancements = List.copyOf(received);
    }

    public AdvancementList m_104396_() {
        return new AdvancementList(advancements);
    }

    public AdvancementTree getTree() {
        return new AdvancementTree(advancements);
    }
}
