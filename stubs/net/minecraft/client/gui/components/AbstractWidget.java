// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractWidget: a rectangle with a message, focus and hover.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    static final Font FONT = new Font();

    /** Both spellings of "active": the widget is active only while both are true. */
    public boolean f_93623_ = true;
    public boolean active = true;
    public boolean visible = true;
    protected int f_93618_;
    protected int f_93619_;
    private int x;
    private int y;
    private Component message;
    private boolean focused;
    private boolean hovered;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        f_93618_ = width;
        f_93619_ = height;
        this.message = message;
    }

    public int m_252754_() {
        return x;
    }

    public int getX() {
        return m_252754_();
    }

    public int m_252907_() {
        return y;
    }

    public int getY() {
        return m_252907_();
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return f_93618_;
    }

    public void setWidth(int width) {
        f_93618_ = width;
    }

    public void setHeight(int height) {
        f_93619_ = height;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public void setMessage(Component message) {
        m_93666_(message);
    }

    public Component m_6035_() {
        return message;
    }

    public Component getMessage() {
        return m_6035_();
    }

    public boolean isActive() {
        return visible && f_93623_ && active;
    }

    public boolean m_93696_() {
        return isFocused();
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** Focused, or under the mouse at the last render. */
    public boolean m_198029_() {
        return focused || hovered;
    }

    /**
     * Unlike Minecraft's AbstractWidget, whose mouse test also requires the widget to be active
     * and visible, this stub checks only the bounds; Screen.mouseClicked adds the isActive() check
     * itself.
     */
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        hovered = visible && isMouseOver(mouseX, mouseY);
        if (visible) m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** A left click on this widget (the screen has already given it focus). */
    public void onClick(double mouseX, double mouseY) {
    }

    /** The mouse moved with the left button held after a click on this widget. */
    public void onDrag(double mouseX, double mouseY) {
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return false;
    }

    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    protected abstract void m_168797_(NarrationElementOutput output);

    void drawMessageCentered(GuiGraphics graphics) {
        // The message is cut to the longest prefix that fits, with 3 px kept free on each side,
        // whereas Minecraft scrolls text that is too wide.
        String text = FONT.m_92834_(message.getString(), Math.max(0, f_93618_ - 6));
        graphics.m_280137_(FONT, text, x + f_93618_ / 2, y + (f_93619_ - 8) / 2, isActive() ? 0xFFFFFF : 0xA0A0A0);
    }
}
