/*
 * Implements a flat custom-drawn button whose press is forwarded to an OnPress callback. The
 * chainable selected and destructive flags pick its colors at draw time, together with the active
 * state and m_198029_().
 */
package com.mivinor.inner_voice.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class InnerVoiceButton extends AbstractButton {
    private final OnPress onPress;
    private boolean selected;
    private boolean destructive;

    /**
     * Built only through create; the flags are then set by chaining.
     */
    private InnerVoiceButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    static InnerVoiceButton create(int x, int y, int width, int height, Component message, OnPress onPress) {
        return new InnerVoiceButton(x, y, width, height, message, onPress);
    }

    /**
     * Returns this, so it can be chained after create.
     */
    InnerVoiceButton selected(boolean value) {
        selected = value;
        return this;
    }

    InnerVoiceButton destructive(boolean value) {
        destructive = value;
        return this;
    }

    /**
     * Passes this button to the callback, so one handler can tell buttons apart.
     */
    @Override
    public void m_5691_() {
        onPress.onPress(this);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int background;
        int border;
        int text;
        // Colors are chosen in priority order: inactive, then destructive while m_198029_() holds,
        // then selected, then m_198029_(), then the default.
        if (!f_93623_) {
            background = 0x7720262B;
            border = 0x554F555B;
            text = 0xFF777D83;
        } else if (destructive && m_198029_()) {
            background = 0xCC63363A;
            border = 0xFFE27777;
            text = 0xFFFFEEEE;
        } else if (selected) {
            background = 0xDD493F31;
            border = 0xFFE2B961;
            text = 0xFFFFE2A0;
        } else if (m_198029_()) {
            background = 0xCC343C43;
            border = 0xFF9DA8B0;
            text = 0xFFFFFFFF;
        } else {
            background = 0xB51D2329;
            border = 0xAA596169;
            text = 0xFFE5E8EA;
        }
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, background);
        graphics.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_, border);
        // A selected button also gets a 3 px stripe along its left edge.
        if (selected) graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + 3, m_252907_() + f_93619_, 0xFFE2B961);
        // Keeps 5 px of padding on each side, with at least 4 px left for text.
        int available = Math.max(4, f_93618_ - 10);
        String label = Minecraft.m_91087_().f_91062_.m_92834_(m_6035_().getString(), available);
        // Centers the label horizontally and offsets it by (height-8)/2 vertically. A 20 px button
        // gives an offset of 6.
        graphics.m_280137_(Minecraft.m_91087_().f_91062_, label, m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2, text);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }

    interface OnPress {
        void onPress(InnerVoiceButton button);
    }
}
