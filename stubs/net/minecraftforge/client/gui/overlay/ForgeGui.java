// Stand-in for Forge 47's net.minecraftforge.client.gui.overlay.ForgeGui: the in-game HUD that draws the registered overlays.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
}
