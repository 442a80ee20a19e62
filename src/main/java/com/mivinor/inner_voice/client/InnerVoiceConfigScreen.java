/*
 * Builds a client-side editor that lists every registered living entity type, biome and structure
 * on the left, opens one into an in-memory draft of its voice profile, and writes that draft back
 * as a TOML profile plus text files. init computes a Layout, reloads the three lists and the music
 * choices from registries and profile files, creates all widgets, then re-selects any earlier
 * selections while keeping their unsaved drafts. Clicks, scrolls and drags are routed by the
 * active TargetTab, EditorTab and phase mode, and they change the drafts directly. After such
 * changes, syncFields and updateWidgetVisibility bring the widgets back in line with the drafts.
 * Saving, pasting and batch enabling write files and then call VoiceProfileManager.reloadNow.
 */
package com.mivinor.inner_voice.client;

import com.mojang.math.Axis;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * All editing state lives in fields rather than in widgets, so selections, scroll offsets,
 * filters, the copied profile and unsaved drafts stay put when init rebuilds the widgets.
 * Per-target state comes in entity, biome and structure triples; currentFilter, activeAmbientDraft
 * and the selection switches pick between them.
 */
public class InnerVoiceConfigScreen extends Screen {
    private static final int MARGIN = 14;
    private static final int ROW_H = 20;
    /**
     * Row heights feed visibleRows and the click maths: a 100 px music list at 16 px rows shows 6
     * rows, and a click 35 px below its top lands on row 2 plus the scroll offset.
     */
    private static final int MUSIC_ROW_H = 16;
    private static final int TEXT_ROW_H = 16;
    /**
     * Size of the small +/- button drawn at the right end of list rows. rowActionY centres it, so
     * in a 16 px row it sits (16 - 12) / 2 = 2 px below the row top.
     */
    private static final int ROW_ACTION_W = 16;
    private static final int ROW_ACTION_H = 12;
    /**
     * Height and spacing used when updateWidgetVisibility and layoutBottomButtons re-lay buttons
     * to fit their labels; these override the heights given in init.
     */
    private static final int COMPACT_BUTTON_H = 16;
    private static final int COMPACT_BUTTON_GAP = 6;
    /**
     * Upper bound on entity health phases. addPhase stops at it, normalizeEntityPhases drops
     * phases past it after sorting, and the add-phase button is greyed once a draft reaches it.
     */
    private static final int MAX_ENTITY_PHASES = 4;

    /**
     * The full lists are built per init from registries and profile files. The visible lists are
     * the filtered subsets that the renderers and click handlers index into through the scroll
     * offsets.
     */
    private final List<EntityEntry> allEntities = new ArrayList<>();
    private final List<EntityEntry> visibleEntities = new ArrayList<>();
    private final List<BiomeEntry> allBiomes = new ArrayList<>();
    private final List<BiomeEntry> visibleBiomes = new ArrayList<>();
    private final List<BiomeEntry> allStructures = new ArrayList<>();
    private final List<BiomeEntry> visibleStructures = new ArrayList<>();
    /**
     * Music file paths relative to their scan root, beginning with an empty string that means no
     * music. After sorting, the empty string stays first because it compares lowest.
     */
    private final List<String> musicChoices = new ArrayList<>();
    /**
     * Tab buttons in EditorTab ordinal order; updateWidgetVisibility relies on this when it looks
     * them up with tab.ordinal().
     */
    private final List<Button> tabButtons = new ArrayList<>();
    /**
     * Ids picked by drag selection, one set per target. A non-empty set for the active target
     * turns the enable and paste buttons into batch actions.
     */
    private final Set<String> selectedEntityIds = new HashSet<>();
    private final Set<String> selectedBiomeIds = new HashSet<>();
    private final Set<String> selectedStructureIds = new HashSet<>();

    /**
     * Zero layout until init computes the real one from the screen size.
     */
    private Layout layout = Layout.zero();
    private TargetTab activeTarget = TargetTab.ENTITY;
    private EditorTab activeTab = EditorTab.GENERAL;

    private EditBox searchBox;
    private EditBox rangeBox;
    private EditBox textDistanceBox;
    private EditBox textScaleBox;
    private EditBox minBox;
    private EditBox maxBox;
    private EditBox textLineBox;

    private Button filterButton;
    private Button enableButton;
    private Button copyButton;
    private Button pasteButton;
    private Button saveButton;
    private Button doneButton;
    private Button previewMusicButton;
    private Button phaseTextButton;
    private Button phaseMusicButton;
    private Button previousPhaseButton;
    private Button nextPhaseButton;
    private Button addPhaseButton;
    private Button removePhaseButton;
    private Button addLineButton;
    private Button removeLineButton;
    private Button targetEntityButton;
    private Button targetBiomeButton;
    private Button targetStructureButton;
    private Button targetAdvancementButton;
    private Button ambientAllButton;
    private Button ambientDayButton;
    private Button ambientNightButton;
    private Button addMusicButton;
    private Button removeMusicButton;
    private Button templateOneButton;
    private Button templateThreeButton;
    private Button templateFiveButton;

    /**
     * Currently open list entries. Their drafts below hold unsaved edits until saveDraft or a
     * paste writes them to disk.
     */
    private EntityEntry selectedEntity;
    private BiomeEntry selectedBiome;
    private BiomeEntry selectedStructure;
    /**
     * Throwaway living entity drawn in the general and preview tabs; it is rebuilt on each entity
     * selection.
     */
    private LivingEntity previewEntity;
    private ProfileDraft draft;
    private BiomeDraft biomeDraft;
    private BiomeDraft structureDraft;

    private int entityScroll;
    private int biomeScroll;
    private int structureScroll;
    private int musicScroll;
    private int phaseMusicScroll;
    private int biomeAvailableMusicScroll;
    private int biomePlaylistScroll;
    private int phaseScroll;
    private int defaultTextScroll;
    private int phaseTextScroll;
    private int biomeTextScroll;
    /**
     * selectedPhase is clamped by currentPhase on every read, and selectedBiomeMusic uses -1 for
     * no playlist entry selected.
     */
    private int selectedPhase;
    private int selectedDefaultTextLine;
    private int selectedPhaseTextLine;
    private int selectedBiomeTextLine;
    private int selectedBiomeMusic;
    /**
     * Whether the phase tab shows the line editor or the music chooser. For ambient targets the
     * same switch picks text or music inside the chosen time slot.
     */
    private PhaseEditMode phaseEditMode = PhaseEditMode.TEXT;
    private AmbientTime activeAmbientTime = AmbientTime.ALL;
    /**
     * Set while syncPhaseFields writes the min and max boxes, so their responders do not write the
     * formatted text back into the phase.
     */
    private boolean syncingPhaseFields;
    /**
     * Message drawn at the bottom of the screen for 3500 ms after statusAt.
     */
    private String status = "";
    private long statusAt;
    /**
     * Drag state is set by a list click and cleared on every new click and on left-button release.
     */
    private boolean draggingSelection;
    private boolean filterOpen;
    private ListFilter entityFilter = ListFilter.ALL;
    private ListFilter biomeFilter = ListFilter.ALL;
    private ListFilter structureFilter = ListFilter.ALL;
    private ScrollArea draggingScrollArea;
    private String dragAnchorId;
    /**
     * Clipboard for copy and paste. It holds its own deep copy and survives target switches, but
     * paste acts only when its target matches the active one.
     */
    private CopiedProfile copiedProfile;
    /**
     * Result of the last subtitle inspection and the music path it was made for, so
     * refreshSubtitleStatus re-inspects only when the selected music changes.
     */
    private BossMusicManager.SubtitleSource subtitleSource = BossMusicManager.SubtitleSource.NONE;
    private String subtitleStatusMusic = "";
    /**
     * Music preview started from the music tab. tick advances it and drops it once it is finished,
     * and onClose stops it.
     */
    private InnerVoiceMusicPlayer previewPlayer;
    private long previewStartedAt;

    /**
     * Mouse position and partial tick captured at the start of render, so drawRowAction can render
     * its transient buttons with the right hover state.
     */
    private int renderMouseX;
    private int renderMouseY;
    private float renderPartialTick;

    public InnerVoiceConfigScreen() {
        super(Component.translatable("screen.inner_voice.editor"));
    }

    @Override
    protected void init() {
        // Layout, source lists and widgets are all rebuilt here. init can run again on the same
        // screen, so everything is derived from the current width and height plus the fields that
        // survive.
        layout = Layout.compute(width, height);
        // Reloading from disk here refreshes each entry's configured and enabled flags from the
        // profile files.
        loadEntities();
        loadBiomes();
        loadStructures();
        loadMusicChoices();

        // Four target buttons share the left column with 4 px gaps. For leftW 168 each is (168 -
        // 12) / 4 = 39 px, and never less than 34.
        int targetW = Math.max(34, (layout.leftW - 12) / 4);
        targetEntityButton = addRenderableWidget(Button.builder(Component.translatable("screen.inner_voice.target_entities"), button -> switchTarget(TargetTab.ENTITY))
                .bounds(layout.leftX, layout.searchY - 44, targetW, 16)
                .build());
        targetBiomeButton = addRenderableWidget(Button.builder(Component.translatable("screen.inner_voice.target_biomes"), button -> switchTarget(TargetTab.BIOME))
                .bounds(layout.leftX + targetW + 4, layout.searchY - 44, targetW, 16)
                .build());
        targetStructureButton = addRenderableWidget(Button.builder(Component.translatable("screen.inner_voice.target_structures"), button -> switchTarget(TargetTab.STRUCTURE))
                .bounds(layout.leftX + (targetW + 4) * 2, layout.searchY - 44, targetW, 16)
                .build());
        // Opens the advancement editor with this screen as its parent.
        targetAdvancementButton = addRenderableWidget(Button.builder(Component.literal("成就"), button -> minecraft.setScreen(new AdvancementConfigScreen(this)))
                .bounds(layout.leftX + (targetW + 4) * 3, layout.searchY - 44, targetW, 16)
                .build());
        // Toggles the filter dropdown. While it is open, render draws the dropdown in place of the
        // list, and mouseClicked treats every left click as a dropdown click.
        filterButton = addRenderableWidget(Button.builder(currentFilter().label(), button -> {
                    filterOpen = !filterOpen;
                    updateWidgetVisibility();
                })
                .bounds(layout.leftX, layout.searchY - 23, layout.leftW, 16)
                .build());

        // The search box sits where the filter dropdown opens, so updateWidgetVisibility hides it
        // while the dropdown is open.
        searchBox = addRenderableWidget(new EditBox(this.font, layout.leftX, layout.searchY, layout.leftW, 18, Component.translatable("screen.inner_voice.search")));
        // Each keystroke re-filters only the list of the active target.
        searchBox.setResponder(value -> filterActiveList());

        // Cleared first because init can run again, and the old buttons are no longer on screen.
        tabButtons.clear();
        for (EditorTab tab : EditorTab.values()) {
            Button tabButton = addRenderableWidget(Button.builder(tab.title(), button -> {
                        activeTab = tab;
                        syncPhaseFields();
                        refreshSubtitleStatus();
                        updateWidgetVisibility();
                    })
                    .bounds(layout.tabX(tab.ordinal()), layout.tabY, layout.tabW, 18)
                    .build());
            tabButtons.add(tabButton);
        }

        // The range box serves entities; the distance and scale boxes serve biomes and structures.
        // updateWidgetVisibility shows only the ones for the active target on the general tab, and
        // the save methods read them.
        rangeBox = addRenderableWidget(new EditBox(this.font, layout.mainX + 56, layout.generalRangeY, 82, 18, Component.translatable("screen.inner_voice.range")));
        textDistanceBox = addRenderableWidget(new EditBox(this.font, layout.mainX + 86, layout.generalRangeY, 82, 18, Component.literal("distance")));
        textScaleBox = addRenderableWidget(new EditBox(this.font, layout.mainX + 86, layout.generalRangeY + 24, 82, 18, Component.literal("scale")));

        int phaseBoxW = phaseBoxW();
        minBox = addRenderableWidget(new EditBox(this.font, minBoxX(), layout.phaseControlsY, phaseBoxW, 18, Component.literal("min")));
        maxBox = addRenderableWidget(new EditBox(this.font, maxBoxX(), layout.phaseControlsY, phaseBoxW, 18, Component.literal("max")));
        // The min and max responders write straight into the selected phase. An unparsable value
        // such as 4x falls back to the phase's current bound, and values are clamped to 0..100.
        minBox.setResponder(value -> {
            PhaseDraft phase = currentPhase();
            if (!syncingPhaseFields && phase != null) {
                phase.healthMin = clampPercent(parseDouble(value, phase.healthMin));
            }
        });
        maxBox.setResponder(value -> {
            PhaseDraft phase = currentPhase();
            if (!syncingPhaseFields && phase != null) {
                phase.healthMax = clampPercent(parseDouble(value, phase.healthMax));
            }
        });

        // Initial placement only; updateWidgetVisibility later widens the text box and moves the
        // add button just right of it.
        int textButtonW = textButtonW();
        int addLineX = layout.mainX + layout.mainW - textButtonW * 2 - 4;
        textLineBox = addRenderableWidget(new EditBox(this.font, layout.mainX, layout.textEditY,
                Math.max(56, addLineX - layout.mainX - 6), 18, Component.literal("text")));
        // Typing replaces the selected line in whatever list editableTextLines returns. The same
        // box therefore edits default lines, phase lines or ambient lines, depending on target and
        // tab.
        textLineBox.setResponder(value -> {
                    List<String> lines = editableTextLines();
                    int selected = selectedTextIndex();
                    if (selected >= 0 && selected < lines.size()) {
                        lines.set(selected, value);
                    }
                });

        // Three modes in priority order. A batch selection writes enabled flags to disk at once;
        // otherwise an ambient target or an entity target toggles its draft. The draft toggles are
        // mirrored onto the list entry so its colour changes before saving.
        enableButton = addRenderableWidget(Button.builder(Component.translatable("screen.inner_voice.enabled"), button -> {
                    if (hasBatchSelection()) {
                        applyBatchEnabled();
                    } else if (activeTarget != TargetTab.ENTITY && activeAmbientDraft() != null) {
                        BiomeDraft ambient = activeAmbientDraft();
                        ambient.enabled = !ambient.enabled;
                        BiomeEntry entry = activeAmbientEntry();
                        if (entry != null) {
                            entry.enabled = ambient.enabled;
                        }
                        syncEnableButton();
                    } else if (draft != null) {
                        draft.enabled = !draft.enabled;
                        if (selectedEntity != null) {
                            selectedEntity.enabled = draft.enabled;
                        }
                        syncEnableButton();
                    }
                })
                .bounds(layout.mainX + layout.mainW - 238, layout.bottomY, 74, 20)
                .build());
        // Copy and paste act on the active target only; copyCurrentProfile and pasteCopiedProfile
        // do the work.
        copyButton = addRenderableWidget(Button.builder(Component.literal("复制"), button -> copyCurrentProfile())
                .bounds(layout.mainX, layout.bottomY, 40, 20)
                .build());
        pasteButton = addRenderableWidget(Button.builder(Component.literal("粘贴"), button -> pasteCopiedProfile())
                .bounds(layout.mainX + 44, layout.bottomY, 40, 20)
                .build());
        // Initial bounds; updateWidgetVisibility resizes and moves it to fit its label.
        previewMusicButton = addRenderableWidget(Button.builder(Component.translatable("screen.inner_voice.preview"), button -> togglePreview())
                .bounds(layout.mainX + layout.mainW - 72, layout.musicTitleY - 4, 72, 20)
                .build());
        int modeW = phaseModeButtonW();
        int modeX = phaseModeX();
        // Single-letter labels are used when the computed button width is under 46 px;
        // updateWidgetVisibility later sets the full labels.
        phaseTextButton = addRenderableWidget(Button.builder(modeW < 46 ? Component.literal("T") : Component.translatable("screen.inner_voice.phase_text"), button -> {
                    phaseEditMode = PhaseEditMode.TEXT;
                    syncPhaseFields();
                    updateWidgetVisibility();
                })
                .bounds(modeX, layout.templateButtonY, modeW, 18)
                .build());
        phaseMusicButton = addRenderableWidget(Button.builder(modeW < 46 ? Component.literal("M") : Component.translatable("screen.inner_voice.phase_music"), button -> {
                    phaseEditMode = PhaseEditMode.MUSIC;
                    refreshSubtitleStatus();
                    updateWidgetVisibility();
                })
                .bounds(modeX + modeW + 4, layout.templateButtonY, modeW, 18)
                .build());
        // Three equal buttons with 6 px gaps across the main panel. For mainW 300 each is (300 -
        // 12) / 3 = 96 px, and never less than 42.
        int ambientW = Math.max(42, (layout.mainW - 12) / 3);
        ambientAllButton = addRenderableWidget(Button.builder(Component.translatable("screen.inner_voice.time_all"), button -> switchAmbientTime(AmbientTime.ALL))
                .bounds(layout.mainX, layout.templateButtonY, ambientW, 18)
                .build());
        ambientDayButton = addRenderableWidget(Button.builder(Component.translatable("screen.inner_voice.time_day"), button -> switchAmbientTime(AmbientTime.DAY))
                .bounds(layout.mainX + ambientW + 6, layout.templateButtonY, ambientW, 18)
                .build());
        ambientNightButton = addRenderableWidget(Button.builder(Component.translatable("screen.inner_voice.time_night"), button -> switchAmbientTime(AmbientTime.NIGHT))
                .bounds(layout.mainX + (ambientW + 6) * 2, layout.templateButtonY, ambientW, 18)
                .build());

        int templateW = Math.max(42, (layout.mainW - 12) / 3);
        templateOneButton = addRenderableWidget(Button.builder(Component.translatable("screen.inner_voice.template_one"), button -> applyPhaseTemplate(1))
                .bounds(layout.mainX, layout.templateButtonY, templateW, 18)
                .build());
        templateThreeButton = addRenderableWidget(Button.builder(Component.translatable("screen.inner_voice.template_three"), button -> applyPhaseTemplate(3))
                .bounds(layout.mainX + templateW + 6, layout.templateButtonY, templateW, 18)
                .build());
        templateFiveButton = addRenderableWidget(Button.builder(Component.translatable("screen.inner_voice.template_five"), button -> applyPhaseTemplate(5))
                .bounds(layout.mainX + (templateW + 6) * 2, layout.templateButtonY, templateW, 18)
                .build());
        // These buttons get their initial bounds here. updateWidgetVisibility decides which are
        // shown and moves the add and remove phase buttons.
        previousPhaseButton = addRenderableWidget(Button.builder(Component.literal("<"), button -> changePhase(-1))
                .bounds(layout.mainX, layout.templateButtonY, 16, 12)
                .build());
        nextPhaseButton = addRenderableWidget(Button.builder(Component.literal(">"), button -> changePhase(1))
                .bounds(layout.mainX + 16 + 4, layout.templateButtonY, 16, 12)
                .build());
        addPhaseButton = addRenderableWidget(Button.builder(Component.literal("+"), button -> addPhase())
                .bounds(layout.mainX + layout.mainW - 52, layout.templateButtonY, 16, 12)
                .build());
        removePhaseButton = addRenderableWidget(Button.builder(Component.literal("-"), button -> removePhase())
                .bounds(layout.mainX + layout.mainW - 24, layout.templateButtonY, 16, 12)
                .build());
        // In phase music mode the add button cycles to the next music file instead of adding a
        // text line.
        addLineButton = addRenderableWidget(Button.builder(Component.literal("+"), button -> addPhaseContent())
                .bounds(addLineX, layout.textEditY + 1, 16, 12)
                .build());
        removeLineButton = addRenderableWidget(Button.builder(Component.literal("-"), button -> removePhaseContent())
                .bounds(addLineX + textButtonW + 4, layout.textEditY + 1, 16, 12)
                .build());
        addMusicButton = addRenderableWidget(Button.builder(Component.literal("+"), button -> addBiomeMusic())
                .bounds(layout.mainX + layout.mainW / 2 - 14, layout.textY + 34, 24, 18)
                .build());
        removeMusicButton = addRenderableWidget(Button.builder(Component.literal("-"), button -> removeBiomeMusic())
                .bounds(layout.mainX + layout.mainW / 2 - 14, layout.textY + 58, 24, 18)
                .build());

        // Save writes the active target's draft to disk. Done closes the screen without saving,
        // and the drafts held in this screen go with it.
        saveButton = addRenderableWidget(Button.builder(Component.translatable("screen.inner_voice.save"), button -> saveDraft())
                .bounds(layout.mainX + layout.mainW - 156, layout.bottomY, 74, 20)
                .build());
        doneButton = addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(layout.mainX + layout.mainW - 74, layout.bottomY, 74, 20)
                .build());

        // Filtering runs before re-selection so the visible lists exist. The select calls reload
        // drafts from disk, so the drafts captured just above are put back to keep unsaved edits
        // across a re-init.
        filterEntities();
        filterBiomes();
        filterStructures();
        ProfileDraft editedDraft = draft;
        BiomeDraft editedBiome = biomeDraft;
        BiomeDraft editedStructure = structureDraft;
        if (selectedEntity != null) {
            // The entry is looked up by id because loadEntities created fresh entry objects. If
            // the id is gone, the old object is kept.
            selectEntity(allEntities.stream().filter(entry -> entry.id.equals(selectedEntity.id)).findFirst().orElse(selectedEntity));
            draft = editedDraft;
        }
        if (selectedBiome != null) {
            selectBiome(allBiomes.stream().filter(entry -> entry.id.equals(selectedBiome.id)).findFirst().orElse(selectedBiome));
            biomeDraft = editedBiome;
        }
        if (selectedStructure != null) {
            selectStructure(allStructures.stream().filter(entry -> entry.id.equals(selectedStructure.id)).findFirst().orElse(selectedStructure));
            structureDraft = editedStructure;
        }
        // Fields and visibility are synced last, once drafts and selections are final.
        syncFields();
        updateWidgetVisibility();
    }

    /**
     * Recomputes which widgets show and where, from the target, tab, phase mode and whether a
     * draft exists. Callers run it after changing any of those, and hiding a widget also stops it
     * from taking input.
     */
    private void updateWidgetVisibility() {
        boolean entity = activeTarget == TargetTab.ENTITY;
        boolean ambient = activeTarget != TargetTab.ENTITY;
        // hasTarget means something is open for editing: the entity draft on the entity target,
        // otherwise the biome or structure draft.
        boolean hasTarget = entity ? draft != null : activeAmbientDraft() != null;
        setVisible(searchBox, !filterOpen);
        // Tabs are re-laid with widths fitted to their labels, replacing the equal widths from
        // init.
        for (EditorTab tab : EditorTab.values()) {
            if (tab.ordinal() < tabButtons.size()) {
                Button button = tabButtons.get(tab.ordinal());
                int visibleIndex = visibleTabIndex(tab);
                boolean visible = visibleIndex >= 0;
                setVisible(button, visible);
                if (visible) {
                    button.setMessage(tab.title());
                    button.setX(tabX(tab));
                    button.setY(layout.tabY);
                    button.setWidth(tabW(tab));
                    button.setHeight(COMPACT_BUTTON_H);
                }
            }
        }
        setVisible(rangeBox, hasTarget && entity && activeTab == EditorTab.GENERAL);
        setVisible(textDistanceBox, hasTarget && ambient && activeTab == EditorTab.GENERAL);
        setVisible(textScaleBox, hasTarget && ambient && activeTab == EditorTab.GENERAL);
        setVisible(enableButton, true);
        setVisible(previewMusicButton, hasTarget && entity && activeTab == EditorTab.MUSIC);
        if (previewMusicButton.visible) {
            Component label = Component.translatable("screen.inner_voice.preview");
            int w = compactButtonW(label);
            previewMusicButton.setMessage(label);
            previewMusicButton.setX(layout.mainX + layout.mainW - w);
            previewMusicButton.setY(layout.musicTitleY - 2);
            previewMusicButton.setWidth(w);
            previewMusicButton.setHeight(COMPACT_BUTTON_H);
        }
        setVisible(phaseTextButton, hasTarget && activeTab == EditorTab.PHASE);
        setVisible(phaseMusicButton, hasTarget && activeTab == EditorTab.PHASE);
        // The button for the mode already shown is greyed. setVisible above set active to the
        // visibility, and these lines narrow it.
        if (phaseTextButton != null) {
            phaseTextButton.active = activeTab != EditorTab.PHASE || phaseEditMode != PhaseEditMode.TEXT;
        }
        if (phaseMusicButton != null) {
            phaseMusicButton.active = activeTab != EditorTab.PHASE || phaseEditMode != PhaseEditMode.MUSIC;
        }
        if (phaseTextButton.visible) {
            if (ambient) {
                Component textLabel = Component.translatable("screen.inner_voice.phase_text");
                Component musicLabel = Component.translatable("screen.inner_voice.phase_music");
                int textW = compactButtonW(textLabel);
                int musicW = compactButtonW(musicLabel);
                phaseTextButton.setX(layout.mainX);
                phaseTextButton.setY(layout.templateButtonY + 24);
                phaseTextButton.setWidth(textW);
                phaseTextButton.setHeight(COMPACT_BUTTON_H);
                phaseTextButton.setMessage(textLabel);
                phaseMusicButton.setX(layout.mainX + textW + COMPACT_BUTTON_GAP);
                phaseMusicButton.setY(layout.templateButtonY + 24);
                phaseMusicButton.setWidth(musicW);
                phaseMusicButton.setHeight(COMPACT_BUTTON_H);
                phaseMusicButton.setMessage(musicLabel);
            } else {
                // Entity targets put the text and music mode buttons at phaseModeX on the chip
                // row, to the right of the phase chips.
                int modeX = phaseModeX();
                Component textLabel = Component.translatable("screen.inner_voice.phase_text");
                Component musicLabel = Component.translatable("screen.inner_voice.phase_music");
                int textW = compactButtonW(textLabel);
                int musicW = compactButtonW(musicLabel);
                phaseTextButton.setX(modeX);
                phaseTextButton.setY(layout.templateButtonY);
                phaseTextButton.setWidth(textW);
                phaseTextButton.setHeight(COMPACT_BUTTON_H);
                phaseTextButton.setMessage(textLabel);
                phaseMusicButton.setX(modeX + textW + COMPACT_BUTTON_GAP);
                phaseMusicButton.setY(layout.templateButtonY);
                phaseMusicButton.setWidth(musicW);
                phaseMusicButton.setHeight(COMPACT_BUTTON_H);
                phaseMusicButton.setMessage(musicLabel);
            }
        }
        setVisible(minBox, hasTarget && entity && activeTab == EditorTab.PHASE);
        setVisible(maxBox, hasTarget && entity && activeTab == EditorTab.PHASE);
        // The line editor appears on the text tab, and on the phase tab in text mode, for any
        // target with an open draft.
        boolean textEditorVisible = hasTarget && ((activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.TEXT)
                || activeTab == EditorTab.TEXT);
        setVisible(textLineBox, textEditorVisible);
        if (textLineBox.visible) {
            textLineBox.setX(layout.mainX);
            textLineBox.setY(layout.textEditY);
            // Leaves room for the 16 px add button plus a 10 px gap to its right; the box is never
            // narrower than 56 px.
            textLineBox.setWidth(Math.max(56, layout.mainW - ROW_ACTION_W - 10));
        }
        // Template, step and remove-line buttons are hidden here. Phase chips handle switching
        // phases, and the row - actions handle removing lines.
        setVisible(templateOneButton, false);
        setVisible(templateThreeButton, false);
        setVisible(templateFiveButton, false);
        boolean entityPhase = hasTarget && entity && activeTab == EditorTab.PHASE;
        setVisible(previousPhaseButton, false);
        setVisible(nextPhaseButton, false);
        setVisible(addPhaseButton, entityPhase);
        setVisible(removePhaseButton, entityPhase);
        setVisible(addLineButton, textEditorVisible);
        setVisible(removeLineButton, false);
        if (addPhaseButton.visible) {
            // Places the add and remove phase buttons just left of the mode buttons. With mainX
            // 200 and phaseModeX 378, controlsRight is max(236, 372) = 372, so the buttons sit at
            // x 336 and 356.
            int controlsRight = Math.max(layout.mainX + ROW_ACTION_W * 2 + 4,
                    phaseModeX() - COMPACT_BUTTON_GAP);
            int phaseButtonX = controlsRight - ROW_ACTION_W * 2 - 4;
            addPhaseButton.setX(phaseButtonX);
            addPhaseButton.setY(layout.templateButtonY + 2);
            addPhaseButton.setWidth(ROW_ACTION_W);
            addPhaseButton.setHeight(ROW_ACTION_H);
            removePhaseButton.setX(phaseButtonX + ROW_ACTION_W + 4);
            removePhaseButton.setY(layout.templateButtonY + 2);
            removePhaseButton.setWidth(ROW_ACTION_W);
            removePhaseButton.setHeight(ROW_ACTION_H);
            // Add is greyed at MAX_ENTITY_PHASES and remove at one phase, matching the guards in
            // addPhase and removePhase.
            addPhaseButton.active = draft != null && draft.phases.size() < MAX_ENTITY_PHASES;
            removePhaseButton.active = draft != null && draft.phases.size() > 1;
        }
        if (addLineButton.visible) {
            addLineButton.setX(textLineBox.getX() + textLineBox.getWidth() + 6);
            addLineButton.setY(textLineBox.getY() + 1);
            addLineButton.setWidth(ROW_ACTION_W);
            addLineButton.setHeight(ROW_ACTION_H);
        }
        // Ambient phase editing offers only day and night buttons, so the ALL slot is swapped for
        // DAY whenever that view is shown.
        if (ambient && activeTab == EditorTab.PHASE && activeAmbientTime == AmbientTime.ALL) {
            activeAmbientTime = AmbientTime.DAY;
        }
        setVisible(ambientAllButton, false);
        setVisible(ambientDayButton, hasTarget && ambient && activeTab == EditorTab.PHASE);
        setVisible(ambientNightButton, hasTarget && ambient && activeTab == EditorTab.PHASE);
        setVisible(addMusicButton, false);
        setVisible(removeMusicButton, false);
        // Day, night, text and music buttons are chained left to right, each at the previous x
        // plus its width and a 6 px gap. This replaces the earlier placement of the mode buttons
        // for ambient targets.
        if (ambientDayButton.visible) {
            Component dayLabel = Component.translatable("screen.inner_voice.time_day");
            Component nightLabel = Component.translatable("screen.inner_voice.time_night");
            Component textLabel = Component.translatable("screen.inner_voice.phase_text");
            Component musicLabel = Component.translatable("screen.inner_voice.phase_music");
            int dayW = compactButtonW(dayLabel);
            int nightW = compactButtonW(nightLabel);
            int textW = compactButtonW(textLabel);
            int musicW = compactButtonW(musicLabel);
            int x = layout.mainX;
            ambientDayButton.setX(x);
            ambientDayButton.setY(layout.templateButtonY);
            ambientDayButton.setWidth(dayW);
            ambientDayButton.setHeight(COMPACT_BUTTON_H);
            ambientDayButton.setMessage(dayLabel);
            x += dayW + COMPACT_BUTTON_GAP;
            ambientNightButton.setX(x);
            ambientNightButton.setY(layout.templateButtonY);
            ambientNightButton.setWidth(nightW);
            ambientNightButton.setHeight(COMPACT_BUTTON_H);
            ambientNightButton.setMessage(nightLabel);
            x += nightW + COMPACT_BUTTON_GAP;
            phaseTextButton.setX(x);
            phaseTextButton.setY(layout.templateButtonY);
            phaseTextButton.setWidth(textW);
            phaseTextButton.setHeight(COMPACT_BUTTON_H);
            phaseTextButton.setMessage(textLabel);
            x += textW + COMPACT_BUTTON_GAP;
            phaseMusicButton.setX(x);
            phaseMusicButton.setY(layout.templateButtonY);
            phaseMusicButton.setWidth(musicW);
            phaseMusicButton.setHeight(COMPACT_BUTTON_H);
            phaseMusicButton.setMessage(musicLabel);
            ambientDayButton.active = activeAmbientTime != AmbientTime.DAY;
            ambientNightButton.active = activeAmbientTime != AmbientTime.NIGHT;
        }
        if (addMusicButton.visible) {
            addMusicButton.setX(layout.mainX + layout.mainW - 52);
            addMusicButton.setY(ambientAvailableY() - 18);
            removeMusicButton.setX(layout.mainX + layout.mainW - 24);
            removeMusicButton.setY(ambientPlaylistY() - 18);
        }
        // The active target's button is greyed so it reads as the selected one.
        targetEntityButton.active = activeTarget != TargetTab.ENTITY;
        targetBiomeButton.active = activeTarget != TargetTab.BIOME;
        targetStructureButton.visible = true;
        targetStructureButton.active = activeTarget != TargetTab.STRUCTURE;
        filterButton.visible = true;
        filterButton.active = true;
        filterButton.setMessage(currentFilter().label());
        filterButton.setX(layout.leftX);
        filterButton.setY(layout.searchY - 23);
        filterButton.setWidth(layout.leftW);
        filterButton.setHeight(COMPACT_BUTTON_H);
        // syncEnableButton sets the enable label before layoutBottomButtons measures it for the
        // button width.
        syncEnableButton();
        layoutBottomButtons();
        setVisible(copyButton, true);
        setVisible(pasteButton, true);
        copyButton.active = hasTarget;
        // Paste needs a clipboard from the same target and either an open draft or a batch
        // selection to paste into.
        pasteButton.active = copiedProfile != null
                && copiedProfile.target() == activeTarget
                && (hasTarget || hasBatchSelection());
        setVisible(saveButton, true);
        saveButton.active = hasTarget;
        setVisible(doneButton, true);
    }

    /**
     * Ties active to visible, so hidden widgets also ignore clicks and keys.
     */
    private void setVisible(AbstractWidget widget, boolean visible) {
        widget.visible = visible;
        widget.active = visible;
    }

    /**
     * Builds the entity list from every registered entity type that yields a LivingEntity in the
     * current level. With no level loaded, the list stays empty.
     */
    private void loadEntities() {
        allEntities.clear();
        ClientLevel level = minecraft == null ? null : minecraft.level;
        if (level == null) {
            return;
        }
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (id == null) {
                continue;
            }
            // A preview entity is created for each type only to test whether it is living. Types
            // that fail to create, or are not LivingEntity, are left out.
            LivingEntity preview = createLivingPreview(type, level);
            if (preview == null) {
                continue;
            }
            String name = type.getDescription().getString();
            // An untranslated description comes back starting with entity., so the id, such as
            // minecraft:zombie, is shown instead.
            if (name.isBlank() || name.startsWith("entity.")) {
                name = id.toString();
            }
            String value = id.toString();
            allEntities.add(new EntityEntry(value, name, type, hasProfile(value), entityEnabledFromFile(value)));
        }
        // Sorted case-insensitively by display name, so the list order does not follow registry
        // order.
        allEntities.sort(Comparator.comparing(entry -> entry.name.toLowerCase(Locale.ROOT)));
    }

    /**
     * Builds the biome list from the level's biome registry. Display names come from the
     * biome.<namespace>.<path> translation, falling back to the id.
     */
    private void loadBiomes() {
        allBiomes.clear();
        ClientLevel level = minecraft == null ? null : minecraft.level;
        if (level == null) {
            return;
        }
        level.registryAccess().registryOrThrow(Registries.BIOME).entrySet().forEach(entry -> {
            ResourceLocation id = entry.getKey().location();
            String key = "biome." + id.getNamespace() + "." + id.getPath();
            String name = Component.translatable(key).getString();
            // An untranslated key comes back unchanged, so equality with the key means no
            // translation exists.
            if (name.isBlank() || name.equals(key)) {
                name = id.toString();
            }
            String value = id.toString();
            allBiomes.add(new BiomeEntry(value, name, hasBiomeProfile(value), ambientEnabledFromFile(value, TargetTab.BIOME)));
        });
        allBiomes.sort(Comparator.comparing(entry -> entry.name.toLowerCase(Locale.ROOT)));
    }

    /**
     * Collects structure ids from three sources in order: the level registry, a built-in fallback
     * list used only when the registry gave nothing, and the structure field of every .toml in the
     * structures directory. addStructureEntry merges duplicates.
     */
    private void loadStructures() {
        allStructures.clear();
        ClientLevel level = minecraft == null ? null : minecraft.level;
        if (level != null) {
            level.registryAccess().registry(Registries.STRUCTURE).ifPresent(registry -> registry.entrySet().forEach(entry -> {
                addStructureEntry(entry.getKey().location());
            }));
        }
        if (allStructures.isEmpty()) {
            for (String id : List.of(
                    "minecraft:ancient_city", "minecraft:bastion_remnant", "minecraft:buried_treasure",
                    "minecraft:desert_pyramid", "minecraft:end_city", "minecraft:fortress", "minecraft:igloo",
                    "minecraft:jungle_pyramid", "minecraft:mansion", "minecraft:mineshaft", "minecraft:monument",
                    "minecraft:nether_fossil", "minecraft:ocean_ruin_cold", "minecraft:ocean_ruin_warm",
                    "minecraft:pillager_outpost", "minecraft:ruined_portal", "minecraft:shipwreck",
                    "minecraft:stronghold", "minecraft:swamp_hut", "minecraft:trail_ruins", "minecraft:village_desert",
                    "minecraft:village_plains", "minecraft:village_savanna", "minecraft:village_snowy",
                    "minecraft:village_taiga", "minecraft:woodland_mansion")) {
                ResourceLocation parsed = ResourceLocation.tryParse(id);
                if (parsed != null) {
                    addStructureEntry(parsed);
                }
            }
        }
        // Profile files can name structures the registry lacks, and scanning them keeps those
        // profiles in the list. A listing error leaves the list as collected so far.
        Path directory = minecraft == null ? null : VoiceProfileManager.structuresDirectory(minecraft);
        if (directory != null && Files.exists(directory)) {
            try (Stream<Path> stream = Files.list(directory)) {
                stream.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".toml"))
                        .map(this::structureIdFromProfileFile)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .forEach(value -> {
                            ResourceLocation id = ResourceLocation.tryParse(value);
                            if (id != null) {
                                addStructureEntry(id);
                            }
                        });
            } catch (IOException ignored) {
            }
        }
        allStructures.sort(Comparator.comparing(entry -> entry.name.toLowerCase(Locale.ROOT)));
    }

    /**
     * Adds a structure entry, or merges into the one with the same id by OR-ing the configured and
     * enabled flags. The duplicate check is a linear scan over the list.
     */
    private void addStructureEntry(ResourceLocation id) {
        String value = id.toString();
        for (BiomeEntry existing : allStructures) {
            if (existing.id.equals(value)) {
                existing.configured = existing.configured || hasStructureProfile(value);
                existing.enabled = existing.enabled || ambientEnabledFromFile(value, TargetTab.STRUCTURE);
                return;
            }
        }
        // Uses the structure.<namespace>.<path> translation, falling back to a title made from the
        // path, so minecraft:ocean_ruin_cold shows as Ocean Ruin Cold.
        String key = "structure." + id.getNamespace() + "." + id.getPath();
        String name = Component.translatable(key).getString();
        if (name.isBlank() || name.equals(key)) {
            name = titleFromId(id);
        }
        allStructures.add(new BiomeEntry(value, name, hasStructureProfile(value), ambientEnabledFromFile(value, TargetTab.STRUCTURE)));
    }

    /**
     * Returns the value of the first line that starts with structure and has an = past its first
     * character, after stripping comments and surrounding quotes. structure = "minecraft:igloo"
     * gives minecraft:igloo; a read error or no such line gives empty.
     */
    private Optional<String> structureIdFromProfileFile(Path path) {
        try {
            for (String rawLine : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String line = stripComment(rawLine).trim();
                if (line.startsWith("structure")) {
                    int equals = line.indexOf('=');
                    if (equals > 0) {
                        String value = line.substring(equals + 1).trim();
                        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        if (!value.isBlank()) {
                            return Optional.of(value);
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return Optional.empty();
    }

    /**
     * Turns the id path into title-case words, so ocean_ruin_cold becomes Ocean Ruin Cold. Empty
     * words from doubled underscores are skipped, and a path with no words falls back to the full
     * id.
     */
    private String titleFromId(ResourceLocation id) {
        String[] words = id.getPath().replace('_', ' ').split(" ");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                builder.append(word.substring(1));
            }
        }
        return builder.isEmpty() ? id.toString() : builder.toString();
    }

    /**
     * Creates an entity of the type in the client level and places it at the origin. Any
     * exception, or a non-living result, gives null.
     */
    private LivingEntity createLivingPreview(EntityType<?> type, ClientLevel level) {
        try {
            Entity entity = type.create(level);
            if (!(entity instanceof LivingEntity living)) {
                return null;
            }
            living.setPos(Vec3.ZERO);
            return living;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A configured flag means the profile file exists, whatever it contains.
     */
    private boolean hasProfile(String entityId) {
        return Files.exists(profileFile(entityId));
    }

    private boolean hasBiomeProfile(String biomeId) {
        return Files.exists(biomeProfileFile(biomeId));
    }

    private boolean hasStructureProfile(String structureId) {
        return Files.exists(structureProfileFile(structureId));
    }

    /**
     * Enabled flags are read straight from disk, both when building the lists and after batch
     * writes.
     */
    private boolean entityEnabledFromFile(String entityId) {
        return enabledFromProfileFile(profileFile(entityId));
    }

    private boolean ambientEnabledFromFile(String id, TargetTab target) {
        return enabledFromProfileFile(target == TargetTab.BIOME ? biomeProfileFile(id) : structureProfileFile(id));
    }

    /**
     * Reads only the top-level enabled key: scanning stops at the first [[phase]] header. A
     * missing file, missing key or read error counts as disabled. enabled = true # on reads as
     * true once the comment is stripped, and any value other than true, ignoring case, reads as
     * false.
     */
    private boolean enabledFromProfileFile(Path file) {
        if (Files.notExists(file)) {
            return false;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String trimmed = stripComment(line).trim();
                if (trimmed.equals("[[phase]]")) {
                    return false;
                }
                if (trimmed.startsWith("enabled") && trimmed.contains("=")) {
                    return Boolean.parseBoolean(trimmed.substring(trimmed.indexOf('=') + 1).trim());
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    /**
     * Rebuilds the music list from the music and music-pack directories, starting with the empty
     * no-music choice, then sorts it case-insensitively.
     */
    private void loadMusicChoices() {
        musicChoices.clear();
        musicChoices.add("");
        scanMusicRoot(VoiceProfileManager.musicDirectory(Minecraft.getInstance()));
        scanMusicRoot(VoiceProfileManager.musicPacksDirectory(Minecraft.getInstance()));
        musicChoices.sort(String::compareToIgnoreCase);
    }

    /**
     * Adds every .ogg or .mp3 under root, at any depth, as a path relative to root with forward
     * slashes, so root/boss/theme.ogg becomes boss/theme.ogg. A path found under both roots is
     * listed once, and a walk error keeps whatever was added before it.
     */
    private void scanMusicRoot(Path root) {
        if (Files.notExists(root)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            stream.filter(path -> {
                        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                        return name.endsWith(".ogg") || name.endsWith(".mp3");
                    })
                    .forEach(path -> {
                        String value = root.relativize(path).toString().replace('\\', '/');
                        if (!musicChoices.contains(value)) {
                            musicChoices.add(value);
                        }
                    });
        } catch (IOException | UncheckedIOException ignored) {
        }
    }

    /**
     * Keeps entries that pass the current enabled filter and whose name or id contains the trimmed
     * search text, ignoring case. The scroll offset is then pulled back inside the list, so scroll
     * 40 after filtering down to 10 entries becomes 9.
     */
    private void filterEntities() {
        String needle = searchBox == null ? "" : searchBox.getValue().toLowerCase(Locale.ROOT).trim();
        visibleEntities.clear();
        for (EntityEntry entry : allEntities) {
            if (currentFilter().matches(entry.enabled) && (needle.isBlank()
                    || entry.name.toLowerCase(Locale.ROOT).contains(needle)
                    || entry.id.toLowerCase(Locale.ROOT).contains(needle))) {
                visibleEntities.add(entry);
            }
        }
        entityScroll = Math.min(entityScroll, Math.max(0, visibleEntities.size() - 1));
    }

    /**
     * Same filtering as filterEntities, over biomes, using currentFilter for the enabled check.
     */
    private void filterBiomes() {
        String needle = searchBox == null ? "" : searchBox.getValue().toLowerCase(Locale.ROOT).trim();
        visibleBiomes.clear();
        for (BiomeEntry entry : allBiomes) {
            if (currentFilter().matches(entry.enabled) && (needle.isBlank()
                    || entry.name.toLowerCase(Locale.ROOT).contains(needle)
                    || entry.id.toLowerCase(Locale.ROOT).contains(needle))) {
                visibleBiomes.add(entry);
            }
        }
        biomeScroll = Math.min(biomeScroll, Math.max(0, visibleBiomes.size() - 1));
    }

    private void filterStructures() {
        String needle = searchBox == null ? "" : searchBox.getValue().toLowerCase(Locale.ROOT).trim();
        visibleStructures.clear();
        for (BiomeEntry entry : allStructures) {
            if (currentFilter().matches(entry.enabled) && (needle.isBlank()
                    || entry.name.toLowerCase(Locale.ROOT).contains(needle)
                    || entry.id.toLowerCase(Locale.ROOT).contains(needle))) {
                visibleStructures.add(entry);
            }
        }
        structureScroll = Math.min(structureScroll, Math.max(0, visibleStructures.size() - 1));
    }

    /**
     * Routes to the filter for the active target only; the other lists keep their last results
     * until their target becomes active.
     */
    private void filterActiveList() {
        if (activeTarget == TargetTab.BIOME) {
            filterBiomes();
        } else if (activeTarget == TargetTab.STRUCTURE) {
            filterStructures();
        } else {
            filterEntities();
        }
    }

    /**
     * Switching target closes the dropdown and clears the batch sets of all three targets. Each
     * target's selected entry and draft are kept, so switching back shows the same unsaved edits.
     */
    private void switchTarget(TargetTab target) {
        activeTarget = target;
        filterOpen = false;
        selectedEntityIds.clear();
        selectedBiomeIds.clear();
        selectedStructureIds.clear();
        filterActiveList();
        syncFields();
        refreshSubtitleStatus();
        updateWidgetVisibility();
    }

    /**
     * Resets the phase, line and scroll indices, builds a new preview entity and loads a fresh
     * draft from the loaded profiles. This discards unsaved edits of the entity that was open
     * before.
     */
    private void selectEntity(EntityEntry entry) {
        selectedEntity = entry;
        selectedPhase = 0;
        selectedDefaultTextLine = 0;
        selectedPhaseTextLine = 0;
        phaseScroll = 0;
        musicScroll = 0;
        phaseMusicScroll = 0;
        defaultTextScroll = 0;
        phaseTextScroll = 0;
        previewEntity = minecraft == null || minecraft.level == null ? null : createLivingPreview(entry.type, minecraft.level);
        draft = ProfileDraft.load(minecraft, entry);
        syncFields();
        refreshSubtitleStatus();
    }

    /**
     * Same reset and reload for a biome. selectedBiomeMusic starts at -1, so no playlist entry is
     * selected.
     */
    private void selectBiome(BiomeEntry entry) {
        selectedBiome = entry;
        selectedBiomeTextLine = 0;
        selectedBiomeMusic = -1;
        biomeTextScroll = 0;
        biomePlaylistScroll = 0;
        biomeAvailableMusicScroll = 0;
        biomeDraft = BiomeDraft.load(minecraft, entry);
        syncFields();
        refreshSubtitleStatus();
    }

    /**
     * Structures share the biome line, music and scroll fields, so selecting one resets them
     * exactly as selecting a biome does.
     */
    private void selectStructure(BiomeEntry entry) {
        selectedStructure = entry;
        selectedBiomeTextLine = 0;
        selectedBiomeMusic = -1;
        biomeTextScroll = 0;
        biomePlaylistScroll = 0;
        biomeAvailableMusicScroll = 0;
        structureDraft = BiomeDraft.loadStructure(minecraft, entry);
        syncFields();
        refreshSubtitleStatus();
    }

    /**
     * Pushes the active draft into the widgets; ambient targets go through syncAmbientFields. The
     * range box shows the range truncated to an int, so 64.7 shows as 64.
     */
    private void syncFields() {
        if (activeTarget != TargetTab.ENTITY) {
            syncAmbientFields();
            return;
        }
        if (draft != null) {
            rangeBox.setValue(Integer.toString((int) draft.range));
            syncEnableButton();
            syncPhaseFields();
        }
    }

    /**
     * Labels and enables the enable button for the current mode. Batch labels say enable or
     * disable according to batchWillEnable, single drafts show their current state, and with
     * nothing open the button is greyed.
     */
    private void syncEnableButton() {
        if (enableButton == null) {
            return;
        }
        if (hasBatchSelection()) {
            enableButton.setMessage(Component.translatable(batchWillEnable()
                    ? "screen.inner_voice.enable_selected"
                    : "screen.inner_voice.disable_selected"));
            enableButton.active = true;
        } else if (activeTarget != TargetTab.ENTITY && activeAmbientDraft() != null) {
            BiomeDraft ambient = activeAmbientDraft();
            enableButton.setMessage(Component.translatable(ambient.enabled
                    ? "screen.inner_voice.enabled"
                    : "screen.inner_voice.disabled"));
            enableButton.active = true;
        } else if (draft != null) {
            enableButton.setMessage(Component.translatable(draft.enabled
                    ? "screen.inner_voice.enabled"
                    : "screen.inner_voice.disabled"));
            enableButton.active = true;
        } else {
            enableButton.setMessage(Component.translatable("screen.inner_voice.enable"));
            enableButton.active = false;
        }
    }

    /**
     * Copies the distance, scale and selected text line of the ambient draft into the boxes. The
     * line index is clamped into the list, so index 5 in a 3-line list becomes 2.
     */
    private void syncAmbientFields() {
        syncEnableButton();
        BiomeDraft ambient = activeAmbientDraft();
        if (textLineBox == null || ambient == null) {
            return;
        }
        textDistanceBox.setValue(trimNumber(ambient.textDistance));
        textScaleBox.setValue(trimNumber(ambient.textScale));
        List<String> lines = activeAmbientTextLines();
        ensureOneTextLine(lines);
        selectedBiomeTextLine = Math.max(0, Math.min(selectedBiomeTextLine, lines.size() - 1));
        textLineBox.setValue(lines.get(selectedBiomeTextLine));
    }

    /**
     * Copies the selected phase into the min, max and line boxes. With no phase, the boxes are
     * cleared, or ambient fields are synced instead. The min and max writes happen under
     * syncingPhaseFields so their responders ignore them.
     */
    private void syncPhaseFields() {
        PhaseDraft phase = currentPhase();
        if (phase == null) {
            minBox.setValue("");
            maxBox.setValue("");
            if (activeTarget != TargetTab.ENTITY) {
                syncAmbientFields();
            } else {
                textLineBox.setValue("");
            }
            return;
        }
        ensureOneTextLine(phase);
        syncingPhaseFields = true;
        minBox.setValue(trimNumber(phase.healthMin));
        maxBox.setValue(trimNumber(phase.healthMax));
        syncingPhaseFields = false;
        List<String> lines = editableTextLines();
        ensureOneTextLine(lines);
        if (lines.isEmpty()) {
            setSelectedTextIndex(-1);
            textLineBox.setValue("");
        } else {
            // Clamps the remembered line index into the current list, so index 4 in a 2-line list
            // becomes 1.
            int selected = Math.max(0, Math.min(selectedTextIndex(), lines.size() - 1));
            setSelectedTextIndex(selected);
            textLineBox.setValue(lines.get(selected));
        }
    }

    @Override
    public void tick() {
        // The preview player is ticked once per screen tick and released once it reports finished,
        // so the next toggle starts a new preview.
        if (minecraft != null && previewPlayer != null) {
            previewPlayer.tick(minecraft);
            if (previewPlayer.isFinished()) {
                previewPlayer = null;
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Mouse and tick are saved for drawRowAction, which renders buttons outside the widget
        // list.
        renderMouseX = mouseX;
        renderMouseY = mouseY;
        renderPartialTick = partialTick;
        graphics.fill(0, 0, width, height, 0xF008070C);
        if (layout.stacked) {
            graphics.fill(layout.leftX - 4, 20, layout.leftX + layout.leftW + 4, layout.listY + layout.listH + 6, 0xFF111016);
            graphics.fill(layout.mainX - 4, layout.tabY - 6, layout.mainX + layout.mainW + 4, height - 14, 0xFF121018);
        } else {
            graphics.fill(layout.leftX - 6, 20, layout.leftX + layout.leftW + 6, height - 14, 0xFF111016);
            graphics.fill(layout.mainX - 8, 20, layout.mainX + layout.mainW + 8, height - 14, 0xFF121018);
        }
        renderTabs(graphics);
        // The open dropdown takes the list's place, and every tab body below is skipped while it
        // is open.
        if (filterOpen) {
            renderFilterDropdown(graphics, mouseX, mouseY);
        } else {
            renderActiveTargetList(graphics, mouseX, mouseY);
        }
        // Biomes and structures use their own tab renderers. The music tab, and phase music mode,
        // draw the music lists; the text tab and phase text mode draw the line list.
        if (!filterOpen && activeTarget != TargetTab.ENTITY) {
            if (activeTab == EditorTab.MUSIC || (activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.MUSIC)) {
                renderBiomeMusicTab(graphics);
            } else if (activeTab == EditorTab.TEXT || activeTab == EditorTab.PHASE) {
                renderBiomeTextTab(graphics);
            } else if (activeTab == EditorTab.PREVIEW) {
                renderAmbientPreviewTab(graphics);
            } else {
                renderBiomeGeneralTab(graphics);
            }
        } else if (!filterOpen && activeTab == EditorTab.GENERAL) {
            renderGeneralTab(graphics, mouseX, mouseY);
        } else if (!filterOpen && activeTab == EditorTab.PHASE) {
            renderPhaseTab(graphics);
        } else if (!filterOpen && activeTab == EditorTab.MUSIC) {
            renderMusicTab(graphics);
        } else if (!filterOpen && activeTab == EditorTab.TEXT) {
            renderTextTab(graphics);
        } else if (!filterOpen) {
            renderPreviewTab(graphics, mouseX, mouseY);
        }
        // Widgets are drawn after the tab bodies so buttons sit on top of the list backgrounds.
        super.render(graphics, mouseX, mouseY, partialTick);
        // The status line is drawn only while less than 3500 ms have passed since setStatus.
        if (!status.isBlank() && Util.getMillis() - statusAt < 3500L) {
            graphics.drawCenteredString(this.font, status, this.width / 2, this.height - 10, 0xFFD77A);
        }
    }

    /**
     * Nothing is drawn here because render fills the whole screen itself.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void renderBlurredBackground(float partialTick) {
        // No blur behind the editor panel.
    }

    private void renderTabs(GuiGraphics graphics) {
    }

    private void renderActiveTargetList(GuiGraphics graphics, int mouseX, int mouseY) {
        if (activeTarget == TargetTab.BIOME) {
            renderBiomeList(graphics, mouseX, mouseY);
        } else if (activeTarget == TargetTab.STRUCTURE) {
            renderStructureList(graphics, mouseX, mouseY);
        } else {
            renderEntityList(graphics, mouseX, mouseY);
        }
    }

    /**
     * Draws one 20 px row per filter from just below the search box position. The active filter is
     * highlighted and the hovered one is lightened.
     */
    private void renderFilterDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        int y = layout.searchY + 2;
        graphics.fill(layout.leftX, y, layout.leftX + layout.leftW, y + ListFilter.values().length * 20 + 4, 0xFF111016);
        for (int i = 0; i < ListFilter.values().length; i++) {
            ListFilter filter = ListFilter.values()[i];
            int rowY = y + 2 + i * 20;
            boolean selected = currentFilter() == filter;
            boolean hover = inside(mouseX, mouseY, layout.leftX, rowY, layout.leftW, 20);
            graphics.fill(layout.leftX + 2, rowY, layout.leftX + layout.leftW - 2, rowY + 20 - 2,
                    selected ? 0xFF3D294A : hover ? 0xFF292432 : 0xFF17151D);
            graphics.drawString(this.font, filter.label(), layout.leftX + 8, rowY + 5,
                    selected ? 0xFFD77A : 0xF2F2F2);
        }
    }

    /**
     * Draws only the rows that fit, starting at entityScroll and clipped to the list box. Each row
     * shows the name, highlighted when enabled, over the id, both cut to the list width.
     * Batch-selected rows share the selected colour.
     */
    private void renderEntityList(GuiGraphics graphics, int mouseX, int mouseY) {
        int rows = visibleRows(layout.listH, ROW_H);
        graphics.enableScissor(layout.leftX, layout.listY, layout.leftX + layout.leftW, layout.listY + layout.listH);
        for (int i = 0; i < rows && entityScroll + i < visibleEntities.size(); i++) {
            EntityEntry entry = visibleEntities.get(entityScroll + i);
            int y = layout.listY + i * ROW_H;
            boolean batchSelected = selectedEntityIds.contains(entry.id);
            boolean selected = entry == selectedEntity || batchSelected;
            boolean hover = mouseX >= layout.leftX && mouseX <= layout.leftX + layout.leftW && mouseY >= y && mouseY < y + ROW_H;
            graphics.fill(layout.leftX, y, layout.leftX + layout.leftW, y + ROW_H - 2, selected ? 0xFF4C315F : hover ? 0xFF292432 : 0xFF17151D);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.name, layout.leftW - 18), layout.leftX + 6, y + 4,
                    entry.enabled ? 0xFFD77A : 0xF2F2F2);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.id, layout.leftW - 18), layout.leftX + 6, y + 14,
                    0x9E94AA);
        }
        graphics.disableScissor();
        renderScrollbar(graphics, layout.leftX + layout.leftW - 4, layout.listY, layout.listH, visibleEntities.size(), rows, entityScroll);
    }

    /**
     * Biome counterpart of renderEntityList, reading visibleBiomes, biomeScroll and
     * selectedBiomeIds.
     */
    private void renderBiomeList(GuiGraphics graphics, int mouseX, int mouseY) {
        int rows = visibleRows(layout.listH, ROW_H);
        graphics.enableScissor(layout.leftX, layout.listY, layout.leftX + layout.leftW, layout.listY + layout.listH);
        for (int i = 0; i < rows && biomeScroll + i < visibleBiomes.size(); i++) {
            BiomeEntry entry = visibleBiomes.get(biomeScroll + i);
            int y = layout.listY + i * ROW_H;
            boolean batchSelected = selectedBiomeIds.contains(entry.id);
            boolean selected = entry == selectedBiome || batchSelected;
            boolean hover = mouseX >= layout.leftX && mouseX <= layout.leftX + layout.leftW && mouseY >= y && mouseY < y + ROW_H;
            graphics.fill(layout.leftX, y, layout.leftX + layout.leftW, y + ROW_H - 2, selected ? 0xFF4C315F : hover ? 0xFF292432 : 0xFF17151D);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.name, layout.leftW - 18), layout.leftX + 6, y + 4,
                    entry.enabled ? 0xFFD77A : 0xF2F2F2);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.id, layout.leftW - 18), layout.leftX + 6, y + 14,
                    0x9E94AA);
        }
        graphics.disableScissor();
        renderScrollbar(graphics, layout.leftX + layout.leftW - 4, layout.listY, layout.listH, visibleBiomes.size(), rows, biomeScroll);
    }

    /**
     * Structure counterpart of renderEntityList, reading visibleStructures, structureScroll and
     * selectedStructureIds.
     */
    private void renderStructureList(GuiGraphics graphics, int mouseX, int mouseY) {
        int rows = visibleRows(layout.listH, ROW_H);
        graphics.enableScissor(layout.leftX, layout.listY, layout.leftX + layout.leftW, layout.listY + layout.listH);
        for (int i = 0; i < rows && structureScroll + i < visibleStructures.size(); i++) {
            BiomeEntry entry = visibleStructures.get(structureScroll + i);
            int y = layout.listY + i * ROW_H;
            boolean batchSelected = selectedStructureIds.contains(entry.id);
            boolean selected = entry == selectedStructure || batchSelected;
            boolean hover = mouseX >= layout.leftX && mouseX <= layout.leftX + layout.leftW && mouseY >= y && mouseY < y + ROW_H;
            graphics.fill(layout.leftX, y, layout.leftX + layout.leftW, y + ROW_H - 2, selected ? 0xFF4C315F : hover ? 0xFF292432 : 0xFF17151D);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.name, layout.leftW - 18), layout.leftX + 6, y + 4,
                    entry.enabled ? 0xFFD77A : 0xF2F2F2);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.id, layout.leftW - 18), layout.leftX + 6, y + 14,
                    0x9E94AA);
        }
        graphics.disableScissor();
        renderScrollbar(graphics, layout.leftX + layout.leftW - 4, layout.listY, layout.listH, visibleStructures.size(), rows, structureScroll);
    }

    /**
     * Shows the entity name and id, cut short so they do not run under the preview box, plus the
     * label for the range box and the preview itself.
     */
    private void renderGeneralTab(GuiGraphics graphics, int mouseX, int mouseY) {
        if (draft == null || selectedEntity == null) {
            return;
        }
        graphics.drawString(this.font, this.font.plainSubstrByWidth(selectedEntity.name, layout.mainW - layout.previewW - 20),
                layout.mainX, layout.contentY + 2, 0xFFFFFF);
        graphics.drawString(this.font, this.font.plainSubstrByWidth(selectedEntity.id, layout.mainW - layout.previewW - 20),
                layout.mainX, layout.contentY + 14, 0xAAA2B2);
        graphics.drawString(this.font, Component.translatable("screen.inner_voice.range"), layout.mainX,
                layout.generalRangeY + 5, 0xDDD6E8);
        renderEntityPreview(graphics, mouseX, mouseY, layout.previewX, layout.generalPreviewY, layout.previewW, layout.previewH);
    }

    /**
     * General tab for biomes and structures: name, id, and labels for the distance and scale boxes
     * that init placed on the same rows.
     */
    private void renderBiomeGeneralTab(GuiGraphics graphics) {
        BiomeDraft ambient = activeAmbientDraft();
        BiomeEntry entry = activeAmbientEntry();
        if (ambient == null || entry == null) {
            return;
        }
        graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.name, layout.mainW - 8), layout.mainX,
                layout.contentY + 2, 0xFFFFFF);
        graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.id, layout.mainW - 8), layout.mainX,
                layout.contentY + 14, 0xAAA2B2);
        graphics.drawString(this.font, Component.translatable("screen.inner_voice.text_distance"), layout.mainX,
                layout.generalRangeY + 5, 0xDDD6E8);
        graphics.drawString(this.font, Component.literal("Scale"), layout.mainX,
                layout.generalRangeY + 29, 0xDDD6E8);
        graphics.drawString(this.font, Component.literal("Only biome/structure; entities use hitbox + random"),
                layout.mainX, layout.generalRangeY + 52, 0x9E94AA);
    }

    /**
     * Draws the playlist of the current slot above the list of all music files. Playlist rows
     * carry a - action and available rows a + action; mouseClicked maps both back through the same
     * ambient geometry helpers.
     */
    private void renderBiomeMusicTab(GuiGraphics graphics) {
        if (activeAmbientDraft() == null) {
            return;
        }
        if (activeTab == EditorTab.PHASE) {
            renderAmbientTimeLabel(graphics);
        }
        List<String> playlist = activeAmbientMusicList();
        int playlistY = ambientPlaylistY();
        int playlistH = ambientPlaylistH();
        int availableY = ambientAvailableY();
        int availableH = ambientAvailableH();
        graphics.drawString(this.font, Component.translatable("screen.inner_voice.playlist"), layout.mainX,
                playlistY - 14, 0xDDD6E8);
        int playlistRows = visibleRows(playlistH, MUSIC_ROW_H);
        graphics.enableScissor(layout.mainX, playlistY, layout.mainX + layout.mainW, playlistY + playlistH);
        for (int i = 0; i < playlistRows && biomePlaylistScroll + i < playlist.size(); i++) {
            int index = biomePlaylistScroll + i;
            int y = playlistY + i * MUSIC_ROW_H;
            boolean selected = index == selectedBiomeMusic;
            graphics.fill(layout.mainX, y, rowTextRight(), y + MUSIC_ROW_H - 1, selected ? 0xFF4C315F : 0xFF17151D);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(playlist.get(index), rowTextWidth()), layout.mainX + 5, y + 4,
                    selected ? 0xFFD77A : 0xF2F2F2);
            drawRowAction(graphics, y, MUSIC_ROW_H, "-");
        }
        graphics.disableScissor();
        renderScrollbar(graphics, layout.mainX + layout.mainW - 4, playlistY, playlistH, playlist.size(), playlistRows, biomePlaylistScroll);
        graphics.drawString(this.font, Component.translatable("screen.inner_voice.available_music"), layout.mainX,
                availableY - 14, 0xDDD6E8);
        List<String> availableMusic = availableMusicChoices();
        int rows = visibleRows(availableH, MUSIC_ROW_H);
        graphics.enableScissor(layout.mainX, availableY, layout.mainX + layout.mainW, availableY + availableH);
        for (int i = 0; i < rows && biomeAvailableMusicScroll + i < availableMusic.size(); i++) {
            int index = biomeAvailableMusicScroll + i;
            String choice = availableMusic.get(index);
            int y = availableY + i * MUSIC_ROW_H;
            graphics.fill(layout.mainX, y, rowTextRight(), y + MUSIC_ROW_H - 1, 0xFF17151D);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(choice, rowTextWidth()), layout.mainX + 5, y + 4,
                    0xF2F2F2);
            drawRowAction(graphics, y, MUSIC_ROW_H, "+");
        }
        graphics.disableScissor();
        renderScrollbar(graphics, layout.mainX + layout.mainW - 4, availableY, availableH, availableMusic.size(), rows, biomeAvailableMusicScroll);
    }

    /**
     * Draws the ambient text lines of the current slot with the selected line highlighted and a -
     * action on each row.
     */
    private void renderBiomeTextTab(GuiGraphics graphics) {
        if (activeAmbientDraft() == null) {
            return;
        }
        if (activeTab == EditorTab.PHASE) {
            renderAmbientTimeLabel(graphics);
        }
        List<String> lines = activeAmbientTextLines();
        ensureOneTextLine(lines);
        int listY = ambientTextListY();
        int listH = ambientTextListH();
        int rows = visibleRows(listH, TEXT_ROW_H);
        graphics.enableScissor(layout.mainX, listY, layout.mainX + layout.mainW, listY + listH);
        for (int i = 0; i < rows && biomeTextScroll + i < lines.size(); i++) {
            int index = biomeTextScroll + i;
            int y = listY + i * TEXT_ROW_H;
            graphics.fill(layout.mainX, y, rowTextRight(), y + TEXT_ROW_H - 1,
                    index == selectedBiomeTextLine ? 0xFF3D294A : 0xFF17151D);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(lines.get(index), rowTextWidth()), layout.mainX + 5, y + 4,
                    0xF2F2F2);
            drawRowAction(graphics, y, TEXT_ROW_H, "-");
        }
        graphics.disableScissor();
        renderScrollbar(graphics, layout.mainX + layout.mainW - 4, listY, listH, lines.size(), rows, biomeTextScroll);
    }

    /**
     * Shows the first non-blank ambient line, or the empty-preview text when every line is blank,
     * in a fixed box below the name and id.
     */
    private void renderAmbientPreviewTab(GuiGraphics graphics) {
        BiomeEntry entry = activeAmbientEntry();
        if (entry == null) {
            return;
        }
        graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.name, layout.mainW - 8), layout.mainX,
                layout.contentY + 2, 0xFFFFFF);
        graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.id, layout.mainW - 8), layout.mainX,
                layout.contentY + 14, 0xAAA2B2);
        List<String> lines = activeAmbientTextLines();
        ensureOneTextLine(lines);
        String line = lines.stream().filter(value -> !value.isBlank()).findFirst()
                .orElse(Component.translatable("screen.inner_voice.preview_empty").getString());
        int boxY = layout.contentY + 58;
        graphics.drawString(this.font, Component.translatable("screen.inner_voice.preview_text"), layout.mainX,
                boxY - 16, 0xDDD6E8);
        graphics.fill(layout.mainX, boxY, layout.mainX + layout.mainW, boxY + 34, 0xFF17151D);
        graphics.drawCenteredString(this.font, this.font.plainSubstrByWidth(line, layout.mainW - 18),
                layout.mainX + layout.mainW / 2, boxY + 13, 0xF1E7FF);
    }

    private void renderAmbientTimeLabel(GuiGraphics graphics) {
        graphics.drawString(this.font, Component.translatable("screen.inner_voice.time_stage"), layout.mainX,
                layout.templateButtonY - 12, 0xDDD6E8);
    }

    /**
     * Draws the phase chips and HP range labels, then either the line list or the music chooser of
     * the selected phase over a shaded panel sized for the mode.
     */
    private void renderPhaseTab(GuiGraphics graphics) {
        if (draft == null) {
            return;
        }
        PhaseDraft phase = currentPhase();
        renderPhaseChips(graphics);
        graphics.drawString(this.font, Component.literal("HP"), layout.mainX, layout.phaseControlsY + 5, 0xAAA2B2);
        graphics.drawString(this.font, Component.literal("-"), minBoxX() + phaseBoxW() + 8, layout.phaseControlsY + 5, 0xAAA2B2);
        graphics.drawString(this.font, Component.literal("%"), maxBoxX() + phaseBoxW() + 5, layout.phaseControlsY + 5, 0xAAA2B2);
        if (phase == null) {
            return;
        }
        int detailY = layout.textY - 14;
        graphics.drawString(this.font, phaseEditMode == PhaseEditMode.TEXT
                ? Component.translatable("screen.inner_voice.text_lines")
                : Component.translatable("screen.inner_voice.music"), layout.mainX, detailY, 0xDDD6E8);
        // In music mode the panel covers phaseMusicListH plus 42 px, which spans the current-music
        // box and the status line above the chooser list.
        graphics.fill(layout.mainX, layout.textY - 2, layout.mainX + layout.mainW,
                layout.textY + (phaseEditMode == PhaseEditMode.TEXT ? layout.textListH : phaseMusicListH() + 42) + 2, 0x55100E16);
        if (phaseEditMode == PhaseEditMode.TEXT) {
            renderPhaseTextList(graphics, phase);
        } else {
            renderPhaseMusicList(graphics, phase);
        }
    }

    /**
     * Lays chips left to right from mainX with 4 px gaps and stops at the first chip that would
     * pass phaseChipRight. selectPhaseChip repeats this walk exactly, so clicks hit the chips as
     * drawn.
     */
    private void renderPhaseChips(GuiGraphics graphics) {
        if (draft == null || draft.phases.isEmpty()) {
            return;
        }
        int x = layout.mainX;
        int y = layout.templateButtonY + 1;
        int right = phaseChipRight();
        // Every chip switches to its number-only label when the full labels would not all fit.
        boolean compact = phaseChipsNeedCompact(right - x);
        for (int i = 0; i < draft.phases.size(); i++) {
            PhaseDraft phase = draft.phases.get(i);
            int w = phaseChipWidth(i, phase, compact);
            if (x + w > right) {
                break;
            }
            boolean selected = i == selectedPhase;
            graphics.fill(x, y, x + w, y + COMPACT_BUTTON_H, selected ? 0xFF4C315F : 0xFF17151D);
            graphics.fill(x, y, x + w, y + 1, selected ? 0xFFFFD77A : 0xFF2A2531);
            String label = phaseChipLabel(i, phase, compact);
            graphics.drawCenteredString(this.font, this.font.plainSubstrByWidth(label, w - 6),
                    x + w / 2, y + 4, selected ? 0xFFFFD77A : 0xFFEDE4FF);
            x += w + 4;
        }
    }

    /**
     * Sums the full-label chip widths plus one 4 px gap each; a total above the available width
     * means compact labels.
     */
    private boolean phaseChipsNeedCompact(int availableWidth) {
        if (draft == null) {
            return false;
        }
        int total = 0;
        for (int i = 0; i < draft.phases.size(); i++) {
            total += phaseChipWidth(i, draft.phases.get(i), false) + 4;
        }
        return total > availableWidth;
    }

    /**
     * Chips end 6 px left of the add-phase button, or of the mode buttons when it is hidden, but
     * the area never shrinks below 36 px.
     */
    private int phaseChipRight() {
        int right = addPhaseButton != null && addPhaseButton.visible
                ? addPhaseButton.getX() - COMPACT_BUTTON_GAP
                : phaseModeX() - COMPACT_BUTTON_GAP;
        return Math.max(layout.mainX + 36, right);
    }

    /**
     * Width is the label width plus 10 px, clamped to 46..82 for full labels and 24..34 for
     * compact ones. A 50 px label gives 60, and a 90 px label is held at 82.
     */
    private int phaseChipWidth(int index, PhaseDraft phase, boolean compact) {
        String label = phaseChipLabel(index, phase, compact);
        return Math.max(compact ? 24 : 46, Math.min(compact ? 34 : 82, this.font.width(label) + 10));
    }

    /**
     * Full labels join the 1-based number and the health range, so index 1 spanning 40 to 70 gives
     * 2 40-70; compact labels keep only the number.
     */
    private String phaseChipLabel(int index, PhaseDraft phase, boolean compact) {
        if (compact) {
            return Integer.toString(index + 1);
        }
        return (index + 1) + " " + trimNumber(phase.healthMin) + "-" + trimNumber(phase.healthMax);
    }

    /**
     * Draws the given phase's lines from phaseTextScroll, highlighting selectedPhaseTextLine, with
     * a - action on each row.
     */
    private void renderPhaseTextList(GuiGraphics graphics, PhaseDraft phase) {
        int textRows = visibleRows(layout.textListH, TEXT_ROW_H);
        graphics.enableScissor(layout.mainX, layout.textY, layout.mainX + layout.mainW, layout.textY + layout.textListH);
        for (int i = 0; i < textRows && phaseTextScroll + i < phase.lines.size(); i++) {
            int index = phaseTextScroll + i;
            int y = layout.textY + i * TEXT_ROW_H;
            graphics.fill(layout.mainX, y, rowTextRight(), y + TEXT_ROW_H - 1,
                    index == selectedPhaseTextLine ? 0xFF3D294A : 0xFF17151D);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(phase.lines.get(index), rowTextWidth()), layout.mainX + 5, y + 4,
                    0xF2F2F2);
            drawRowAction(graphics, y, TEXT_ROW_H, "-");
        }
        graphics.disableScissor();
        renderScrollbar(graphics, layout.mainX + layout.mainW - 4, layout.textY, layout.textListH, phase.lines.size(), textRows, phaseTextScroll);
    }

    /**
     * Shows the phase's current music, then the subtitle status, green when a source was found and
     * red for NONE or MISSING. Every music choice follows, with the current one highlighted; the
     * empty choice is labelled as no music and gets a - action, the others a +.
     */
    private void renderPhaseMusicList(GuiGraphics graphics, PhaseDraft phase) {
        String music = phase.music.isBlank() ? Component.translatable("screen.inner_voice.no_music").getString() : phase.music;
        graphics.fill(layout.mainX, layout.textY, layout.mainX + layout.mainW, layout.textY + 20, 0xFF17151D);
        graphics.drawString(this.font, this.font.plainSubstrByWidth(music, layout.mainW - 12), layout.mainX + 6, layout.textY + 6,
                0xFFD77A);
        graphics.drawString(this.font, this.font.plainSubstrByWidth(subtitleStatusComponent().getString(), layout.mainW - 8),
                layout.mainX, layout.textY + 26,
                subtitleSource != BossMusicManager.SubtitleSource.NONE
                        && subtitleSource != BossMusicManager.SubtitleSource.MISSING
                        ? 0x86FFB5
                        : 0xFF8888
        );
        int listY = phaseMusicListY();
        int listH = phaseMusicListH();
        int rows = visibleRows(listH, MUSIC_ROW_H);
        graphics.enableScissor(layout.mainX, listY, layout.mainX + layout.mainW, listY + listH);
        for (int i = 0; i < rows && phaseMusicScroll + i < musicChoices.size(); i++) {
            int index = phaseMusicScroll + i;
            String choice = musicChoices.get(index);
            int y = listY + i * MUSIC_ROW_H;
            boolean selected = choice.equals(phase.music);
            graphics.fill(layout.mainX, y, rowTextRight(), y + MUSIC_ROW_H - 1, selected ? 0xFF4C315F : 0xFF17151D);
            String label = choice.isBlank() ? Component.translatable("screen.inner_voice.no_music").getString() : choice;
            graphics.drawString(this.font, this.font.plainSubstrByWidth(label, rowTextWidth()), layout.mainX + 5, y + 4,
                    selected ? 0xFFD77A : 0xF2F2F2);
            drawRowAction(graphics, y, MUSIC_ROW_H, choice.isBlank() ? "-" : "+");
        }
        graphics.disableScissor();
        renderScrollbar(graphics, layout.mainX + layout.mainW - 4, listY, listH, musicChoices.size(), rows, phaseMusicScroll);
    }

    /**
     * Profile-wide counterpart of renderPhaseMusicList, using draft.music, musicScroll and the
     * fixed music geometry from Layout.
     */
    private void renderMusicTab(GuiGraphics graphics) {
        if (draft == null) {
            return;
        }
        graphics.drawString(this.font, Component.translatable("screen.inner_voice.music"), layout.mainX, layout.musicTitleY, 0xEDE4FF);
        String music = draft.music.isBlank() ? Component.translatable("screen.inner_voice.no_music").getString() : draft.music;
        graphics.fill(layout.mainX, layout.musicBoxY, layout.mainX + layout.mainW, layout.musicBoxY + 20, 0xFF17151D);
        graphics.drawString(this.font, this.font.plainSubstrByWidth(music, layout.mainW - 12), layout.mainX + 6, layout.musicBoxY + 6,
                0xFFD77A);
        graphics.drawString(this.font, subtitleStatusComponent(), layout.mainX, layout.musicStatusY,
                subtitleSource != BossMusicManager.SubtitleSource.NONE
                        && subtitleSource != BossMusicManager.SubtitleSource.MISSING
                        ? 0x86FFB5
                        : 0xFF8888
        );
        graphics.drawString(this.font, Component.translatable("screen.inner_voice.music_hint"), layout.mainX, layout.musicHintY, 0x8F8799);
        int listY = musicListY();
        int rows = visibleRows(musicListH(), MUSIC_ROW_H);
        graphics.enableScissor(layout.mainX, listY, layout.mainX + layout.mainW, listY + musicListH());
        for (int i = 0; i < rows && musicScroll + i < musicChoices.size(); i++) {
            int index = musicScroll + i;
            String choice = musicChoices.get(index);
            int y = listY + i * MUSIC_ROW_H;
            boolean selected = choice.equals(draft.music);
            graphics.fill(layout.mainX, y, rowTextRight(), y + MUSIC_ROW_H - 1, selected ? 0xFF4C315F : 0xFF17151D);
            String label = choice.isBlank() ? Component.translatable("screen.inner_voice.no_music").getString() : choice;
            graphics.drawString(this.font, this.font.plainSubstrByWidth(label, rowTextWidth()), layout.mainX + 5, y + 4,
                    selected ? 0xFFD77A : 0xF2F2F2);
            drawRowAction(graphics, y, MUSIC_ROW_H, choice.isBlank() ? "-" : "+");
        }
        graphics.disableScissor();
        renderScrollbar(graphics, layout.mainX + layout.mainW - 4, listY, musicListH(), musicChoices.size(), rows, musicScroll);
    }

    /**
     * Draws the profile's default lines, adding a blank one first when the list is empty so there
     * is always a row to select.
     */
    private void renderTextTab(GuiGraphics graphics) {
        if (draft == null) {
            return;
        }
        graphics.drawString(this.font, Component.translatable("screen.inner_voice.text_lines"), layout.mainX, layout.contentY, 0xDDD6E8);
        List<String> lines = draft.defaultLines;
        ensureOneTextLine(lines);
        int listY = textTabListY();
        int listH = textTabListH();
        int textRows = visibleRows(listH, TEXT_ROW_H);
        graphics.enableScissor(layout.mainX, listY, layout.mainX + layout.mainW, listY + listH);
        for (int i = 0; i < textRows && defaultTextScroll + i < lines.size(); i++) {
            int index = defaultTextScroll + i;
            int y = listY + i * TEXT_ROW_H;
            graphics.fill(layout.mainX, y, rowTextRight(), y + TEXT_ROW_H - 1,
                    index == selectedDefaultTextLine ? 0xFF3D294A : 0xFF17151D);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(lines.get(index), rowTextWidth()), layout.mainX + 5, y + 4,
                    0xF2F2F2);
            drawRowAction(graphics, y, TEXT_ROW_H, "-");
        }
        graphics.disableScissor();
        renderScrollbar(graphics, layout.mainX + layout.mainW - 4, listY, listH, lines.size(), textRows, defaultTextScroll);
    }

    /**
     * Shows the preview entity and, below it, the typing preview of the selected phase's lines.
     */
    private void renderPreviewTab(GuiGraphics graphics, int mouseX, int mouseY) {
        if (draft == null || selectedEntity == null) {
            return;
        }
        renderEntityPreview(graphics, mouseX, mouseY, layout.previewX, layout.generalPreviewY, layout.previewW, layout.previewH);
        renderPreviewLine(graphics, layout.generalPreviewY + layout.previewH + 22);
    }

    /**
     * Turns the preview toward the mouse. The horizontal and vertical offsets from the box centre
     * go through atan(offset / 55), giving at most about 44 degrees of yaw and 25 of pitch after
     * the 28 and 16 multipliers. A mouse 55 px left of centre gives atan(1) * 28 ≈ 22 degrees.
     */
    private void renderEntityPreview(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, 0xFF0B0A10);
        if (previewEntity == null) {
            return;
        }
        int centerX = x + w / 2;
        int centerY = y + h - 12;
        int scale = previewScale(previewEntity, w, h);
        float yRot = (float) Math.atan(((float) centerX - mouseX) / 55.0F);
        float xRot = (float) Math.atan(((y + h / 2.0F) - mouseY) / 55.0F);
        // The two 180 degree turns set the base pose, then yaw and the pitch quaternion are
        // applied. The same pitch quaternion is also passed separately as the camera orientation.
        Quaternionf pose = Axis.ZP.rotationDegrees(180.0F);
        pose.mul(Axis.YP.rotationDegrees(180.0F));
        Quaternionf camera = Axis.XP.rotationDegrees(xRot * 16.0F);
        pose.mul(Axis.YP.rotationDegrees(yRot * 28.0F));
        pose.mul(camera);
        graphics.enableScissor(x, y, x + w, y + h);
        InventoryScreen.renderEntityInInventory(graphics, centerX, centerY, scale, new Vector3f(), pose, camera, previewEntity);
        graphics.disableScissor();
    }

    /**
     * Picks the scale that fits the bounding box into 42% of the box width and 70% of its height,
     * clamped to 10..50. A 0.6 x 1.95 entity in a 150 x 120 box gives byW 105 and byH 43, so 43.
     * Tiny hitboxes count as at least 0.6 x 0.8.
     */
    private int previewScale(LivingEntity entity, int boxW, int boxH) {
        double entityW = Math.max(0.6, entity.getBbWidth());
        double entityH = Math.max(0.8, entity.getBbHeight());
        int byW = (int) (boxW * 0.42 / entityW);
        int byH = (int) (boxH * 0.70 / entityH);
        return Math.max(10, Math.min(50, Math.min(byW, byH)));
    }

    /**
     * Cycles through the phase lines, showing a new line every 2800 ms and typing one character
     * every 34 ms. Without a music preview the age is the raw clock, so the cycle still runs.
     */
    private void renderPreviewLine(GuiGraphics graphics, int y) {
        PhaseDraft phase = currentPhase();
        if (phase == null || phase.lines.isEmpty()) {
            return;
        }
        long age = previewPlayer == null ? Util.getMillis() : Util.getMillis() - previewStartedAt;
        // At age 6000 ms with 3 lines, (6000 / 2800) % 3 = 2 picks the third line.
        String line = phase.lines.get((int) ((age / 2800L) % phase.lines.size()));
        // Typing restarts with each line slot: age 6000 leaves 400 ms in the slot, so 400 / 34 =
        // 11 characters show, capped at the line length.
        int typed = Math.min(line.length(), (int) ((age % 2800L) / 34L));
        String visible = line.substring(0, typed);
        graphics.drawString(this.font, Component.translatable("screen.inner_voice.preview_text"), layout.mainX, y, 0xDDD6E8);
        graphics.fill(layout.mainX, y + 16, layout.mainX + layout.mainW, y + 38, 0xFF17151D);
        graphics.drawCenteredString(this.font, this.font.plainSubstrByWidth(visible, layout.mainW - 12),
                layout.mainX + layout.mainW / 2, y + 23, 0xF1E7FF);
    }

    /**
     * Hit tests run in a fixed order: filter dropdown, scrollbars, phase chips, the left list,
     * then the tab bodies. The first match consumes the click, and unmatched clicks fall through
     * to the widgets in super.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        draggingSelection = false;
        dragAnchorId = null;
        draggingScrollArea = null;
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (filterOpen) {
            // While the dropdown is open every left click is consumed: a row picks that filter and
            // re-filters, and anywhere else just closes it.
            int y = layout.searchY + 4;
            for (int i = 0; i < ListFilter.values().length; i++) {
                if (inside(mouseX, mouseY, layout.leftX, y + i * 20, layout.leftW, 20)) {
                    setCurrentFilter(ListFilter.values()[i]);
                    filterOpen = false;
                    filterActiveList();
                    updateWidgetVisibility();
                    return true;
                }
            }
            filterOpen = false;
            updateWidgetVisibility();
            return true;
        }
        if (beginScrollbarDrag(mouseX, mouseY)) {
            return true;
        }
        if (selectPhaseChip(mouseX, mouseY)) {
            return true;
        }
        if (activeTarget == TargetTab.BIOME && inside(mouseX, mouseY, layout.leftX, layout.listY, layout.leftW, layout.listH)) {
            // Finds the row under the mouse. With listY 74, a click at y 117 and biomeScroll 5,
            // (117 - 74) / 20 = 2, giving index 7.
            int index = biomeScroll + (int) ((mouseY - layout.listY) / ROW_H);
            // Only rows actually drawn are clickable, so clicks below the last visible row or past
            // the list end are ignored.
            if (index >= 0 && index < Math.min(visibleBiomes.size(), biomeScroll + visibleRows(layout.listH, ROW_H))) {
                BiomeEntry entry = visibleBiomes.get(index);
                // A plain click drops any batch, opens the entry, and makes it the anchor for a
                // possible drag selection.
                clearActiveBatchSelection();
                selectBiome(entry);
                beginDragSelection(entry.id);
                return true;
            }
        }
        // Structure rows are handled exactly like biome rows.
        if (activeTarget == TargetTab.STRUCTURE && inside(mouseX, mouseY, layout.leftX, layout.listY, layout.leftW, layout.listH)) {
            int index = structureScroll + (int) ((mouseY - layout.listY) / ROW_H);
            if (index >= 0 && index < Math.min(visibleStructures.size(), structureScroll + visibleRows(layout.listH, ROW_H))) {
                BiomeEntry entry = visibleStructures.get(index);
                clearActiveBatchSelection();
                selectStructure(entry);
                beginDragSelection(entry.id);
                return true;
            }
        }
        // Entity rows are handled the same way, through selectEntity.
        if (activeTarget == TargetTab.ENTITY && inside(mouseX, mouseY, layout.leftX, layout.listY, layout.leftW, layout.listH)) {
            int index = entityScroll + (int) ((mouseY - layout.listY) / ROW_H);
            if (index >= 0 && index < Math.min(visibleEntities.size(), entityScroll + visibleRows(layout.listH, ROW_H))) {
                EntityEntry entry = visibleEntities.get(index);
                clearActiveBatchSelection();
                selectEntity(entry);
                beginDragSelection(entry.id);
                return true;
            }
        }
        // Ambient music lists. Any click on an available row adds its file to the current
        // playlist, since the test accepts both the + action and anything left of the action
        // column.
        if (activeTarget != TargetTab.ENTITY && (activeTab == EditorTab.MUSIC || (activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.MUSIC))
                && activeAmbientDraft() != null) {
            if (inside(mouseX, mouseY, layout.mainX, ambientAvailableY(), layout.mainW, ambientAvailableH())) {
                // rowY snaps the click to the top of its row, so insideRowAction tests the same
                // box that drawRowAction drew.
                int rowY = ambientAvailableY() + (int) ((mouseY - ambientAvailableY()) / MUSIC_ROW_H) * MUSIC_ROW_H;
                List<String> availableMusic = availableMusicChoices();
                int index = biomeAvailableMusicScroll + (int) ((mouseY - ambientAvailableY()) / MUSIC_ROW_H);
                if (index >= 0 && index < availableMusic.size()
                        && (insideRowAction(mouseX, mouseY, rowY, MUSIC_ROW_H) || mouseX < rowActionX())) {
                    addBiomeMusic(availableMusic.get(index));
                    return true;
                }
            }
            // Playlist rows: a click selects the row, and a click on its - action also removes it.
            if (inside(mouseX, mouseY, layout.mainX, ambientPlaylistY(), layout.mainW, ambientPlaylistH())) {
                int rowY = ambientPlaylistY() + (int) ((mouseY - ambientPlaylistY()) / MUSIC_ROW_H) * MUSIC_ROW_H;
                int index = biomePlaylistScroll + (int) ((mouseY - ambientPlaylistY()) / MUSIC_ROW_H);
                if (index >= 0 && index < activeAmbientMusicList().size()) {
                    selectedBiomeMusic = index;
                    if (insideRowAction(mouseX, mouseY, rowY, MUSIC_ROW_H)) {
                        removeBiomeMusic();
                    }
                    return true;
                }
            }
        }
        // Entity music tab: clicking any row sets the profile music, the empty first row meaning
        // no music.
        if (activeTarget == TargetTab.ENTITY && activeTab == EditorTab.MUSIC
                && mouseX >= layout.mainX && mouseX <= layout.mainX + layout.mainW
                && mouseY >= musicListY() && mouseY <= musicListY() + musicListH()) {
            int index = musicScroll + (int) ((mouseY - musicListY()) / MUSIC_ROW_H);
            if (draft != null && index >= 0 && index < musicChoices.size()) {
                draft.music = musicChoices.get(index);
                refreshSubtitleStatus();
                return true;
            }
        }
        PhaseDraft phase = currentPhase();
        // Phase music chooser: works like the music tab but sets only the selected phase's music.
        if (activeTarget == TargetTab.ENTITY && activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.MUSIC && phase != null
                && mouseX >= layout.mainX && mouseX <= layout.mainX + layout.mainW
                && mouseY >= phaseMusicListY() && mouseY <= phaseMusicListY() + phaseMusicListH()) {
            int index = phaseMusicScroll + (int) ((mouseY - phaseMusicListY()) / MUSIC_ROW_H);
            if (index >= 0 && index < musicChoices.size()) {
                phase.music = musicChoices.get(index);
                refreshSubtitleStatus();
                return true;
            }
        }
        // Top and height of the text list for the current target and tab: the ambient list, the
        // default-lines list on the text tab, or the phase line list.
        int textAreaY = activeTarget != TargetTab.ENTITY ? ambientTextListY() : (activeTab == EditorTab.TEXT ? textTabListY() : layout.textY);
        int textAreaH = activeTarget != TargetTab.ENTITY ? ambientTextListH() : (activeTab == EditorTab.TEXT ? textTabListH() : layout.textListH);
        // Ambient text rows: the - action removes the line, and any other spot selects it and
        // loads it into the line box.
        if (activeTarget != TargetTab.ENTITY && (activeTab == EditorTab.TEXT || (activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.TEXT))
                && inside(mouseX, mouseY, layout.mainX, textAreaY, layout.mainW, textAreaH)) {
            List<String> lines = editableTextLines();
            int rowY = textAreaY + (int) ((mouseY - textAreaY) / TEXT_ROW_H) * TEXT_ROW_H;
            int index = biomeTextScroll + (int) ((mouseY - textAreaY) / TEXT_ROW_H);
            if (index >= 0 && index < lines.size()) {
                selectedBiomeTextLine = index;
                if (insideRowAction(mouseX, mouseY, rowY, TEXT_ROW_H)) {
                    removeTextLine();
                    return true;
                }
                textLineBox.setValue(lines.get(index));
                return true;
            }
        }
        // Entity text rows, using whichever of the default or phase scroll and selection matches
        // the current tab.
        if (activeTarget == TargetTab.ENTITY
                && (activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.TEXT || activeTab == EditorTab.TEXT)
                && phase != null && mouseX >= layout.mainX && mouseX <= layout.mainX + layout.mainW
                && mouseY >= textAreaY && mouseY <= textAreaY + textAreaH) {
            List<String> lines = editableTextLines();
            int rowY = textAreaY + (int) ((mouseY - textAreaY) / TEXT_ROW_H) * TEXT_ROW_H;
            int index = textScroll() + (int) ((mouseY - textAreaY) / TEXT_ROW_H);
            if (index >= 0 && index < lines.size()) {
                setSelectedTextIndex(index);
                if (insideRowAction(mouseX, mouseY, rowY, TEXT_ROW_H)) {
                    removeTextLine();
                    return true;
                }
                textLineBox.setValue(lines.get(index));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One row per wheel notch: scrolling up, with positive scrollY, moves the offset back by
        // 1, and scrolling down moves it forward by 1.
        int step = -(int) Math.signum(scrollY);
        // Each region checks the same state conditions as its renderer, and clamps with the same
        // row counts the renderer uses.
        if (activeTarget == TargetTab.BIOME && inside(mouseX, mouseY, layout.leftX, layout.listY, layout.leftW, layout.listH)) {
            biomeScroll = clampScroll(biomeScroll + step, visibleBiomes.size(), visibleRows(layout.listH, ROW_H));
            return true;
        }
        if (activeTarget == TargetTab.STRUCTURE && inside(mouseX, mouseY, layout.leftX, layout.listY, layout.leftW, layout.listH)) {
            structureScroll = clampScroll(structureScroll + step, visibleStructures.size(), visibleRows(layout.listH, ROW_H));
            return true;
        }
        if (activeTarget == TargetTab.ENTITY && inside(mouseX, mouseY, layout.leftX, layout.listY, layout.leftW, layout.listH)) {
            entityScroll = clampScroll(entityScroll + step, visibleEntities.size(), visibleRows(layout.listH, ROW_H));
            return true;
        }
        if (activeTarget != TargetTab.ENTITY && (activeTab == EditorTab.MUSIC || (activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.MUSIC))) {
            if (inside(mouseX, mouseY, layout.mainX, ambientAvailableY(), layout.mainW, ambientAvailableH())) {
                biomeAvailableMusicScroll = clampScroll(biomeAvailableMusicScroll + step, availableMusicChoices().size(),
                        visibleRows(ambientAvailableH(), MUSIC_ROW_H));
                return true;
            }
            if (inside(mouseX, mouseY, layout.mainX, ambientPlaylistY(), layout.mainW, ambientPlaylistH())) {
                biomePlaylistScroll = clampScroll(biomePlaylistScroll + step, activeAmbientMusicList().size(),
                        visibleRows(ambientPlaylistH(), MUSIC_ROW_H));
                return true;
            }
        }
        if (activeTarget == TargetTab.ENTITY && activeTab == EditorTab.MUSIC
                && inside(mouseX, mouseY, layout.mainX, musicListY(), layout.mainW, musicListH())) {
            musicScroll = clampScroll(musicScroll + step, musicChoices.size(), visibleRows(musicListH(), MUSIC_ROW_H));
            return true;
        }
        if (activeTarget == TargetTab.ENTITY && activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.MUSIC
                && inside(mouseX, mouseY, layout.mainX, phaseMusicListY(), layout.mainW, phaseMusicListH())) {
            phaseMusicScroll = clampScroll(phaseMusicScroll + step, musicChoices.size(), visibleRows(phaseMusicListH(), MUSIC_ROW_H));
            return true;
        }
        int textAreaY = activeTarget != TargetTab.ENTITY ? ambientTextListY() : (activeTab == EditorTab.TEXT ? textTabListY() : layout.textY);
        int textAreaH = activeTarget != TargetTab.ENTITY ? ambientTextListH() : (activeTab == EditorTab.TEXT ? textTabListH() : layout.textListH);
        if (activeTarget != TargetTab.ENTITY && (activeTab == EditorTab.TEXT || (activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.TEXT))
                && inside(mouseX, mouseY, layout.mainX, textAreaY, layout.mainW, textAreaH)) {
            // The ambient line list scrolls through biomeTextScroll for every ambient tab.
            biomeTextScroll = clampScroll(biomeTextScroll + step, editableTextLines().size(), visibleRows(textAreaH, TEXT_ROW_H));
            return true;
        }
        if (activeTarget == TargetTab.ENTITY && (activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.TEXT || activeTab == EditorTab.TEXT)
                && inside(mouseX, mouseY, layout.mainX, textAreaY, layout.mainW, textAreaH)) {
            // Entity text lists scroll through setTextScroll, so the offset for the current tab
            // moves.
            setTextScroll(clampScroll(textScroll() + step, editableTextLines().size(), visibleRows(textAreaH, TEXT_ROW_H)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // A scrollbar grabbed on click keeps control until release, ahead of drag selection.
        if (button == 0 && draggingScrollArea != null) {
            dragScrollbar(mouseY);
            return true;
        }
        // Dragging over the left list adds rows to the batch selection.
        if (button == 0 && draggingSelection && addHoveredListItemToBatch(mouseX, mouseY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            draggingSelection = false;
            dragAnchorId = null;
            draggingScrollArea = null;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Adds the drag's starting row and the row under the mouse to the active batch set, and opens
     * the hovered entry, loading its draft. Returns false outside the list or past its visible
     * rows, so the drag falls through.
     */
    private boolean addHoveredListItemToBatch(double mouseX, double mouseY) {
        if (!inside(mouseX, mouseY, layout.leftX, layout.listY, layout.leftW, layout.listH)) {
            return false;
        }
        // The anchor joins the batch only once the drag actually moves, so a plain click leaves no
        // batch and the enable button stays in single mode.
        addDragAnchorToBatch();
        if (activeTarget == TargetTab.ENTITY) {
            int index = entityScroll + (int) ((mouseY - layout.listY) / ROW_H);
            if (index >= 0 && index < Math.min(visibleEntities.size(), entityScroll + visibleRows(layout.listH, ROW_H))) {
                EntityEntry entry = visibleEntities.get(index);
                selectedEntityIds.add(entry.id);
                selectEntity(entry);
                syncEnableButton();
                return true;
            }
        } else if (activeTarget == TargetTab.BIOME) {
            int index = biomeScroll + (int) ((mouseY - layout.listY) / ROW_H);
            if (index >= 0 && index < Math.min(visibleBiomes.size(), biomeScroll + visibleRows(layout.listH, ROW_H))) {
                BiomeEntry entry = visibleBiomes.get(index);
                selectedBiomeIds.add(entry.id);
                selectBiome(entry);
                syncEnableButton();
                return true;
            }
        } else {
            int index = structureScroll + (int) ((mouseY - layout.listY) / ROW_H);
            if (index >= 0 && index < Math.min(visibleStructures.size(), structureScroll + visibleRows(layout.listH, ROW_H))) {
                BiomeEntry entry = visibleStructures.get(index);
                selectedStructureIds.add(entry.id);
                selectStructure(entry);
                syncEnableButton();
                return true;
            }
        }
        return false;
    }

    private void beginDragSelection(String id) {
        draggingSelection = true;
        dragAnchorId = id;
        syncEnableButton();
    }

    private void addDragAnchorToBatch() {
        if (dragAnchorId == null) {
            return;
        }
        switch (activeTarget) {
            case ENTITY -> selectedEntityIds.add(dragAnchorId);
            case BIOME -> selectedBiomeIds.add(dragAnchorId);
            case STRUCTURE -> selectedStructureIds.add(dragAnchorId);
        }
    }

    /**
     * Empties only the active target's batch set and refreshes the enable button label.
     */
    private void clearActiveBatchSelection() {
        switch (activeTarget) {
            case ENTITY -> selectedEntityIds.clear();
            case BIOME -> selectedBiomeIds.clear();
            case STRUCTURE -> selectedStructureIds.clear();
        }
        syncEnableButton();
    }

    /**
     * Edges count as inside on all four sides, so a point at x + w still matches.
     */
    private boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    private void toggleBatchSelection(String id, Set<String> selection) {
        if (!selection.add(id)) {
            selection.remove(id);
        }
        syncEnableButton();
    }

    /**
     * Batch mode applies whenever the active target's set is non-empty, even when it holds a
     * single id.
     */
    private boolean hasBatchSelection() {
        return switch (activeTarget) {
            case ENTITY -> !selectedEntityIds.isEmpty();
            case BIOME -> !selectedBiomeIds.isEmpty();
            case STRUCTURE -> !selectedStructureIds.isEmpty();
        };
    }

    /**
     * Decides the direction of a batch toggle from the loaded profiles, not the drafts. If any
     * selected id is disabled or unconfigured, the batch enables all of them; only an all-enabled
     * selection is disabled.
     */
    private boolean batchWillEnable() {
        return switch (activeTarget) {
            case ENTITY -> selectedEntityIds.stream().anyMatch(id -> !entityEnabled(id));
            case BIOME -> selectedBiomeIds.stream().anyMatch(id -> !ambientEnabled(id, TargetTab.BIOME));
            case STRUCTURE -> selectedStructureIds.stream().anyMatch(id -> !ambientEnabled(id, TargetTab.STRUCTURE));
        };
    }

    /**
     * Writes the chosen flag into each selected profile file, then clears the batch, reloads
     * profiles, refreshes every entry's flags from disk and reloads the open draft, which replaces
     * its unsaved edits. An IOException ends the loop and reports failure; files written before it
     * stay written.
     */
    private void applyBatchEnabled() {
        boolean enabled = batchWillEnable();
        try {
            if (activeTarget == TargetTab.ENTITY) {
                for (String id : selectedEntityIds) {
                    writeEntityEnabled(id, enabled);
                }
                selectedEntityIds.clear();
                VoiceProfileManager.reloadNow(minecraft);
                for (EntityEntry entry : allEntities) {
                    entry.configured = hasProfile(entry.id);
                    entry.enabled = entityEnabledFromFile(entry.id);
                }
                if (selectedEntity != null) {
                    draft = ProfileDraft.load(minecraft, selectedEntity);
                }
            } else if (activeTarget == TargetTab.BIOME) {
                for (String id : selectedBiomeIds) {
                    writeAmbientEnabled(id, enabled, TargetTab.BIOME);
                }
                selectedBiomeIds.clear();
                VoiceProfileManager.reloadNow(minecraft);
                for (BiomeEntry entry : allBiomes) {
                    entry.configured = hasBiomeProfile(entry.id);
                    entry.enabled = ambientEnabledFromFile(entry.id, TargetTab.BIOME);
                }
                if (selectedBiome != null) {
                    biomeDraft = BiomeDraft.load(minecraft, selectedBiome);
                }
            } else {
                for (String id : selectedStructureIds) {
                    writeAmbientEnabled(id, enabled, TargetTab.STRUCTURE);
                }
                selectedStructureIds.clear();
                VoiceProfileManager.reloadNow(minecraft);
                for (BiomeEntry entry : allStructures) {
                    entry.configured = hasStructureProfile(entry.id);
                    entry.enabled = ambientEnabledFromFile(entry.id, TargetTab.STRUCTURE);
                }
                if (selectedStructure != null) {
                    structureDraft = BiomeDraft.loadStructure(minecraft, selectedStructure);
                }
            }
            syncFields();
            setStatus(Component.translatable("screen.inner_voice.saved").getString());
        } catch (IOException exception) {
            setStatus(Component.translatable("screen.inner_voice.save_failed").getString());
        }
    }

    /**
     * Stores a deep copy of the open draft, tagged with the active target, so later edits to the
     * draft do not change the clipboard.
     */
    private void copyCurrentProfile() {
        if (activeTarget == TargetTab.ENTITY && draft != null) {
            copiedProfile = new CopiedProfile(TargetTab.ENTITY, draft.copy(), null);
            setStatus("已复制");
        } else if (activeTarget != TargetTab.ENTITY && activeAmbientDraft() != null) {
            copiedProfile = new CopiedProfile(activeTarget, null, activeAmbientDraft().copy());
            setStatus("已复制");
        }
        updateWidgetVisibility();
    }

    /**
     * Writes the clipboard to every batch-selected entry, or to the open entry when there is no
     * batch, each from its own copy. Saving goes straight to disk, and the open draft is then
     * reloaded to show the pasted values.
     */
    private void pasteCopiedProfile() {
        if (copiedProfile == null || copiedProfile.target() != activeTarget) {
            return;
        }
        if (activeTarget == TargetTab.ENTITY && copiedProfile.entityDraft() != null) {
            // Entries are taken from allEntities, so batch ids hidden by the current filter still
            // receive the paste.
            List<EntityEntry> targets = selectedEntityIds.isEmpty()
                    ? selectedEntity == null ? List.of() : List.of(selectedEntity)
                    : allEntities.stream().filter(candidate -> selectedEntityIds.contains(candidate.id)).toList();
            for (EntityEntry entry : targets) {
                saveEntityDraftFor(entry, copiedProfile.entityDraft().copy());
            }
            selectedEntityIds.clear();
            if (selectedEntity != null) {
                draft = ProfileDraft.load(minecraft, selectedEntity);
            }
        } else if (activeTarget != TargetTab.ENTITY && copiedProfile.ambientDraft() != null) {
            boolean structure = activeTarget == TargetTab.STRUCTURE;
            Set<String> selection = structure ? selectedStructureIds : selectedBiomeIds;
            List<BiomeEntry> source = structure ? allStructures : allBiomes;
            BiomeEntry current = activeAmbientEntry();
            List<BiomeEntry> targets = selection.isEmpty()
                    ? current == null ? List.of() : List.of(current)
                    : source.stream().filter(candidate -> selection.contains(candidate.id)).toList();
            for (BiomeEntry entry : targets) {
                saveAmbientDraftFor(entry, copiedProfile.ambientDraft().copy(), structure);
            }
            selection.clear();
            if (selectedBiome != null && !structure) {
                biomeDraft = BiomeDraft.load(minecraft, selectedBiome);
            }
            if (selectedStructure != null && structure) {
                structureDraft = BiomeDraft.loadStructure(minecraft, selectedStructure);
            }
        }
        filterActiveList();
        syncFields();
        updateWidgetVisibility();
        setStatus("已粘贴");
    }

    /**
     * Enabled state as the loaded profile has it; an id with no profile counts as disabled.
     */
    private boolean entityEnabled(String id) {
        return VoiceProfileManager.profileForEditor(minecraft, id)
                .map(VoiceProfileManager.VoiceProfile::enabled)
                .orElse(false);
    }

    private boolean ambientEnabled(String id, TargetTab target) {
        if (target == TargetTab.BIOME) {
            return VoiceProfileManager.biomeProfileForEditor(minecraft, id)
                    .map(VoiceProfileManager.AmbientProfile::enabled)
                    .orElse(false);
        }
        return VoiceProfileManager.structureProfileForEditor(minecraft, id)
                .map(VoiceProfileManager.AmbientProfile::enabled)
                .orElse(false);
    }

    /**
     * Creates a minimal profile when none exists, so a batch enable makes unconfigured entities
     * configured; otherwise only the top-level enabled line changes.
     */
    private void writeEntityEnabled(String id, boolean enabled) throws IOException {
        Path file = profileFile(id);
        if (Files.notExists(file)) {
            Files.createDirectories(file.getParent());
            Files.write(file, List.of(
                    "entity = \"" + id + "\"",
                    "enabled = " + enabled,
                    "range = 64",
                    "mainColor = \"F1E7FF\"",
                    "accentColor = \"FFD77A\""
            ), StandardCharsets.UTF_8);
            return;
        }
        writeTopLevelEnabled(file, enabled);
    }

    /**
     * Ambient counterpart of writeEntityEnabled. The first key is biome or structure, the same key
     * that structureIdFromProfileFile reads and saveAmbientDraftFor writes.
     */
    private void writeAmbientEnabled(String id, boolean enabled, TargetTab target) throws IOException {
        Path file = target == TargetTab.BIOME ? biomeProfileFile(id) : structureProfileFile(id);
        String key = target == TargetTab.BIOME ? "biome" : "structure";
        if (Files.notExists(file)) {
            Files.createDirectories(file.getParent());
            Files.write(file, List.of(
                    key + " = \"" + id + "\"",
                    "enabled = " + enabled,
                    "textDistance = 32",
                    "textScale = 1.0",
                    "mainColor = \"F1E7FF\"",
                    "accentColor = \"FFD77A\""
            ), StandardCharsets.UTF_8);
            return;
        }
        writeTopLevelEnabled(file, enabled);
    }

    /**
     * Rewrites the top-level enabled key and keeps the other lines. The first line before
     * [[phase]] that starts with enabled is replaced whole, comment included. If there is none,
     * the key is inserted just before the first [[phase]], or at the end when there is no phase
     * block.
     */
    private void writeTopLevelEnabled(Path file, boolean enabled) throws IOException {
        List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
        int insertAt = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            String trimmed = stripComment(lines.get(i)).trim();
            if (trimmed.equals("[[phase]]")) {
                insertAt = i;
                break;
            }
            if (trimmed.startsWith("enabled")) {
                lines.set(i, "enabled = " + enabled);
                Files.write(file, lines, StandardCharsets.UTF_8);
                return;
            }
        }
        lines.add(insertAt, "enabled = " + enabled);
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    /**
     * Cuts a line at the first # outside double quotes, so music = "a#b.ogg" # note keeps music =
     * "a#b.ogg" and the space after it.
     */
    private String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '#' && !quoted) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    private int clampScroll(int value, int size) {
        return clampScroll(value, size, 1);
    }

    /**
     * Width of each HP box: (mainW - 80) / 2 clamped to 42..76, so mainW 300 gives 76 and mainW
     * 176 gives 48.
     */
    private int phaseBoxW() {
        return Math.max(42, Math.min(76, (layout.mainW - 80) / 2));
    }

    private int minBoxX() {
        return layout.mainX + 38;
    }

    /**
     * The max box starts 24 px after the min box ends, leaving the gap where renderPhaseTab draws
     * the dash.
     */
    private int maxBoxX() {
        return minBoxX() + phaseBoxW() + 24;
    }

    /**
     * Panels narrower than 230 px get 24 px text buttons; wider ones get 30.
     */
    private int textButtonW() {
        return layout.mainW < 230 ? 24 : 30;
    }

    /**
     * (mainW - 104) / 2 clamped to 34..58, so mainW 300 gives 58.
     */
    private int phaseModeButtonW() {
        return Math.max(34, Math.min(58, (layout.mainW - 104) / 2));
    }

    /**
     * Mode buttons are right-aligned but never start within 86 px of mainX. mainX 200 and mainW
     * 300 give max(286, 378) = 378.
     */
    private int phaseModeX() {
        return Math.max(layout.mainX + 86, layout.mainX + layout.mainW - phaseModeButtonW() * 2 - 6);
    }

    /**
     * Every tab is shown for every target, so the index is simply the ordinal.
     */
    private int visibleTabIndex(EditorTab tab) {
        return tab.ordinal();
    }

    private int tabCount() {
        return EditorTab.values().length;
    }

    /**
     * Sums the fitted widths plus 6 px gaps of all tabs before the given one.
     */
    private int tabX(EditorTab tab) {
        int x = layout.mainX;
        for (EditorTab value : EditorTab.values()) {
            if (value == tab) {
                return x;
            }
            if (visibleTabIndex(value) >= 0) {
                x += tabW(value) + COMPACT_BUTTON_GAP;
            }
        }
        return x;
    }

    private int tabW(EditorTab tab) {
        return compactButtonW(tab.title());
    }

    /**
     * Label width plus 18 px padding, never less than 24; every compact button sizes itself with
     * this.
     */
    private int compactButtonW(Component label) {
        return Math.max(24, this.font.width(label) + 18);
    }

    /**
     * Right-aligns done, save, enable, paste and copy in that order from the panel's right edge, 6
     * px apart, with widths fitted to their labels. The three leftmost are held at mainX or
     * further right.
     */
    private void layoutBottomButtons() {
        Component saveLabel = Component.translatable("screen.inner_voice.save");
        Component doneLabel = Component.translatable("gui.done");
        Component copyLabel = Component.literal("复制");
        Component pasteLabel = Component.literal("粘贴");
        // Measured from the enable button's current message, which syncEnableButton has just set.
        int enableW = compactButtonW(enableButton.getMessage());
        int copyW = compactButtonW(copyLabel);
        int pasteW = compactButtonW(pasteLabel);
        int saveW = compactButtonW(saveLabel);
        int doneW = compactButtonW(doneLabel);
        int y = layout.bottomY + 2;
        int doneX = layout.mainX + layout.mainW - doneW;
        int saveX = doneX - COMPACT_BUTTON_GAP - saveW;
        int enableX = saveX - COMPACT_BUTTON_GAP - enableW;
        int pasteX = enableX - COMPACT_BUTTON_GAP - pasteW;
        int copyX = pasteX - COMPACT_BUTTON_GAP - copyW;

        copyButton.setMessage(copyLabel);
        copyButton.setX(Math.max(layout.mainX, copyX));
        copyButton.setY(y);
        copyButton.setWidth(copyW);
        copyButton.setHeight(COMPACT_BUTTON_H);

        pasteButton.setMessage(pasteLabel);
        pasteButton.setX(Math.max(layout.mainX, pasteX));
        pasteButton.setY(y);
        pasteButton.setWidth(pasteW);
        pasteButton.setHeight(COMPACT_BUTTON_H);

        enableButton.setX(Math.max(layout.mainX, enableX));
        enableButton.setY(y);
        enableButton.setWidth(enableW);
        enableButton.setHeight(COMPACT_BUTTON_H);

        saveButton.setMessage(saveLabel);
        saveButton.setX(saveX);
        saveButton.setY(y);
        saveButton.setWidth(saveW);
        saveButton.setHeight(COMPACT_BUTTON_H);

        doneButton.setMessage(doneLabel);
        doneButton.setX(doneX);
        doneButton.setY(y);
        doneButton.setWidth(doneW);
        doneButton.setHeight(COMPACT_BUTTON_H);
    }

    /**
     * Ambient music lists start under the time and mode buttons on the phase tab, or just under
     * the heading on the music tab.
     */
    private int biomeMusicListY() {
        return activeTab == EditorTab.PHASE ? layout.templateButtonY + 34 : layout.contentY + 18;
    }

    private int biomeMusicListH() {
        return Math.max(28, layout.bottomY - biomeMusicListY() - 8);
    }

    private int ambientPlaylistY() {
        return biomeMusicListY();
    }

    /**
     * The playlist takes half the space below its top, less 22 px for the second heading, clamped
     * to 32..96. bottomY 400 and top 78 give total 314, then (314 - 22) / 2 = 146, capped at 96.
     */
    private int ambientPlaylistH() {
        int total = Math.max(64, layout.bottomY - ambientPlaylistY() - 8);
        return Math.max(32, Math.min(96, (total - 22) / 2));
    }

    /**
     * The available list starts 24 px below the playlist, leaving room for its heading, and fills
     * down to 8 px above bottomY.
     */
    private int ambientAvailableY() {
        return ambientPlaylistY() + ambientPlaylistH() + 24;
    }

    private int ambientAvailableH() {
        return Math.max(32, layout.bottomY - ambientAvailableY() - 8);
    }

    /**
     * On the phase tab the ambient line list sits 42 px below the time buttons; elsewhere it uses
     * the text tab position.
     */
    private int ambientTextListY() {
        return activeTab == EditorTab.PHASE ? layout.templateButtonY + 42 : textTabListY();
    }

    private int ambientTextListH() {
        return Math.max(18, layout.textEditY - ambientTextListY() - 8);
    }

    /**
     * The largest offset is the item count minus the visible rows. 30 items with 8 visible rows
     * allow 0..22, and fewer items than rows pin the offset at 0.
     */
    private int clampScroll(int value, int size, int visibleRows) {
        return Math.max(0, Math.min(value, Math.max(0, size - Math.max(1, visibleRows))));
    }

    /**
     * At least one row even when the area is shorter than a row, so callers always get a positive
     * row count.
     */
    private int visibleRows(int height, int rowHeight) {
        return Math.max(1, height / rowHeight);
    }

    /**
     * Music choices without the empty no-music entry; ambient playlists only ever receive
     * non-blank paths.
     */
    private List<String> availableMusicChoices() {
        return musicChoices.stream().filter(value -> value != null && !value.isBlank()).toList();
    }

    private String phaseLabel(int index, PhaseDraft phase) {
        return Component.translatable("screen.inner_voice.phase").getString() + " " + (index + 1) + "  "
                + trimNumber(phase.healthMin) + "% - " + trimNumber(phase.healthMax) + "%";
    }

    /**
     * Renders a fresh button each frame purely for its look. Its handler does nothing; clicks on
     * it are detected by insideRowAction using the same rowActionX and rowActionY.
     */
    private void drawRowAction(GuiGraphics graphics, int rowY, int rowH, String sign) {
        int y = rowActionY(rowY, rowH);
        Button.builder(Component.literal(sign), button -> {
                })
                .bounds(rowActionX(), y, ROW_ACTION_W, ROW_ACTION_H)
                .build()
                .render(graphics, renderMouseX, renderMouseY, renderPartialTick);
    }

    /**
     * Action buttons sit 6 px from the panel's right edge, and row text stops 4 px left of them.
     */
    private int rowActionX() {
        return layout.mainX + layout.mainW - ROW_ACTION_W - 6;
    }

    private int rowTextRight() {
        return rowActionX() - 4;
    }

    /**
     * Text width available in a row, never less than 24 px.
     */
    private int rowTextWidth() {
        return Math.max(24, rowTextRight() - layout.mainX - 5);
    }

    private int rowActionY(int rowY, int rowH) {
        return rowY + Math.max(0, (rowH - ROW_ACTION_H) / 2);
    }

    private boolean insideRowAction(double mouseX, double mouseY, int rowY, int rowH) {
        return inside(mouseX, mouseY, rowActionX(), rowActionY(rowY, rowH), ROW_ACTION_W, ROW_ACTION_H);
    }

    /**
     * Starts a scrollbar drag only when the area overflows, and jumps the list to the mouse
     * position at once.
     */
    private boolean beginScrollbarDrag(double mouseX, double mouseY) {
        ScrollArea area = scrollbarAreaAt(mouseX, mouseY);
        if (area == null || scrollTotal(area) <= scrollVisible(area)) {
            return false;
        }
        draggingScrollArea = area;
        dragScrollbar(mouseY);
        return true;
    }

    /**
     * Finds the scrollbar under the mouse. It checks the same state conditions the renderers use,
     * so only bars that are drawn respond, and left-list bars are tested first.
     */
    private ScrollArea scrollbarAreaAt(double mouseX, double mouseY) {
        if (activeTarget == TargetTab.ENTITY && insideScrollbar(mouseX, mouseY, layout.leftX + layout.leftW - 4, layout.listY, layout.listH)) {
            return ScrollArea.ENTITY_LIST;
        }
        if (activeTarget == TargetTab.BIOME && insideScrollbar(mouseX, mouseY, layout.leftX + layout.leftW - 4, layout.listY, layout.listH)) {
            return ScrollArea.BIOME_LIST;
        }
        if (activeTarget == TargetTab.STRUCTURE && insideScrollbar(mouseX, mouseY, layout.leftX + layout.leftW - 4, layout.listY, layout.listH)) {
            return ScrollArea.STRUCTURE_LIST;
        }
        int mainScrollX = layout.mainX + layout.mainW - 4;
        if (activeTarget != TargetTab.ENTITY && (activeTab == EditorTab.MUSIC || (activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.MUSIC))) {
            if (insideScrollbar(mouseX, mouseY, mainScrollX, ambientPlaylistY(), ambientPlaylistH())) {
                return ScrollArea.AMBIENT_PLAYLIST;
            }
            if (insideScrollbar(mouseX, mouseY, mainScrollX, ambientAvailableY(), ambientAvailableH())) {
                return ScrollArea.AMBIENT_AVAILABLE;
            }
        }
        if (activeTarget != TargetTab.ENTITY && (activeTab == EditorTab.TEXT || (activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.TEXT))
                && insideScrollbar(mouseX, mouseY, mainScrollX, ambientTextListY(), ambientTextListH())) {
            return ScrollArea.AMBIENT_TEXT;
        }
        if (activeTarget == TargetTab.ENTITY && activeTab == EditorTab.MUSIC
                && insideScrollbar(mouseX, mouseY, mainScrollX, musicListY(), musicListH())) {
            return ScrollArea.ENTITY_MUSIC;
        }
        if (activeTarget == TargetTab.ENTITY && activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.MUSIC
                && insideScrollbar(mouseX, mouseY, mainScrollX, phaseMusicListY(), phaseMusicListH())) {
            return ScrollArea.PHASE_MUSIC;
        }
        int textAreaY = activeTab == EditorTab.TEXT ? textTabListY() : layout.textY;
        int textAreaH = activeTab == EditorTab.TEXT ? textTabListH() : layout.textListH;
        if (activeTarget == TargetTab.ENTITY && (activeTab == EditorTab.TEXT || (activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.TEXT))
                && insideScrollbar(mouseX, mouseY, mainScrollX, textAreaY, textAreaH)) {
            return ScrollArea.ENTITY_TEXT;
        }
        return null;
    }

    /**
     * The grab zone is 10 px wide, from 4 px left of the 2 px track to 6 px right of its x.
     */
    private boolean insideScrollbar(double mouseX, double mouseY, int x, int y, int h) {
        return mouseX >= x - 4 && mouseX <= x + 6 && mouseY >= y && mouseY <= y + h;
    }

    /**
     * Maps the mouse to an offset with the thumb centred under the cursor. Height 200 with 10 of
     * 50 rows gives thumbH 40, track 160 and maxScroll 40, so a mouse 100 px below the top gives
     * (100 - 20) / 160 * 40 = 20.
     */
    private void dragScrollbar(double mouseY) {
        ScrollArea area = draggingScrollArea;
        if (area == null) {
            return;
        }
        int total = scrollTotal(area);
        int visible = scrollVisible(area);
        int height = scrollHeight(area);
        int y = scrollY(area);
        if (total <= visible || height <= 8) {
            return;
        }
        int thumbH = Math.max(10, height * visible / total);
        int maxScroll = Math.max(1, total - visible);
        double track = Math.max(1, height - thumbH);
        int value = (int) Math.round(((mouseY - y - thumbH / 2.0) / track) * maxScroll);
        setScroll(area, clampScroll(value, total, visible));
    }

    /**
     * scrollY, scrollHeight, scrollTotal, scrollVisible and setScroll map each ScrollArea to the
     * same geometry, item count and offset field that its renderer and wheel handler use.
     */
    private int scrollY(ScrollArea area) {
        return switch (area) {
            case ENTITY_LIST, BIOME_LIST, STRUCTURE_LIST -> layout.listY;
            case AMBIENT_PLAYLIST -> ambientPlaylistY();
            case AMBIENT_AVAILABLE -> ambientAvailableY();
            case AMBIENT_TEXT -> ambientTextListY();
            case ENTITY_MUSIC -> musicListY();
            case PHASE_MUSIC -> phaseMusicListY();
            case ENTITY_TEXT -> activeTab == EditorTab.TEXT ? textTabListY() : layout.textY;
        };
    }

    private int scrollHeight(ScrollArea area) {
        return switch (area) {
            case ENTITY_LIST, BIOME_LIST, STRUCTURE_LIST -> layout.listH;
            case AMBIENT_PLAYLIST -> ambientPlaylistH();
            case AMBIENT_AVAILABLE -> ambientAvailableH();
            case AMBIENT_TEXT -> ambientTextListH();
            case ENTITY_MUSIC -> musicListH();
            case PHASE_MUSIC -> phaseMusicListH();
            case ENTITY_TEXT -> activeTab == EditorTab.TEXT ? textTabListH() : layout.textListH;
        };
    }

    private int scrollTotal(ScrollArea area) {
        return switch (area) {
            case ENTITY_LIST -> visibleEntities.size();
            case BIOME_LIST -> visibleBiomes.size();
            case STRUCTURE_LIST -> visibleStructures.size();
            case AMBIENT_PLAYLIST -> activeAmbientMusicList().size();
            case AMBIENT_AVAILABLE -> availableMusicChoices().size();
            case AMBIENT_TEXT -> editableTextLines().size();
            case ENTITY_MUSIC, PHASE_MUSIC -> musicChoices.size();
            case ENTITY_TEXT -> editableTextLines().size();
        };
    }

    private int scrollVisible(ScrollArea area) {
        return visibleRows(scrollHeight(area), switch (area) {
            case ENTITY_LIST, BIOME_LIST, STRUCTURE_LIST -> ROW_H;
            case AMBIENT_PLAYLIST, AMBIENT_AVAILABLE, ENTITY_MUSIC, PHASE_MUSIC -> MUSIC_ROW_H;
            case AMBIENT_TEXT, ENTITY_TEXT -> TEXT_ROW_H;
        });
    }

    private void setScroll(ScrollArea area, int value) {
        switch (area) {
            case ENTITY_LIST -> entityScroll = value;
            case BIOME_LIST -> biomeScroll = value;
            case STRUCTURE_LIST -> structureScroll = value;
            case AMBIENT_PLAYLIST -> biomePlaylistScroll = value;
            case AMBIENT_AVAILABLE -> biomeAvailableMusicScroll = value;
            case AMBIENT_TEXT -> biomeTextScroll = value;
            case ENTITY_MUSIC -> musicScroll = value;
            case PHASE_MUSIC -> phaseMusicScroll = value;
            // Routes through setTextScroll, so the default or phase text offset is set according
            // to the current tab.
            case ENTITY_TEXT -> setTextScroll(value);
        }
    }

    /**
     * Draws a 2 px track and a thumb sized by the visible share and positioned by the offset;
     * nothing is drawn when everything fits. Height 200, 10 of 50 rows and scroll 20 give thumbH
     * 40 and thumbY y + 160 * 20 / 40 = y + 80.
     */
    private void renderScrollbar(GuiGraphics graphics, int x, int y, int height, int totalRows, int visibleRows, int scroll) {
        if (totalRows <= visibleRows || height <= 8) {
            return;
        }
        graphics.fill(x, y, x + 2, y + height, 0x66251F2C);
        int thumbH = Math.max(10, (height * visibleRows) / totalRows);
        int maxScroll = Math.max(1, totalRows - visibleRows);
        int thumbY = y + ((height - thumbH) * scroll / maxScroll);
        graphics.fill(x, thumbY, x + 2, thumbY + thumbH, 0xCCFFD77A);
    }

    /**
     * Toggles the music preview: a running preview is stopped; otherwise the selected music is
     * resolved and started if the file exists. Blank music or no draft only shows a status.
     */
    private void togglePreview() {
        String music = selectedMusic();
        if (minecraft == null || draft == null || music.isBlank()) {
            setStatus(Component.translatable("screen.inner_voice.no_music").getString());
            return;
        }
        if (previewPlayer != null) {
            previewPlayer.stop();
            previewPlayer = null;
            return;
        }
        Path song = VoiceProfileManager.resolveMusicFile(minecraft, music);
        if (Files.notExists(song)) {
            setStatus(Component.translatable("screen.inner_voice.music_missing").getString());
            return;
        }
        previewPlayer = InnerVoiceMusicPlayer.start(minecraft, song, 0.9F);
        previewStartedAt = Util.getMillis();
    }

    /**
     * Commits the typed range, then adds a phase at the bottom. If the lowest phase does not reach
     * 0, the new one covers 0 up to its min; otherwise the lowest is split at its midpoint. With a
     * single 0-100 phase, the new phase is 0-50 and the old one becomes 50-100.
     */
    private void addPhase() {
        if (draft == null) {
            return;
        }
        applyPhaseRange();
        normalizeEntityPhases(draft.phases);
        if (draft.phases.size() >= MAX_ENTITY_PHASES) {
            setStatus("Max 4 phases");
            syncPhaseFields();
            return;
        }
        if (draft.phases.isEmpty()) {
            draft.phases.add(new PhaseDraft(0.0, 100.0, "", blankTextLines()));
        }
        // Phases are kept sorted by descending health, so the last one covers the lowest range.
        PhaseDraft lowest = draft.phases.get(draft.phases.size() - 1);
        PhaseDraft added;
        if (lowest.healthMin > 0.5) {
            added = new PhaseDraft(0.0, lowest.healthMin, "", blankTextLines());
        } else {
            // Span is at least 2. For a lowest phase of 0-1 the midpoint 1 reaches its max, so the
            // fallback sets it to max(0, 1 - 1) = 0.
            double span = Math.max(2.0, lowest.healthMax - lowest.healthMin);
            double midpoint = clampPercent(lowest.healthMin + span / 2.0);
            if (midpoint >= lowest.healthMax) {
                midpoint = Math.max(lowest.healthMin, lowest.healthMax - 1.0);
            }
            added = new PhaseDraft(lowest.healthMin, midpoint, "", blankTextLines());
            lowest.healthMin = midpoint;
        }
        draft.phases.add(added);
        normalizeEntityPhases(draft.phases);
        // Sorting may move the new phase, so it is found again by identity.
        selectedPhase = Math.max(0, draft.phases.indexOf(added));
        selectedPhaseTextLine = 0;
        phaseTextScroll = 0;
        phaseScroll = 0;
        syncPhaseFields();
    }

    /**
     * Steps the selection with wrap-around: -1 from phase 0 of 3 lands on 2.
     */
    private void changePhase(int direction) {
        if (draft == null || draft.phases.isEmpty()) {
            return;
        }
        applyPhaseRange();
        selectedPhase = Math.floorMod(selectedPhase + direction, draft.phases.size());
        selectedPhaseTextLine = draft.phases.get(selectedPhase).lines.isEmpty() ? -1 : 0;
        phaseTextScroll = 0;
        syncPhaseFields();
        refreshSubtitleStatus();
    }

    /**
     * Replaces all phases with an even split: 1 gives 0-100, 3 gives cuts at 70 and 40, and any
     * other count gives four quarter ranges.
     */
    private void applyPhaseTemplate(int count) {
        if (draft == null) {
            return;
        }
        draft.phases.clear();
        if (count == 1) {
            draft.phases.add(new PhaseDraft(0.0, 100.0, "", blankTextLines()));
        } else if (count == 3) {
            draft.phases.add(new PhaseDraft(70.0, 100.0, "", blankTextLines()));
            draft.phases.add(new PhaseDraft(40.0, 70.0, "", blankTextLines()));
            draft.phases.add(new PhaseDraft(0.0, 40.0, "", blankTextLines()));
        } else {
            draft.phases.add(new PhaseDraft(75.0, 100.0, "", blankTextLines()));
            draft.phases.add(new PhaseDraft(50.0, 75.0, "", blankTextLines()));
            draft.phases.add(new PhaseDraft(25.0, 50.0, "", blankTextLines()));
            draft.phases.add(new PhaseDraft(0.0, 25.0, "", blankTextLines()));
        }
        normalizeEntityPhases(draft.phases);
        selectedPhase = 0;
        selectedPhaseTextLine = 0;
        phaseScroll = 0;
        phaseTextScroll = 0;
        syncPhaseFields();
    }

    /**
     * Repeats renderPhaseChips' layout walk to find the clicked chip. The old phase's typed range
     * is committed before switching so it is not lost.
     */
    private boolean selectPhaseChip(double mouseX, double mouseY) {
        if (activeTarget != TargetTab.ENTITY || activeTab != EditorTab.PHASE || draft == null || draft.phases.isEmpty()) {
            return false;
        }
        int x = layout.mainX;
        int y = layout.templateButtonY + 1;
        int right = phaseChipRight();
        boolean compact = phaseChipsNeedCompact(right - x);
        for (int i = 0; i < draft.phases.size(); i++) {
            PhaseDraft phase = draft.phases.get(i);
            int w = phaseChipWidth(i, phase, compact);
            if (x + w > right) {
                break;
            }
            if (inside(mouseX, mouseY, x, y, w, COMPACT_BUTTON_H)) {
                applyPhaseRange();
                selectedPhase = i;
                selectedPhaseTextLine = phase.lines.isEmpty() ? -1 : 0;
                phaseTextScroll = 0;
                phaseMusicScroll = 0;
                syncPhaseFields();
                refreshSubtitleStatus();
                return true;
            }
            x += w + 4;
        }
        return false;
    }

    /**
     * Fresh mutable list with one blank line, the minimum every phase keeps.
     */
    private List<String> blankTextLines() {
        List<String> lines = new ArrayList<>();
        lines.add("");
        return lines;
    }

    /**
     * Brings entity phases into normal form. Bounds are clamped to 0..100 and swapped when
     * inverted, and each phase keeps at least one line. Phases are sorted by max, then min,
     * descending; extras past MAX_ENTITY_PHASES are dropped from the low end, and degenerate
     * ranges are repaired. [0-40, 70-100, 40-70] becomes [70-100, 40-70, 0-40].
     */
    private static void normalizeEntityPhases(List<PhaseDraft> phases) {
        for (PhaseDraft phase : phases) {
            phase.healthMin = Math.max(0.0, Math.min(100.0, phase.healthMin));
            phase.healthMax = Math.max(0.0, Math.min(100.0, phase.healthMax));
            if (phase.healthMin > phase.healthMax) {
                double swap = phase.healthMin;
                phase.healthMin = phase.healthMax;
                phase.healthMax = swap;
            }
            if (phase.lines.isEmpty()) {
                phase.lines.add("");
            }
        }
        phases.sort(Comparator.comparingDouble((PhaseDraft candidate) -> candidate.healthMax).reversed()
                .thenComparing(Comparator.comparingDouble((PhaseDraft candidate) -> candidate.healthMin).reversed()));
        while (phases.size() > MAX_ENTITY_PHASES) {
            phases.remove(phases.size() - 1);
        }
        repairDegenerateEntityPhases(phases);
    }

    /**
     * A phase 0.25 wide or less takes the lower half of the phase above it, when that phase is
     * over 1 wide. An upper phase 50-100 and a phase 50-50 become 75-100 and 50-75.
     */
    private static void repairDegenerateEntityPhases(List<PhaseDraft> phases) {
        for (int i = 1; i < phases.size(); i++) {
            PhaseDraft phase = phases.get(i);
            if (phase.healthMax - phase.healthMin > 0.25) {
                continue;
            }
            PhaseDraft previous = phases.get(i - 1);
            double previousWidth = previous.healthMax - previous.healthMin;
            if (previousWidth <= 1.0) {
                continue;
            }
            double midpoint = previous.healthMin + previousWidth / 2.0;
            phase.healthMin = previous.healthMin;
            phase.healthMax = midpoint;
            previous.healthMin = midpoint;
        }
    }

    /**
     * Removes the selected phase but never the last one, then keeps the selection index in range.
     */
    private void removePhase() {
        if (draft == null || draft.phases.size() <= 1) {
            return;
        }
        draft.phases.remove(selectedPhase);
        normalizeEntityPhases(draft.phases);
        selectedPhase = Math.max(0, Math.min(selectedPhase, draft.phases.size() - 1));
        phaseTextScroll = 0;
        syncPhaseFields();
    }

    private void addPhaseContent() {
        if (activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.MUSIC) {
            cyclePhaseMusic();
            return;
        }
        addTextLine();
    }

    /**
     * Moves to the next non-blank music after the current one, wrapping around. With choices ["",
     * a, b] and current b, it skips the empty entry and picks a. An unknown current value starts
     * from index 0.
     */
    private void cyclePhaseMusic() {
        PhaseDraft phase = currentPhase();
        if (phase == null || musicChoices.size() <= 1) {
            setStatus(Component.translatable("screen.inner_voice.phase_music_pick").getString());
            return;
        }
        int start = Math.max(0, musicChoices.indexOf(phase.music));
        for (int i = 1; i <= musicChoices.size(); i++) {
            String choice = musicChoices.get((start + i) % musicChoices.size());
            if (!choice.isBlank()) {
                phase.music = choice;
                refreshSubtitleStatus();
                return;
            }
        }
        setStatus(Component.translatable("screen.inner_voice.phase_music_pick").getString());
    }

    /**
     * In phase music mode, removal clears the phase music; otherwise it removes the selected text
     * line.
     */
    private void removePhaseContent() {
        if (activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.MUSIC) {
            PhaseDraft phase = currentPhase();
            if (phase != null) {
                phase.music = "";
                refreshSubtitleStatus();
            }
            return;
        }
        removeTextLine();
    }

    /**
     * Reads the min and max boxes into the selected phase, swapping them if inverted, then moves
     * the neighbouring boundaries to meet it.
     */
    private void applyPhaseRange() {
        PhaseDraft phase = currentPhase();
        if (phase == null) {
            return;
        }
        phase.healthMin = clampPercent(parseDouble(minBox.getValue(), phase.healthMin));
        phase.healthMax = clampPercent(parseDouble(maxBox.getValue(), phase.healthMax));
        if (phase.healthMin > phase.healthMax) {
            double swap = phase.healthMin;
            phase.healthMin = phase.healthMax;
            phase.healthMax = swap;
        }
        stitchPhaseBoundaries(selectedPhase);
    }

    /**
     * The phase above gets its min set to this phase's max, and the one below gets its max set to
     * this phase's min; either is squeezed to zero width if that would invert it. Editing the
     * middle of [70-100, 40-70, 0-40] to 30-80 gives [80-100, 30-80, 0-30].
     */
    private void stitchPhaseBoundaries(int index) {
        if (draft == null || index < 0 || index >= draft.phases.size()) {
            return;
        }
        PhaseDraft phase = draft.phases.get(index);
        if (index > 0) {
            PhaseDraft previous = draft.phases.get(index - 1);
            previous.healthMin = phase.healthMax;
            if (previous.healthMax < previous.healthMin) {
                previous.healthMax = previous.healthMin;
            }
        }
        if (index + 1 < draft.phases.size()) {
            PhaseDraft next = draft.phases.get(index + 1);
            next.healthMax = phase.healthMin;
            if (next.healthMin > next.healthMax) {
                next.healthMin = next.healthMax;
            }
        }
    }

    private double clampPercent(double value) {
        return Math.max(0.0, Math.min(100.0, value));
    }

    private void ensureOneTextLine(PhaseDraft phase) {
        ensureOneTextLine(phase.lines);
    }

    private void ensureOneTextLine(List<String> lines) {
        if (lines.isEmpty()) {
            lines.add("");
        }
    }

    /**
     * Appends a blank line, selects it, scrolls so it is in view, and clears the line box for
     * typing.
     */
    private void addTextLine() {
        List<String> lines = editableTextLines();
        ensureOneTextLine(lines);
        lines.add("");
        setSelectedTextIndex(lines.size() - 1);
        int areaH = activeTarget != TargetTab.ENTITY ? ambientTextListH() : (activeTab == EditorTab.TEXT ? textTabListH() : layout.textListH);
        setTextScroll(clampScroll(selectedTextIndex(), lines.size(), visibleRows(areaH, 18)));
        textLineBox.setValue("");
    }

    /**
     * Removes the selected line and selects the one before it. The last remaining line is blanked
     * instead of removed, so every list keeps one line.
     */
    private void removeTextLine() {
        List<String> lines = editableTextLines();
        int selected = selectedTextIndex();
        if (selected < 0 || selected >= lines.size()) {
            return;
        }
        if (lines.size() <= 1) {
            lines.clear();
            lines.add("");
            setSelectedTextIndex(0);
            textLineBox.setValue("");
            return;
        }
        lines.remove(selected);
        setSelectedTextIndex(lines.isEmpty() ? -1 : Math.max(0, selected - 1));
        syncPhaseFields();
    }

    /**
     * Returns the live list the line editor works on, so callers change the draft directly. Biome
     * and structure targets use the ambient lines; entities use the default lines on the text tab,
     * else the selected phase's lines. With no entity draft it returns a throwaway list.
     */
    private List<String> editableTextLines() {
        if (activeTarget != TargetTab.ENTITY && activeAmbientDraft() != null) {
            List<String> lines = activeAmbientTextLines();
            ensureOneTextLine(lines);
            return lines;
        }
        if (draft == null) {
            return new ArrayList<>();
        }
        if (activeTab == EditorTab.TEXT) {
            ensureOneTextLine(draft.defaultLines);
            return draft.defaultLines;
        }
        PhaseDraft phase = currentPhase();
        if (phase == null) {
            ensureOneTextLine(draft.defaultLines);
            return draft.defaultLines;
        }
        ensureOneTextLine(phase.lines);
        return phase.lines;
    }

    /**
     * Text selection and scroll each have three slots, for ambient, default and phase lines,
     * chosen by target and tab the same way editableTextLines chooses the list.
     */
    private int selectedTextIndex() {
        if (activeTarget != TargetTab.ENTITY) {
            return selectedBiomeTextLine;
        }
        return activeTab == EditorTab.TEXT ? selectedDefaultTextLine : selectedPhaseTextLine;
    }

    private void setSelectedTextIndex(int index) {
        if (activeTarget != TargetTab.ENTITY) {
            selectedBiomeTextLine = index;
        } else if (activeTab == EditorTab.TEXT) {
            selectedDefaultTextLine = index;
        } else {
            selectedPhaseTextLine = index;
        }
    }

    private int textScroll() {
        if (activeTarget != TargetTab.ENTITY) {
            return biomeTextScroll;
        }
        return activeTab == EditorTab.TEXT ? defaultTextScroll : phaseTextScroll;
    }

    private void setTextScroll(int value) {
        if (activeTarget != TargetTab.ENTITY) {
            biomeTextScroll = value;
        } else if (activeTab == EditorTab.TEXT) {
            defaultTextScroll = value;
        } else {
            phaseTextScroll = value;
        }
    }

    /**
     * Changing the time slot resets the slot's selection and scroll, then re-syncs the fields,
     * subtitle status and widgets.
     */
    private void switchAmbientTime(AmbientTime time) {
        activeAmbientTime = time;
        selectedBiomeTextLine = 0;
        selectedBiomeMusic = -1;
        biomeTextScroll = 0;
        biomePlaylistScroll = 0;
        syncAmbientFields();
        refreshSubtitleStatus();
        updateWidgetVisibility();
    }

    /**
     * Returns the draft's slot for the active time, or a throwaway slot when nothing is open.
     */
    private BiomePhaseDraft currentBiomePhase() {
        BiomeDraft ambient = activeAmbientDraft();
        if (ambient == null) {
            return new BiomePhaseDraft(AmbientTime.ALL);
        }
        return switch (activeAmbientTime) {
            case ALL -> ambient.all;
            case DAY -> ambient.day;
            case NIGHT -> ambient.night;
        };
    }

    private BiomeDraft activeAmbientDraft() {
        return activeTarget == TargetTab.STRUCTURE ? structureDraft : biomeDraft;
    }

    private BiomeEntry activeAmbientEntry() {
        return activeTarget == TargetTab.STRUCTURE ? selectedStructure : selectedBiome;
    }

    /**
     * On the phase tab the playlist is the current time slot's; other tabs edit the profile-wide
     * playlist.
     */
    private List<String> activeAmbientMusicList() {
        BiomeDraft ambient = activeAmbientDraft();
        if (ambient == null) {
            return new ArrayList<>();
        }
        if (activeTab == EditorTab.PHASE) {
            return currentBiomePhase().music;
        }
        return ambient.music;
    }

    private List<String> activeAmbientTextLines() {
        BiomeDraft ambient = activeAmbientDraft();
        if (ambient == null) {
            return new ArrayList<>();
        }
        if (activeTab == EditorTab.PHASE) {
            return currentBiomePhase().lines;
        }
        return ambient.lines;
    }

    /**
     * Adds the top visible row of the available list, using its scroll offset as the index.
     */
    private void addBiomeMusic() {
        List<String> availableMusic = availableMusicChoices();
        if (biomeAvailableMusicScroll < 0 || biomeAvailableMusicScroll >= availableMusic.size()) {
            return;
        }
        addBiomeMusic(availableMusic.get(biomeAvailableMusicScroll));
    }

    /**
     * Appends only when the file is not already present, so a playlist holds no duplicates; the
     * new entry becomes selected.
     */
    private void addBiomeMusic(String music) {
        if (activeAmbientDraft() == null || music == null || music.isBlank()) {
            return;
        }
        List<String> playlist = activeAmbientMusicList();
        if (!playlist.contains(music)) {
            playlist.add(music);
            selectedBiomeMusic = playlist.size() - 1;
        }
    }

    /**
     * After removal, the selection moves to the entry that slid into place, or to the new last
     * one. An emptied list leaves -1.
     */
    private void removeBiomeMusic() {
        if (activeAmbientDraft() == null) {
            return;
        }
        List<String> playlist = activeAmbientMusicList();
        if (selectedBiomeMusic >= 0 && selectedBiomeMusic < playlist.size()) {
            playlist.remove(selectedBiomeMusic);
            selectedBiomeMusic = Math.min(selectedBiomeMusic, playlist.size() - 1);
        }
    }

    /**
     * Clamps selectedPhase into range as a side effect, so every caller sees a valid index after
     * phases are removed.
     */
    private PhaseDraft currentPhase() {
        if (draft == null || draft.phases.isEmpty()) {
            return null;
        }
        selectedPhase = Math.max(0, Math.min(selectedPhase, draft.phases.size() - 1));
        return draft.phases.get(selectedPhase);
    }

    /**
     * Ambient targets save through saveAmbientDraft. Entity saves first commit the range box and
     * the typed phase range into the draft.
     */
    private void saveDraft() {
        if (activeTarget == TargetTab.BIOME || activeTarget == TargetTab.STRUCTURE) {
            saveAmbientDraft();
            return;
        }
        if (draft == null || selectedEntity == null || minecraft == null) {
            return;
        }
        draft.range = parseDouble(rangeBox.getValue(), draft.range);
        applyPhaseRange();
        saveEntityDraftFor(selectedEntity, draft);
    }

    /**
     * Writes the profile TOML and its text files into the entities directory. For minecraft:zombie
     * the base is minecraft_zombie: default lines go to minecraft_zombie_text.txt and phase n to
     * minecraft_zombie_phase<n>.txt. Optional keys are written only when set, and phases are
     * copied before normalising, so the draft is left as is.
     */
    private void saveEntityDraftFor(EntityEntry entry, ProfileDraft source) {
        if (entry == null || source == null || minecraft == null) {
            return;
        }
        try {
            Path directory = VoiceProfileManager.entitiesDirectory(minecraft);
            Files.createDirectories(directory);
            String base = fileBase(entry.id);
            List<String> toml = new ArrayList<>();
            toml.add("entity = \"" + entry.id + "\"");
            toml.add("enabled = " + source.enabled);
            toml.add("range = " + trimNumber(source.range));
            toml.add("mainColor = \"F1E7FF\"");
            toml.add("accentColor = \"FFD77A\"");
            if (!source.music.isBlank()) {
                toml.add("music = \"" + escape(source.music) + "\"");
            }
            if (source.subtitleOffsetMs != 0L) {
                toml.add("subtitleOffsetMs = " + source.subtitleOffsetMs);
            }
            if (Math.abs(source.subtitleTimeScale - 1.0) > 0.0001) {
                toml.add("subtitleTimeScale = " + trimNumber(source.subtitleTimeScale));
            }

            // Blank lines are dropped and the rest trimmed. With no lines left, no text file or
            // texts key is written.
            List<String> defaultLines = cleanLines(source.defaultLines);
            if (!defaultLines.isEmpty()) {
                String textFileName = base + "_text.txt";
                Files.write(directory.resolve(textFileName), defaultLines, StandardCharsets.UTF_8);
                toml.add("texts = \"" + textFileName + "\"");
            }

            List<PhaseDraft> phasesToWrite = new ArrayList<>();
            for (PhaseDraft phase : source.phases) {
                phasesToWrite.add(phase.copy());
            }
            normalizeEntityPhases(phasesToWrite);
            for (int i = 0; i < phasesToWrite.size(); i++) {
                PhaseDraft phase = phasesToWrite.get(i);
                List<String> lines = cleanLines(phase.lines);
                toml.add("");
                toml.add("[[phase]]");
                toml.add("healthMin = " + trimNumber(phase.healthMin));
                toml.add("healthMax = " + trimNumber(phase.healthMax));
                if (!phase.music.isBlank()) {
                    toml.add("music = \"" + escape(phase.music) + "\"");
                }
                if (!lines.isEmpty()) {
                    String textFileName = base + "_phase" + (i + 1) + ".txt";
                    Files.write(directory.resolve(textFileName), lines, StandardCharsets.UTF_8);
                    toml.add("texts = \"" + textFileName + "\"");
                }
            }
            // The profile is written after its text files. The reload refreshes the loaded
            // profiles the editor reads, and the entry flags are updated to match.
            Files.write(profileFile(entry.id), toml, StandardCharsets.UTF_8);
            VoiceProfileManager.reloadNow(minecraft);
            entry.configured = true;
            entry.enabled = source.enabled;
            setStatus(Component.translatable("screen.inner_voice.saved").getString());
        } catch (IOException exception) {
            setStatus(Component.translatable("screen.inner_voice.save_failed").getString()
                    + ": " + exception.getClass().getSimpleName());
        }
    }

    /**
     * Reads the distance and scale boxes into the draft, clamping distance to 12..96 and scale to
     * 0.45..2.5. 200 becomes 96, and unparsable text keeps the old value.
     */
    private void saveAmbientDraft() {
        BiomeDraft ambient = activeAmbientDraft();
        BiomeEntry entry = activeAmbientEntry();
        if (ambient == null || entry == null || minecraft == null) {
            return;
        }
        ambient.textDistance = Math.max(12.0, Math.min(96.0, parseDouble(textDistanceBox.getValue(), ambient.textDistance)));
        ambient.textScale = Math.max(0.45, Math.min(2.5, parseDouble(textScaleBox.getValue(), ambient.textScale)));
        saveAmbientDraftFor(entry, ambient, activeTarget == TargetTab.STRUCTURE);
    }

    /**
     * Writes the ambient profile: top-level keys, one music line per playlist entry, and default
     * lines in <base>_text.txt. Then one [[phase]] block follows for each non-empty time slot, in
     * all, day, night order.
     */
    private void saveAmbientDraftFor(BiomeEntry entry, BiomeDraft source, boolean structure) {
        if (entry == null || source == null || minecraft == null) {
            return;
        }
        try {
            Path directory = structure
                    ? VoiceProfileManager.structuresDirectory(minecraft)
                    : VoiceProfileManager.biomesDirectory(minecraft);
            Files.createDirectories(directory);
            String base = fileBase(entry.id);
            List<String> toml = new ArrayList<>();
            toml.add((structure ? "structure" : "biome") + " = \"" + entry.id + "\"");
            toml.add("enabled = " + source.enabled);
            toml.add("textDistance = " + trimNumber(source.textDistance));
            toml.add("textScale = " + trimNumber(source.textScale));
            toml.add("mainColor = \"F1E7FF\"");
            toml.add("accentColor = \"FFD77A\"");
            for (String music : source.music) {
                if (!music.isBlank()) {
                    toml.add("music = \"" + escape(music) + "\"");
                }
            }
            if (source.subtitleOffsetMs != 0L) {
                toml.add("subtitleOffsetMs = " + source.subtitleOffsetMs);
            }
            if (Math.abs(source.subtitleTimeScale - 1.0) > 0.0001) {
                toml.add("subtitleTimeScale = " + trimNumber(source.subtitleTimeScale));
            }

            List<String> defaultLines = cleanLines(source.lines);
            if (!defaultLines.isEmpty()) {
                String textFileName = base + "_text.txt";
                Files.write(directory.resolve(textFileName), defaultLines, StandardCharsets.UTF_8);
                toml.add("texts = \"" + textFileName + "\"");
            }

            writeBiomePhase(directory, toml, base, source.all);
            writeBiomePhase(directory, toml, base, source.day);
            writeBiomePhase(directory, toml, base, source.night);
            Files.write(structure ? structureProfileFile(entry.id) : biomeProfileFile(entry.id), toml, StandardCharsets.UTF_8);
            VoiceProfileManager.reloadNow(minecraft);
            entry.configured = true;
            entry.enabled = source.enabled;
            setStatus(Component.translatable("screen.inner_voice.saved").getString());
        } catch (IOException exception) {
            setStatus(Component.translatable("screen.inner_voice.save_failed").getString());
        }
    }

    /**
     * Slots with no music and no non-blank lines are skipped. Otherwise the block names its time
     * id, and its text goes to <base>_<time>.txt, such as minecraft_plains_night.txt.
     */
    private void writeBiomePhase(Path directory, List<String> toml, String base, BiomePhaseDraft phase) throws IOException {
        List<String> lines = cleanLines(phase.lines);
        if (phase.music.isEmpty() && lines.isEmpty()) {
            return;
        }
        toml.add("");
        toml.add("[[phase]]");
        toml.add("time = \"" + phase.time.id + "\"");
        for (String music : phase.music) {
            if (!music.isBlank()) {
                toml.add("music = \"" + escape(music) + "\"");
            }
        }
        if (!lines.isEmpty()) {
            String textFileName = base + "_" + phase.time.id + ".txt";
            Files.write(directory.resolve(textFileName), lines, StandardCharsets.UTF_8);
            toml.add("texts = \"" + textFileName + "\"");
        }
    }

    /**
     * Keeps trimmed non-blank lines only; an all-blank list gives an empty result.
     */
    private List<String> cleanLines(List<String> lines) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.isBlank()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    private void applySinglePhaseMode() {
        if (draft == null) {
            return;
        }
        PhaseDraft phase = currentPhase();
        List<String> lines = phase == null ? new ArrayList<>() : new ArrayList<>(phase.lines);
        String music = phase == null ? "" : phase.music;
        draft.phases.clear();
        draft.phases.add(new PhaseDraft(0.0, 100.0, music, lines));
        selectedPhase = 0;
        phaseScroll = 0;
    }

    private void setStatus(String text) {
        status = text;
        statusAt = Util.getMillis();
    }

    private int musicListY() {
        return layout.musicListY;
    }

    private int musicListH() {
        return layout.musicListH;
    }

    private int phaseMusicListY() {
        return layout.textY + 34;
    }

    private int phaseMusicListH() {
        return Math.max(18, layout.bottomY - phaseMusicListY() - 8);
    }

    private int textTabListY() {
        return layout.contentY + 20;
    }

    private int textTabListH() {
        return Math.max(18, layout.textEditY - textTabListY() - 8);
    }

    /**
     * The music the preview and subtitle status refer to. Ambient targets use the selected
     * playlist entry or the first one; phase music mode uses the selected phase's music; otherwise
     * the profile music. Empty when there is none.
     */
    private String selectedMusic() {
        if (activeTarget != TargetTab.ENTITY && activeAmbientDraft() != null) {
            List<String> playlist = activeAmbientMusicList();
            if (playlist.isEmpty()) {
                return "";
            }
            int index = selectedBiomeMusic >= 0 && selectedBiomeMusic < playlist.size() ? selectedBiomeMusic : 0;
            return playlist.get(index);
        }
        if (activeTab == EditorTab.PHASE && phaseEditMode == PhaseEditMode.MUSIC) {
            PhaseDraft phase = currentPhase();
            return phase == null ? "" : phase.music;
        }
        return draft == null ? "" : draft.music;
    }

    /**
     * Inspects the subtitle source only when the selected path differs from the last one
     * inspected; blank music resets the status to NONE.
     */
    private void refreshSubtitleStatus() {
        String music = selectedMusic();
        if (minecraft == null || music.isBlank()) {
            subtitleSource = BossMusicManager.SubtitleSource.NONE;
            subtitleStatusMusic = "";
            return;
        }
        if (music.equals(subtitleStatusMusic)) {
            return;
        }
        subtitleStatusMusic = music;
        subtitleSource = BossMusicManager.inspectSubtitleSource(VoiceProfileManager.resolveMusicFile(minecraft, music));
    }

    /**
     * The translation key is built from the enum name, so MISSING becomes
     * screen.inner_voice.subtitle_source.missing.
     */
    private Component subtitleStatusComponent() {
        return Component.translatable("screen.inner_voice.subtitle_source." + subtitleSource.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Profile paths go through fileBase, so hasProfile, saving and batch writes all address the
     * same file.
     */
    private Path profileFile(String entityId) {
        return VoiceProfileManager.entitiesDirectory(Minecraft.getInstance()).resolve(fileBase(entityId) + ".toml");
    }

    private Path biomeProfileFile(String biomeId) {
        return VoiceProfileManager.biomesDirectory(Minecraft.getInstance()).resolve(fileBase(biomeId) + ".toml");
    }

    private Path structureProfileFile(String structureId) {
        return VoiceProfileManager.structuresDirectory(Minecraft.getInstance()).resolve(fileBase(structureId) + ".toml");
    }

    /**
     * Lower-cases the id and replaces : and / with _, so mymod:boss/golem becomes
     * mymod_boss_golem.
     */
    private String fileBase(String id) {
        return id.toLowerCase(Locale.ROOT).replace(':', '_').replace('/', '_');
    }

    /**
     * Any parse failure, including a null value, returns the fallback.
     */
    private double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Whole numbers within 0.001 print without decimals and others with two: 50.0004 gives 50, and
     * 33.333 gives 33.33.
     */
    private String trimNumber(double value) {
        if (Math.abs(value - Math.round(value)) < 0.001) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Escapes backslashes before quotes, so a value can sit inside a TOML basic string.
     */
    private String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Each target keeps its own list filter; the dropdown and list filtering read and write the
     * active one.
     */
    private ListFilter currentFilter() {
        return switch (activeTarget) {
            case ENTITY -> entityFilter;
            case BIOME -> biomeFilter;
            case STRUCTURE -> structureFilter;
        };
    }

    private void setCurrentFilter(ListFilter filter) {
        switch (activeTarget) {
            case ENTITY -> entityFilter = filter;
            case BIOME -> biomeFilter = filter;
            case STRUCTURE -> structureFilter = filter;
        }
    }

    /**
     * Stops a running preview before leaving, so its music does not go on after the screen closes.
     */
    @Override
    public void onClose() {
        if (previewPlayer != null) {
            previewPlayer.stop();
            previewPlayer = null;
        }
        super.onClose();
    }

    /**
     * Pixel positions and sizes for every panel, computed by compute once per init. Widget and
     * render code reads these instead of recomputing them.
     */
    private record Layout(
            boolean stacked,
            int leftX,
            int leftW,
            int listY,
            int listH,
            int mainX,
            int mainW,
            int tabW,
            int previewX,
            int previewW,
            int previewH,
            int tabY,
            int searchY,
            int contentY,
            int generalPreviewY,
            int generalRangeY,
            int musicTitleY,
            int musicBoxY,
            int musicStatusY,
            int musicHintY,
            int musicListY,
            int musicListH,
            int templateLabelY,
            int templateButtonY,
            int phaseControlsY,
            int phaseListY,
            int phaseListH,
            int textY,
            int textListH,
            int textEditY,
            int bottomY
    ) {
        private static Layout zero() {
            return new Layout(false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }

        private int tabX(int index) {
            return mainX + index * (tabW + 4);
        }

        /**
         * The left column takes 36% of the width within 168..220, or 118..158 under 520 px, and
         * the main panel takes the rest. For 854 x 480: leftX 14, leftW 220, mainX 252, mainW 588,
         * bottomY 448, and the list runs from y 74 with height 368. Vertical positions hang off
         * the fixed tabY and searchY.
         */
        private static Layout compute(int width, int height) {
            int leftX = Math.max(8, Math.min(MARGIN, width / 36));
            int gap = width < 520 ? 8 : 18;
            int leftW = clamp((int) (width * 0.36), width < 520 ? 118 : 168, width < 520 ? 158 : 220);
            int mainX = leftX + leftW + gap;
            int mainW = Math.max(176, width - mainX - leftX);
            int tabY = 26;
            int searchY = 48;
            int contentY = tabY + 32;
            int bottomY = Math.max(contentY + 124, height - 32);
            int tabW = Math.max(32, (mainW - 16) / 5);
            int previewW = clamp(mainW / 3, 76, 150);
            int previewH = clamp(height / 4, 70, 120);
            int previewX = mainX + mainW - previewW;
            int generalPreviewY = contentY + 2;
            int generalRangeY = contentY + 38;
            int musicTitleY = contentY + 4;
            int musicBoxY = musicTitleY + 14;
            int musicStatusY = musicBoxY + 30;
            int musicHintY = musicStatusY + 18;
            int musicListY = musicHintY + 16;
            int musicListH = Math.max(40, bottomY - musicListY - 8);
            int templateLabelY = contentY;
            int templateButtonY = contentY + 2;
            int phaseControlsY = templateButtonY + 24;
            int textEditY = bottomY - 28;
            int phaseListY = phaseControlsY + 24;
            int phaseListH = 0;
            int textY = phaseControlsY + 28;
            int textListH = Math.max(18, textEditY - textY - 8);
            int listY = searchY + 26;
            int listH = Math.max(40, bottomY - listY - 6);
            return new Layout(
                    false,
                    leftX, leftW, listY, listH,
                    mainX, mainW, tabW, previewX, previewW, previewH,
                    tabY, searchY, contentY, generalPreviewY, generalRangeY, musicTitleY, musicBoxY, musicStatusY, musicHintY, musicListY, musicListH,
                    templateLabelY, templateButtonY, phaseControlsY, phaseListY, phaseListH, textY, textListH, textEditY, bottomY
            );
        }

        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /**
     * Declaration order is the tab order on screen and the index into tabButtons.
     */
    private enum EditorTab {
        GENERAL("screen.inner_voice.tab_general"),
        PHASE("screen.inner_voice.tab_phase"),
        MUSIC("screen.inner_voice.tab_music"),
        TEXT("screen.inner_voice.tab_text"),
        PREVIEW("screen.inner_voice.tab_preview");

        private final String key;

        EditorTab(String key) {
            this.key = key;
        }

        private Component title() {
            return Component.translatable(key);
        }

        private Component shortTitle() {
            return Component.literal(switch (this) {
                case GENERAL -> "E";
                case PHASE -> "P";
                case MUSIC -> "M";
                case TEXT -> "T";
                case PREVIEW -> "V";
            });
        }
    }

    private enum PhaseEditMode {
        TEXT,
        MUSIC
    }

    private enum TargetTab {
        ENTITY,
        BIOME,
        STRUCTURE
    }

    /**
     * List filters by enabled flag; each constant overrides matches.
     */
    private enum ListFilter {
        ALL("全部") {
            @Override
            boolean matches(boolean enabled) {
                return true;
            }
        },
        ENABLED("已启用") {
            @Override
            boolean matches(boolean enabled) {
                return enabled;
            }
        },
        DISABLED("未启用") {
            @Override
            boolean matches(boolean enabled) {
                return !enabled;
            }
        };

        private final String label;

        ListFilter(String label) {
            this.label = label;
        }

        private Component label() {
            return Component.literal(label);
        }

        abstract boolean matches(boolean enabled);
    }

    /**
     * Identifies each scrollable list for scrollbar dragging.
     */
    private enum ScrollArea {
        ENTITY_LIST,
        BIOME_LIST,
        STRUCTURE_LIST,
        AMBIENT_PLAYLIST,
        AMBIENT_AVAILABLE,
        AMBIENT_TEXT,
        ENTITY_MUSIC,
        PHASE_MUSIC,
        ENTITY_TEXT
    }

    /**
     * Ambient time slots. id is the string used in profile files and in the per-slot text file
     * names.
     */
    private enum AmbientTime {
        ALL("all"),
        DAY("day"),
        NIGHT("night");

        private final String id;

        AmbientTime(String id) {
            this.id = id;
        }

        /**
         * Case-insensitive; null and any unknown value map to ALL.
         */
        private static AmbientTime from(String value) {
            String normalized = value == null ? "all" : value.toLowerCase(Locale.ROOT);
            return switch (normalized) {
                case "day" -> DAY;
                case "night" -> NIGHT;
                default -> ALL;
            };
        }
    }

    /**
     * List row for an entity type. configured and enabled are updated in place after saves, so the
     * list colours follow.
     */
    private static final class EntityEntry {
        private final String id;
        private final String name;
        private final EntityType<?> type;
        private boolean configured;
        private boolean enabled;

        private EntityEntry(String id, String name, EntityType<?> type, boolean configured, boolean enabled) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.configured = configured;
            this.enabled = enabled;
        }
    }

    /**
     * List row shared by biomes and structures.
     */
    private static final class BiomeEntry {
        private final String id;
        private final String name;
        private boolean configured;
        private boolean enabled;

        private BiomeEntry(String id, String name, boolean configured, boolean enabled) {
            this.id = id;
            this.name = name;
            this.configured = configured;
            this.enabled = enabled;
        }
    }

    /**
     * Editable copy of an entity profile. Its 64 range matches the range writeEntityEnabled puts
     * into a new file.
     */
    private static final class ProfileDraft {
        private boolean enabled = false;
        private double range = 64.0;
        private String music = "";
        private long subtitleOffsetMs = 0L;
        private double subtitleTimeScale = 1.0;
        private final List<String> defaultLines = new ArrayList<>();
        private final List<PhaseDraft> phases = new ArrayList<>();

        /**
         * Builds a draft from the loaded profile, or from defaults if there is none. Phase lines
         * and music are taken only when the phase overrides them. The result always has a default
         * line and at least one normalised phase, 0-100 when the profile has none.
         */
        private static ProfileDraft load(Minecraft minecraft, EntityEntry entity) {
            ProfileDraft draft = new ProfileDraft();
            Optional<VoiceProfileManager.VoiceProfile> profile = VoiceProfileManager.profileForEditor(minecraft, entity.id);
            if (profile.isPresent()) {
                VoiceProfileManager.VoiceProfile source = profile.get();
                draft.enabled = source.enabled();
                draft.range = source.range();
                draft.music = source.music() == null ? "" : source.music();
                draft.subtitleOffsetMs = source.subtitleOffsetMs();
                draft.subtitleTimeScale = source.subtitleTimeScale();
                draft.defaultLines.addAll(source.textLines());
                for (VoiceProfileManager.VoicePhase phase : source.phases()) {
                    List<String> lines = phase.textsOverride() ? new ArrayList<>(phase.textLines()) : new ArrayList<>();
                    if (lines.isEmpty()) {
                        lines.add("");
                    }
                    draft.phases.add(new PhaseDraft(phase.healthMin(), phase.healthMax(), phase.musicOverride() ? phase.music() : "", lines));
                }
                normalizeEntityPhases(draft.phases);
            }
            if (draft.defaultLines.isEmpty()) {
                draft.defaultLines.add("");
            }
            if (draft.phases.isEmpty()) {
                List<String> lines = new ArrayList<>();
                lines.add("");
                draft.phases.add(new PhaseDraft(0.0, 100.0, "", lines));
            }
            normalizeEntityPhases(draft.phases);
            return draft;
        }

        /**
         * Deep copy: lists and phases are new objects, so the copy and the original can change
         * independently.
         */
        private ProfileDraft copy() {
            ProfileDraft copy = new ProfileDraft();
            copy.enabled = enabled;
            copy.range = range;
            copy.music = music;
            copy.subtitleOffsetMs = subtitleOffsetMs;
            copy.subtitleTimeScale = subtitleTimeScale;
            copy.defaultLines.addAll(defaultLines);
            copy.phases.clear();
            for (PhaseDraft phase : phases) {
                copy.phases.add(phase.copy());
            }
            return copy;
        }
    }

    /**
     * One health range of an entity profile. The constructor keeps the given list itself, while
     * copy makes a new one.
     */
    private static final class PhaseDraft {
        private double healthMin;
        private double healthMax;
        private String music;
        private final List<String> lines;

        private PhaseDraft(double healthMin, double healthMax, String music, List<String> lines) {
            this.healthMin = healthMin;
            this.healthMax = healthMax;
            this.music = music == null ? "" : music;
            this.lines = lines;
        }

        private PhaseDraft copy() {
            return new PhaseDraft(healthMin, healthMax, music, new ArrayList<>(lines));
        }
    }

    /**
     * Editable copy of a biome or structure profile, with profile-wide music and lines plus one
     * slot per AmbientTime.
     */
    private static final class BiomeDraft {
        private boolean enabled = false;
        private double textDistance = 32.0;
        private double textScale = 1.0;
        private long subtitleOffsetMs = 0L;
        private double subtitleTimeScale = 1.0;
        private final List<String> music = new ArrayList<>();
        private final List<String> lines = new ArrayList<>();
        private final BiomePhaseDraft all = new BiomePhaseDraft(AmbientTime.ALL);
        private final BiomePhaseDraft day = new BiomePhaseDraft(AmbientTime.DAY);
        private final BiomePhaseDraft night = new BiomePhaseDraft(AmbientTime.NIGHT);

        private static BiomeDraft load(Minecraft minecraft, BiomeEntry biome) {
            return loadAmbient(VoiceProfileManager.biomeProfileForEditor(minecraft, biome.id));
        }

        private static BiomeDraft loadStructure(Minecraft minecraft, BiomeEntry structure) {
            return loadAmbient(VoiceProfileManager.structureProfileForEditor(minecraft, structure.id));
        }

        /**
         * Fills each slot from the profile phases by time. A slot is cleared before it is filled,
         * so when two phases share a time the later one wins. Slots without overridden text still
         * get one blank line.
         */
        private static BiomeDraft loadAmbient(Optional<VoiceProfileManager.AmbientProfile> profile) {
            BiomeDraft draft = new BiomeDraft();
            if (profile.isPresent()) {
                VoiceProfileManager.AmbientProfile source = profile.get();
                draft.enabled = source.enabled();
                draft.textDistance = source.textDistance();
                draft.textScale = source.textScale();
                draft.subtitleOffsetMs = source.subtitleOffsetMs();
                draft.subtitleTimeScale = source.subtitleTimeScale();
                draft.music.addAll(source.music());
                draft.lines.addAll(source.textLines());
                for (VoiceProfileManager.AmbientPhase phase : source.phases()) {
                    BiomePhaseDraft target = draft.phase(AmbientTime.from(phase.time()));
                    target.music.clear();
                    if (phase.musicOverride()) {
                        target.music.addAll(phase.music());
                    }
                    target.lines.clear();
                    if (phase.textsOverride()) {
                        target.lines.addAll(phase.textLines());
                    }
                    if (target.lines.isEmpty()) {
                        target.lines.add("");
                    }
                }
            }
            draft.ensureLines();
            return draft;
        }

        private BiomePhaseDraft phase(AmbientTime time) {
            return switch (time) {
                case ALL -> all;
                case DAY -> day;
                case NIGHT -> night;
            };
        }

        private void ensureLines() {
            if (lines.isEmpty()) {
                lines.add("");
            }
            all.ensureLine();
            day.ensureLine();
            night.ensureLine();
        }

        /**
         * Deep copy, using copyFrom for each slot, so pasted drafts share no lists with the
         * clipboard.
         */
        private BiomeDraft copy() {
            BiomeDraft copy = new BiomeDraft();
            copy.enabled = enabled;
            copy.textDistance = textDistance;
            copy.textScale = textScale;
            copy.subtitleOffsetMs = subtitleOffsetMs;
            copy.subtitleTimeScale = subtitleTimeScale;
            copy.music.addAll(music);
            copy.lines.clear();
            copy.lines.addAll(lines);
            copy.all.copyFrom(all);
            copy.day.copyFrom(day);
            copy.night.copyFrom(night);
            copy.ensureLines();
            return copy;
        }
    }

    /**
     * Per-time slot with its own playlist and lines; it starts with one blank line.
     */
    private static final class BiomePhaseDraft {
        private final AmbientTime time;
        private final List<String> music = new ArrayList<>();
        private final List<String> lines = new ArrayList<>();

        private BiomePhaseDraft(AmbientTime time) {
            this.time = time;
            lines.add("");
        }

        private void ensureLine() {
            if (lines.isEmpty()) {
                lines.add("");
            }
        }

        private void copyFrom(BiomePhaseDraft source) {
            music.clear();
            music.addAll(source.music);
            lines.clear();
            lines.addAll(source.lines);
            ensureLine();
        }
    }

    /**
     * Clipboard entry: the entity draft for entity targets and the ambient draft otherwise, with
     * the other field null.
     */
    private record CopiedProfile(TargetTab target, ProfileDraft entityDraft, BiomeDraft ambientDraft) {
    }
}
