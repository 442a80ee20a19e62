// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderBuffers: holds the one buffer source world text is drawn into.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public RenderBuffers() {
    }

    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }
}
