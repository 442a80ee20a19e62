// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.AdvancementList: the advancements a side knows.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.List;

public class AdvancementList {
    private final List<Advancement> advancements;

    public AdvancementList(Collection<Advancement> advancements) {
        this.advancements = List.copyOf(advancements);
    }

    public Collection<Advancement> m_139344_() {
        return advancements;
    }
}
