// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractSliderButton: a 0..1 value set by clicking or dragging.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public void onDrag(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    private void setValueFromMouse(double mouseX) {
        double value = (mouseX - (m_252754_() + 4)) / Math.max(1, f_93618_ - 8);
        f_93577_ = Math.max(0.0D, Math.min(1.0D, value));
        // Both hooks run even when the clamped value is unchanged; the real slider applies the
        // value only when it changes.
        m_5697_();
        m_5695_();
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawMessageCentered(graphics);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }
}
