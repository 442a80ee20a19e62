// Stand-in for Minecraft 1.20.2's net.minecraft.advancements.AdvancementNode, which one of the mod's screens calls.
package net.minecraft.advancements;

public class AdvancementNode {
    private final AdvancementHolder holder;

    public AdvancementNode(AdvancementHolder holder) {
        this.holder = holder;
    }

    public AdvancementHolder holder() {
        return holder;
    }
}
