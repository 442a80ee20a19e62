// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.Sound: type only (there are no sound assets).
package net.minecraft.client.resources.sounds;

public class Sound {
}
