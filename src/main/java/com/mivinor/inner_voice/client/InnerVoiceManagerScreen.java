/*
 * Shows the rules of one target kind as a scrollable, searchable list, with a rail of kind
 * buttons, checkboxes for multi-select, an inspector panel, a music volume slider and a row of
 * footer commands. Rules are copied from InnerVoiceRuleManager snapshots into `all`, sorted, and
 * filtered into `visible`. Rows are drawn and hit-tested from `visible`, offset by `scroll`. Edits
 * open editor screens, while enable toggles and deletes go out through InnerVoiceNetwork tagged
 * with a request id. The tick method matches returned feedback to that id to set the status line,
 * and reloads the list whenever the rule revision changes.
 */
package com.mivinor.inner_voice.client;

import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.config.EditorSubtitleDefaults;
import com.mivinor.inner_voice.config.InnerVoiceClientConfig;
import com.mivinor.inner_voice.network.InnerVoiceNetwork;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

/**
 * Every command works on the checked ids when there are any, and otherwise on the single focused
 * row in `selected`.
 */
public final class InnerVoiceManagerScreen extends Screen {
    /**
     * One value drives row drawing, the row index computed from a click's y offset, and the row
     * capacity in visibleRows, so these three stay aligned.
     */
    private static final int ROW_HEIGHT = 22;

    /**
     * Every rule of the current kind, sorted by display name and then id; `visible` is the subset
     * matching the search query, in the same order.
     */
    private final List<TargetEntry> all = new ArrayList<>();
    private final List<TargetEntry> visible = new ArrayList<>();
    /**
     * Checked rule ids, kept in the order they were checked, so multi-edit and delete lists follow
     * click order; ids are removed again when a reload no longer lists them.
     */
    private final LinkedHashSet<String> selectedIds = new LinkedHashSet<>();

    private InnerVoiceRule.TargetKind kind = InnerVoiceRule.TargetKind.ENTITY;
    private EditBox search;
    private InnerVoiceButton editButton;
    private InnerVoiceButton enabledButton;
    private InnerVoiceButton deleteButton;
    /**
     * The focused row, shown in the inspector and used for double-click; it is tracked separately
     * from the checkbox set.
     */
    private TargetEntry selected;
    /**
     * Index into `visible` of the first drawn row, kept by clampScroll within 0 to visible.size()
     * minus the row capacity.
     */
    private int scroll;
    private boolean draggingScrollbar;
    private long lastClickMs;
    private String lastClickedId = "";
    private String searchText = "";
    private String status = "";
    /**
     * Revision of the rule set last loaded into `all`; the tick method reloads when
     * InnerVoiceRuleManager reports a different one.
     */
    private long observedRuleRevision;
    /**
     * Ids of the outstanding delete and save requests, or -1 when none; feedback is applied only
     * when its id matches, so replies to older requests change nothing.
     */
    private long pendingDeleteRequestId = -1L;
    private long pendingSaveRequestId = -1L;
    /**
     * Set when the slider moves and cleared by saveVolumeIfDirty, so the config is written once
     * per release or close instead of on every slider step.
     */
    private boolean volumeDirty;

    public InnerVoiceManagerScreen() {
        super(Component.m_237115_("screen.inner_voice.manager"));
    }

    /**
     * Builds every widget and reloads the list; rebuild calls it again after clearing, so the
     * widget fields are reassigned on each call and the search text and selection are carried
     * across through fields.
     */
    @Override
    protected void m_7856_() {
        InnerVoiceEditorLayout.Manager layout = layout();
        int buttonX = layout.rail().x() + 6;
        int buttonWidth = layout.rail().width() - 12;
        InnerVoiceRule.TargetKind[] kinds = InnerVoiceRule.TargetKind.values();
        // A shorter rail packs the kind buttons tighter; with 20-pixel buttons this leaves a
        // 2-pixel gap below a 220-pixel rail and a 5-pixel gap otherwise.
        int kindStep = layout.rail().height() < 220 ? 22 : 25;
        for (int i = 0; i < kinds.length; i++) {
            InnerVoiceRule.TargetKind value = kinds[i];
            // Each lambda captures its own enum value; the button for the current kind is marked
            // selected, and a click runs switchKind, which rebuilds the whole screen.
            m_142416_(InnerVoiceButton.create(
                            buttonX,
                            layout.rail().y() + 8 + i * kindStep,
                            buttonWidth,
                            20,
                            kindLabel(value),
                            ignored -> switchKind(value))
                    .selected(value == kind));
        }
        // The slider's position depends on how many kind buttons sit above it, so the count is
        // passed to the layout helper.
        var volume = InnerVoiceEditorLayout.managerVolume(layout, kinds.length);
        m_142416_(new GlobalVolumeSlider(volume.x(), volume.y(), volume.width()));

        int searchX = layout.list().x() + 6;
        search = m_142416_(new EditBox(this.f_96547_, searchX, layout.list().y() + 6,
                layout.list().width() - 12, 20, Component.m_237115_("screen.inner_voice.search")));
        search.m_257771_(Component.m_237115_("screen.inner_voice.search_hint"));
        // Restores the query kept in searchText so a rebuild does not lose it; the responder then
        // stores each edit and refilters at once.
        search.m_94144_(searchText);
        search.m_94151_(text -> {
            searchText = text;
            filter();
        });

        int footerY = layout.footer().y() + 5;
        // Below 620 in f_96543_ the compact widths and the 4-pixel gap are used so the footer
        // fits.
        boolean compact = this.f_96543_ < 620;
        int gap = compact ? 4 : 6;
        int newWidth = compact ? 52 : 82;
        int editWidth = compact ? 52 : 70;
        int enabledWidth = compact ? 66 : 80;
        int deleteWidth = compact ? 52 : 70;
        int defaultsWidth = compact ? 68 : 94;
        int reloadWidth = compact ? 48 : 76;
        int doneWidth = compact ? 52 : 80;
        // The left group is laid out left to right, advancing by width plus gap: non-compact, the
        // buttons start at 6, 94, 170, 256 and 332; compact, at 6, 62, 118, 188 and 244.
        int commandX = 6;
        m_142416_(InnerVoiceButton.create(commandX, footerY, newWidth, 20,
                Component.m_237115_("screen.inner_voice.new_rule"),
                ignored -> this.f_96541_.m_91152_(new NewRuleScreen(this))));
        commandX += newWidth + gap;
        editButton = m_142416_(InnerVoiceButton.create(commandX, footerY, editWidth, 20,
                Component.m_237115_("screen.inner_voice.edit"), ignored -> editSelected()));
        commandX += editWidth + gap;
        enabledButton = m_142416_(InnerVoiceButton.create(commandX, footerY, enabledWidth,
                20, Component.m_237119_(), ignored -> toggleEnabled()));
        commandX += enabledWidth + gap;
        deleteButton = m_142416_(InnerVoiceButton.create(commandX, footerY, deleteWidth, 20,
                Component.m_237115_("screen.inner_voice.delete"), ignored -> requestDelete()).destructive(true));
        commandX += deleteWidth + gap;
        m_142416_(InnerVoiceButton.create(commandX, footerY, defaultsWidth, 20,
                Component.m_237115_("screen.inner_voice.global_subtitles"),
                ignored -> openSubtitleDefaults()));
        // Done and Reload are anchored from the right edge, independent of the left group, so they
        // stay right-aligned at any width.
        int doneX = this.f_96543_ - 6 - doneWidth;
        int reloadX = doneX - gap - reloadWidth;
        m_142416_(InnerVoiceButton.create(reloadX, footerY, reloadWidth, 20,
                Component.m_237115_("screen.inner_voice.reload"), ignored -> reload()));
        m_142416_(InnerVoiceButton.create(doneX, footerY, doneWidth, 20,
                Component.m_237115_("gui.done"), ignored -> m_7379_()));

        // The focused id is captured before loadTargets replaces the entries; the fresh entry with
        // that id is looked up in `visible`, and if none matches the previous entry object is
        // kept.
        String selectedId = selected == null ? "" : selected.id();
        loadTargets();
        selected = visible.stream().filter(entry -> entry.id().equals(selectedId)).findFirst()
                .orElse(selected);
        syncButtons();
        // Recording the revision here keeps the next tick from reloading a list that was just
        // loaded.
        observedRuleRevision = InnerVoiceRuleManager.revision();
    }

    private InnerVoiceEditorLayout.Manager layout() {
        return InnerVoiceEditorLayout.manager(this.f_96543_, this.f_96544_);
    }

    /**
     * Checked ids and the focus belong to the previous kind's list, so they are cleared and scroll
     * reset before rebuild reloads targets for the new kind and re-marks the kind buttons.
     */
    private void switchKind(InnerVoiceRule.TargetKind next) {
        kind = next;
        selected = null;
        selectedIds.clear();
        scroll = 0;
        rebuild();
    }

    private void rebuild() {
        this.m_169413_();
        this.m_7856_();
    }

    /**
     * Clears the status line and rebuilds `all` from the current snapshot. Sorting is
     * case-insensitive by display name, with id as a tie-break so equal names keep a fixed order.
     * It ends by refiltering.
     */
    private void loadTargets() {
        all.clear();
        status = "";
        InnerVoiceRuleManager.snapshot().values().stream()
                .filter(rule -> rule.targetKind() == kind)
                .forEach(rule -> all.add(entry(rule)));
        all.sort(Comparator
                .comparing(TargetEntry::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(TargetEntry::id));
        filter();
    }

    private TargetEntry entry(InnerVoiceRule rule) {
        // The display name is resolved once here, so the sort and the search both use the
        // localized text rather than the raw target.
        String name = TargetDisplayNames.display(this.f_96541_, rule.targetKind(), rule.target()).getString();
        return new TargetEntry(rule.id(), rule.target(), name, rule.enabled());
    }

    private void filter() {
        // A blank or empty query keeps every entry; otherwise the trimmed, lowercased query must
        // appear as a substring of the entry's search text, e.g. " Zomb " becomes "zomb" and
        // matches the name "Zombie".
        String query = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        visible.clear();
        all.stream()
                .filter(entry -> query.isBlank() || entry.searchText().contains(query))
                .forEach(visible::add);
        // The filtered list may be shorter than before, so scroll is re-clamped to keep the first
        // drawn row within range.
        scroll = clampScroll(scroll);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        InnerVoiceEditorLayout.Manager layout = layout();
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xB60B0E12);
        graphics.m_280509_(layout.header().x(), layout.header().y(), layout.header().right(),
                layout.header().bottom(), 0xE813171C);
        graphics.m_280509_(layout.rail().x(), layout.rail().y(), layout.rail().right(),
                layout.rail().bottom(), 0xD9101419);
        graphics.m_280509_(layout.list().x(), layout.list().y(), layout.list().right(),
                layout.list().bottom(), 0xD5161B20);
        graphics.m_280509_(layout.footer().x(), layout.footer().y(), layout.footer().right(),
                layout.footer().bottom(), 0xE813171C);
        graphics.m_280509_(layout.list().x(), layout.list().y(), layout.list().x() + 3,
                layout.list().bottom(), 0xFFE0B45B);
        graphics.m_280614_(this.f_96547_, this.f_96539_, 10, 9, 0xFFF4F0E8, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
                        "screen.inner_voice.rule_count", visible.size()),
                this.f_96543_ - 96, 9, 0xFFAAAEB8, false);

        int listTop = listTop(layout);
        int listBottom = layout.list().bottom() - 6;
        int contentRight = layout.list().right() - 9;
        // The loop stops at whichever comes first, the row capacity or the end of `visible`, so a
        // short list leaves empty space rather than indexing past the end.
        for (int row = 0; row < visibleRows(layout) && scroll + row < visible.size(); row++) {
            TargetEntry entry = visible.get(scroll + row);
            int y = listTop + row * ROW_HEIGHT;
            boolean active = selected != null && selected.id().equals(entry.id());
            // The focused row's fill takes precedence; the hover fill is drawn only on rows that
            // are not focused.
            if (active) {
                graphics.m_280509_(layout.list().x() + 4, y, contentRight,
                        y + ROW_HEIGHT - 1, 0xDD493F31);
            } else if (mouseX >= layout.list().x() + 4 && mouseX < contentRight
                    && mouseY >= y && mouseY < y + ROW_HEIGHT) {
                graphics.m_280509_(layout.list().x() + 4, y, contentRight,
                        y + ROW_HEIGHT - 1, 0x99343A40);
            }
            int marker = entry.enabled() ? 0xFF72D59A : 0xFFE9B65D;
            graphics.m_280509_(layout.list().x() + 8, y + 5, layout.list().x() + 11, y + 17, marker);
            // The id column starts at half the list width, but never less than 120 pixels in; e.g.
            // a 400-wide list splits at x + 200, clipping names to 175 pixels. The id column is
            // drawn only when the list is at least 300 wide.
            int split = layout.list().x()
                    + Math.max(120, layout.list().width() / 2);
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(entry.name(),
                            split - layout.list().x() - 25),
                    layout.list().x() + 16, y + 6, 0xFFF0ECF2, false);
            if (layout.list().width() >= 300) {
                graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(entry.id(),
                                contentRight - split - 23), split, y + 6,
                        0xFFA8A5AE, false);
            }
            // The drawn box spans from 24 to 12 pixels left of the list's right edge, while mouse
            // clicks toggle anywhere from 34 to 10 pixels in, so the hit area is wider than the
            // box.
            int checkX = contentRight - 15;
            int checkY = y + 5;
            graphics.m_280637_(checkX, checkY, 12, 12, selectedIds.contains(entry.id())
                    ? 0xFFE7C46E : 0xFF9CA4AD);
            if (selectedIds.contains(entry.id())) {
                graphics.m_280509_(checkX + 3, checkY + 3, checkX + 9, checkY + 9, 0xFFE7C46E);
            }
        }

        renderScrollbar(graphics, layout.list().right() - 6, listTop, listBottom - listTop, visibleRows(layout));
        renderInspector(graphics, layout);

        // The status line is centered just above the footer and clipped to 180 pixels less than
        // f_96543_.
        if (!status.isBlank()) {
            graphics.m_280137_(this.f_96547_, this.f_96547_.m_92834_(status, this.f_96543_ - 180),
                    this.f_96543_ / 2, layout.footer().y() - 10, 0xFFFFD477);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void renderInspector(GuiGraphics graphics, InnerVoiceEditorLayout.Manager layout) {
        // No inspector area is drawn when the layout reports it empty; with no focus, only the
        // placeholder text appears.
        if (layout.inspector().isEmpty()) {
            return;
        }
        graphics.m_280509_(layout.inspector().x(), layout.inspector().y(), layout.inspector().right(),
                layout.inspector().bottom(), 0xE91B1E25);
        int x = layout.inspector().x() + 12;
        int maxWidth = layout.inspector().width() - 24;
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.inner_voice.selection"),
                x, layout.inspector().y() + 12, 0xFFE9B65D, false);
        if (selected == null) {
            graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.inner_voice.no_selection"),
                    x, layout.inspector().y() + 34, 0xFF9297A2, false);
            return;
        }
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(selected.name(), maxWidth),
                x, layout.inspector().y() + 36, 0xFFF3EFF5, false);
        // Shows the raw target, or falls back to the id when a rule has a blank target.
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(
                selected.target().isBlank() ? selected.id() : selected.target(), maxWidth),
                x, layout.inspector().y() + 53, 0xFFA8A5AE, false);
        Component state = Component.m_237115_(selected.enabled()
                ? "screen.inner_voice.enabled" : "screen.inner_voice.disabled");
        graphics.m_280614_(this.f_96547_, state, x, layout.inspector().y() + 78,
                selected.enabled() ? 0xFF72D59A : 0xFFE9B65D, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.inner_voice.open_hint"),
                x, layout.inspector().bottom() - 20, 0xFF9297A2, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        InnerVoiceEditorLayout.Manager layout = layout();
        int top = listTop(layout);
        int bottom = layout.list().bottom() - 6;
        if (button == 0 && mouseX >= layout.list().right() - 10 && mouseX <= layout.list().right()
                && mouseY >= top && mouseY <= bottom) {
            draggingScrollbar = true;
            dragScrollbar(mouseY, layout);
            return true;
        }
        if (button == 0 && mouseX >= layout.list().x() + 4
                && mouseX < layout.list().right() - 10
                && mouseY >= top && mouseY < bottom) {
            // Row index comes from the offset below the list top, e.g. top 50, mouse y 95 and
            // scroll 3 give 3 + 2 = 5; the bound check rejects slots past the end of `visible` or
            // past the drawn rows.
            int index = scroll + (int) ((mouseY - top) / ROW_HEIGHT);
            if (index >= 0 && index < Math.min(visible.size(), scroll + visibleRows(layout))) {
                TargetEntry clicked = visible.get(index);
                if (mouseX >= layout.list().right() - 34) {
                    // Set.add returns false when the id is already checked, in which case it is
                    // unchecked instead. A checkbox click also moves focus but does not update the
                    // double-click tracking.
                    if (!selectedIds.add(clicked.id())) {
                        selectedIds.remove(clicked.id());
                    }
                    selected = clicked;
                    syncButtons();
                    return true;
                }
                long now = System.currentTimeMillis();
                // A second click on the same id within 350 ms opens the editor; a click on a
                // different row resets the tracking to that row.
                boolean doubleClick = clicked.id().equals(lastClickedId) && now - lastClickMs < 350L;
                selected = clicked;
                lastClickedId = clicked.id();
                lastClickMs = now;
                syncButtons();
                if (doubleClick) {
                    editSelected();
                }
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Ctrl+A toggles selection of all visible rules
        if (Screen.m_96637_() && keyCode == GLFW.GLFW_KEY_A && !search.m_93696_()) {
            List<String> ids = visible.stream().map(TargetEntry::id).toList();
            boolean allSelected = !ids.isEmpty() && selectedIds.containsAll(ids);
            if (allSelected) {
                selectedIds.removeAll(ids);
            } else {
                selectedIds.addAll(ids);
            }
            if (selected == null && !visible.isEmpty()) {
                selected = visible.get(0);
            }
            syncButtons();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only a drag that began with a press on the scrollbar strip moves the list, so dragging
        // from elsewhere falls through to the widgets.
        if (button == 0 && draggingScrollbar) {
            dragScrollbar(mouseY, layout());
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        draggingScrollbar = false;
        boolean handled = super.m_6348_(mouseX, mouseY, button);
        // The slider marks the volume dirty while it moves; the config is saved here once the
        // button is released.
        saveVolumeIfDirty();
        return handled;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (layout().list().contains(mouseX, mouseY)) {
            // One row per wheel step; a positive delta scrolls toward the top.
            scroll = clampScroll(scroll + (delta > 0.0 ? -1 : 1));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Checked ids take precedence over the focus. Each is looked up in one snapshot, since the
     * method-reference receiver is evaluated once. Ids no longer present or of another kind are
     * dropped, and nothing opens if none remain.
     */
    private void editSelected() {
        if (!selectedIds.isEmpty()) {
            List<InnerVoiceRule> rules = selectedIds.stream()
                    .map(InnerVoiceRuleManager.snapshot()::get)
                    .filter(Objects::nonNull)
                    .filter(found -> found.targetKind() == kind)
                    .toList();
            if (!rules.isEmpty()) {
                this.f_96541_.m_91152_(new InnerVoiceRuleEditorScreen(this, rules));
            }
            return;
        }
        if (selected == null) {
            return;
        }
        InnerVoiceRule rule = InnerVoiceRuleManager.snapshot().get(selected.id());
        if (rule != null) {
            this.f_96541_.m_91152_(new InnerVoiceRuleEditorScreen(this, rule));
        }
    }

    /**
     * For checked rules the new state is shared: any disabled rule among them makes the action
     * enable all of them, e.g. two enabled and one disabled all become enabled. Only when all are
     * enabled does it disable them. Each rule is rebuilt with every other field copied unchanged.
     */
    private void toggleEnabled() {
        if (!selectedIds.isEmpty()) {
            boolean enable = selectedIds.stream()
                    .map(InnerVoiceRuleManager.snapshot()::get)
                    .filter(Objects::nonNull)
                    .anyMatch(rule -> !rule.enabled());
            List<InnerVoiceRule> changed = selectedIds.stream()
                    .map(InnerVoiceRuleManager.snapshot()::get)
                    .filter(Objects::nonNull)
                    .map(original -> new InnerVoiceRule(
                            original.schemaVersion(), original.id(), original.targetKind(),
                            original.target(), enable, original.priority(),
                            original.activationRange(), original.textDistance(),
                            original.textScale(), original.stages(), original.theme(),
                            original.presentationPolicy(), original.musicPolicy(),
                            original.extensions()))
                    .toList();
            requestSave(changed);
            return;
        }
        if (selected == null) {
            return;
        }
        // A single focused rule is simply flipped; if it has vanished from the snapshot nothing is
        // sent.
        InnerVoiceRule source = InnerVoiceRuleManager.snapshot().get(selected.id());
        if (source == null) {
            return;
        }
        InnerVoiceRule changed = new InnerVoiceRule(source.schemaVersion(),
                source.id(), source.targetKind(), source.target(), !source.enabled(), source.priority(),
                source.activationRange(), source.textDistance(), source.textScale(),
                source.stages(), source.theme(), source.presentationPolicy(), source.musicPolicy(),
                source.extensions());
        requestSave(List.of(changed));
    }

    private void requestSave(List<InnerVoiceRule> rules) {
        // An empty list sends nothing. Otherwise System.nanoTime becomes the request id that the
        // tick method waits for, and the status shows saving until the matching feedback arrives.
        if (rules.isEmpty()) {
            return;
        }
        pendingSaveRequestId = System.nanoTime();
        status = Component.m_237115_("screen.inner_voice.saving").getString();
        InnerVoiceNetwork.sendSaveRules(pendingSaveRequestId, rules);
    }

    /**
     * Reloads immediately, then records the new revision so the next tick does not load the list a
     * second time. Checked ids not in `all` are dropped, and focus is looked up in `all`, not
     * `visible`. The status is set after loadTargets, which clears it.
     */
    private void reload() {
        VoiceProfileManager.reloadNow(this.f_96541_);
        observedRuleRevision = InnerVoiceRuleManager.revision();
        String selectedId = selected == null ? "" : selected.id();
        loadTargets();
        selectedIds.retainAll(all.stream().map(TargetEntry::id).collect(Collectors.toSet()));
        selected = all.stream().filter(entry -> entry.id().equals(selectedId)).findFirst().orElse(null);
        status = InnerVoiceRuleManager.problems().isEmpty()
                ? Component.m_237115_("screen.inner_voice.reloaded").getString()
                : Component.m_237110_("screen.inner_voice.validation_problems",
                InnerVoiceRuleManager.problems().size()).getString();
        syncButtons();
    }

    private void openSubtitleDefaults() {
        // The subtitle defaults live in editor_defaults.json under the profile root; the editor
        // receives both the loaded defaults and the path.
        Path path = VoiceProfileManager.rootDirectory(this.f_96541_).resolve("editor_defaults.json");
        this.f_96541_.m_91152_(new InnerVoiceRuleEditorScreen(this,
                EditorSubtitleDefaults.load(path), path));
    }

    private void requestDelete() {
        // Ids are fixed before the confirmation screen opens. The callback first returns to this
        // screen and only then sends the delete, and only on confirm.
        List<String> ids = selectedRuleIds();
        if (ids.isEmpty()) {
            return;
        }
        this.f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
            this.f_96541_.m_91152_(InnerVoiceManagerScreen.this);
            if (confirmed) {
                deleteRules(ids);
            }
        }, Component.m_237115_("screen.inner_voice.delete_confirm_title"),
                Component.m_237110_("screen.inner_voice.delete_confirm_message", ids.size())));
    }

    private List<String> selectedRuleIds() {
        if (!selectedIds.isEmpty()) {
            // List.copyOf gives an immutable copy, so later checkbox changes do not alter the ids
            // the confirmation refers to.
            return List.copyOf(selectedIds);
        }
        return selected == null ? List.of() : List.of(selected.id());
    }

    private void deleteRules(List<String> ids) {
        // Uses the same nanoTime request-id scheme as requestSave; the status reads deleting until
        // the tick method sees matching feedback.
        pendingDeleteRequestId = System.nanoTime();
        status = Component.m_237115_("screen.inner_voice.deleting").getString();
        InnerVoiceNetwork.sendDeleteRules(pendingDeleteRequestId, ids);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (observedRuleRevision != InnerVoiceRuleManager.revision()) {
            observedRuleRevision = InnerVoiceRuleManager.revision();
            String selectedId = selected == null ? "" : selected.id();
            loadTargets();
            selectedIds.retainAll(all.stream().map(TargetEntry::id)
                    .collect(Collectors.toSet()));
            selected = all.stream().filter(entry -> entry.id().equals(selectedId))
                    .findFirst().orElse(null);
            syncButtons();
        }
        InnerVoiceRuleManager.DeleteFeedback feedback =
                InnerVoiceRuleManager.deleteFeedback();
        // Whatever the outcome, a matched delete reply clears the checked ids and the focus;
        // status strings not listed fall to the generic failure text.
        if (feedback != null && feedback.requestId() == pendingDeleteRequestId) {
            pendingDeleteRequestId = -1L;
            selectedIds.clear();
            selected = null;
            status = switch (feedback.status()) {
                case "SUCCESS" -> Component.m_237110_(
                        "screen.inner_voice.deleted", feedback.deletedCount()).getString();
                case "PARTIAL_SUCCESS" -> Component.m_237110_(
                                "screen.inner_voice.delete_partial", feedback.deletedCount())
                        .getString();
                case "PERMISSION_DENIED" -> Component.m_237115_(
                        "screen.inner_voice.delete_permission_denied").getString();
                case "NOT_FOUND" -> Component.m_237115_(
                        "screen.inner_voice.delete_not_found").getString();
                case "RELOAD_FAILED" -> Component.m_237115_(
                        "screen.inner_voice.delete_reload_failed").getString();
                default -> Component.m_237115_("screen.inner_voice.delete_failed").getString();
            };
            syncButtons();
        }
        InnerVoiceRuleManager.SaveFeedback saveFeedback =
                InnerVoiceRuleManager.saveFeedback();
        // Unlike deletes, a matched save reply leaves the selection intact; NOT_FOUND has no case
        // here and falls to the generic failure text.
        if (saveFeedback != null && saveFeedback.requestId() == pendingSaveRequestId) {
            pendingSaveRequestId = -1L;
            status = switch (saveFeedback.status()) {
                case "SUCCESS" -> Component.m_237110_(
                        "screen.inner_voice.saved", saveFeedback.savedCount()).getString();
                case "PARTIAL_SUCCESS" -> Component.m_237110_(
                                "screen.inner_voice.save_partial", saveFeedback.savedCount())
                        .getString();
                case "PERMISSION_DENIED" -> Component.m_237115_(
                        "screen.inner_voice.editor_permission_denied").getString();
                case "RELOAD_FAILED" -> Component.m_237115_(
                        "screen.inner_voice.save_reload_failed").getString();
                default -> Component.m_237115_(
                        "screen.inner_voice.save_failed").getString();
            };
        }
    }

    /**
     * Skips any button not yet created. The edit and delete labels show a count only when more
     * than one id is checked. The enable label picks disable only when every checked rule found in
     * the snapshot is enabled, the same rule toggleEnabled uses to choose a direction.
     */
    private void syncButtons() {
        int count = selectedIds.size();
        if (editButton != null) {
            editButton.f_93623_ = selected != null || count > 0;
            editButton.m_93666_(count > 1
                    ? Component.m_237110_("screen.inner_voice.edit_selected", count)
                    : Component.m_237115_("screen.inner_voice.edit"));
        }
        if (enabledButton != null) {
            enabledButton.f_93623_ = selected != null || count > 0;
            boolean allEnabled = count > 0 && selectedIds.stream()
                    .map(InnerVoiceRuleManager.snapshot()::get).
                    filter(Objects::nonNull).allMatch(InnerVoiceRule::enabled);
            enabledButton.m_93666_(Component.m_237115_(count > 0
                    ? allEnabled ? "screen.inner_voice.disable_selected"
                    : "screen.inner_voice.enable_selected"
                    : selected != null && selected.enabled()
                    ? "screen.inner_voice.disable" : "screen.inner_voice.enable"));
        }
        if (deleteButton != null) {
            deleteButton.f_93623_ = selected != null || count > 0;
            deleteButton.m_93666_(count > 1
                    ? Component.m_237110_("screen.inner_voice.delete_selected", count)
                    : Component.m_237115_("screen.inner_voice.delete"));
        }
    }

    private int listTop(InnerVoiceEditorLayout.Manager layout) {
        // Rows start 32 pixels below the list top, leaving room for the 20-pixel search box placed
        // 6 pixels in.
        return layout.list().y() + 32;
    }

    private int visibleRows(InnerVoiceEditorLayout.Manager layout) {
        // At least one row even when the list is too short; e.g. list y 40 and bottom 300 give
        // (294 - 72) / 22 = 10 rows.
        return Math.max(1, (layout.list().bottom() - 6 - listTop(layout)) / ROW_HEIGHT);
    }

    private int clampScroll(int value) {
        int rows = visibleRows(layout());
        // The largest scroll leaves the final rows filling the view: 25 entries with 10 rows allow
        // 0 to 15, and any list that fits gives 0.
        return Math.max(0, Math.min(Math.max(0, visible.size() - rows), value));
    }

    private void renderScrollbar(GuiGraphics graphics, int x, int y, int height, int rows) {
        // The track is always drawn, but the thumb only when entries outnumber rows, so max below
        // is at least 1 and the division is safe.
        graphics.m_280509_(x, y, x + 2, y + height, 0xFF333740);
        if (visible.size() <= rows) {
            return;
        }
        // Thumb height is proportional to the fraction shown, with an 18-pixel minimum; e.g.
        // height 220, 10 rows, 25 entries give an 88-pixel thumb, and scroll 15 places it at y +
        // 132.
        int thumbHeight = Math.max(18, height * rows / visible.size());
        int max = visible.size() - rows;
        int thumbY = y + (height - thumbHeight) * scroll / max;
        graphics.m_280509_(x - 2, thumbY, x + 4, thumbY + thumbHeight, 0xFFE0AD5A);
    }

    private void dragScrollbar(double mouseY, InnerVoiceEditorLayout.Manager layout) {
        int y = listTop(layout);
        int height = layout.list().bottom() - 6 - y;
        int max = Math.max(0, visible.size() - visibleRows(layout));
        // Maps the pointer offset linearly onto 0 to max, with the height floored at 1 to avoid
        // dividing by zero; e.g. offset 110 of 220 with max 15 rounds 7.5 to scroll 8.
        scroll = max == 0 ? 0 : clampScroll((int) Math.round((mouseY - y)
                / Math.max(1.0, height) * max));
    }

    private static Component kindLabel(InnerVoiceRule.TargetKind kind) {
        // The translation key is built from the enum constant name in lowercase.
        return Component.m_237115_("screen.inner_voice.kind."
                + kind.name().toLowerCase(Locale.ROOT));
    }

    /**
     * A null id gives the unknown-target text. Otherwise underscores and slashes in the path
     * become spaces and the first letter is capitalized, e.g. a path of iron_golem gives "Iron
     * golem". A blank path falls back to the full id string.
     */
    private static String titleFromId(ResourceLocation id) {
        if (id == null) {
            return Component.m_237115_("screen.inner_voice.unknown_target").getString();
        }
        String path = id.m_135815_().replace('_', ' ').replace('/', ' ');
        return path.isBlank() ? id.toString() : Character.toUpperCase(path.charAt(0)) + path.substring(1);
    }

    /**
     * Slider values 0 to 1 map to a stored volume of 0 to 2, so a volume of 1.0 starts the slider
     * at 0.5. The label shows the value times 200, which is 100 in that case. The constructor sets
     * the first label itself.
     */
    private final class GlobalVolumeSlider extends AbstractSliderButton {
        private GlobalVolumeSlider(int x, int y, int width) {
            super(x, y, width, 20, Component.m_237119_(),
                    InnerVoiceClientConfig.musicVolume() / 2.0);
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237110_("screen.inner_voice.global_music_volume",
                    Math.round(f_93577_ * 200.0)));
        }

        @Override
        protected void m_5697_() {
            // Applies the volume to the config at once but only marks it dirty; writing the file
            // waits for mouse release or close.
            InnerVoiceClientConfig.setMusicVolume((float) (f_93577_ * 2.0));
            volumeDirty = true;
        }
    }

    @Override
    public void m_7379_() {
        saveVolumeIfDirty();
        this.f_96541_.m_91152_(null);
    }

    private void saveVolumeIfDirty() {
        if (!volumeDirty) {
            return;
        }
        volumeDirty = false;
        InnerVoiceClientConfig.save();
    }

    /**
     * A copy of a rule's display data taken at load time; the enabled flag is refreshed only by
     * the next reload.
     */
    private record TargetEntry(String id, String target, String name, boolean enabled) {
        private String searchText() {
            // The search string is rebuilt on every filter pass from id, target and name, joined
            // with spaces and lowercased so queries are case-insensitive.
            return (id + " " + target + " " + name).toLowerCase(Locale.ROOT);
        }
    }
}
