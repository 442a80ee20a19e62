// Stand-in for Minecraft 1.20.1's net.minecraft.core.Vec3i: integer coordinates.
package net.minecraft.core;

/**
 * No equals override, unlike Minecraft: identity comparison.
 */
public class Vec3i {
    private final int x;
    private final int y;
    private final int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }
}
