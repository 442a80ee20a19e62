// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.Advancement: an advancement's id and optional display
// (with the 1.20.2 accessor display() as well, which one of the mod's screens calls).
package net.minecraft.advancements;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final DisplayInfo display;

    public Advancement(ResourceLocation id, DisplayInfo display) {
        this.id = id;
        this.display = display;
    }

    public ResourceLocation m_138327_() {
        return id;
    }

    public DisplayInfo m_138320_() {
        return display;
    }

    public Optional<DisplayInfo> display() {
        return Optional.ofNullable(display);
    }
}
