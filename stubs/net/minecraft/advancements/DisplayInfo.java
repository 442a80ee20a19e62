// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.DisplayInfo: how an advancement is shown; here its title.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public class DisplayInfo {
    private final Component title;

    public DisplayInfo(Component title) {
        this.title = title;
    }

    public Component m_14977_() {
        return title;
    }

    public Component getTitle() {
        return m_14977_();
    }
}
