/*
 * Lets the user browse audio files found under two folders returned by VoiceProfileManager, filter
 * them by search text, preview one at a time and tick any number of them. scan fills the sorted
 * `all` list, filter copies matching entries into `visible`, and drawing, clicking and scrolling
 * all index `visible` through the shared `scroll` offset. Ticked names live in `checked` and go to
 * the callback as an immutable copy when apply is pressed. Any running preview is stopped before a
 * new one starts and whenever the screen goes back to its parent.
 */
package com.mivinor.inner_voice.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class MusicPickerScreen extends Screen {
    private static final int ROW_HEIGHT = 24;
    private static final int CHECK_SIZE = 12;

    private final Screen parent;
    private final Consumer<List<String>> callback;
    /**
     * Every .ogg or .mp3 path found by scan, relative to its root with forward slashes and with a
     * "packs/" prefix for the second root, sorted case-insensitively.
     */
    private final List<String> all = new ArrayList<>();
    /**
     * Subset of all that matches the search text, in the same order; row indices and scroll refer
     * to this list.
     */
    private final List<String> visible = new ArrayList<>();
    /**
     * Insertion order is kept, so the callback gets names in the order they were ticked, with
     * duplicates collapsed.
     */
    private final Set<String> checked = new LinkedHashSet<>();
    private EditBox search;
    /**
     * Name of the last row clicked for preview; it stays set after the preview finishes, so that
     * row keeps its highlight.
     */
    private String playing = "";
    /**
     * Index in visible of the first drawn row, kept within 0..maxScroll().
     */
    private int scroll;
    private boolean draggingScrollbar;
    private InnerVoiceMusicPlayer preview;
    private InnerVoiceButton applyButton;

    MusicPickerScreen(Screen parent, List<String> selected, Consumer<List<String>> callback) {
        super(Component.m_237115_("screen.inner_voice.music_picker"));
        this.parent = parent;
        this.callback = callback;
        // A null selection starts with nothing ticked; preselected names that are not found on
        // disk still stay in checked and are passed back on apply.
        if (selected != null) {
            checked.addAll(selected);
        }
    }

    @Override
    protected void m_7856_() {
        int left = listLeft();
        int right = listRight();
        search = m_142416_(new EditBox(this.f_96547_, left, 38, right - left, 20, Component.m_237115_("screen.inner_voice.search")));
        search.m_257771_(Component.m_237115_("screen.inner_voice.music_search_hint"));
        // Refilters on every edit, so visible always matches the current search text.
        search.m_94151_(text -> filter());
        int footer = this.f_96544_ - 28;
        m_142416_(InnerVoiceButton.create(left, footer, 104, 20, Component.m_237115_("screen.inner_voice.open_music_folder"),
                button -> openMusicFolder()));
        // The label embeds the tick count and is rebuilt whenever a box toggles; positions count
        // from the right edge, e.g. f_96543_ 400 gives left 40, apply at x 184 and cancel at x
        // 274.
        applyButton = m_142416_(InnerVoiceButton.create(this.f_96543_ - left - 176, footer, 86, 20,
                Component.m_237110_("screen.inner_voice.apply_selected", checked.size()),
                button -> apply()).selected(true));
        m_142416_(InnerVoiceButton.create(this.f_96543_ - left - 86, footer, 86, 20, Component.m_237115_("gui.cancel"),
                button -> m_7379_()));
        // Runs after the search box exists, since scan ends by calling filter.
        scan();
    }

    private void openMusicFolder() {
        Path folder = VoiceProfileManager.musicPacksDirectory(f_96541_);
        try {
            // The folder is created first so there is something to open; any IOException is
            // ignored and the screen stays as it was.
            Files.createDirectories(folder);
            Util.m_137581_().m_137644_(folder.toFile());
        } catch (IOException ignored) {
        }
    }

    private void scan() {
        // Cleared first so a repeated scan does not duplicate entries.
        all.clear();
        scanRoot(VoiceProfileManager.musicDirectory(f_96541_), false);
        scanRoot(VoiceProfileManager.musicPacksDirectory(f_96541_), true);
        all.sort(String.CASE_INSENSITIVE_ORDER);
        filter();
    }

    private void scanRoot(Path root, boolean musicPack) {
        if (Files.notExists(root)) return;
        // Recursion stops at depth 8; an IO error, including one thrown inside the stream as
        // UncheckedIOException, ends that root only and keeps entries already added.
        try (var stream = Files.walk(root, 8)) {
            stream.filter(Files::isRegularFile).forEach(path -> {
                // The extension test ignores case, so "Song.OGG" qualifies, while the stored path
                // keeps its original case.
                String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!name.endsWith(".ogg") && !name.endsWith(".mp3")) return;
                // Backslashes become slashes, so entries look like "album/track.ogg", or
                // "packs/album/track.ogg" for the pack root, the form later passed to
                // resolveMusicFile.
                String relative = root.relativize(path).toString().replace('\\', '/');
                all.add(musicPack ? "packs/" + relative : relative);
            });
        } catch (IOException | UncheckedIOException ignored) {
        }
    }

    private void filter() {
        // A blank needle keeps everything; otherwise it is a case-insensitive substring match,
        // e.g. "BOSS " matches "packs/Boss_Theme.ogg".
        String needle = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        visible.clear();
        all.stream().filter(value -> needle.isBlank() || value.toLowerCase(Locale.ROOT).contains(needle)).forEach(visible::add);
        // scroll is clamped again because the list may have shrunk.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int left = listLeft();
        int right = listRight();
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xB20C0E12);
        graphics.m_280614_(this.f_96547_, this.f_96539_, left, 12, 0xFFF3EFE7, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.inner_voice.music_picker_hint"),
                left, 25, 0xFF9EA6AE, false);
        graphics.m_280509_(left - 1, listTop() - 1, right + 1, listBottom() + 1, 0xCC0A0C10);
        int rows = visibleRows();
        // Draws at most visibleRows() rows starting at scroll, each ROW_HEIGHT tall with a 2-pixel
        // gap and stopping 9 pixels short of listRight to leave room for the scrollbar.
        for (int row = 0; row < rows && scroll + row < visible.size(); row++) {
            String value = visible.get(scroll + row);
            int y = listTop() + row * ROW_HEIGHT;
            boolean hovered = mouseX >= left && mouseX < right - 9 && mouseY >= y && mouseY < y + ROW_HEIGHT - 2;
            // The playing colour takes precedence over the hover colour.
            int background = value.equals(playing) ? 0xDD4A4030 : hovered ? 0xBB343A40 : 0x9920252B;
            graphics.m_280509_(left, y, right - 9, y + ROW_HEIGHT - 2, background);
            if (value.equals(playing)) graphics.m_280509_(left, y, left + 3, y + ROW_HEIGHT - 2, 0xFFE0B45B);
            int boxX = right - 28;
            int boxY = y + 6 - 1;
            graphics.m_280637_(boxX, boxY, CHECK_SIZE, CHECK_SIZE, checked.contains(value) ? 0xFFE7C46E : 0xFF9CA4AD);
            if (checked.contains(value)) graphics.m_280509_(boxX + 3, boxY + 3, boxX + CHECK_SIZE - 3, boxY + CHECK_SIZE - 3, 0xFFE7C46E);
            int textColor = value.equals(playing) ? 0xFFFFD987 : 0xFFF1EDF2;
            // Text is trimmed to the list width minus 45 pixels so it does not run under the
            // checkbox.
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(value, right - left - 45), left + 8, y + 7, textColor, false);
        }
        renderScrollbar(graphics);
        // The super call comes last so the widgets draw above the list.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The scrollbar strip is tested first; it overlaps the rows between listRight-12 and
        // listRight-9, so clicks there drag instead of toggling.
        if (button == 0 && scrollbarHit(mouseX, mouseY)) {
            draggingScrollbar = true;
            dragScrollbar(mouseY);
            return true;
        }
        int row = rowAt(mouseX, mouseY);
        if (button == 0 && row >= 0) {
            String value = visible.get(row);
            // The last 36 pixels of a row hold the checkbox, so a click there toggles the tick and
            // anywhere else plays a preview.
            if (mouseX >= listRight() - 36) {
                // add returns false when the name is already ticked, so the same click unticks it.
                if (!checked.add(value)) checked.remove(value);
                applyButton.m_93666_(Component.m_237110_("screen.inner_voice.apply_selected", checked.size()));
            } else {
                play(value);
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void play(String value) {
        closePreview();
        // playing is set even when the file is missing, so the row is highlighted although nothing
        // plays.
        playing = value;
        Path file = VoiceProfileManager.resolveMusicFile(f_96541_, value);
        if (Files.exists(file)) preview = InnerVoiceMusicPlayer.start(f_96541_, file, 1F);
    }

    private void apply() {
        callback.accept(List.copyOf(checked));
        closePreview();
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (preview != null) {
            preview.tickPreview(f_96541_);
            // Once the player reports finished, the reference is dropped and no longer ticked;
            // playing is left unchanged.
            if (preview.isFinished()) preview = null;
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (mouseX >= listLeft() && mouseX <= listRight() && mouseY >= listTop() && mouseY <= listBottom()) {
            // Each wheel event moves exactly one row whatever the size of delta; a positive delta
            // scrolls up.
            scroll = Math.max(0, Math.min(maxScroll(), scroll + (delta > 0 ? -1 : 1)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button == 0 && draggingScrollbar) {
            dragScrollbar(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing any button ends a drag.
        draggingScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    private int listLeft() {
        return Math.max(18, this.f_96543_ / 10);
    }

    private int listRight() {
        return this.f_96543_ - listLeft();
    }

    private int listTop() {
        return 66;
    }

    private int listBottom() {
        return this.f_96544_ - 36;
    }

    private int visibleRows() {
        // At least one row even when the area is shorter than ROW_HEIGHT; e.g. f_96544_ 240 gives
        // (204 - 66) / 24 = 5 rows.
        return Math.max(1, (listBottom() - listTop()) / ROW_HEIGHT);
    }

    private int maxScroll() {
        return Math.max(0, visible.size() - visibleRows());
    }

    private int rowAt(double mouseX, double mouseY) {
        // Gives an index into visible, or -1 outside the rows, past the last entry or in the strip
        // below the last full row; e.g. scroll 3 and mouseY 120 give 3 + 54 / 24 = 5.
        if (mouseX < listLeft() || mouseX >= listRight() - 9 || mouseY < listTop() || mouseY >= listBottom()) return -1;
        int row = scroll + (int) ((mouseY - listTop()) / ROW_HEIGHT);
        return row < Math.min(visible.size(), scroll + visibleRows()) ? row : -1;
    }

    private boolean scrollbarHit(double mouseX, double mouseY) {
        return mouseX >= listRight() - 12 && mouseX <= listRight() && mouseY >= listTop() && mouseY <= listBottom();
    }

    private void renderScrollbar(GuiGraphics graphics) {
        int x = listRight() - 6;
        graphics.m_280509_(x, listTop(), x + 1, listBottom(), 0xFF4A4F56);
        if (maxScroll() == 0) return;
        int track = listBottom() - listTop();
        // The thumb is proportional to the visible fraction but at least 16 pixels; e.g. a track
        // of 138 with 5 rows of 20 entries gives 34, placed at (138 - 34) * scroll / 15.
        int thumb = Math.max(16, track * visibleRows() / Math.max(visibleRows(), visible.size()));
        int y = listTop() + (track - thumb) * scroll / maxScroll();
        graphics.m_280509_(x - 2, y, x + 3, y + thumb, 0xFFD8B25F);
    }

    private void dragScrollbar(double mouseY) {
        int max = maxScroll();
        // Maps the pointer's place on the track linearly to 0..maxScroll, rounded and clamped;
        // halfway down with max 15 gives round(7.5) = 8.
        scroll = max == 0 ? 0 : Math.max(0, Math.min(max, (int) Math.round((mouseY - listTop()) / Math.max(1D, listBottom() - listTop()) * max)));
    }

    private void closePreview() {
        if (preview != null) preview.stop();
        preview = null;
    }

    @Override
    public void m_7379_() {
        // Leaving this way skips the callback, so ticks made here are dropped.
        closePreview();
        f_96541_.m_91152_(parent);
    }
}
