// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics: records the texts drawn; shapes and scissors are no-ops.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final List<Text> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public record Text(String text, int x, int y, int color) {
    }

    public GuiGraphics() {
    }

    /** The texts drawn so far, in drawing order. */
    public List<Text> drawn() {
        return drawn;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        m_280509_(x1, y1, x2, y2, color);
    }

    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        m_280588_(x1, y1, x2, y2);
    }

    public void m_280618_() {
    }

    public void disableScissor() {
        m_280618_();
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        drawn.add(new Text(text, x, y, color));
        // Ignores the shadow flag, so the returned end x never gets the extra pixel the real
        // method adds for a drop shadow.
        return x + font.m_92895_(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        if (text != null) m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        m_280137_(font, text, centerX, y, color);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }
}
