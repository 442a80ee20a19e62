/*
 * Edits, per advancement, whether music plays and which file it uses, on a two-pane screen: a
 * searchable, filterable advancement list on the left and paged details on the right. Entries come
 * from AdvancementCatalog when it has any, otherwise from the client connection's advancement
 * tree, and the music library comes from scanning two directories for .ogg and .mp3 files.
 * Selecting an entry loads its saved profile into the enabled and selectedMusic fields; toggles,
 * music clicks and paste change only those fields until save writes a profile file. tick rechecks
 * the advancement count every 20 ticks and reloads when it changes, and also drives the optional
 * preview player.
 */
package com.mivinor.inner_voice.client;

import com.mivinor.inner_voice.network.InnerVoiceNetwork;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public final class AdvancementConfigScreen extends Screen {
    private static final int ROW_H = 18;
    private final Screen parent;
    /**
     * Every known advancement, sorted by display name and then id; visible is the subset passing
     * the current filter and search, and both row drawing and click hit-testing index into
     * visible.
     */
    private final List<Entry> all = new ArrayList<>();
    private final List<Entry> visible = new ArrayList<>();
    /**
     * Relative music paths, with pack files prefixed by "packs/", sorted case-insensitively.
     */
    private final List<String> music = new ArrayList<>();
    private EditBox search;
    private Button filterButton;
    private Button enabledButton;
    private Button previewButton;
    private Button copyButton;
    private Button pasteButton;
    /**
     * Matched by id, so a reloaded list can restore the selection; enabled and selectedMusic hold
     * the unsaved edits for this entry.
     */
    private Entry selected;
    private boolean enabled;
    private String selectedMusic = "";
    /**
     * Index of the first row drawn in each list, kept in range by filter and mouseScrolled.
     */
    private int entryScroll;
    private int musicScroll;
    private InnerVoiceMusicPlayer previewPlayer;
    private String status = "";
    private Page page = Page.GENERAL;
    private Filter filter = Filter.ALL;
    /**
     * Advancement count at the last load; tick compares advancementCount against it to decide when
     * to reload.
     */
    private int knownAdvancementCount = -1;
    private int tick;
    /**
     * Static, so a copied profile outlives this screen and can be pasted after the screen is
     * reopened.
     */
    private static AdvancementMusicProfiles.Profile copiedProfile;

    AdvancementConfigScreen(Screen parent) { super(Component.literal("成就 BGM")); this.parent = parent; }

    /**
     * Asks for the catalog, then builds from whatever is already known; later changes are picked
     * up by tick's count check. Widgets are recreated on every init, so syncButtons must run after
     * they exist.
     */
    @Override protected void init() {
        InnerVoiceNetwork.requestAdvancementCatalog();
        loadEntries(); loadMusic();
        AdvLayout layout = AdvLayout.compute(this.width, this.height);
        // The four menu tabs share the left column width minus three 4-pixel gaps; with a 158-wide
        // column each is max(34, 146 / 4) = 36.
        int menuTabW = Math.max(34, (layout.leftW - 12) / 4);
        // The first three menu tabs only close this screen back to the parent; the fourth marks
        // this screen and is disabled.
        this.addRenderableWidget(Button.builder(Component.literal("生物"), b -> onClose()).bounds(layout.leftX, layout.searchY - 44, menuTabW, 16).build());
        this.addRenderableWidget(Button.builder(Component.literal("群系"), b -> onClose()).bounds(layout.leftX + menuTabW + 4, layout.searchY - 44, menuTabW, 16).build());
        this.addRenderableWidget(Button.builder(Component.literal("结构"), b -> onClose()).bounds(layout.leftX + (menuTabW + 4) * 2, layout.searchY - 44, menuTabW, 16).build());
        Button current = this.addRenderableWidget(Button.builder(Component.literal("成就"), b -> {}).bounds(layout.leftX + (menuTabW + 4) * 3, layout.searchY - 44, menuTabW, 16).build());
        current.active = false;
        // Cycles ALL, ENABLED, DISABLED and refilters immediately.
        this.filterButton = this.addRenderableWidget(Button.builder(Component.literal(filter.label), b -> { filter = filter.next(); filterButton.setMessage(Component.literal(filter.label)); filter(); }).bounds(layout.leftX, layout.searchY - 23, layout.leftW, 16).build());
        this.search = this.addRenderableWidget(new EditBox(font, layout.leftX, layout.searchY, layout.leftW, 18, Component.literal("搜索成就")));
        this.search.setHint(Component.literal("搜索成就")); this.search.setResponder(v -> filter());
        // Tabs only switch the page; the PHASE and TEXT tabs are created inactive.
        for (Page p : Page.values()) { int x = layout.mainX + p.ordinal() * (layout.tabW + 4); var tab = Button.builder(Component.literal(p.label), b -> { page = p; syncButtons(); }).bounds(x, 20, layout.tabW, 16).build(); this.addRenderableWidget(tab); tab.active = p != Page.PHASE && p != Page.TEXT; }
        int bottomY = layout.bottomY + 2;
        int copyW = compactButtonWidth("复制"), pasteW = compactButtonWidth("粘贴"), enableW = compactButtonWidth("启用/关闭"), saveW = compactButtonWidth("保存"), finishW = compactButtonWidth("完成");
        // Bottom buttons are placed right to left from the main column's right edge with 6-pixel
        // gaps, so finish sits flush right; copy, paste and toggle are clamped so they never start
        // left of mainX.
        int finishX = layout.mainX + layout.mainW - finishW, saveX = finishX - 6 - saveW, toggleX = saveX - 6 - enableW, pasteX = toggleX - 6 - pasteW, copyX = pasteX - 6 - copyW;
        // Copies only the in-memory enabled flag and the single selected track, not the saved
        // file.
        copyButton = this.addRenderableWidget(Button.builder(Component.literal("复制"), b -> { if (selected != null) copiedProfile = new AdvancementMusicProfiles.Profile(enabled, selectedMusic.isBlank() ? List.of() : List.of(selectedMusic), 0L, 1.0D); }).bounds(Math.max(layout.mainX, copyX), bottomY, copyW, 16).build());
        // Pasting changes the edits only; nothing is written until save.
        pasteButton = this.addRenderableWidget(Button.builder(Component.literal("粘贴"), b -> { if (selected != null && copiedProfile != null) { enabled = copiedProfile.enabled(); selectedMusic = copiedProfile.music().isEmpty() ? "" : copiedProfile.music().get(0); syncButtons(); } }).bounds(Math.max(layout.mainX, pasteX), bottomY, pasteW, 16).build());
        enabledButton = this.addRenderableWidget(Button.builder(Component.empty(), b -> { if (selected != null) { enabled = !enabled; syncButtons(); } }).bounds(Math.max(layout.mainX, toggleX), bottomY, enableW, 16).build());
        previewButton = this.addRenderableWidget(Button.builder(Component.literal("预览"), b -> togglePreview()).bounds(layout.mainX, layout.contentY + 106, compactButtonWidth("预览"), 16).build());
        this.addRenderableWidget(Button.builder(Component.literal("保存"), b -> save()).bounds(saveX, bottomY, saveW, 16).build());
        this.addRenderableWidget(Button.builder(Component.literal("完成"), b -> onClose()).bounds(finishX, bottomY, finishW, 16).build());
        // Picks the first visible entry when nothing is selected; after a reinit the selection
        // restored by loadEntries is kept.
        if (this.selected == null && !this.visible.isEmpty()) select(this.visible.get(0)); else syncButtons();
    }

    private void loadEntries() {
        // Remembers the selected id before clearing, so the selection can be found again in the
        // rebuilt list.
        String oldId = selected == null ? "" : selected.id(); all.clear();
        // A non-empty catalog takes precedence over the connection's own advancement tree.
        if (!AdvancementCatalog.entries().isEmpty()) {
            for (AdvancementCatalog.Entry server : AdvancementCatalog.entries()) {
                String id = server.id();
                String englishTitle = server.title().getString();
                String translatedTitle = translatedAdvancementName(id);
                // The shown name falls back from the translated title to the supplied title to the
                // raw id.
                String displayName = !translatedTitle.isBlank() ? translatedTitle : !englishTitle.isBlank() ? englishTitle : id;
                // The search text joins the id and both titles in lowercase, so a query can match
                // any of them.
                all.add(new Entry(id, displayName, (id + " " + englishTitle + " " + translatedTitle).toLowerCase(Locale.ROOT)));
            }
        } else if (this.minecraft != null && this.minecraft.getConnection() != null) {
            for (AdvancementNode node : this.minecraft.getConnection().getAdvancements().getTree().nodes()) {
                AdvancementHolder holder = node.holder();
                String id = holder.id().toString();
                // Advancements without display data get an empty title here and fall back to the
                // translation or the id.
                String englishTitle = holder.value().display().map(d -> d.getTitle().getString()).orElse("");
                String translatedTitle = translatedAdvancementName(id);
                String displayName = !translatedTitle.isBlank() ? translatedTitle : !englishTitle.isBlank() ? englishTitle : id;
                all.add(new Entry(id, displayName, (id + " " + englishTitle + " " + translatedTitle).toLowerCase(Locale.ROOT)));
            }
        }
        this.knownAdvancementCount = this.all.size();
        // filter runs before selected is restored, which works because filter does not read
        // selected.
        all.sort(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER).thenComparing(Entry::id)); filter();
        // Becomes null if the old id is gone; callers then pick the first visible entry.
        selected = all.stream().filter(e -> e.id().equals(oldId)).findFirst().orElse(null);
    }
    private void loadMusic() { music.clear(); scanMusic(VoiceProfileManager.musicDirectory(this.minecraft)); scanMusic(VoiceProfileManager.musicPacksDirectory(this.minecraft)); music.sort(String.CASE_INSENSITIVE_ORDER); }
    /**
     * Walks up to four levels deep; a missing root or an I/O error leaves whatever was added so
     * far.
     */
    private void scanMusic(Path root) {
        if (root == null || Files.notExists(root)) return;
        try (Stream<Path> walk = Files.walk(root, 4)) {
            walk.filter(Files::isRegularFile).forEach(file -> {
                String lower = file.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!lower.endsWith(".ogg") && !lower.endsWith(".mp3")) return;
                // Backslashes become slashes so stored paths use one separator on every platform.
                String relative = root.relativize(file).toString().replace('\\', '/');
                // Files under the pack directory get a "packs/" prefix, which displayMusicName
                // strips for display.
                if (root.equals(VoiceProfileManager.musicPacksDirectory(this.minecraft))) relative = "packs/" + relative;
                // Skips duplicate relative paths.
                if (!music.contains(relative)) music.add(relative);
            });
        } catch (IOException | UncheckedIOException ignored) {}
    }
    /**
     * Rebuilds visible from all; the enabled filter reads each entry's saved profile, not the
     * unsaved edits.
     */
    private void filter() {
        String value = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT); visible.clear();
        for (Entry entry : all) { boolean profileEnabled = AdvancementMusicProfiles.load(this.minecraft, entry.id()).enabled(); if (filter.matches(profileEnabled) && (value.isBlank() || entry.searchText().contains(value))) visible.add(entry); }
        // Keeps entryScroll inside the new list, e.g. a scroll of 30 with 5 matches becomes 4.
        entryScroll = Math.min(entryScroll, Math.max(0, visible.size() - 1));
    }
    /**
     * music.indexOf returns -1 for a track not in the library, so the music list then scrolls to
     * the top.
     */
    private void select(Entry entry) { selected = entry; AdvancementMusicProfiles.Profile profile = AdvancementMusicProfiles.load(this.minecraft, entry.id()); enabled = profile.enabled(); selectedMusic = profile.music().isEmpty() ? "" : profile.music().get(0); musicScroll = Math.max(0, music.indexOf(selectedMusic)); syncButtons(); }
    /**
     * Called after every edit so button labels, active states and preview visibility match the
     * fields.
     */
    private void syncButtons() {
        if (enabledButton != null) { enabledButton.active = selected != null; enabledButton.setMessage(Component.literal(enabled ? "已启用" : "已关闭")); }
        if (previewButton != null) previewButton.active = selected != null && !selectedMusic.isBlank();
        // The preview button exists on every page but is shown only on PREVIEW.
        if (previewButton != null) previewButton.visible = page == Page.PREVIEW;
        if (copyButton != null) copyButton.active = selected != null;
        if (pasteButton != null) pasteButton.active = selected != null && copiedProfile != null;
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, 0xF008070C); AdvLayout layout = AdvLayout.compute(this.width, this.height);
        g.fill(layout.leftX - 6, 20, layout.leftX + layout.leftW + 6, this.height - 14, 0xFF111016); g.fill(layout.mainX - 8, 20, layout.mainX + layout.mainW + 8, this.height - 14, 0xFF121018);
        g.fill(layout.leftX, layout.listY, layout.leftX + layout.leftW, layout.listY + layout.listH, 0x99110F16);
        // Rows that fit in the list; with listH 158 that is 8.
        int rows = Math.max(1, layout.listH / ROW_H);
        for (int i = 0; i < rows && entryScroll + i < visible.size(); i++) {
            Entry entry = visible.get(entryScroll + i); int y = layout.listY + i * ROW_H; boolean selectedRow = selected != null && selected.id().equals(entry.id());
            if (selectedRow) g.fill(layout.leftX + 1, y + 1, layout.leftX + layout.leftW - 4, y + ROW_H - 1, 0x884B365F);
            // The saved profile decides the green colour, so unsaved toggles do not change it.
            int color = AdvancementMusicProfiles.load(this.minecraft, entry.id()).enabled() ? 0x86FFB5 : 0xD8D1DE; g.drawString(font, font.plainSubstrByWidth(entry.name(), layout.leftW - 12), layout.leftX + 5, y + 5, color);
        }
        String selectedName = selected == null ? "请选择成就" : selected.name(); g.drawString(font, font.plainSubstrByWidth(selectedName, layout.mainW), layout.mainX, layout.contentY, 0xFFFFFF);
        if (selected != null) g.drawString(font, font.plainSubstrByWidth(selected.id(), layout.mainW), layout.mainX, layout.contentY + 13, 0x8F8799);
        if (page == Page.GENERAL) {
            int sectionY = layout.contentY + 43; g.drawString(font, "触发方式", layout.mainX, sectionY, 0xEDE4FF);
            g.drawString(font, "玩家首次完成该成就时播放一次", layout.mainX, sectionY + 18, 0xC8C1CF);
            g.drawString(font, enabled ? "状态：已启用" : "状态：已关闭", layout.mainX, sectionY + 42, enabled ? 0x86FFB5 : 0xA49DAA);
            g.drawString(font, selectedMusic.isBlank() ? "音乐：未选择" : "音乐：" + font.plainSubstrByWidth(displayMusicName(selectedMusic), layout.mainW - 44), layout.mainX, sectionY + 62, 0xFFD77A);
        } else if (page == Page.PREVIEW) {
            int sectionY = layout.contentY + 43; g.drawString(font, "当前音乐", layout.mainX, sectionY, 0xEDE4FF); g.fill(layout.mainX, sectionY + 13, layout.mainX + layout.mainW, sectionY + 33, 0xCC17151D);
            g.drawString(font, font.plainSubstrByWidth(selectedMusic.isBlank() ? "无 BGM" : displayMusicName(selectedMusic), layout.mainW - 12), layout.mainX + 6, sectionY + 19, 0xFFD77A);
            // Shows which subtitle source BossMusicManager reports for the resolved music file.
            if (!selectedMusic.isBlank()) { BossMusicManager.SubtitleSource source = BossMusicManager.inspectSubtitleSource(VoiceProfileManager.resolveMusicFile(this.minecraft, selectedMusic)); g.drawString(font, "字幕：" + source.name(), layout.mainX, sectionY + 50, 0xC8C1CF); }
        } else {
            int sectionY = layout.contentY + 20; g.drawString(font, "已选音乐", layout.mainX, sectionY, 0xEDE4FF); g.fill(layout.mainX, sectionY + 13, layout.mainX + layout.mainW, sectionY + 33, 0xCC17151D); g.drawString(font, font.plainSubstrByWidth(selectedMusic.isBlank() ? "无 BGM" : displayMusicName(selectedMusic), layout.mainW - 12), layout.mainX + 6, sectionY + 19, 0xFFD77A);
            // The music list starts at contentY + 80, the same offset used by the hit-test in
            // mouseClicked and the scroll limit in mouseScrolled.
            g.drawString(font, "音乐库", layout.mainX, sectionY + 46, 0xEDE4FF); int listY = layout.contentY + 80, listH = Math.max(18, layout.bottomY - listY - 6); g.fill(layout.mainX, listY, layout.mainX + layout.mainW, listY + listH, 0x99110F16); int musicRows = Math.max(1, listH / ROW_H);
            for (int i = 0; i < musicRows && musicScroll + i < music.size(); i++) { String value = music.get(musicScroll + i); int y = listY + i * ROW_H; if (value.equals(selectedMusic)) g.fill(layout.mainX + 1, y + 1, layout.mainX + layout.mainW - 4, y + ROW_H - 1, 0x884B365F); g.drawString(font, font.plainSubstrByWidth(displayMusicName(value), layout.mainW - 12), layout.mainX + 5, y + 5, 0xD8D1DE); }
        }
        if (!status.isBlank()) g.drawCenteredString(font, status, this.width / 2, this.height - 10, 0xFFD77A); super.render(g, mouseX, mouseY, partialTick);
    }
    /**
     * Left clicks in the entry list select the row under the cursor, e.g. y = listY + 40 with
     * scroll 3 gives index 3 + 2 = 5, and the click is consumed even over empty space. On the
     * MUSIC page a click in the library picks a track, and a click in the selected-music box
     * (contentY + 33 to + 53, drawn at sectionY + 13 to + 33 with sectionY = contentY + 20) clears
     * the choice.
     */
    @Override public boolean mouseClicked(double x, double y, int button) { if (button == 0) { AdvLayout layout = AdvLayout.compute(this.width, this.height); if (x >= layout.leftX && x <= layout.leftX + layout.leftW && y >= layout.listY && y < layout.listY + layout.listH) { int index = entryScroll + (int)((y - layout.listY) / ROW_H); if (index >= 0 && index < Math.min(visible.size(), entryScroll + Math.max(1, layout.listH / ROW_H))) select(visible.get(index)); return true; } int listY = layout.contentY + 80; if (page == Page.MUSIC && x >= layout.mainX && x <= layout.mainX + layout.mainW && y >= listY && y < layout.bottomY) { int index = musicScroll + (int)((y - listY) / ROW_H); if (index >= 0 && index < music.size()) { selectedMusic = music.get(index); syncButtons(); } return true; } if (page == Page.MUSIC && x >= layout.mainX && x <= layout.mainX + layout.mainW && y >= layout.contentY + 33 && y <= layout.contentY + 53) { selectedMusic = ""; syncButtons(); return true; } } return super.mouseClicked(x, y, button); }
    /**
     * Scrolling up (positive scrollY) moves one row toward the top; an x at or left of the entry
     * list's right edge scrolls entries, and anywhere else scrolls music. Each step is clamped so
     * the last page stays full, e.g. 20 entries with 8 rows stop at 12.
     */
    @Override public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { AdvLayout layout = AdvLayout.compute(this.width, this.height); int direction = scrollY > 0 ? -1 : 1; if (x <= layout.leftX + layout.leftW) { int rows = Math.max(1, layout.listH / ROW_H); entryScroll = Math.max(0, Math.min(Math.max(0, visible.size() - rows), entryScroll + direction)); } else { int musicY = layout.contentY + 80, musicH = layout.bottomY - musicY - 6, musicRows = Math.max(1, musicH / ROW_H); musicScroll = Math.max(0, Math.min(Math.max(0, music.size() - musicRows), musicScroll + direction)); } return true; }
    /**
     * Writes a fresh profile with the id and enabled flag, plus a music line only when a track is
     * chosen; backslashes are escaped before quotes so the quote escapes are not doubled, e.g. a"b
     * becomes a\"b. An IOException only sets the status text.
     */
    private void save() { if (selected == null) return; try { Path dir = AdvancementMusicProfiles.directory(this.minecraft); Files.createDirectories(dir); List<String> lines = new ArrayList<>(); lines.add("advancement = \"" + selected.id() + "\""); lines.add("enabled = " + enabled); if (!selectedMusic.isBlank()) lines.add("music = \"" + selectedMusic.replace("\\", "\\\\").replace("\"", "\\\"") + "\""); Files.write(AdvancementMusicProfiles.profileFile(this.minecraft, selected.id()), lines, StandardCharsets.UTF_8); status = "已保存"; } catch (IOException e) { status = "保存失败"; } }
    /**
     * Acts as a stop button while a preview plays; otherwise starts one only if the resolved file
     * exists.
     */
    private void togglePreview() { if (previewPlayer != null) { previewPlayer.stop(); previewPlayer = null; return; } if (selectedMusic.isBlank()) return; Path file = VoiceProfileManager.resolveMusicFile(this.minecraft, selectedMusic); if (Files.exists(file)) previewPlayer = InnerVoiceMusicPlayer.start(this.minecraft, file, 1.0F); }
    /**
     * Every 20 ticks reloads the entries if the advancement count changed, selecting the first
     * visible entry if the old one is gone; the preview player advances every tick and is dropped
     * once finished.
     */
    @Override public void tick() { super.tick(); if (++tick >= 20) { tick = 0; int count = advancementCount(); if (count != knownAdvancementCount) { loadEntries(); if (selected == null && !visible.isEmpty()) select(visible.get(0)); } } if (previewPlayer != null) { previewPlayer.tick(Minecraft.getInstance()); if (previewPlayer.isFinished()) previewPlayer = null; } }
    /**
     * Counts from the same source loadEntries would use; with no catalog and no connection the
     * count is 0.
     */
    private int advancementCount() { if (!AdvancementCatalog.entries().isEmpty()) return AdvancementCatalog.entries().size(); return this.minecraft == null || this.minecraft.getConnection() == null ? 0 : this.minecraft.getConnection().getAdvancements().getTree().nodes().size(); }
    /**
     * Stops any preview before handing control back to the parent screen.
     */
    @Override public void onClose() { if (previewPlayer != null) previewPlayer.stop(); this.minecraft.setScreen(this.parent); }
    /**
     * Builds a language key from the id's path, e.g. minecraft:story/mine_stone gives
     * advancements.story.mine_stone.title; I18n.get returns the key itself when no translation
     * exists, which is mapped to an empty string.
     */
    private static String translatedAdvancementName(String id) {
        int slash = id.indexOf(':');
        String path = slash >= 0 ? id.substring(slash + 1) : id;
        String key = "advancements." + path.replace('/', '.') + ".title";
        String translated = I18n.get(key);
        return translated.equals(key) ? "" : translated;
    }
    /**
     * Label text width plus 18 pixels of padding, at least 24.
     */
    private int compactButtonWidth(String key) { return Math.max(24, font.width(key) + 18); }
    /**
     * Strips a leading "packs/" regardless of case; null passes through unchanged.
     */
    private static String displayMusicName(String value) { return value != null && value.regionMatches(true, 0, "packs/", 0, "packs/".length()) ? value.substring("packs/".length()) : value; }
    private record Entry(String id, String name, String searchText) {}
    /**
     * ENABLED matches enabled profiles and DISABLED disabled ones, because (this == ENABLED) ==
     * enabled is evaluated left to right; next wraps DISABLED back to ALL.
     */
    private enum Filter { ALL("全部"), ENABLED("已启用"), DISABLED("未启用"); private final String label; Filter(String label) { this.label = label; } private Filter next() { return values()[(ordinal() + 1) % values().length]; } private boolean matches(boolean enabled) { return this == ALL || this == ENABLED == enabled; } }
    private enum Page { GENERAL("基础"), PHASE("阶段"), MUSIC("音乐"), TEXT("文本"), PREVIEW("预览"); private final String label; Page(String label) { this.label = label; } }
    /**
     * Computed in render, clicks and scrolling from the same screen size, so all three agree on
     * positions.
     */
    private record AdvLayout(int leftX, int leftW, int listY, int listH, int mainX, int mainW, int tabW, int tabY, int searchY, int contentY, int bottomY) {
        /**
         * For 480×270: leftX 13, gap 8, leftW clamp(172, 118, 158) = 158, mainX 179, mainW 288,
         * contentY 58, bottomY 238, tabW 54, listY 74, listH 158. Screens narrower than 520 get a
         * smaller gap and column range.
         */
        private static AdvLayout compute(int screenW, int screenH) {
            int leftX = Math.max(8, Math.min(14, screenW / 36));
            int gap = screenW < 520 ? 8 : 18;
            int leftW = clamp((int) (screenW * 0.36D), screenW < 520 ? 118 : 168, screenW < 520 ? 158 : 220);
            int mainX = leftX + leftW + gap;
            int mainW = Math.max(176, screenW - mainX - leftX);
            int tabY = 26;
            int searchY = 48;
            int contentY = tabY + 32;
            // bottomY is at least contentY + 124, which keeps room for the content on short
            // screens.
            int bottomY = Math.max(contentY + 124, screenH - 32);
            int tabW = Math.max(32, (mainW - 16) / 5);
            int listY = searchY + 26;
            int listH = Math.max(40, bottomY - listY - 6);
            return new AdvLayout(leftX, leftW, listY, listH, mainX, mainW, tabW, tabY, searchY, contentY, bottomY);
        }
        private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    }
}
