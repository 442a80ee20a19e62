/*
 * Lets the user pick one or more ids of a target kind (entity tags, biomes, structures or
 * advancements) from a searchable, scrollable checklist, and hands the chosen ids to a callback.
 * The constructor seeds the checked set from the initial ids and fills the entry list once, sorted
 * by display name and then id. Every draw, click, scroll and shortcut reads that list through
 * visible(), which applies the search text. Row clicks and the A-key shortcut toggle ids in the
 * checked set, and the apply button label is refreshed with its size. Apply passes a copy of the
 * set to the callback and returns to the parent screen; cancel returns without calling it.
 */
package com.mivinor.inner_voice.client;

import com.mivinor.inner_voice.api.InnerVoiceRule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

final class RegistryTargetPickerScreen extends Screen {
    /**
     * Each row takes 28 pixels, of which 26 are painted, leaving a 2-pixel gap; the same value
     * maps a click's y position back to a row index.
     */
    private static final int ROW_HEIGHT = 28;
    private final Screen parent;
    private final InnerVoiceRule.TargetKind kind;
    private final Consumer<List<String>> callback;
    private final List<Entry> all = new ArrayList<>();
    /**
     * Insertion order is kept (initial ids first, then ids in the order they were ticked) and
     * duplicates are dropped; this order is what the callback receives.
     */
    private final LinkedHashSet<String> checked = new LinkedHashSet<>();
    private EditBox search;
    private InnerVoiceButton applyButton;
    /**
     * Index of the first drawn row in the filtered list, kept within 0..maxScroll() and reset to 0
     * whenever the search text changes.
     */
    private int scroll;
    /**
     * Set when a left press lands on the scrollbar strip and cleared on any release, so moving the
     * pointer off the strip keeps scrolling.
     */
    private boolean dragging;

    RegistryTargetPickerScreen(Screen parent, InnerVoiceRule.TargetKind kind, List<String> initial,
            Consumer<List<String>> callback) {
        super(Component.m_237110_("screen.inner_voice.target_picker",
                Component.m_237115_("screen.inner_voice.kind." + kind.name().toLowerCase(Locale.ROOT))));
        this.parent = parent;
        this.kind = kind;
        this.callback = callback;
        // Initial ids stay checked even if no loaded entry carries them, so they are still
        // returned on apply.
        if (initial != null) checked.addAll(initial);
        loadEntries();
    }

    /**
     * Kinds not handled by the switch leave the list empty, which shows the no-results message.
     */
    private void loadEntries() {
        var minecraft = Minecraft.m_91087_();
        switch (kind) {
            // Each entity-type tag name from the Forge registry becomes an entry, using the tag's
            // location as the id.
            case ENTITY_TAG -> ForgeRegistries.ENTITY_TYPES.tags().getTagNames()
                    .forEach(tag -> add(tag.f_203868_(), TargetDisplayNames.display(minecraft, kind,
                            tag.f_203868_().toString()).getString()));
            case BIOME -> loadRegistry(minecraft, Registries.f_256952_);
            case STRUCTURE -> loadRegistry(minecraft, Registries.f_256944_);
            case ADVANCEMENT -> {
                // When this returns null, no advancements are listed; otherwise the advancement's
                // own title is preferred over the generic display name.
                if (minecraft.m_91403_() != null) {
                    for (Advancement advancement : minecraft.m_91403_().m_105145_().m_104396_().m_139344_()) {
                        Component display = advancement.m_138320_() == null ? null
                                : advancement.m_138320_().m_14977_();
                        add(advancement.m_138327_(), display == null
                                ? TargetDisplayNames.display(minecraft, kind, advancement.m_138327_().toString()).getString()
                                : display.getString());
                    }
                }
            }
            default -> {
            }
        }
        // Case is ignored, so "Blaze" sorts before "zombie"; equal names fall back to the id so
        // the order is stable.
        all.sort(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER).thenComparing(Entry::id));
    }

    /**
     * Tries up to three registry sources in order and stops at the first that yields entries.
     * Because the test is on the list being empty rather than on the registry existing, a source
     * with an empty registry falls through to the next. Structures also fall back to the
     * server-supplied catalog.
     */
    private <T> void loadRegistry(Minecraft minecraft, ResourceKey<? extends Registry<T>> registryKey) {
        if (minecraft.f_91073_ != null) {
            loadRegistry(minecraft, minecraft.f_91073_.m_9598_(), registryKey);
        }
        if (all.isEmpty() && minecraft.m_91403_() != null) {
            loadRegistry(minecraft, minecraft.m_91403_().m_105152_(), registryKey);
        }
        if (all.isEmpty() && minecraft.m_91092_() != null) {
            loadRegistry(minecraft, minecraft.m_91092_().m_206579_(), registryKey);
        }
        if (all.isEmpty() && kind == InnerVoiceRule.TargetKind.STRUCTURE) {
            StructureCatalog.snapshot().forEach(value -> {
                var id = ResourceLocation.m_135820_(value);
                // Catalog strings for which the parse returns null are skipped.
                if (id != null) add(id, TargetDisplayNames.display(minecraft, kind, value).getString());
            });
        }
    }

    private <T> void loadRegistry(Minecraft minecraft, RegistryAccess access,
            ResourceKey<? extends Registry<T>> registryKey) {
        // If this access lacks the registry, the Optional is empty and nothing is added.
        access.m_6632_(registryKey).ifPresent(registry -> registry.m_6566_()
                .forEach(id -> add(id, TargetDisplayNames.display(minecraft, kind, id.toString()).getString())));
    }

    private void add(ResourceLocation id, String name) {
        // An id already present is ignored, so the name from the first source that supplied it
        // wins; each add scans the whole list.
        if (all.stream().noneMatch(entry -> entry.id().equals(id.toString()))) {
            // A null or blank name is replaced by a readable form of the id.
            all.add(new Entry(id.toString(), name == null || name.isBlank()
                    ? TargetDisplayNames.readable(id) : name));
        }
    }

    @Override
    protected void m_7856_() {
        // The search box spans the list width; its responder resets scroll so a shorter filtered
        // list is never shown scrolled past its end.
        search = m_142416_(new EditBox(f_96547_, left(), 36, right() - left(), 20,
                Component.m_237115_("screen.inner_voice.search")));
        search.m_257771_(Component.m_237115_("screen.inner_voice.target_search_hint"));
        search.m_94151_(ignored -> scroll = 0);
        // The apply label starts with the count of initially checked ids; later toggles rebuild
        // it.
        applyButton = m_142416_(InnerVoiceButton.create(right() - 176, f_96544_ - 28, 86, 20,
                Component.m_237110_("screen.inner_voice.apply_selected", checked.size()), ignored -> apply())
                .selected(true));
        m_142416_(InnerVoiceButton.create(right() - 86, f_96544_ - 28, 86, 20,
                Component.m_237115_("gui.cancel"), ignored -> m_7379_()));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xB60B0E12);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 14, 0xFFF4F0E8);

        var visible = visible();
        int y = top();
        // Only rows from scroll up to rows() further are drawn, capped at the list size; the hover
        // area stops 9 pixels short of the right edge to leave room for the scrollbar.
        for (int index = scroll; index < Math.min(visible.size(), scroll + rows()); index++) {
            var entry = visible.get(index);
            boolean hovered = mouseX >= left() && mouseX < right() - 9
                    && mouseY >= y && mouseY < y + ROW_HEIGHT - 2;
            graphics.m_280509_(left(), y, right() - 9, y + ROW_HEIGHT - 2,
                    hovered ? 0xBB343A40 : 0x9920252B);
            // Name and id are clipped to the list width minus 50 pixels, keeping clear of the
            // checkbox drawn at right() - 27.
            graphics.m_280056_(f_96547_, clip(entry.name(), right() - left() - 50), left() + 7, y + 5,
                    0xFFF1EDF2, false);
            graphics.m_280056_(f_96547_, clip(entry.id(), right() - left() - 50), left() + 7, y + 16,
                    0xFF969DA5, false);
            int boxX = right() - 27;
            int boxY = y + 7;
            graphics.m_280637_(boxX, boxY, 12, 12, checked.contains(entry.id()) ? 0xFFE7C46E : 0xFF9CA4AD);
            if (checked.contains(entry.id())) {
                graphics.m_280509_(boxX + 3, boxY + 3, boxX + 9, boxY + 9, 0xFFE7C46E);
            }
            y += ROW_HEIGHT;
        }
        if (visible.isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.inner_voice.no_results"),
                    f_96543_ / 2, top() + 18, 0xFF969DA5);
        }
        drawScrollbar(graphics);
        // Widgets are drawn last, so the buttons and search box sit over the list.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The 12-pixel scrollbar strip overlaps the last 3 pixels of the row area, so it is tested
        // first and wins there; the press also jumps the list to that position.
        if (button == 0 && mouseX >= right() - 12 && mouseX <= right()
                && mouseY >= top() && mouseY <= bottom()) {
            dragging = true;
            drag(mouseY);
            return true;
        }
        if (button == 0 && mouseX >= left() && mouseX < right() - 9
                && mouseY >= top() && mouseY < bottom()) {
            // Example: top is 64, a click at y 130 with scroll 5 gives 5 + 66 / 28 = 7. A click in
            // the gap between rows counts as the row above it.
            int index = scroll + (int) ((mouseY - top()) / ROW_HEIGHT);
            var visible = visible();
            // Clicks below the last row change nothing but are still consumed.
            if (index < Math.min(visible.size(), scroll + rows())) {
                String id = visible.get(index).id();
                // add returns false when the id is already present, which turns this into a
                // toggle.
                if (!checked.add(id)) checked.remove(id);
                applyButton.m_93666_(Component.m_237110_("screen.inner_voice.apply_selected", checked.size()));
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // If every visible id is already checked, they are all unticked; otherwise they are all
        // ticked. Checked ids hidden by the filter are left alone, and an empty filter result adds
        // nothing.
        if (Screen.m_96637_() && keyCode == GLFW.GLFW_KEY_A && !search.m_93696_()) {
            var visible = visible().stream().map(Entry::id).toList();
            boolean allSelected = !visible.isEmpty() && checked.containsAll(visible);
            if (allSelected) checked.removeAll(visible);
            else checked.addAll(visible);
            applyButton.m_93666_(Component.m_237110_("screen.inner_voice.apply_selected", checked.size()));
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void apply() {
        // With nothing checked, apply does nothing and the screen stays open.
        if (checked.isEmpty()) return;
        // A copy is passed so later edits to checked don't reach the caller.
        callback.accept(List.copyOf(checked));
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (mouseX >= left() && mouseX <= right() && mouseY >= top() && mouseY <= bottom()) {
            // Each wheel event moves exactly one row whatever the delta size, clamped to
            // 0..maxScroll().
            scroll = Math.max(0, Math.min(maxScroll(), scroll + (delta > 0 ? -1 : 1)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && dragging) { drag(mouseY); return true; }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        dragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * The query is trimmed and lowercased and matched as a substring of the id and name joined.
     * Before the search box exists the query is empty, and an empty query returns the backing list
     * itself.
     */
    private List<Entry> visible() {
        var query = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        if (query.isBlank()) return all;
        return all.stream().filter(entry -> entry.searchText().contains(query)).toList();
    }

    private String clip(String value, int width) {
        // Text that is too wide is cut to the width minus the ellipsis width (at least 1 pixel)
        // and "..." is appended.
        return f_96547_.m_92895_(value) <= width ? value
                : f_96547_.m_92834_(value, Math.max(1, width - f_96547_.m_92895_("..."))) + "...";
    }

    /**
     * The list is centred, at most 460 pixels wide, with 18-pixel margins. Example: screen width
     * 400 gives left 18 and right 382.
     */
    private int left() { return Math.max(18, f_96543_ / 2 - 230); }
    private int right() { return Math.min(f_96543_ - 18, f_96543_ / 2 + 230); }
    private int top() { return 64; }
    private int bottom() { return f_96544_ - 34; }
    /**
     * Example: height 240 gives bottom 206 and (206 - 64) / 28 = 5 rows; never fewer than 1.
     */
    private int rows() { return Math.max(1, (bottom() - top()) / ROW_HEIGHT); }
    /**
     * Depends on the current filter, so it shrinks as the search narrows.
     */
    private int maxScroll() { return Math.max(0, visible().size() - rows()); }

    private void drag(double mouseY) {
        // Maps the pointer's place in the track linearly onto 0..maxScroll(). Example: a 142-pixel
        // track, maxScroll 20, and the pointer 71 pixels down gives round(0.5 * 20) = 10.
        scroll = maxScroll() == 0 ? 0 : Math.max(0, Math.min(maxScroll(),
                (int) Math.round((mouseY - top()) / Math.max(1.0, bottom() - top()) * maxScroll())));
    }

    private void drawScrollbar(GuiGraphics graphics) {
        int x = right() - 6;
        graphics.m_280509_(x, top(), x + 1, bottom(), 0xFF4A4F56);
        if (maxScroll() == 0) return;
        int trackHeight = bottom() - top();
        // The thumb height is the visible share of the track, at least 16 pixels. Example: track
        // 142, 5 rows and 40 entries gives 142 * 5 / 40 = 17.
        int thumbHeight = Math.max(16, trackHeight * rows() / Math.max(rows(), visible().size()));
        // maxScroll() is non-zero here because of the early return above.
        int thumbY = top() + (trackHeight - thumbHeight) * scroll / maxScroll();
        graphics.m_280509_(x - 2, thumbY, x + 3, thumbY + thumbHeight, 0xFFD8B25F);
    }

    @Override
    public void m_7379_() { f_96541_.m_91152_(parent); }

    private record Entry(String id, String name) {
        /**
         * Lowercased id and name joined by a space, so a query can match part of either one.
         */
        private String searchText() { return (id + " " + name).toLowerCase(Locale.ROOT); }
    }
}
