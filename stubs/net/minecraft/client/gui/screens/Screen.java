// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Screen: widgets, focus, input dispatch and the screen lifecycle.
// Each SRG/mapped method pair has its body in the mapped spelling; the SRG spelling (the one the driver calls) delegates to it,
// so an override of either spelling is reached exactly once.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Minecraft minecraft;
    public int f_96543_;
    public int width;
    public int f_96544_;
    public int height;
    protected Font f_96547_;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;
    private AbstractWidget dragging;

    protected Screen(Component title) {
        f_96539_ = title;
    }

    public Component getTitle() {
        return f_96539_;
    }

    /** Called by Minecraft.setScreen: sets both spellings of the fields, drops the widgets and builds them again. */
    public void init(Minecraft minecraft, int width, int height) {
        f_96541_ = this.minecraft = minecraft;
        f_96547_ = font = minecraft.f_91062_;
        f_96543_ = this.width = width;
        f_96544_ = this.height = height;
        m_169413_();
        m_7856_();
    }

    protected void m_7856_() {
        init();
    }

    protected void init() {
    }

    protected void m_169413_() {
        widgets.clear();
        focused = null;
        dragging = null;
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        return m_142416_(widget);
    }

    /** The widgets in the order they were added. */
    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(widgets);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void removed() {
    }

    public static boolean m_96637_() {
        return false;
    }

    public void m_86600_() {
        tick();
    }

    public void tick() {
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        render(graphics, mouseX, mouseY, partialTick);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) widget.render(graphics, mouseX, mouseY, partialTick);
    }

    public void m_280273_(GuiGraphics graphics) {
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    protected void renderBlurredBackground(float partialTick) {
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return mouseClicked(mouseX, mouseY, button);
    }

    /** A left click focuses the first active widget under the mouse (or clears focus) and clicks it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        AbstractWidget target = null;
        for (AbstractWidget widget : widgets) {
            if (widget.isActive() && widget.isMouseOver(mouseX, mouseY)) {
                target = widget;
                break;
            }
        }
        setFocus(target);
        dragging = target;
        if (target != null) target.onClick(mouseX, mouseY);
        return target != null;
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0 || dragging == null || !dragging.isActive()) return false;
        dragging.onDrag(mouseX, mouseY);
        return true;
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        dragging = null;
        return false;
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return mouseScrolled(mouseX, mouseY, 0.0D, delta);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** Escape closes the screen; other keys go to the focused widget (Enter/Space press a button, an EditBox edits). */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    public void m_7379_() {
        onClose();
    }

    public void onClose() {
        minecraft.m_91152_(null);
    }

    private void setFocus(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }
}
