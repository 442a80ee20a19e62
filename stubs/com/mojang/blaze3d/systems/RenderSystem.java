// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.RenderSystem: render state switches, no-ops without a GPU.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void disableDepthTest() {
    }

    public static void enableDepthTest() {
    }
}
