// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.WeighedSoundEvents: type only (there are no sound assets).
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
