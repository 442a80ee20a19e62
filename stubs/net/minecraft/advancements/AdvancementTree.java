// Stand-in for Minecraft 1.20.2's net.minecraft.advancements.AdvancementTree, which one of the mod's screens calls.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.List;

public class AdvancementTree {
    private final List<AdvancementNode> nodes;

    /**
     * Nodes here get no parent or children, unlike Minecraft's tree.
     */
    public AdvancementTree(Collection<Advancement> advancements) {
        nodes = advancements.stream()
                .map(advancement -> new AdvancementNode(new AdvancementHolder(advancement.m_138327_(), advancement))).toList();
    }

    public Collection<AdvancementNode> nodes() {
        return nodes;
    }
}
