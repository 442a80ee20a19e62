// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.narration.NarrationElementOutput: a narration sink (no narrator here).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
