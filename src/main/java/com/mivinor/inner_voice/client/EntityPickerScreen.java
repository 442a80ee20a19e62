/*
 * Shows a searchable, scrollable checklist of the ids of living entity types and hands the checked
 * ids to a callback. The constructor builds and sorts the full id list once, while visible()
 * re-filters it against the search text on each draw, click, scroll and key press. Row clicks and
 * the select-all key toggle ids in the shared checked set, and each change relabels the apply
 * button with the current count. Applying or cancelling both return to the parent screen, but only
 * applying calls the callback.
 */
package com.mivinor.inner_voice.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import org.lwjgl.glfw.GLFW;

final class EntityPickerScreen extends Screen {
    /**
     * Each row takes 28 px: it is drawn 26 px tall, leaving a 2 px gap. Click offsets are divided
     * by this value to find the row.
     */
    private static final int ROW_HEIGHT = 28;
    private final Screen parent;
    private final Consumer<List<String>> callback;
    private final List<String> all = new ArrayList<>();
    /**
     * Keeps insertion order, so the applied list starts with the initial ids and then adds later
     * picks. Initial ids are not checked against the registry list.
     */
    private final LinkedHashSet<String> checked = new LinkedHashSet<>();
    private EditBox search;
    private InnerVoiceButton applyButton;
    /**
     * Index of the first drawn row within visible(), kept between 0 and maxScroll().
     */
    private int scroll;
    private boolean dragging;

    EntityPickerScreen(Screen parent, List<String> initial, Consumer<List<String>> callback) {
        super(Component.m_237115_("screen.inner_voice.entity_picker"));
        this.parent = parent;
        this.callback = callback;
        if (initial != null) checked.addAll(initial);
        // Only types that isLiving accepts are kept, stored as their registry key strings.
        BuiltInRegistries.f_256780_.m_6579_().stream()
            .filter(entry -> isLiving(entry.getValue()))
            .map(entry -> entry.getKey().m_135782_().toString())
            .forEach(all::add);
        // Sorts by display name, ignoring case, and then by raw id, so types that share a name
        // still get a fixed order.
        all.sort(Comparator.comparing(this::name, String.CASE_INSENSITIVE_ORDER).thenComparing(String::compareTo));
    }

    private boolean isLiving(EntityType<?> type) {
        Minecraft client = Minecraft.m_91087_();
        // With no world loaded, no instance can be built, so any category other than MISC counts
        // as living.
        if (client.f_91073_ == null) return type.m_20674_() != MobCategory.MISC;
        try {
            // Builds a throwaway instance in the current world and tests its class. A type that
            // throws while being built is left out.
            return type.m_20615_(client.f_91073_) instanceof LivingEntity;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    @Override
    protected void m_7856_() {
        search = m_142416_(new EditBox(f_96547_, left(), 36, right() - left(), 20, Component.m_237115_("screen.inner_voice.search")));
        search.m_257771_(Component.m_237115_("screen.inner_voice.entity_search_hint"));
        // Resets the scroll whenever the search text changes, so a shorter filtered list never
        // starts past its end.
        search.m_94151_(ignored -> scroll = 0);
        applyButton = m_142416_(InnerVoiceButton.create(right() - 176, f_96544_ - 28, 86, 20,
            Component.m_237110_("screen.inner_voice.apply_selected", checked.size()),
            ignored -> apply()).selected(true));
        m_142416_(InnerVoiceButton.create(right() - 86, f_96544_ - 28, 86, 20,
            Component.m_237115_("gui.cancel"), ignored -> m_7379_()));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xB60B0E12);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 14, 0xFFF4F0E8);
        List<String> values = visible();
        int y = top();
        // Draws at most rows() entries, starting at scroll.
        for (int i = scroll; i < Math.min(values.size(), scroll + rows()); i++) {
            String id = values.get(i);
            // The hover area stops 9 px short of the right edge, leaving that strip to the
            // scrollbar.
            boolean hover = mouseX >= left() && mouseX < right() - 9 && mouseY >= y && mouseY < y + ROW_HEIGHT - 2;
            graphics.m_280509_(left(), y, right() - 9, y + ROW_HEIGHT - 2, hover ? 0xBB343A40 : 0x9920252B);
            graphics.m_280056_(f_96547_, clip(name(id), right() - left() - 50), left() + 7, y + 5, 0xFFF1EDF2, false);
            graphics.m_280056_(f_96547_, clip(id, right() - left() - 50), left() + 7, y + 16, 0xFF969DA5, false);
            int checkX = right() - 27, checkY = y + 7;
            graphics.m_280637_(checkX, checkY, 12, 12, checked.contains(id) ? 0xFFE7C46E : 0xFF9CA4AD);
            if (checked.contains(id)) graphics.m_280509_(checkX + 3, checkY + 3, checkX + 9, checkY + 9, 0xFFE7C46E);
            y += ROW_HEIGHT;
        }
        drawScrollbar(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The scrollbar zone is tested first, so the overlap from right()-12 to right()-9 starts a
        // drag instead of toggling a row.
        if (button == 0 && mouseX >= right() - 12 && mouseX <= right() && mouseY >= top() && mouseY <= bottom()) {
            dragging = true;
            drag(mouseY);
            return true;
        }
        if (button == 0 && mouseX >= left() && mouseX < right() - 9 && mouseY >= top() && mouseY < bottom()) {
            // For example, with top 64, scroll 3 and mouseY 100, the index is 3 + 36/28 = 4.
            int index = scroll + (int) ((mouseY - top()) / ROW_HEIGHT);
            List<String> values = visible();
            if (index < Math.min(values.size(), scroll + rows())) {
                String value = values.get(index);
                // Set.add returns false when the id is already present, so a second click removes
                // it.
                if (!checked.add(value)) checked.remove(value);
                applyButton.m_93666_(Component.m_237110_("screen.inner_voice.apply_selected", checked.size()));
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only acts when Screen.m_96637_() holds and the search box is unfocused, so typing "a"
        // still reaches the box. If every filtered id is already checked, they are all cleared;
        // otherwise all are added.
        if (Screen.m_96637_() && keyCode == GLFW.GLFW_KEY_A && !search.m_93696_()) {
            List<String> values = visible();
            boolean allSelected = !values.isEmpty() && checked.containsAll(values);
            if (allSelected) {
                checked.removeAll(values);
            } else {
                checked.addAll(values);
            }
            applyButton.m_93666_(Component.m_237110_("screen.inner_voice.apply_selected", checked.size()));
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void apply() {
        // Does nothing with an empty selection, so the screen stays open.
        if (checked.isEmpty()) return;
        callback.accept(List.copyOf(checked));
        f_96541_.m_91152_(parent);
    }
    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each wheel event moves the list one row, clamped to the range from 0 to maxScroll().
        if (mouseX >= left() && mouseX <= right() && mouseY >= top() && mouseY <= bottom()) { scroll = Math.max(0, Math.min(maxScroll(), scroll + (delta > 0 ? -1 : 1))); return true; }
        return super.m_6050_(mouseX, mouseY, delta);
    }
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { if (button == 0 && dragging) { drag(mouseY); return true; } return super.m_7979_(mouseX, mouseY, button, dragX, dragY); }
    /**
     * Clears the drag for any button release.
     */
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) { dragging = false; return super.m_6348_(mouseX, mouseY, button); }
    /**
     * With a blank query the whole list is returned. Otherwise the match runs against "name id" in
     * lower case, so a query can hit either part.
     */
    private List<String> visible() { String q = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT); return q.isBlank() ? all : all.stream().filter(id -> (name(id) + " " + id).toLowerCase(Locale.ROOT).contains(q)).toList(); }
    /**
     * Ids that fail to parse or are not registered are shown as their raw id.
     */
    private String name(String id) { ResourceLocation key = ResourceLocation.m_135820_(id); EntityType<?> type = key == null ? null : BuiltInRegistries.f_256780_.m_6612_(key).orElse(null); return type == null ? id : type.m_20676_().getString(); }
    /**
     * Fits the text within width by cutting it and appending "...", keeping at least 1 px of text.
     */
    private String clip(String value, int width) { return f_96547_.m_92895_(value) <= width ? value : f_96547_.m_92834_(value, Math.max(1, width - f_96547_.m_92895_("..."))) + "..."; }
    /**
     * The panel is at most 460 px wide and centered, with an 18 px margin. At width 400, left is
     * 18 and right is 382.
     */
    private int left() { return Math.max(18, f_96543_ / 2 - 230); }
    private int right() { return Math.min(f_96543_ - 18, f_96543_ / 2 + 230); }
    private int top() { return 64; }
    private int bottom() { return f_96544_ - 34; }
    private int rows() { return Math.max(1, (bottom() - top()) / ROW_HEIGHT); }
    private int maxScroll() { return Math.max(0, visible().size() - rows()); }
    /**
     * Maps the mouse position along the track to a proportional scroll value. With top 64, bottom
     * 266 and maxScroll 43, mouseY 165 gives round(101/202*43) = 22.
     */
    private void drag(double mouseY) { scroll = maxScroll() == 0 ? 0 : Math.max(0, Math.min(maxScroll(), (int) Math.round((mouseY - top()) / Math.max(1D, bottom() - top()) * maxScroll()))); }
    /**
     * The thumb is sized by the visible share of the list, with a minimum of 16 px. For example,
     * 202*7/50 gives 28 px.
     */
    private void drawScrollbar(GuiGraphics graphics) { int x = right() - 6; graphics.m_280509_(x, top(), x + 1, bottom(), 0xFF4A4F56); if (maxScroll() == 0) return; int track = bottom() - top(); int thumb = Math.max(16, track * rows() / Math.max(rows(), visible().size())); int y = top() + (track - thumb) * scroll / maxScroll(); graphics.m_280509_(x - 2, y, x + 3, y + thumb, 0xFFD8B25F); }
    /**
     * Returns to the parent without calling the callback.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
