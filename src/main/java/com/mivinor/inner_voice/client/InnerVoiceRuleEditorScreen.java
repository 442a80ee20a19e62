/*
 * Provides the client-side editor for one inner-voice rule, for a batch of same-kind rules that
 * share one set of settings, or for the global subtitle defaults. All edits go into a RuleDraft.
 * The widgets are thrown away and rebuilt whenever the section, stage, colour role or a toggle
 * changes. Before each rebuild, applySection copies the values typed into edit boxes back into the
 * draft, or stops with a status message if they are invalid. Each frame the screen draws panels,
 * parts specific to the section that are not widgets, and a live preview of either the target
 * entity or the subtitle text. Saving either writes the defaults to a file, or builds and
 * validates one rule per target, sends them over the network, and waits in the per-tick method for
 * feedback whose request id matches.
 */
package com.mivinor.inner_voice.client;

import com.mivinor.inner_voice.api.EntityOwnershipCondition;
import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.api.MusicConflictMode;
import com.mivinor.inner_voice.api.MusicPolicy;
import com.mivinor.inner_voice.api.NbtCondition;
import com.mivinor.inner_voice.api.PresentationPolicy;
import com.mivinor.inner_voice.api.RawNbtPredicate;
import com.mivinor.inner_voice.api.SoundMatchRule;
import com.mivinor.inner_voice.api.TextEffect;
import com.mivinor.inner_voice.api.VoiceStage;
import com.mivinor.inner_voice.api.VoiceTheme;
import com.mivinor.inner_voice.config.EditorSubtitleDefaults;
import com.mivinor.inner_voice.network.InnerVoiceNetwork;
import com.mojang.brigadier.StringReader;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.commands.arguments.NbtPathArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Pickers get this instance as their parent, and their callbacks write into this screen's fields.
 * The draft, the selected stage and the scroll offsets therefore persist while a picker screen is
 * shown.
 */
final class InnerVoiceRuleEditorScreen extends Screen {
    /**
     * Each stage row in the list is 21 pixels tall with a 3-pixel gap. Drawing, click hit-testing,
     * visible-row counts and scroll clamping all divide by this value, so they stay in step.
     */
    private static final int STAGE_ROW_HEIGHT = 24;
    private final Screen parent;
    /**
     * Holds the editable copy of the rule. Every section reads from it and writes to it. It only
     * becomes InnerVoiceRule instances in buildBatchRules, or an EditorSubtitleDefaults in
     * defaults mode.
     */
    private final RuleDraft draft;
    /**
     * Holds the ordered targets that receive one rule each on save. Insertion order matters,
     * because buildBatchRules gives the draft id to the first entry when the original target is
     * absent. When it is empty, save falls back to the single draft.target.
     */
    private final LinkedHashSet<String> batchTargets = new LinkedHashSet<>();
    /**
     * Maps each target that already had a rule when the screen opened to that rule's id, so saving
     * reuses the id instead of deriving a new one.
     */
    private final LinkedHashMap<String, String> existingIdsByTarget = new LinkedHashMap<>();
    /**
     * Holds the target of the rule passed to the first constructor. buildBatchRules uses it to
     * decide which target keeps the draft id.
     */
    private final String originalTarget;
    private Section section = Section.TARGET;
    /**
     * Holds the index into draft.stages that the STAGES and TEXT sections edit. currentStage
     * clamps it before each use, so a stale value after a removal cannot go out of range.
     */
    private int stageIndex;
    /**
     * Holds the index of the first visible stage row. It changes without a rebuild, because the
     * list is drawn each frame rather than built from widgets.
     */
    private int stageScroll;
    private boolean draggingStageScrollbar;
    /**
     * These references are rebuilt per section. first holds the activation range in TARGET, and
     * health max in STAGES when health stages apply; second holds health min. applySection reads
     * them and then nulls them, so boxes from an old layout are never read again.
     */
    private EditBox first, second, targetBox, nbtBox;
    private EditBox colorRed, colorGreen, colorBlue;
    private InnerVoiceButton mainColorButton, backgroundColorButton;
    /**
     * Selects which theme colour the inline picker edits. Null means the picker is closed, and the
     * TEXT section then shows the effect sliders and text lines instead.
     */
    private ColorRole colorRole;
    /**
     * Hue, saturation and brightness are kept apart from the RGB value, each in 0..1. This lets a
     * hue survive colours where RGB cannot express it. Black, for example, converts back to a hue
     * of 0.
     */
    private float colorHue, colorSaturation, colorBrightness;
    /**
     * syncingColorFields is true only while syncColorFields writes into the RGB boxes. Without it,
     * the box responders would re-derive hue, saturation and brightness from rounded RGB and make
     * the hue marker jump during a drag.
     */
    private boolean draggingColorSquare, draggingColorHue, syncingColorFields;
    /**
     * Holds a snapshot of recently heard sounds, reloaded on every SOUND rebuild. Each row is
     * indexed by soundScroll plus the visible row number.
     */
    private List<RecentSoundMonitor.Entry> recentSoundRows = List.of();
    private int soundScroll;
    /**
     * Holds the sound currently previewed, or null. It is kept so it can be stopped and
     * unregistered from BossMusicManager when another row is previewed, the section changes, or
     * the screen closes.
     */
    private SimpleSoundInstance soundPreview;
    /**
     * Holds the text-line boxes of the visible rows only, in row order. renderPreview reads the
     * first one so the preview updates while typing.
     */
    private final List<EditBox> textBoxes = new ArrayList<>();
    private int textScroll;
    private boolean draggingTextScrollbar;
    /**
     * Caches the preview entity created for previewEntityId. It is reused while the target and
     * level are unchanged, and reset to null whenever the target or NBT text changes.
     */
    private LivingEntity previewEntity;
    private String previewEntityId = "";
    /**
     * Holds the message drawn in red at the footer. applySection clears it on success; validation,
     * parse and save failures set it.
     */
    private String status = "";
    private Path defaultsPath;
    /**
     * When true, the navigation offers only the global subtitle entry and a reset button, the
     * target name is not drawn in the preview, and save writes to defaultsPath instead of sending
     * rules.
     */
    private boolean defaultsMode;

    private InnerVoiceButton saveButton;
    /**
     * Holds the id of the save request awaiting feedback, or -1 when none is outstanding. It is
     * set from System.nanoTime, and while it is set the save button stays disabled, even across
     * rebuilds.
     */
    private long pendingSaveRequestId = -1L;

    /**
     * Builds the draft from the rule. A non-blank target becomes the only batch target and
     * remembers its existing id; a blank target leaves the batch empty, so save uses draft.target.
     */
    InnerVoiceRuleEditorScreen(Screen parent, InnerVoiceRule rule) {
        super(Component.m_237115_("screen.inner_voice.rule_editor"));
        this.parent = parent;
        this.draft = new RuleDraft(rule);
        this.originalTarget = rule.target();
        if (!rule.target().isBlank()) {
            batchTargets.add(rule.target());
            existingIdsByTarget.put(rule.target(), rule.id());
        }
    }

    /**
     * Opens a batch editor seeded from the first rule's settings. The list must hold at least one
     * rule, since get(0) is called first.
     */
    InnerVoiceRuleEditorScreen(Screen parent, List<InnerVoiceRule> rules) {
        this(parent, rules.get(0));
        batchTargets.clear();
        existingIdsByTarget.clear();
        for (InnerVoiceRule rule : rules) {
            // Rules of a different target kind than the first rule, or with a blank target, are
            // left out. putIfAbsent keeps the id of the first rule seen for a duplicate target.
            if (rule.targetKind() != draft.targetKind || rule.target().isBlank()) continue;
            batchTargets.add(rule.target());
            existingIdsByTarget.putIfAbsent(rule.target(), rule.id());
        }
        // The first kept target becomes the editable target. If every rule was filtered out,
        // draft.target stays the first rule's target and the batch stays empty.
        if (!batchTargets.isEmpty()) draft.target = batchTargets.iterator().next();
    }

    /**
     * Edits the subtitle defaults through a synthetic rule from defaultsRule. It starts in the
     * TEXT section, because defaults mode shows no other section buttons.
     */
    InnerVoiceRuleEditorScreen(Screen parent, EditorSubtitleDefaults defaults, Path path) {
        this(parent, defaultsRule(defaults));
        this.defaultsPath = path;
        this.defaultsMode = true;
        this.section = Section.TEXT;
    }

    /**
     * Creates every widget for the current state: the navigation column, the widgets of the active
     * section through its init method, and the cancel and save footer. rebuild clears all widgets
     * and calls this again, so anything built here must be recreated from the draft and the screen
     * fields alone.
     */
    @Override
    protected void m_7856_() {
        var layout = layout();
        int navX = layout.nav().x();
        int navW = layout.nav().width();
        int top = layout.nav().y() + 12;
        // Defaults mode shows a permanently selected label button and a reset button in place of
        // the section list and the enable toggle.
        if (defaultsMode) {
            m_142416_(InnerVoiceButton.create(navX, top, navW, 21,
                Component.m_237115_("screen.inner_voice.global_subtitles"), button -> {}).selected(true));
            m_142416_(InnerVoiceButton.create(navX, layout.nav().bottom() - 21, navW, 19,
                Component.m_237115_("screen.inner_voice.reset"), button -> resetSubtitleDefaults()));
        } else {
            // The section buttons are stacked 26 pixels apart, in enum order, and the active one
            // is highlighted.
            for (int i = 0; i < Section.values().length; i++) {
                Section item = Section.values()[i];
                m_142416_(InnerVoiceButton.create(navX, top + i * 26, navW, 21, Component.m_237115_(item.key),
                    button -> switchSection(item)).selected(item == section));
            }
            // The enable toggle flips draft.enabled and relabels itself in place, without a
            // rebuild. Nothing else on the screen depends on that flag.
            m_142416_(InnerVoiceButton.create(navX, layout.nav().bottom() - 21, navW, 19,
                Component.m_237115_(draft.enabled ? "screen.inner_voice.enabled" : "screen.inner_voice.disabled"),
                button -> {
                    draft.enabled = !draft.enabled;
                    button.m_93666_(Component.m_237115_(draft.enabled
                        ? "screen.inner_voice.enabled" : "screen.inner_voice.disabled"));
                    button.selected(draft.enabled);
                }).selected(draft.enabled));
        }
        // Each section init method adds its own widgets below the navigation, so adding a new
        // Section value needs a case here and in renderSection.
        switch (section) {
            case TARGET -> initTarget(layout.work());
            case STAGES -> initStages(layout.work());
            case TEXT -> initText(layout.work());
            case SOUND -> initSound(layout.work());
        }
        int footerY = layout.footer().y();
        int gap = 5;
        // The cancel button takes half the footer, at least 52 pixels, and save takes the rest.
        // For a 201-pixel footer, cancel is (201 - 5) / 2 = 98 and save is 201 - 98 - 5 = 98.
        int shortWidth = Math.max(52, (layout.footer().width() - gap) / 2);
        m_142416_(InnerVoiceButton.create(layout.footer().x(), footerY, shortWidth, 20,
            Component.m_237115_("gui.cancel"), button -> m_7379_()));
        saveButton = m_142416_(InnerVoiceButton.create(layout.footer().x() + shortWidth + gap, footerY,
            layout.footer().width() - shortWidth - gap, 20,
            Component.m_237115_("screen.inner_voice.save"), button -> save()).selected(true));
        // Keeps save disabled if the screen is rebuilt while a request is still pending.
        saveButton.f_93623_ = pendingSaveRequestId < 0L;
    }

    /**
     * Recomputes the navigation, work, preview and footer rectangles from the current screen size,
     * so every caller sees the layout after a resize.
     */
    private InnerVoiceEditorLayout.Editor layout() {
        return InnerVoiceEditorLayout.editor(f_96543_, f_96544_);
    }

    /**
     * Lays out the target row, the NBT row for entities, the ownership buttons where supported,
     * and the activation range box. Each row moves y down. renderSection draws the matching labels
     * at offsets derived from the same spacing.
     */
    private void initTarget(InnerVoiceEditorLayout.Rect work) {
        int x = work.x() + 10;
        int width = work.width() - 20;
        int y = work.y() + 26;
        // Custom targets get no browse button, so the target box takes the full width. Otherwise
        // 58 pixels plus a 5-pixel gap are reserved on the right.
        int pickerWidth = draft.targetKind == InnerVoiceRule.TargetKind.CUSTOM ? 0 : 58;
        targetBox = edit(x, y, width - (pickerWidth == 0 ? 0 : pickerWidth + 5), draft.target);
        targetBox.m_257771_(Component.m_237115_(draft.targetKind == InnerVoiceRule.TargetKind.ENTITY
            ? "screen.inner_voice.entity_target_hint" : "screen.inner_voice.target_id"));
        // Typing a target replaces any multi-target batch with just the typed value, or with
        // nothing when it is blank. It also drops the cached preview entity once the text no
        // longer matches it.
        targetBox.m_94151_(value -> {
            draft.target = value.trim();
            batchTargets.clear();
            if (!draft.target.isBlank()) batchTargets.add(draft.target);
            if (!draft.target.equals(previewEntityId)) previewEntity = null;
        });
        // The picker gets the batch through openTargetPicker, which first commits the section so
        // typed values are not lost.
        if (pickerWidth > 0) {
            m_142416_(InnerVoiceButton.create(x + width - pickerWidth, y, pickerWidth, 20,
                Component.m_237115_("screen.inner_voice.browse"), button -> openTargetPicker()));
        }
        y += 27;
        if (draft.targetKind == InnerVoiceRule.TargetKind.ENTITY) {
            // The raw NBT box accepts up to 4096 characters, instead of the 256 that edit sets.
            // RawNbtPredicate.isValid checks it in applySection.
            nbtBox = edit(x, y, width, draft.rawNbt);
            nbtBox.m_94199_(4096);
            nbtBox.m_257771_(Component.m_237115_("screen.inner_voice.nbt_direct_hint"));
            // Editing the raw NBT clears the structured NBT conditions, so from then on only the
            // raw text drives matching and preview, and the preview entity is rebuilt.
            nbtBox.m_94151_(value -> {
                draft.rawNbt = value.trim();
                draft.nbtConditions.clear();
                previewEntity = null;
            });
            y += 27;
        }
        // The 39-pixel block holds the ownership label above a row of buttons offset by 11 pixels,
        // one button per EntityOwnershipCondition value.
        if (supportsOwnershipCondition()) {
            int conditionGap = 4;
            // Widths assume three columns, and the last button absorbs the rounding remainder. For
            // width 201, each column is (201 - 8) / 3 = 64 and the last button is 201 - 68 * 2 =
            // 65.
            int conditionWidth = (width - conditionGap * 2) / 3;
            EntityOwnershipCondition[] conditions = EntityOwnershipCondition.values();
            for (int i = 0; i < conditions.length; i++) {
                EntityOwnershipCondition condition = conditions[i];
                int conditionButtonWidth = i == conditions.length - 1
                    ? width - (conditionWidth + conditionGap) * i : conditionWidth;
                m_142416_(InnerVoiceButton.create(x + (conditionWidth + conditionGap) * i, y + 11,
                    conditionButtonWidth,
                    21, Component.m_237115_("screen.inner_voice.ownership." + condition.name().toLowerCase(Locale.ROOT)),
                    button -> {
                        // Commits the typed target, NBT and range first; if they are invalid, the
                        // choice is not applied.
                        if (!applySection()) return;
                        draft.ownershipCondition = condition;
                        rebuild();
                    }).selected(draft.ownershipCondition == condition));
            }
            y += 39;
        }
        // The range label column is a quarter of the width, clamped to 56..88 pixels. The box then
        // takes at most 130 pixels to its right.
        int labelWidth = Math.min(88, Math.max(56, width / 4));
        first = edit(x + labelWidth, y, Math.min(130, width - labelWidth), format(draft.activationRange));
    }

    /**
     * Lists the target kinds that show the ownership condition buttons and the matching label.
     */
    private boolean supportsOwnershipCondition() {
        return draft.targetKind == InnerVoiceRule.TargetKind.ENTITY
            || draft.targetKind == InnerVoiceRule.TargetKind.ENTITY_TAG
            || draft.targetKind == InnerVoiceRule.TargetKind.CUSTOM;
    }

    /**
     * Lays out the Stages section: add and remove buttons under the stage list, health max and min
     * boxes for health-based kinds, the time buttons, and the music picker button. The list rows
     * themselves are drawn in renderStageList, not built as widgets.
     */
    private void initStages(InnerVoiceEditorLayout.Rect work) {
        RuleDraft.StageDraft stage = currentStage();
        int listX = work.x() + 8;
        // The list width is a quarter of the work area, clamped to 82..112 pixels. renderStageList
        // and the click handler repeat this formula, so all three must change together.
        int listW = Math.min(112, Math.max(82, work.width() / 4));
        int listY = work.y() + 27;
        int listBottom = work.bottom() - 28;
        m_142416_(InnerVoiceButton.create(listX, work.bottom() - 23, 27, 19, Component.m_237113_("+"), button -> addStage()));
        InnerVoiceButton remove = m_142416_(InnerVoiceButton.create(listX + 32, work.bottom() - 23, 27, 19,
            Component.m_237113_("-"), button -> removeStage()).destructive(true));
        // Removing is disabled with a single stage left, which matches the guard in removeStage.
        remove.f_93623_ = draft.stages.size() > 1;
        int x = listX + listW + 10;
        int width = work.right() - x - 8;
        int y = work.y() + 24;
        // Health max goes on the left and health min on the right, each about half the width.
        // Their labels are drawn by renderStageList at work.y() + 17.
        if (usesHealthStages()) {
            int half = (width - 6) / 2;
            first = edit(x, y, half, format(stage.healthMax));
            second = edit(x + half + 6, y, width - half - 6, format(stage.healthMin));
            y += 27;
        }
        addTimeButtons(x, y, width, stage);
        // The label shows how many music entries the stage has, and the button is highlighted when
        // there is at least one.
        m_142416_(InnerVoiceButton.create(x, y + 27, width, 21, Component.m_237110_(
            "screen.inner_voice.music_selected", stage.music.size()), button -> openMusicPicker())
            .selected(!stage.music.isEmpty()));
        // Clamps the scroll again in case the stage count or the screen height changed since the
        // last layout.
        stageScroll = clampStageScroll(stageScroll, listY, listBottom);
    }

    /**
     * Lays out the Text section. Three effect buttons go in the first row and the two colour-role
     * buttons in the second. Below them comes either the inline colour picker, or the shake
     * sliders plus the text lines with their add and restore commands.
     */
    private void initText(InnerVoiceEditorLayout.Rect work) {
        RuleDraft.StageDraft stage = currentStage();
        int x = work.x() + 10, width = work.width() - 20, y = work.y() + 25, gap = 5;
        // Each effect button gets a third of the width, at least 66 pixels, and the last button
        // absorbs the remainder.
        int buttonWidth = Math.max(66, (width - gap * 2) / 3);
        // The None button clears both effect flags. Typewriter and vertical shake toggle on their
        // own and can both be on.
        m_142416_(InnerVoiceButton.create(x, y, buttonWidth, 21,
            Component.m_237115_("screen.inner_voice.effect.none"), button -> {
                if (!applySection()) return;
                draft.typewriter = false;
                draft.perGlyphMotion = false;
                rebuild();
            }).selected(!draft.typewriter && !draft.perGlyphMotion));
        m_142416_(InnerVoiceButton.create(x + buttonWidth + gap, y, buttonWidth, 21,
            Component.m_237115_("screen.inner_voice.effect.typewriter"), button -> {
                if (!applySection()) return;
                draft.typewriter = !draft.typewriter;
                rebuild();
            }).selected(draft.typewriter));
        m_142416_(InnerVoiceButton.create(x + (buttonWidth + gap) * 2, y,
            width - (buttonWidth + gap) * 2, 21,
            Component.m_237115_("screen.inner_voice.effect.vertical_shake"), button -> {
                if (!applySection()) return;
                draft.perGlyphMotion = !draft.perGlyphMotion;
                rebuild();
            }).selected(draft.perGlyphMotion));
        // The colour buttons sit 27 pixels below the effect row, at work.y() + 52. The picker
        // below them then starts at work.y() + 79, which is the y that rendering and mouse
        // handling use for the picker.
        int colorY = y + 27;
        int colorButtonWidth = (width - gap) / 2;
        mainColorButton = m_142416_(InnerVoiceButton.create(x, colorY, colorButtonWidth, 20,
            Component.m_237115_("screen.inner_voice.color.main"), button -> toggleColorEditor(ColorRole.MAIN))
            .selected(colorRole == ColorRole.MAIN));
        backgroundColorButton = m_142416_(InnerVoiceButton.create(x + colorButtonWidth + gap, colorY,
            width - colorButtonWidth - gap, 20,
            Component.m_237115_("screen.inner_voice.color.background"), button -> toggleColorEditor(ColorRole.BACKGROUND))
            .selected(colorRole == ColorRole.BACKGROUND));
        // While the picker is open, nothing else of the section is built, so the text lines and
        // sliders vanish until it is closed.
        if (colorRole != null) {
            initInlineColorPicker(work, colorY + 27);
            return;
        }
        // The text rows start at work.y() + 78, or 26 pixels lower when the shake sliders are
        // shown. This is the same value textTop returns.
        y = colorY + 26;
        if (draft.perGlyphMotion) {
            int sliderWidth = (width - gap) / 2;
            // The sliders write into the draft on change, so applySection has nothing to collect
            // for them.
            m_142416_(new MotionSlider(x, y, sliderWidth, "screen.inner_voice.shake_amplitude", 0.0, 4.0,
                draft.motionStrength, value -> draft.motionStrength = (float) value));
            m_142416_(new MotionSlider(x + sliderWidth + gap, y, width - sliderWidth - gap,
                "screen.inner_voice.shake_speed", 0.25, 4.0, draft.motionSpeed,
                value -> draft.motionSpeed = (float) value));
            y += 26;
        }
        // Only the rows that fit are built. textScroll is clamped so the last page is full when
        // possible; with 5 lines and 3 rows, it ranges over 0..2.
        int rows = visibleTextRows(work, y);
        textScroll = Math.max(0, Math.min(textScroll, Math.max(0, stage.text.size() - rows)));
        textBoxes.clear();
        for (int row = 0; row < rows && textScroll + row < stage.text.size(); row++) {
            int index = textScroll + row;
            // Each box is tied to its line index, and its responder writes straight into
            // stage.text. The per-row delete button removes that index and rebuilds, which
            // renumbers the remaining boxes.
            EditBox box = edit(x, y + row * 24, width - 25, stage.text.get(index));
            box.m_257771_(Component.m_237115_("screen.inner_voice.text_line"));
            box.m_94151_(value -> stage.text.set(index, value));
            textBoxes.add(box);
            m_142416_(InnerVoiceButton.create(x + width - 21, y + row * 24, 21, 20,
                Component.m_237113_("x"), button -> removeTextLine(index)).destructive(true));
        }
        // Adding lines and restoring the saved global subtitles are offered only for rules.
        // Defaults mode has its own reset button in the navigation.
        if (!defaultsMode) {
            int commandY = work.bottom() - 21;
            m_142416_(InnerVoiceButton.create(x, commandY, 28, 20, Component.m_237113_("+"), button -> addTextLine()));
            m_142416_(InnerVoiceButton.create(x + 34, commandY, width - 34, 20,
                Component.m_237115_("screen.inner_voice.restore_global_subtitles"), button -> restoreSubtitleDefaults()));
        }
    }

    /**
     * Lays out the Sound section. Only the gain slider is a widget; the recent sound rows are
     * drawn and hit-tested by hand.
     */
    private void initSound(InnerVoiceEditorLayout.Rect work) {
        int x = work.x() + 10;
        int width = work.width() - 20;
        int y = work.y() + 27;
        // Gain ranges over 0..2, and the label shows it as a percentage, so 1.0 reads 100.
        m_142416_(new GainSlider(x, y, width, "screen.inner_voice.rule_music_volume", 0.0, 2.0,
            draft.trackGain, value -> draft.trackGain = (float) value));
        // Reloads the snapshot on each rebuild, then clamps the scroll in case the list shrank.
        recentSoundRows = loadRecentSounds();
        soundScroll = Math.max(0, Math.min(maxSoundScroll(work), soundScroll));
    }

    /**
     * Builds three time-of-day buttons in equal columns, the last taking the rounding remainder.
     * Each click commits the section, stores the option string on the stage and rebuilds, so the
     * highlight follows the choice.
     */
    private void addTimeButtons(int x, int y, int width, RuleDraft.StageDraft stage) {
        String[] times = {"all", "day", "night"};
        int gap = 4;
        int buttonWidth = (width - gap * 2) / 3;
        for (int i = 0; i < times.length; i++) {
            String time = times[i];
            // For width 200, each column is (200 - 8) / 3 = 64 and the third button is 200 - 68 *
            // 2 = 64.
            int timeButtonWidth = i == 2 ? width - (buttonWidth + gap) * 2 : buttonWidth;
            m_142416_(InnerVoiceButton.create(x + (buttonWidth + gap) * i, y, timeButtonWidth, 21,
                optionLabel("screen.inner_voice.time.", time), button -> {
                    if (!applySection()) return;
                    stage.time = time;
                    rebuild();
                }).selected(time.equals(stage.time)));
        }
    }

    /**
     * The section change is refused when applySection fails, so invalid input keeps the user on
     * the current section with its status shown.
     */
    private void switchSection(Section next) {
        if (!applySection()) return;
        stopSoundPreview();
        section = next;
        rebuild();
    }

    /**
     * Copies edit-box text into the draft for the active section and returns false on invalid NBT
     * or an unparsable number. Every action that rebuilds calls this first, because rebuilding
     * discards the boxes and anything typed but not yet copied would be lost.
     */
    private boolean applySection() {
        try {
            switch (section) {
                case TARGET -> {
                    if (targetBox != null) draft.target = targetBox.m_94155_().trim();
                    if (nbtBox != null) draft.rawNbt = nbtBox.m_94155_().trim();
                    // NBT validity is checked before the range is parsed. A bad NBT string
                    // therefore reports the NBT message even when the range is also invalid.
                    if (!RawNbtPredicate.isValid(draft.rawNbt)) {
                        status = Component.m_237115_("screen.inner_voice.nbt_invalid").getString();
                        return false;
                    }
                    // The activation range box is only ever first in this section, since
                    // initTarget always builds it last and stores it there.
                    if (first != null) draft.activationRange = parseDouble(first.m_94155_());
                }
                // The max value from first and the min value from second are handed to the draft
                // for the current stage index. They are only present when health stages apply.
                case STAGES -> {
                    if (first != null && second != null) {
                        draft.updateHealthStage(stageIndex, parseDouble(first.m_94155_()), parseDouble(second.m_94155_()));
                    }
                }
                default -> {
                }
            }
        } catch (NumberFormatException exception) {
            status = Component.m_237115_("screen.inner_voice.invalid_number").getString();
            return false;
        }
        // Forgets every section-specific widget, so a later call in another section cannot read
        // boxes from an old layout. Text lines and colour fields need no copying here, because
        // their responders already wrote into the draft.
        first = second = targetBox = nbtBox = null;
        colorRed = colorGreen = colorBlue = null;
        textBoxes.clear();
        status = "";
        return true;
    }

    /**
     * Saves the edit. In defaults mode the settings are written to disk at once. Otherwise one
     * rule per target is built and validated, then sent with a fresh request id, and the per-tick
     * method handles the reply.
     */
    private void save() {
        // A second click while a request is pending is ignored.
        if (pendingSaveRequestId >= 0L) return;
        if (!applySection()) return;
        // The saved theme is effectiveTheme, so a colour override made on the stage is what gets
        // written.
        if (defaultsMode) {
            try {
                // The two draft flags become the effect set, and the motion and parallax values
                // are carried over unchanged.
                VoiceTheme theme = effectiveTheme();
                EnumSet<TextEffect> effects = EnumSet.noneOf(TextEffect.class);
                if (draft.typewriter) effects.add(TextEffect.TYPEWRITER);
                if (draft.perGlyphMotion) effects.add(TextEffect.VERTICAL_SHAKE);
                new EditorSubtitleDefaults(theme, new PresentationPolicy(effects,
                    draft.motionStrength, draft.motionSpeed, draft.parallaxStrength)).save(defaultsPath);
                f_96541_.m_91152_(parent);
            } catch (IOException exception) {
                status = Component.m_237115_("screen.inner_voice.save_failed").getString() + ": "
                    + exception.getMessage();
            }
            return;
        }
        // With an empty batch, the single draft target is saved. Otherwise the batch is copied, so
        // picker callbacks during the request cannot alter the list being built.
        List<String> targets = batchTargets.isEmpty() ? List.of(draft.target) : List.copyOf(batchTargets);
        var batchRules = buildBatchRules(targets);
        // Stops at the first rule that has an issue and shows only its first issue; nothing is
        // sent unless every rule passes.
        for (InnerVoiceRule rule : batchRules) {
            var issues = rule.validationIssues();
            if (!issues.isEmpty()) {
                status = validationText(issues.get(0));
                return;
            }
        }
        // The nanoTime value serves only as a request id that feedback is matched against in the
        // per-tick method.
        pendingSaveRequestId = System.nanoTime();
        status = Component.m_237115_("screen.inner_voice.saving").getString();
        if (saveButton != null) saveButton.f_93623_ = false;
        InnerVoiceNetwork.sendSaveRules(pendingSaveRequestId, batchRules);
    }

    /**
     * Polls the shared save feedback each tick. Feedback whose id differs from the pending request
     * is ignored, which also covers the idle state of -1. The pending id is then cleared, so each
     * reply is handled once.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        InnerVoiceRuleManager.SaveFeedback feedback = InnerVoiceRuleManager.saveFeedback();
        if (feedback == null || feedback.requestId() != pendingSaveRequestId) return;
        pendingSaveRequestId = -1L;
        // Success stops any sound preview and returns to the parent screen. Every other status
        // stays on this screen with a message and re-enables save.
        if (feedback.status().equals("SUCCESS")) {
            stopSoundPreview();
            f_96541_.m_91152_(parent);
            return;
        }
        status = switch (feedback.status()) {
            // Partial success reports how many rules were stored, using the count from the
            // feedback.
            case "PARTIAL_SUCCESS" -> Component.m_237110_("screen.inner_voice.save_partial",
                feedback.savedCount()).getString();
            case "PERMISSION_DENIED" -> Component.m_237115_("screen.inner_voice.editor_permission_denied").getString();
            case "RELOAD_FAILED" -> Component.m_237115_("screen.inner_voice.save_reload_failed").getString();
            default -> Component.m_237115_("screen.inner_voice.save_failed").getString();
        };
        if (saveButton != null) saveButton.f_93623_ = true;
    }

    /**
     * The picker receives the stage's current music list. Its callback clears and refills that
     * same list, so the stage captured here gets the selection even after the user has moved
     * elsewhere.
     */
    private void openMusicPicker() {
        if (!applySection()) return;
        RuleDraft.StageDraft stage = currentStage();
        f_96541_.m_91152_(new MusicPickerScreen(this, stage.music, selected -> {
            stage.music.clear();
            stage.music.addAll(selected);
        }));
    }

    /**
     * Opens the entity picker for entity targets and the registry picker for other kinds. Both get
     * a copy of the batch and call applyTargets with the new selection.
     */
    private void openTargetPicker() {
        if (!applySection()) return;
        Consumer<List<String>> applyTargets = selected -> {
            batchTargets.clear();
            batchTargets.addAll(selected);
            // The first selected entry becomes the editable target, and an empty selection leaves
            // it blank. The preview cache is reset so the next frame builds the new entity.
            draft.target = selected.isEmpty() ? "" : selected.get(0);
            previewEntity = null;
            previewEntityId = "";
        };
        if (draft.targetKind == InnerVoiceRule.TargetKind.ENTITY) {
            f_96541_.m_91152_(new EntityPickerScreen(this, List.copyOf(batchTargets), applyTargets));
        } else {
            f_96541_.m_91152_(new RegistryTargetPickerScreen(this, draft.targetKind,
                List.copyOf(batchTargets), applyTargets));
        }
    }

    /**
     * Builds one rule per target from the shared draft. usedIds starts from all known rule ids
     * minus the draft's own, and each assigned id is added, so derived ids avoid both existing
     * rules and ids given earlier in this batch.
     */
    private List<InnerVoiceRule> buildBatchRules(List<String> targets) {
        ArrayList<InnerVoiceRule> rules = new ArrayList<>();
        HashSet<String> usedIds = new HashSet<>(InnerVoiceRuleManager.snapshot().keySet());
        usedIds.remove(draft.id);
        for (int index = 0; index < targets.size(); index++) {
            String target = targets.get(index);
            String id = existingIdsByTarget.get(target);
            if (id == null) {
                // The original target (else the first) keeps the draft id; further targets get a derived one.
                id = target.equals(originalTarget) || index == 0 && !targets.contains(originalTarget)
                    ? draft.id : uniqueBatchRuleId(target, usedIds);
            }
            // Ids reused from existingIdsByTarget are recorded too, so a derived id never collides
            // with them.
            usedIds.add(id);
            rules.add(draft.build(id, target));
        }
        return List.copyOf(rules);
    }

    /**
     * Derives an id as namespace:path_target. The target is lowercased, each run of disallowed
     * characters becomes one underscore, and a numeric suffix is appended until the id is unused.
     * For draft id inner_voice:boss and target minecraft:Wither, the result is
     * inner_voice:boss_minecraft_wither, and then _2, _3 on collisions.
     */
    private String uniqueBatchRuleId(String target, Set<String> usedIds) {
        int colon = draft.id.indexOf(':');
        // An id with no colon, or with a colon at index 0, gets the inner_voice namespace and
        // keeps its full text as the path.
        String namespace = colon > 0 ? draft.id.substring(0, colon) : "inner_voice";
        String path = colon > 0 ? draft.id.substring(colon + 1) : draft.id;
        String targetPath = target.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9_.-]+", "_");
        // Long targets keep their last 48 characters, so the most specific part of the id survives
        // the cut.
        if (targetPath.length() > 48) targetPath = targetPath.substring(targetPath.length() - 48);
        if (targetPath.isBlank()) targetPath = "target";
        String base = namespace + ":" + path + "_" + targetPath;
        String candidate = base;
        int serial = 2;
        while (usedIds.contains(candidate)) candidate = base + "_" + serial++;
        return candidate;
    }

    /**
     * Appends an empty line and scrolls so the new last line is visible. With 5 lines and 3
     * visible rows, textScroll becomes 2.
     */
    private void addTextLine() {
        RuleDraft.StageDraft stage = currentStage();
        stage.text.add("");
        var work = layout().work();
        textScroll = Math.max(0, stage.text.size() - visibleTextRows(work, textTop(work)));
        rebuild();
    }

    /**
     * Ignores an out-of-range index. The scroll is then kept at most one below the new line count;
     * initText clamps it further to a full page.
     */
    private void removeTextLine(int index) {
        RuleDraft.StageDraft stage = currentStage();
        if (index >= 0 && index < stage.text.size()) stage.text.remove(index);
        textScroll = Math.max(0, Math.min(textScroll, stage.text.size() - 1));
        rebuild();
    }

    /**
     * Replaces this rule's colours and effects with the saved global defaults, read from
     * editor_defaults.json in the profile root directory.
     */
    private void restoreSubtitleDefaults() {
        if (!applySection()) return;
        EditorSubtitleDefaults defaults = EditorSubtitleDefaults.load(
            VoiceProfileManager.rootDirectory(f_96541_).resolve("editor_defaults.json"));
        applySubtitleDefaults(defaults);
        status = Component.m_237115_("screen.inner_voice.restored_global_subtitles").getString();
        rebuild();
    }

    /**
     * Does the same as the restore action, but with the built-in defaults instead of the file.
     */
    private void resetSubtitleDefaults() {
        if (!applySection()) return;
        applySubtitleDefaults(EditorSubtitleDefaults.DEFAULT);
        status = Component.m_237115_("screen.inner_voice.reset_global_subtitles").getString();
        rebuild();
    }

    /**
     * Copies the theme colours and presentation settings into the draft. It clears the colour
     * override of every stage, so all stages fall back to the draft theme, and it closes the
     * colour picker.
     */
    private void applySubtitleDefaults(EditorSubtitleDefaults defaults) {
        VoiceTheme theme = defaults.theme();
        draft.mainRgb = theme.mainRgb();
        draft.accentRgb = theme.accentRgb();
        draft.glowRgb = theme.glowRgb();
        draft.shadowRgb = theme.shadowRgb();
        draft.typewriter = defaults.presentation().typewriter();
        draft.perGlyphMotion = defaults.presentation().perGlyphMotion();
        draft.motionStrength = defaults.presentation().motionStrength();
        draft.motionSpeed = defaults.presentation().motionSpeed();
        draft.parallaxStrength = defaults.presentation().parallaxStrength();
        draft.stages.forEach(stage -> stage.themeOverride = null);
        colorRole = null;
    }

    /**
     * Counts how many 24-pixel text rows fit between top and the 23-pixel command row at the
     * bottom, with at least one. For 120 pixels of space: (120 - 23) / 24 = 4.
     */
    private int visibleTextRows(InnerVoiceEditorLayout.Rect work, int top) {
        return Math.max(1, (work.bottom() - top - 23) / 24);
    }

    /**
     * Places the three RGB boxes under the picker in equal columns, each starting 13 pixels in to
     * leave room for the R, G and B letters drawn by renderInlineColorPicker. For a square width
     * of 155, the columns are 49 wide and the boxes start at offsets 13, 66 and 119, each 36 wide.
     */
    private void initInlineColorPicker(InnerVoiceEditorLayout.Rect work, int y) {
        ColorPickerLayout picker = colorPickerLayout(work, y);
        int color = selectedColor();
        int columnWidth = (picker.squareWidth - 8) / 3;
        colorRed = colorField(picker.squareX + 13, picker.rgbY, columnWidth - 13, color >> 16 & 255);
        colorGreen = colorField(picker.squareX + columnWidth + 17, picker.rgbY, columnWidth - 13, color >> 8 & 255);
        colorBlue = colorField(picker.squareX + (columnWidth + 4) * 2 + 13, picker.rgbY,
            picker.squareWidth - (columnWidth + 4) * 2 - 13, color & 255);
    }

    /**
     * Builds a box that accepts only digits, at most three of them, and retints the colour on
     * every change.
     */
    private EditBox colorField(int x, int y, int width, int value) {
        EditBox box = edit(x, y, width, Integer.toString(value));
        box.m_94199_(3);
        box.m_94153_(text -> text.isEmpty() || text.chars().allMatch(Character::isDigit));
        box.m_94151_(next -> updateColorFromFields());
        return box;
    }

    /**
     * Clicking the open role closes the picker. Another role opens it, seeded with that colour's
     * hue, saturation and brightness, so the marker starts at the current colour.
     */
    private void toggleColorEditor(ColorRole role) {
        if (!applySection()) return;
        if (colorRole == role) {
            colorRole = null;
        } else {
            colorRole = role;
            int color = selectedColor();
            float[] hsb = Color.RGBtoHSB(color >> 16 & 255, color >> 8 & 255, color & 255, null);
            colorHue = hsb[0];
            colorSaturation = hsb[1];
            colorBrightness = hsb[2];
        }
        rebuild();
    }

    /**
     * Reads the three boxes, clamps each to 0..255, applies the colour, and re-derives hue,
     * saturation and brightness. An empty box makes parseInt throw, and the colour is left
     * unchanged until it holds a number. Entries up to 999 are allowed by the filter and clamped
     * to 255.
     */
    private void updateColorFromFields() {
        if (syncingColorFields || colorRed == null || colorGreen == null || colorBlue == null) return;
        try {
            int red = Mth.m_14045_(Integer.parseInt(colorRed.m_94155_()), 0, 255);
            int green = Mth.m_14045_(Integer.parseInt(colorGreen.m_94155_()), 0, 255);
            int blue = Mth.m_14045_(Integer.parseInt(colorBlue.m_94155_()), 0, 255);
            int color = red << 16 | green << 8 | blue;
            setSelectedColor(color);
            float[] hsb = Color.RGBtoHSB(red, green, blue, null);
            colorHue = hsb[0];
            colorSaturation = hsb[1];
            colorBrightness = hsb[2];
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Does nothing with the picker closed. Otherwise it stores a stage-level theme override that
     * keeps the current main colour, replaces either the text or the background colour, and
     * derives the last value from the text colour with darken.
     */
    private void setSelectedColor(int rgb) {
        if (colorRole == null) return;
        VoiceTheme theme = effectiveTheme();
        int text = colorRole == ColorRole.MAIN ? rgb : theme.textRgb();
        int background = colorRole == ColorRole.BACKGROUND ? rgb : theme.backgroundTextRgb();
        currentStage().themeOverride = new VoiceTheme(theme.mainRgb(), text, background, darken(text));
    }

    /**
     * The main role and the closed state both read the text colour; only the background role reads
     * the background colour.
     */
    private int selectedColor() {
        VoiceTheme theme = effectiveTheme();
        return colorRole == ColorRole.BACKGROUND ? theme.backgroundTextRgb() : theme.textRgb();
    }

    /**
     * Returns the current stage's override when one exists, else the draft's theme. Preview,
     * swatches and the picker all show colours through this.
     */
    private VoiceTheme effectiveTheme() {
        return currentStage().themeOverride == null ? draft.theme() : currentStage().themeOverride;
    }

    /**
     * Writes the selected colour back into the RGB boxes after a picker drag, unless the picker
     * boxes do not exist.
     */
    private void syncColorFields() {
        if (colorRed == null || colorGreen == null || colorBlue == null) return;
        int color = selectedColor();
        // Suppresses the field responders while the values are written back.
        syncingColorFields = true;
        colorRed.m_94144_(Integer.toString(color >> 16 & 255));
        colorGreen.m_94144_(Integer.toString(color >> 8 & 255));
        colorBlue.m_94144_(Integer.toString(color & 255));
        syncingColorFields = false;
    }

    private List<RecentSoundMonitor.Entry> loadRecentSounds() {
        return RecentSoundMonitor.editorSnapshot();
    }

    /**
     * Adds or removes an exact-match rule for the sound. Either way the conflict mode becomes
     * REPLACE, even when the last suppressed sound is removed.
     */
    private void toggleSuppressedSound(SoundMatchRule sound) {
        draft.conflictMode = MusicConflictMode.REPLACE;
        if (!draft.suppress.remove(sound)) draft.suppress.add(sound);
    }

    /**
     * Plays the clicked sound once, after stopping any earlier preview. An unparsable id, or one
     * not found in the sound registry, plays nothing.
     */
    private void previewSound(RecentSoundMonitor.Entry entry) {
        stopSoundPreview();
        ResourceLocation id = ResourceLocation.m_135820_(entry.soundId());
        SoundEvent event = id == null ? null : BuiltInRegistries.f_256894_.m_6612_(id).orElse(null);
        if (event == null) return;
        soundPreview = SimpleSoundInstance.m_119755_(event, 1.0F, 1.0F);
        BossMusicManager.registerEditorSoundPreview(soundPreview);
        f_96541_.m_91106_().m_120367_(soundPreview);
    }

    /**
     * Unregisters and stops the preview only if one exists. Clearing the field afterwards makes
     * later calls no-ops.
     */
    private void stopSoundPreview() {
        if (soundPreview != null) {
            BossMusicManager.clearEditorSoundPreview(soundPreview);
            f_96541_.m_91106_().m_120399_(soundPreview);
        }
        soundPreview = null;
    }

    /**
     * Health-based kinds let the draft append a stage and report its index. Other kinds get a
     * default stage with a fresh id, appended at the end. The list then scrolls to show the new
     * stage.
     */
    private void addStage() {
        if (!applySection()) return;
        if (usesHealthStages()) {
            stageIndex = draft.appendHealthStage();
        } else {
            RuleDraft.StageDraft stage = new RuleDraft.StageDraft(VoiceStage.defaultStage());
            stage.id = draft.uniqueStageId();
            draft.stages.add(stage);
            stageIndex = draft.stages.size() - 1;
        }
        ensureStageVisible();
        rebuild();
    }

    /**
     * Refuses to remove the last stage. After removal, the selection moves to the new last stage
     * if it pointed past the end, and the scroll is pulled back within range.
     */
    private void removeStage() {
        if (draft.stages.size() <= 1 || !applySection()) return;
        if (usesHealthStages()) {
            draft.removeHealthStage(stageIndex);
        } else {
            draft.stages.remove(stageIndex);
        }
        stageIndex = Math.min(stageIndex, draft.stages.size() - 1);
        stageScroll = Math.min(stageScroll, maxStageScroll());
        rebuild();
    }

    /**
     * Clicks on the selected row, or on empty space below the last stage, are ignored, which
     * avoids needless rebuilds.
     */
    private void selectStage(int index) {
        if (index < 0 || index >= draft.stages.size() || index == stageIndex || !applySection()) return;
        stageIndex = index;
        rebuild();
    }

    /**
     * Clamps stageIndex on every call, so callers always get an existing stage. This relies on
     * draft.stages never being empty, which removeStage guards.
     */
    private RuleDraft.StageDraft currentStage() {
        stageIndex = Math.max(0, Math.min(stageIndex, draft.stages.size() - 1));
        return draft.stages.get(stageIndex);
    }

    /**
     * Draws in layers: background, the three panels and headings, the section's hand-drawn parts,
     * the preview, then the widgets. Swatches and the status text come last, so they sit on top of
     * the buttons.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        var layout = layout();
        drawPanel(graphics, layout.nav().x() - 6, layout.nav().y() - 14,
            layout.nav().right() + 6, layout.nav().bottom() + 4);
        drawPanel(graphics, layout.work().x() - 8, layout.work().y() - 14,
            layout.work().right() + 8, layout.work().bottom() + 4);
        drawPanel(graphics, layout.preview().x() - 8, layout.preview().y() - 14,
            layout.preview().right() + 8, layout.preview().bottom() + 4);
        graphics.m_280614_(f_96547_, Component.m_237115_(section.key), layout.work().x(),
            layout.work().y() - 8, 0xFFE8C875, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.inner_voice.live_preview"),
            layout.preview().x(), layout.preview().y() - 8, 0xFFE8C875, false);
        renderSection(graphics, layout.work(), mouseX, mouseY);
        renderPreview(graphics, layout.previewContent());
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The swatches are drawn after the widgets so the small colour squares appear over the
        // colour buttons.
        renderColorSwatches(graphics);
        // The status text is cut to roughly the width from the navigation to the preview, so a
        // long error does not run off the screen.
        if (!status.isBlank()) {
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(status,
                Math.max(1, layout.nav().width() + layout.preview().width() + 10)),
                layout.nav().x(), layout.footer().y() + 6, 0xFFFF7777, false);
        }
    }

    /**
     * Fills the rectangle and adds a one-pixel line along the top and bottom edges.
     */
    private void drawPanel(GuiGraphics graphics, int left, int top, int right, int bottom) {
        graphics.m_280509_(left, top, right, bottom, 0xB20B0E12);
        graphics.m_280509_(left, top, right, top + 1, 1442840575);
        graphics.m_280509_(left, bottom - 1, right, bottom, 1426063360);
    }

    /**
     * Draws the parts of each section that are not widgets. Label offsets here mirror the row
     * spacing used by the matching init method.
     */
    private void renderSection(GuiGraphics graphics, InnerVoiceEditorLayout.Rect work, int mouseX, int mouseY) {
        switch (section) {
            case TARGET -> {
                int x = work.x() + 10;
                // The ownership label sits at 53 pixels below the top, or at 80 when the NBT row
                // is present, matching the 27-pixel rows in initTarget.
                int ownershipLabelY = work.y() + (draft.targetKind == InnerVoiceRule.TargetKind.ENTITY ? 80 : 53);
                // The range label sits 6 pixels below the top of its box, which starts 39 pixels
                // lower when ownership buttons are shown. This gives 53 + 45 = 98 with ownership
                // and 53 + 6 = 59 without.
                int rangeLabelY = ownershipLabelY + (supportsOwnershipCondition() ? 45 : 6);
                graphics.m_280614_(f_96547_, Component.m_237115_(draft.targetKind
                    == InnerVoiceRule.TargetKind.ENTITY ? "screen.inner_voice.entity_id" : "screen.inner_voice.target_id"),
                    x, work.y() + 15, 0xFFC8CDD1, false);
                if (supportsOwnershipCondition()) {
                    graphics.m_280614_(f_96547_, Component.m_237115_("screen.inner_voice.ownership_condition"), x,
                        ownershipLabelY, 0xFFC8CDD1, false);
                }
                graphics.m_280614_(f_96547_, Component.m_237115_("screen.inner_voice.activation_range"), x,
                    rangeLabelY, 0xFFC8CDD1, false);
                // A batch count is shown only when more than one target will be saved.
                if (batchTargets.size() > 1) {
                    graphics.m_280614_(f_96547_, Component.m_237110_("screen.inner_voice.batch_targets",
                        batchTargets.size()), x, work.bottom() - 31, 0xFFE8C875, false);
                }
            }
            case STAGES -> renderStageList(graphics, work, mouseX, mouseY);
            case TEXT -> {
                // The text scrollbar and the colour picker share space, so only one is drawn,
                // chosen by whether the picker is open.
                if (colorRole == null) renderTextScrollbar(graphics, work);
                else renderInlineColorPicker(graphics, work);
            }
            case SOUND -> {
                graphics.m_280614_(f_96547_, Component.m_237115_("screen.inner_voice.recent_boss_sounds"),
                    work.x() + 10, work.y() + 15, 0xFFC8CDD1, false);
                renderRecentSounds(graphics, work, mouseX, mouseY);
                if (recentSoundRows.isEmpty()) {
                    graphics.m_280614_(f_96547_, Component.m_237115_("screen.inner_voice.wait_for_boss_music"),
                        work.x() + 10, work.y() + 62, 0xFF969EA6, false);
                }
            }
        }
    }

    /**
     * Draws the visible sound rows from soundScroll, each 20 pixels tall on a 24-pixel pitch. A
     * checkbox on the right is filled when an exact rule for that id is in draft.suppress, and a
     * scrollbar thumb appears when rows overflow.
     */
    private void renderRecentSounds(GuiGraphics graphics, InnerVoiceEditorLayout.Rect work, int mouseX, int mouseY) {
        int labelX = work.x() + 10;
        int labelRight = work.right() - 10;
        int rowY = work.y() + 58;
        for (int index = soundScroll; index < Math.min(recentSoundRows.size(), soundScroll + visibleSoundRows(work));
                index++) {
            var match = recentSoundRows.get(index);
            // Also stops before a row would cross the bottom of the work area, in addition to the
            // visible-row limit.
            if (rowY + 20 > work.bottom()) break;
            boolean hover = mouseX >= labelX && mouseX < labelRight && mouseY >= rowY && mouseY < rowY + 20;
            graphics.m_280509_(labelX, rowY, labelRight, rowY + 20, hover ? 0xAA343A40 : 0x8821262C);
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(match.soundId(), labelRight - labelX - 32),
                labelX + 7, rowY + 6, 0xFFF0ECF2, false);
            // Checkbox state is found by building an equal exact rule and looking it up in the
            // suppress set, so the lookup depends on SoundMatchRule equality.
            SoundMatchRule sound = exactSoundRule(match);
            int checkboxX = labelRight - 18;
            int checkboxY = rowY + 4;
            boolean selected = draft.suppress.contains(sound);
            graphics.m_280637_(checkboxX, checkboxY, 12, 12, selected ? 0xFFE8C875 : 0xFF9CA4AD);
            if (selected) graphics.m_280509_(checkboxX + 3, checkboxY + 3, checkboxX + 9, checkboxY + 9, 0xFFE8C875);
            rowY += 24;
        }
        if (maxSoundScroll(work) > 0) {
            int top = work.y() + 58, bottom = work.bottom();
            int height = bottom - top;
            int visibleRows = visibleSoundRows(work);
            // The thumb is proportional to the visible share of the list, but never shorter than
            // 14 pixels. Its position is proportional to soundScroll over the maximum scroll.
            int thumbHeight = Math.max(14, height * visibleRows / recentSoundRows.size());
            int thumbY = top + (height - thumbHeight) * soundScroll / maxSoundScroll(work);
            graphics.m_280509_(work.right() - 4, top, work.right() - 3, bottom, 0xFF474E55);
            graphics.m_280509_(work.right() - 6, thumbY, work.right() - 1, thumbY + thumbHeight, 0xFFDDB65E);
        }
    }

    /**
     * Rows start 58 pixels below the work top and are spaced 24 pixels apart, with at least one
     * row.
     */
    private int visibleSoundRows(InnerVoiceEditorLayout.Rect work) {
        return Math.max(1, (work.bottom() - (work.y() + 58)) / 24);
    }

    private int maxSoundScroll(InnerVoiceEditorLayout.Rect work) {
        return Math.max(0, recentSoundRows.size() - visibleSoundRows(work));
    }

    private SoundMatchRule exactSoundRule(RecentSoundMonitor.Entry entry) {
        return new SoundMatchRule(SoundMatchRule.MatchType.EXACT, entry.soundId());
    }

    /**
     * Shows the text and background colours as small squares on the two colour buttons. This
     * happens only in the Text section once those buttons exist.
     */
    private void renderColorSwatches(GuiGraphics graphics) {
        if (section != Section.TEXT || mainColorButton == null || backgroundColorButton == null) return;
        VoiceTheme theme = effectiveTheme();
        drawButtonSwatch(graphics, mainColorButton, theme.textRgb());
        drawButtonSwatch(graphics, backgroundColorButton, theme.backgroundTextRgb());
    }

    /**
     * The square is 10 by 10, inset 5 pixels, forced opaque, with a 12-pixel outline around it.
     */
    private void drawButtonSwatch(GuiGraphics graphics, InnerVoiceButton button, int color) {
        graphics.m_280509_(button.m_252754_() + 5, button.m_252907_() + 5, button.m_252754_() + 15,
            button.m_252907_() + 15, 0xff000000 | color);
        graphics.m_280637_(button.m_252754_() + 4, button.m_252907_() + 4, 12, 12, 0xFFE6E1E8);
    }

    /**
     * Draws the saturation-brightness square for the current hue, the hue strip, the two markers,
     * and the R, G and B letters. The position comes from the same colorPickerLayout call the
     * mouse handlers use.
     */
    private void renderInlineColorPicker(GuiGraphics graphics, InnerVoiceEditorLayout.Rect work) {
        ColorPickerLayout picker = colorPickerLayout(work, work.y() + 79);
        graphics.m_280509_(picker.squareX - 3, picker.squareY - 3, picker.hueX + picker.hueWidth + 3,
            picker.rgbY + 23, 0xD9171A20);
        // The square is painted in 3-pixel cells. Saturation rises from left to right and
        // brightness falls from top to bottom, which is the inverse of updateColorSquare.
        for (int px = 0; px < picker.squareWidth; px += 3) {
            float saturation = px / (float) Math.max(1, picker.squareWidth - 1);
            for (int py = 0; py < picker.squareHeight; py += 3) {
                float brightness = 1.0F - py / (float) Math.max(1, picker.squareHeight - 1);
                int color = 0xff000000 | Mth.m_14169_(colorHue, saturation, brightness);
                graphics.m_280509_(picker.squareX + px, picker.squareY + py,
                    Math.min(picker.squareX + picker.squareWidth, picker.squareX + px + 3),
                    Math.min(picker.squareY + picker.squareHeight, picker.squareY + py + 3), color);
            }
        }
        // The hue strip is painted in 2-pixel bands, with hue running from 0 at the top towards 1
        // at the bottom.
        for (int py = 0; py < picker.squareHeight; py += 2) {
            int color = 0xff000000 | Mth.m_14169_(py / (float) picker.squareHeight, 1.0F, 1.0F);
            graphics.m_280509_(picker.hueX, picker.squareY + py, picker.hueX + picker.hueWidth,
                Math.min(picker.squareY + picker.squareHeight, picker.squareY + py + 2), color);
        }
        // The marker is placed from the stored saturation and brightness, not from the RGB value,
        // so it does not drift through rounding.
        int markerX = picker.squareX + Math.round(colorSaturation * picker.squareWidth);
        int markerY = picker.squareY + Math.round((1.0F - colorBrightness) * picker.squareHeight);
        graphics.m_280637_(markerX - 3, markerY - 3, 7, 7, -1);
        int hueY = picker.squareY + Math.round(colorHue * picker.squareHeight);
        graphics.m_280509_(picker.hueX - 2, hueY - 1, picker.hueX + picker.hueWidth + 2, hueY + 2, -1);
        // Letter positions follow the same column split as initInlineColorPicker, each 2 pixels
        // into its column.
        int labelWidth = (picker.squareWidth - 8) / 3;
        graphics.m_280056_(f_96547_, "R", picker.squareX + 2, picker.rgbY + 6, 0xFFFF7777, false);
        graphics.m_280056_(f_96547_, "G", picker.squareX + labelWidth + 6, picker.rgbY + 6, 0xFF77FF99, false);
        graphics.m_280056_(f_96547_, "B", picker.squareX + (labelWidth + 4) * 2 + 2, picker.rgbY + 6, 0xFF77AAFF, false);
    }

    /**
     * Draws the visible stage rows, with the selected row highlighted and marked with a bar. It
     * also draws the scrollbar, the health band with its labels for health-based kinds, and as
     * many of the stage's music ids as fit below the buttons.
     */
    private void renderStageList(GuiGraphics graphics, InnerVoiceEditorLayout.Rect work, int mouseX, int mouseY) {
        int listX = work.x() + 8, listW = Math.min(112, Math.max(82, work.width() / 4));
        int listY = work.y() + 27, bottom = work.bottom() - 28;
        // Rows are drawn between this call and the matching one after the loop, which keeps long
        // ids and partial rows inside the list box.
        graphics.m_280588_(listX, listY, listX + listW, bottom);
        // Row hover and highlight stop 8 pixels short of the list's right edge, leaving room for
        // the scrollbar.
        for (int row = 0; row < visibleStageRows(); row++) {
            int index = stageScroll + row;
            if (index >= draft.stages.size()) break;
            int y = listY + row * STAGE_ROW_HEIGHT;
            boolean hover = mouseX >= listX && mouseX < listX + listW - 8 && mouseY >= y && mouseY < y + 21;
            int fill = index == stageIndex ? 0xDD493F31 : hover ? 0xBB343A40 : 0x9921262C;
            graphics.m_280509_(listX, y, listX + listW - 8, y + 21, fill);
            if (index == stageIndex) graphics.m_280509_(listX, y, listX + 3, y + 21, 0xFFE0B45B);
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(draft.stages.get(index).id,
                    listW - 17), listX + 7, y + 7, index == stageIndex ? 0xFFFFDF95 : 0xFFE3E6E8, false);
        }
        graphics.m_280618_();
        renderStageScrollbar(graphics, listX + listW - 5, listY, bottom);
        // The band covers at most 72 pixels, or less if the list is shorter.
        if (usesHealthStages()) renderHealthStageBand(graphics, listX + listW + 1, listY, Math.min(bottom, listY + 72));
        RuleDraft.StageDraft stage = currentStage();
        int x = listX + listW + 10;
        if (usesHealthStages()) {
            graphics.m_280614_(f_96547_, Component.m_237115_("screen.inner_voice.health_max"), x, work.y() + 17,
                0xFF9CA4AB, false);
            graphics.m_280614_(f_96547_, Component.m_237115_("screen.inner_voice.health_min"),
                x + Math.max(1, (work.right() - x - 8) / 2) + 4, work.y() + 17, 0xFF9CA4AB, false);
        }
        // The music list starts below the music button, lower by 27 pixels when the health row is
        // present.
        int musicY = work.y() + (usesHealthStages() ? 104 : 77);
        // Lists as many 11-pixel lines as fit, with zero when none fit.
        int lines = Math.max(0, (work.bottom() - musicY - 5) / 11);
        for (int i = 0; i < Math.min(lines, stage.music.size()); i++) {
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(stage.music.get(i), work.right() - x - 12),
                x + 3, musicY + i * 11, 0xFFABB2B8, false);
        }
    }

    /**
     * Draws a vertical bar where 100 % health is at the top and 0 % at the bottom, filling each
     * stage's range with its text colour. For a 72-pixel bar and a stage from 75 to 50, the fill
     * runs from top + 18 to top + 36.
     */
    private void renderHealthStageBand(GuiGraphics graphics, int x, int top, int bottom) {
        int height = Math.max(1, bottom - top);
        graphics.m_280509_(x - 1, top - 1, x + 6, bottom + 1, 0xFF596169);
        graphics.m_280509_(x, top, x + 5, bottom, 0xFF161B20);
        for (int index = 0; index < draft.stages.size(); index++) {
            RuleDraft.StageDraft stage = draft.stages.get(index);
            // Swapped bounds are treated the same as ordered ones, and values outside 0..100 are
            // clamped.
            double high = Mth.m_14008_(Math.max(stage.healthMin, stage.healthMax), 0.0D, 100.0D);
            double low = Mth.m_14008_(Math.min(stage.healthMin, stage.healthMax), 0.0D, 100.0D);
            int y1 = top + (int) Math.round((100.0D - high) / 100.0D * height);
            int y2 = top + (int) Math.round((100.0D - low) / 100.0D * height);
            // Stages whose range rounds to zero height are skipped.
            if (y2 <= y1) continue;
            VoiceTheme theme = stage.themeOverride == null ? draft.theme() : stage.themeOverride;
            graphics.m_280509_(x, y1, x + 5, y2, 0xff000000 | theme.textRgb());
            // The selected stage gets a one-pixel white line at each end of its range.
            if (index == stageIndex) {
                graphics.m_280509_(x - 1, y1, x + 6, Math.min(y1 + 1, y2), -1);
                graphics.m_280509_(x - 1, Math.max(y1, y2 - 1), x + 6, y2, -1);
            }
        }
    }

    /**
     * Draws the target name, then either the entity preview on the Target section for entity
     * rules, or the first subtitle line with the stage's theme and effects.
     */
    private void renderPreview(GuiGraphics graphics, InnerVoiceEditorLayout.Rect preview) {
        graphics.m_280509_(preview.x(), preview.y() + 16, preview.right(), preview.bottom() - 4, 1426063360);
        if (!defaultsMode) {
            Component name = TargetDisplayNames.display(f_96541_, draft.targetKind, draft.target);
            graphics.m_280137_(f_96547_, f_96547_.m_92834_(name.getString(), preview.width() - 12),
                    preview.x() + preview.width() / 2, preview.y() + 8, 0xFFE8C875);
        }
        // The entity preview replaces the text preview only while editing an entity target.
        if (section == Section.TARGET && draft.targetKind == InnerVoiceRule.TargetKind.ENTITY) {
            renderEntityPreview(graphics, preview);
            return;
        }
        String fullText;
        // The first visible text box wins, so edits show before they are committed. Otherwise the
        // stage's first line, or a placeholder when the stage has no lines.
        if (section == Section.TEXT && !textBoxes.isEmpty() && !textBoxes.get(0).m_94155_().isBlank()) {
            fullText = textBoxes.get(0).m_94155_().trim();
        } else {
            fullText = currentStage().text.isEmpty()
                ? Component.m_237115_("screen.inner_voice.preview_text").getString()
                : currentStage().text.get(0);
        }
        String visibleText = fullText;
        long now = System.currentTimeMillis();
        // The typewriter reveal is previewed only without per-glyph motion, so the two effects are
        // not previewed together.
        if (draft.typewriter && !draft.perGlyphMotion && !fullText.isEmpty()) {
            // Reveals one character every 70 ms, then holds the full text for 18 more steps before
            // restarting. A 10-character line cycles every 28 steps, about 1.96 s, and is complete
            // for steps 10..27.
            int count = (int) ((now / 70L) % (fullText.length() + 18));
            visibleText = fullText.substring(0, Math.min(fullText.length(), count));
        }
        int textWidth = preview.width() - 24;
        String clipped = f_96547_.m_92834_(visibleText, textWidth);
        // The translation applies only to this preview call and is removed after it.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(preview.x() + 10, preview.y() + 43, 0.0F);
        VoiceTheme previewTheme = currentStage().themeOverride == null ? draft.theme() : currentStage().themeOverride;
        BossInnerVoiceOverlay.renderEditorPreview(graphics, f_96547_, clipped, previewTheme.textRgb(), previewTheme, draft.perGlyphMotion,
            draft.motionStrength, draft.motionSpeed, now);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Renders the cached or newly created entity, scaled to fit the preview, or a hint when no
     * entity is available.
     */
    private void renderEntityPreview(GuiGraphics graphics, InnerVoiceEditorLayout.Rect preview) {
        LivingEntity entity = previewEntity();
        if (entity == null) {
            graphics.m_280653_(f_96547_,
                Component.m_237115_(draft.target.isBlank()
                    ? "screen.inner_voice.choose_entity_or_nbt" : "screen.inner_voice.preview_unavailable"),
                preview.x() + preview.width() / 2, preview.y() + preview.height() / 2, 0xFF9CA4AB);
            return;
        }
        // The scale is the smaller of the fits by height and by width, at least 8, and sizes under
        // 0.35 count as 0.35. For an available height of 136 and an entity 2.0 tall: 136 * 0.68 /
        // 2 = 46.2, so about 46 when that is the smaller fit.
        int availableHeight = Math.max(40, preview.height() - 64);
        double scaleByHeight = availableHeight * 0.68D / Math.max(0.35D, entity.m_20206_());
        double scaleByWidth = preview.width() * 0.46D / Math.max(0.35D, entity.m_20205_());
        int scale = Math.max(8, (int) Math.floor(Math.min(scaleByHeight, scaleByWidth)));
        int centerX = preview.x() + preview.width() / 2, bottomY = preview.bottom() - 28;
        // A render failure drops the cached entity, so the next frame builds it again instead of
        // reusing it.
        try {
            InventoryScreen.renderEntityInInventoryFollowsAngle(graphics, centerX, bottomY, scale,
                0.28F, -0.06F, entity);
        } catch (RuntimeException | LinkageError ignored) {
            previewEntity = null;
        }
    }

    /**
     * Returns the cached entity while the target and level match. Otherwise it creates one from
     * the entity registry, applies the draft NBT and caches it. It returns null without a client
     * level, for a blank or unparsable target, or for a type that is not a LivingEntity.
     */
    private LivingEntity previewEntity() {
        if (f_96541_.f_91073_ == null || draft.target.isBlank()) return null;
        if (draft.target.equals(previewEntityId) && previewEntity != null
                && previewEntity.m_9236_() == f_96541_.f_91073_) {
            return previewEntity;
        }
        ResourceLocation id = ResourceLocation.m_135820_(draft.target);
        if (id == null) return null;
        try {
            Entity created = BuiltInRegistries.f_256780_.m_6612_(id).map(type -> type.m_20615_(f_96541_.f_91073_)).orElse(null);
            if (!(created instanceof LivingEntity living)) return null;
            if (living instanceof Mob mob) mob.m_21557_(true);
            applyPreviewNbt(living);
            previewEntityId = draft.target;
            // Caches both the id and the entity, so the check at the top reuses it on later
            // frames.
            return previewEntity = living;
        } catch (RuntimeException | LinkageError ignored) {
            previewEntityId = draft.target;
            previewEntity = null;
            return null;
        }
    }

    /**
     * Changes the preview entity to reflect the draft NBT. It writes the entity's data into a tag,
     * merges the raw NBT compound, sets each equality condition at its path, and loads the tag
     * back only if something changed.
     */
    private void applyPreviewNbt(LivingEntity entity) {
        if (draft.nbtConditions.isEmpty() && draft.rawNbt.isBlank()) return;
        CompoundTag tag = new CompoundTag();
        entity.m_20240_(tag);
        boolean changed = false;
        // An unparsable raw NBT string gives no compound, and it is skipped rather than aborting.
        CompoundTag rawNbt = RawNbtPredicate.parse(draft.rawNbt);
        if (rawNbt != null) {
            tag.m_128391_(rawNbt);
            changed = true;
        }
        // Only equality conditions with a path can be shown. Each one that fails to parse or apply
        // is skipped on its own.
        for (NbtCondition condition : draft.nbtConditions) {
            if (condition.operator() != NbtCondition.Operator.EQUALS || condition.path().isBlank()) continue;
            try {
                Tag value = new TagParser(new StringReader(condition.value())).m_129371_();
                NbtPathArgument.m_99487_().parse(new StringReader(condition.path())).m_169535_(tag, value.m_6426_());
                changed = true;
            } catch (Exception ignored) {
            }
        }
        if (changed) entity.m_20258_(tag);
    }

    /**
     * Handles clicks that target hand-drawn parts: sound rows, the colour square and hue strip,
     * the text scrollbar, and the stage list with its scrollbar. Anything else goes to the
     * widgets.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (section == Section.SOUND && button == 0) {
            var work = layout().work();
            int left = work.x() + 10, right = work.right() - 10, top = work.y() + 58;
            if (mouseX >= left && mouseX < right && mouseY >= top && mouseY < work.bottom()) {
                // Maps the click to a 24-pixel row. A click at top + 50 is row 2, valid up to top
                // + 68; a click at top + 45 falls in the gap after row 1 and is passed on.
                int localRow = (int) ((mouseY - top) / 24.0D);
                int index = soundScroll + localRow;
                int y = top + localRow * 24;
                if (index >= 0 && index < recentSoundRows.size() && mouseY < y + 20) {
                    var match = recentSoundRows.get(index);
                    // The rightmost 26 pixels, around the checkbox, toggle suppression. The rest
                    // of the row plays a preview.
                    if (mouseX >= right - 26) toggleSuppressedSound(exactSoundRule(match)); else previewSound(match);
                    return true;
                }
            }
        }
        // The square is tested before the hue strip. Starting a drag also applies the clicked
        // colour at once.
        if (section == Section.TEXT && colorRole != null && button == 0) {
            var work = layout().work();
            ColorPickerLayout picker = colorPickerLayout(work, work.y() + 79);
            if (inside(mouseX, mouseY, picker.squareX, picker.squareY, picker.squareWidth, picker.squareHeight)) {
                draggingColorSquare = true; updateColorSquare(mouseX, mouseY, picker); return true;
            }
            if (inside(mouseX, mouseY, picker.hueX, picker.squareY, picker.hueWidth, picker.squareHeight)) {
                draggingColorHue = true; updateColorHue(mouseY, picker); return true;
            }
        }
        // The scrollbar hit zone is the rightmost 10 pixels between the text top and the command
        // row, and is active only when lines overflow.
        if (section == Section.TEXT && button == 0) {
            var work = layout().work();
            int top = textTop(work);
            int bottom = work.bottom() - 23;
            if (mouseX >= work.right() - 10 && mouseX <= work.right() && mouseY >= top && mouseY <= bottom
                    && maxTextScroll(work) > 0) {
                draggingTextScrollbar = true;
                dragTextScrollbar(mouseY, work);
                return true;
            }
        }
        // The scrollbar strip is tested before the rows, so clicks in the overlap near the list
        // edge scroll rather than select.
        if (section == Section.STAGES && button == 0) {
            var work = layout().work();
            int listW = Math.min(112, Math.max(82, work.width() / 4));
            int listX = work.x() + 8, top = work.y() + 27, bottom = work.bottom() - 28;
            if (mouseX >= listX + listW - 10 && mouseX <= listX + listW + 1 && mouseY >= top && mouseY < bottom) {
                draggingStageScrollbar = true; dragStageScrollbar(mouseY, top, bottom); return true;
            }
            if (mouseX >= listX && mouseX < listX + listW - 10 && mouseY >= top && mouseY < bottom) {
                // Stage rows are picked by dividing the offset by the row height; selectStage
                // ignores rows past the last stage.
                selectStage(stageScroll + (int) ((mouseY - top) / STAGE_ROW_HEIGHT)); return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * While a drag flag set by the click handler is on, drag events update that control. The
     * picker's y must match the one used at click time.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingColorSquare) {
            var work = layout().work();
            updateColorSquare(mouseX, mouseY, colorPickerLayout(work, work.y() + 79));
            return true;
        }
        if (button == 0 && draggingColorHue) {
            var work = layout().work();
            updateColorHue(mouseY, colorPickerLayout(work, work.y() + 79));
            return true;
        }
        if (button == 0 && draggingTextScrollbar) {
            dragTextScrollbar(mouseY, layout().work());
            return true;
        }
        if (button == 0 && draggingStageScrollbar) {
            var work = layout().work();
            dragStageScrollbar(mouseY, work.y() + 27, work.bottom() - 28);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Any button release ends all drags, whichever button started them.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        draggingColorSquare = false;
        draggingColorHue = false;
        draggingStageScrollbar = false;
        draggingTextScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Wheel steps move one row. The stage list and sound list only change their offsets, because
     * they are redrawn each frame. Text rebuilds only when the offset actually changes, because
     * its rows are widgets.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (section == Section.STAGES && layout().work().contains(mouseX, mouseY)) {
            stageScroll = Math.max(0, Math.min(maxStageScroll(), stageScroll + (delta > 0.0 ? -1 : 1)));
            return true;
        }
        if (section == Section.TEXT && layout().work().contains(mouseX, mouseY)) {
            // With the colour picker open, the wheel is consumed without scrolling the hidden text
            // rows.
            if (colorRole != null) return true;
            var work = layout().work();
            int maxScroll = Math.max(0, currentStage().text.size() - visibleTextRows(work, textTop(work)));
            int next = Math.max(0, Math.min(maxScroll, textScroll + (delta > 0.0 ? -1 : 1)));
            if (next != textScroll) {
                textScroll = next;
                rebuild();
            }
            return true;
        }
        if (section == Section.SOUND && layout().work().contains(mouseX, mouseY)) {
            var work = layout().work();
            soundScroll = Math.max(0, Math.min(maxSoundScroll(work), soundScroll + (delta > 0.0 ? -1 : 1)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Draws the track always, and a thumb only when the stage list overflows.
     */
    private void renderStageScrollbar(GuiGraphics graphics, int x, int top, int bottom) {
        graphics.m_280509_(x, top, x + 1, bottom, 0xFF474E55);
        if (maxStageScroll() == 0) return;
        int height = bottom - top;
        int rows = visibleStageRows();
        // The thumb is proportional to the visible share, and never shorter than 14 pixels.
        int thumbHeight = Math.max(14, height * rows / Math.max(rows, draft.stages.size()));
        int y = top + (height - thumbHeight) * stageScroll / maxStageScroll();
        graphics.m_280509_(x - 2, y, x + 3, y + thumbHeight, 0xFFDDB65E);
    }

    /**
     * Returns how far the text lines can scroll, or zero when they all fit.
     */
    private int maxTextScroll(InnerVoiceEditorLayout.Rect work) {
        return Math.max(0, currentStage().text.size() - visibleTextRows(work, textTop(work)));
    }

    /**
     * Draws the scrollbar only when lines overflow, with the same sizing rules as the stage
     * scrollbar.
     */
    private void renderTextScrollbar(GuiGraphics graphics, InnerVoiceEditorLayout.Rect work) {
        int maxScroll = maxTextScroll(work);
        if (maxScroll <= 0) return;
        int top = textTop(work);
        int bottom = work.bottom() - 23;
        int trackHeight = Math.max(1, bottom - top);
        int visibleRows = visibleTextRows(work, top);
        int thumbHeight = Math.max(14, trackHeight * visibleRows / Math.max(visibleRows, currentStage().text.size()));
        int thumbY = top + (trackHeight - thumbHeight) * textScroll / maxScroll;
        graphics.m_280509_(work.right() - 6, top, work.right() - 5, bottom, 0xFF474E55);
        graphics.m_280509_(work.right() - 8, thumbY, work.right() - 3, thumbY + thumbHeight, 0xFFDDB65E);
    }

    /**
     * Maps the mouse position on the track to a scroll offset and rebuilds so the visible text
     * boxes change.
     */
    private void dragTextScrollbar(double mouseY, InnerVoiceEditorLayout.Rect work) {
        int maxScroll = maxTextScroll(work);
        int top = textTop(work);
        int bottom = work.bottom() - 23;
        // For a 200-pixel track, a maximum scroll of 4 and the mouse 75 pixels down: 75 / 200 * 4
        // = 1.5, which rounds to 2.
        textScroll = maxScroll == 0 ? 0 : Math.max(0, Math.min(maxScroll,
            (int) Math.round((mouseY - top) / Math.max(1.0D, bottom - top) * maxScroll)));
        rebuild();
    }

    /**
     * Matches where initText places the first text row, so hit tests and row counts line up with
     * the boxes.
     */
    private int textTop(InnerVoiceEditorLayout.Rect work) {
        return work.y() + 78 + (draft.perGlyphMotion ? 26 : 0);
    }

    /**
     * Uses the same proportional mapping as the text drag, but without a rebuild, since stage rows
     * are drawn each frame.
     */
    private void dragStageScrollbar(double mouseY, int top, int bottom) {
        int maxScroll = maxStageScroll();
        stageScroll = maxScroll == 0 ? 0 : Math.max(0, Math.min(maxScroll,
            (int) Math.round((mouseY - top) / Math.max(1.0D, bottom - top) * maxScroll)));
    }

    /**
     * Derived from the current layout with the same bounds as the stage list.
     */
    private int visibleStageRows() {
        var work = layout().work();
        return Math.max(1, (work.bottom() - 28 - (work.y() + 27)) / STAGE_ROW_HEIGHT);
    }

    private int maxStageScroll() {
        return Math.max(0, draft.stages.size() - visibleStageRows());
    }

    /**
     * Does what visibleStageRows does, but with bounds given by the caller. initStages uses it
     * with the list bounds it has just computed.
     */
    private int clampStageScroll(int value, int listY, int listBottom) {
        int visibleRows = Math.max(1, (listBottom - listY) / STAGE_ROW_HEIGHT);
        return Math.max(0, Math.min(Math.max(0, draft.stages.size() - visibleRows), value));
    }

    /**
     * Scrolls up to the selected stage if it is above the view, or just enough to make it the last
     * visible row if it is below.
     */
    private void ensureStageVisible() {
        if (stageIndex < stageScroll) stageScroll = stageIndex;
        if (stageIndex >= stageScroll + visibleStageRows()) stageScroll = stageIndex - visibleStageRows() + 1;
    }

    /**
     * Every edit box made here is at least 34 pixels wide, 20 tall and limited to 256 characters.
     * Callers change the limit or filter afterwards.
     */
    private EditBox edit(int x, int y, int width, String value) {
        EditBox box = m_142416_(new EditBox(f_96547_, x, y, Math.max(34, width), 20, Component.m_237119_()));
        box.m_94199_(256);
        box.m_94144_(value);
        return box;
    }

    /**
     * Turns the mouse position into saturation from left to right and brightness from bottom to
     * top, both clamped to 0..1, so dragging outside the square pins to its edge.
     */
    private void updateColorSquare(double mouseX, double mouseY, ColorPickerLayout picker) {
        colorSaturation = Mth.m_14036_((float) ((mouseX - picker.squareX) / picker.squareWidth), 0.0F, 1.0F);
        colorBrightness = 1.0F - Mth.m_14036_((float) ((mouseY - picker.squareY) / picker.squareHeight), 0.0F, 1.0F);
        applyPickerColor();
    }

    /**
     * Sets the hue from the vertical position, clamped to 0..1, leaving saturation and brightness
     * untouched.
     */
    private void updateColorHue(double mouseY, ColorPickerLayout picker) {
        colorHue = Mth.m_14036_((float) ((mouseY - picker.squareY) / picker.squareHeight), 0.0F, 1.0F);
        applyPickerColor();
    }

    /**
     * Applies the colour built from the stored hue, saturation and brightness, then updates the
     * RGB boxes. The mask drops any alpha bits, so only RGB reaches the theme.
     */
    private void applyPickerColor() {
        setSelectedColor(Mth.m_14169_(colorHue, colorSaturation, colorBrightness) & 0xffffff);
        syncColorFields();
    }

    /**
     * Places the square at the left with the hue strip 7 pixels to its right and the RGB row 6
     * pixels below. For a work area 200 wide, the square is 200 - 26 - 12 - 7 = 155 wide; its
     * height is the space left minus 31, clamped to 60..124.
     */
    private ColorPickerLayout colorPickerLayout(InnerVoiceEditorLayout.Rect work, int y) {
        int x = work.x() + 13;
        int hueWidth = 12;
        int gap = 7;
        int squareWidth = Math.max(90, work.width() - 26 - hueWidth - gap);
        int squareHeight = Math.max(60, Math.min(124, work.bottom() - y - 31));
        return new ColorPickerLayout(x, y, squareWidth, squareHeight, x + squareWidth + gap, hueWidth, y + squareHeight + 6);
    }

    /**
     * Edges count as inside on all four sides.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * Keeps 28 % of each channel. For 0xFF8040 the result is 0x472412.
     */
    private static int darken(int rgb) {
        return mix(rgb, 0, 0.72F);
    }

    /**
     * Blends each channel with round(first * (1 - amount) + second * amount) and ignores alpha.
     */
    private static int mix(int first, int second, float amount) {
        int r = Math.round((first >> 16 & 255) * (1.0F - amount) + (second >> 16 & 255) * amount);
        int g = Math.round((first >> 8 & 255) * (1.0F - amount) + (second >> 8 & 255) * amount);
        int b = Math.round((first & 255) * (1.0F - amount) + (second & 255) * amount);
        return r << 16 | g << 8 | b;
    }

    /**
     * Removes every widget and lays the screen out again from the current fields and draft.
     */
    private void rebuild() {
        m_169413_();
        m_7856_();
    }

    /**
     * Double.parseDouble accepts NaN and Infinity. Rejecting them here makes applySection report
     * an invalid number instead of storing them.
     */
    private static double parseDouble(String value) {
        double parsed = Double.parseDouble(value.trim());
        if (!Double.isFinite(parsed)) throw new NumberFormatException("non-finite number");
        return parsed;
    }

    /**
     * Whole numbers show without decimals and others with three. 64.0 becomes 64 and 12.5 becomes
     * 12.500, without the locale changing the decimal mark.
     */
    private static String format(double value) {
        return value == Math.rint(value)
            ? Long.toString(Math.round(value))
            : String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Lowercases the value and appends it to the prefix, so time.day becomes the key for the day
     * button.
     */
    private static Component optionLabel(String keyPrefix, String value) {
        return Component.m_237115_(keyPrefix + value.toLowerCase(Locale.ROOT));
    }

    /**
     * Wraps the defaults in a custom rule with a fixed id and target and one default stage, so the
     * shared editor code can run on them.
     */
    private static InnerVoiceRule defaultsRule(EditorSubtitleDefaults defaults) {
        return new InnerVoiceRule(InnerVoiceRule.CURRENT_SCHEMA_VERSION, "inner_voice:subtitle_defaults",
            InnerVoiceRule.TargetKind.CUSTOM, "inner_voice:subtitle_defaults", true, 0,
            64.0D, 32.0D, 1.0D, List.of(VoiceStage.defaultStage()), defaults.theme(),
            defaults.presentation(), MusicPolicy.DEFAULT, Map.of());
    }

    /**
     * Lists the target kinds whose stages are edited with health bounds, which changes both the
     * layout and how stages are added and removed.
     */
    private boolean usesHealthStages() {
        return draft.targetKind == InnerVoiceRule.TargetKind.ENTITY
            || draft.targetKind == InnerVoiceRule.TargetKind.ENTITY_TAG
            || draft.targetKind == InnerVoiceRule.TargetKind.CUSTOM;
    }

    /**
     * Uses the issue's detail as an argument to the translated text when one is present.
     */
    private static String validationText(InnerVoiceRule.ValidationIssue issue) {
        return issue.detail().isBlank()
            ? Component.m_237115_(issue.translationKey()).getString()
            : Component.m_237110_(issue.translationKey(), issue.detail()).getString();
    }

    /**
     * Closing without saving also stops any sound preview before the parent screen is shown.
     */
    @Override
    public void m_7379_() {
        stopSoundPreview();
        f_96541_.m_91152_(parent);
    }

    /**
     * Enum order sets the order of the navigation buttons, and each key labels both the button and
     * the section heading.
     */
    private enum Section {
        TARGET("screen.inner_voice.section.target"),
        STAGES("screen.inner_voice.section.stages"),
        TEXT("screen.inner_voice.section.text_effects"),
        SOUND("screen.inner_voice.section.sound_control");

        private final String key;

        Section(String key) {
            this.key = key;
        }
    }

    /**
     * Selects which theme colour the inline picker writes.
     */
    private enum ColorRole { MAIN, BACKGROUND }

    /**
     * Holds the pixel geometry shared by picker rendering, RGB box placement and mouse mapping, so
     * all three stay aligned.
     */
    private record ColorPickerLayout(int squareX, int squareY, int squareWidth, int squareHeight,
                                     int hueX, int hueWidth, int rgbY) {
    }

    /**
     * Maps a 0..1 slider position onto min..max, labels it as a percentage and sends each value to
     * the consumer.
     */
    private final class GainSlider extends AbstractSliderButton {
        private final String key;
        private final double min, max;
        private final DoubleConsumer consumer;

        private GainSlider(int x, int y, int width, String key, double min, double max, double value,
                DoubleConsumer consumer) {
            // The start position is (value - min) / (max - min), clamped to 0..1. A value of 1.0
            // on 0..2 starts at 0.5.
            super(x, y, width, 20, Component.m_237119_(), Mth.m_14008_((value - min) / (max - min), 0.0D, 1.0D));
            this.key = key;
            this.min = min;
            this.max = max;
            this.consumer = consumer;
            m_5695_();
        }

        /**
         * Labels the slider with the mapped value times 100, rounded. A position of 0.5 on 0..2
         * reads 100.
         */
        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237110_(key, Math.round(actualValue() * 100.0D)));
        }

        /**
         * Passes the mapped value to the consumer, which writes it into the draft.
         */
        @Override
        protected void m_5697_() {
            consumer.accept(actualValue());
        }

        /**
         * The inverse of the constructor mapping, so the starting value reads back unchanged apart
         * from clamping.
         */
        private double actualValue() {
            return min + f_93577_ * (max - min);
        }
    }

    /**
     * Used for shake strength and speed, and built exactly like the gain slider.
     */
    private final class MotionSlider extends AbstractSliderButton {
        private final String key;
        private final double min, max;
        private final DoubleConsumer consumer;

        private MotionSlider(int x, int y, int width, String key, double min, double max, double value,
                DoubleConsumer consumer) {
            // On the speed range 0.25..4, a starting value of 1.0 gives position 0.75 / 3.75 =
            // 0.2.
            super(x, y, width, 20, Component.m_237119_(), Mth.m_14008_((value - min) / (max - min), 0.0D, 1.0D));
            this.key = key;
            this.min = min;
            this.max = max;
            this.consumer = consumer;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237110_(key, Math.round(actualValue() * 100.0D)));
        }

        @Override
        protected void m_5697_() {
            consumer.accept(actualValue());
        }

        /**
         * A position of 0.2 on 0.25..4 maps back to 0.25 + 0.2 * 3.75 = 1.0.
         */
        private double actualValue() {
            return min + f_93577_ * (max - min);
        }
    }
}
