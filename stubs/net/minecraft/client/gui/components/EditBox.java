// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.EditBox: a one-line text field with cursor, filter and responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = text -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void setHint(Component hint) {
        m_257771_(hint);
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setResponder(Consumer<String> responder) {
        m_94151_(responder);
    }

    public String m_94155_() {
        return value;
    }

    public String getValue() {
        return m_94155_();
    }

    /** Replaces the text (cut to the max length) unless the filter refuses it; the cursor goes to the end. */
    public void m_94144_(String text) {
        // The filter sees the already cut text; the real box tests the uncut text and cuts it only
        // after the filter accepts it.
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (filter.test(next)) change(next, next.length());
    }

    public void setValue(String text) {
        m_94144_(text);
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) change(value.substring(0, maxLength), Math.min(cursor, maxLength));
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Assumes every character is 6 px wide and nothing is scrolled; the real box measures with
        // the font from its display offset.
        cursor = (int) Math.max(0, Math.min(value.length(), Math.round((mouseX - m_252754_() - 4) / 6.0D)));
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isActive() || !isFocused() || Character.isISOControl(codePoint)) return false;
        String next = value.substring(0, cursor) + codePoint + value.substring(cursor);
        if (next.length() <= maxLength && filter.test(next)) change(next, cursor + 1);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isActive() || !isFocused()) return false;
        switch (keyCode) {
            case 259 -> delete(cursor - 1);
            case 261 -> delete(cursor);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    private void delete(int index) {
        if (index < 0 || index >= value.length()) return;
        String next = value.substring(0, index) + value.substring(index + 1);
        if (filter.test(next)) change(next, index);
    }

    private void change(String next, int newCursor) {
        boolean changed = !next.equals(value);
        value = next;
        cursor = newCursor;
        // The responder runs only when the text really changed; the real box calls it on every
        // accepted set, even with the same text.
        if (changed && responder != null) responder.accept(next);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean empty = value.isEmpty();
        if (empty && hint == null) return;
        String text = font.m_92834_(empty ? hint.getString() : value, Math.max(0, f_93618_ - 8));
        graphics.m_280056_(font, text, m_252754_() + 4, m_252907_() + (f_93619_ - 8) / 2, empty ? 0x707070 : 0xE0E0E0, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }
}
