// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.Structure: a registry element compared by identity.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
