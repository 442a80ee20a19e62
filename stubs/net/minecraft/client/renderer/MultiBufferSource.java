// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.MultiBufferSource: where batched text goes; BufferSource records it.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        private final List<GuiGraphics.Text> drawn = new ArrayList<>();

        public BufferSource() {
        }

        /** The texts Font.m_271703_ drew into this source since the last clear(). */
        public List<GuiGraphics.Text> drawn() {
            return drawn;
        }

        public void clear() {
            drawn.clear();
        }

        public void m_109911_() {
        }
    }
}
