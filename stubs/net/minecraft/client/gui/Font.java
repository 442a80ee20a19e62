// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font: fixed-width text measuring (6 px a character) and batched world text.
package net.minecraft.client.gui;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public Font() {
    }

    public int m_92895_(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(String text) {
        return m_92895_(text);
    }

    public int width(FormattedText text) {
        return m_92895_(text.getString());
    }

    /** The longest prefix of the text that fits in maxWidth. */
    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return m_92834_(text, maxWidth);
    }

    /** Draws text into a buffer source; a BufferSource records it. Returns the x after the text. */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
            DisplayMode mode, int backgroundColor, int packedLight) {
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            source.drawn().add(new GuiGraphics.Text(text, (int) Math.floor(x), (int) Math.floor(y), color));
        }
        return (int) x + m_92895_(text);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
