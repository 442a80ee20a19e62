// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biome: a registry element; the mod reads only its id.
package net.minecraft.world.level.biome;

public final class Biome {
}
