// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ChunkPos: a 16x16 column's coordinates.
package net.minecraft.world.level;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        f_45578_ = x;
        f_45579_ = z;
    }
}
