// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractButton: a widget pressed by a click, Enter or Space.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    @Override
    public void onClick(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter, Space and keypad Enter press the button as in the real class, but no click sound
        // is played here.
        if (!isActive() || (keyCode != 257 && keyCode != 32 && keyCode != 335)) return false;
        m_5691_();
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawMessageCentered(graphics);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }

    protected void m_168802_(NarrationElementOutput output) {
    }
}
