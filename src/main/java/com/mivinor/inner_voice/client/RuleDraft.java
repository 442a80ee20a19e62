/*
 * Holds an editable, field-by-field copy of a rule. The constructor flattens the rule's theme,
 * presentation and music policies and timing into plain fields, decodes the NBT, raw NBT and
 * ownership conditions from its extensions, and wraps each stage in a StageDraft. build
 * reassembles these into a new rule at the current schema version. The health-stage methods add,
 * edit and remove stages while moving neighbouring health boundaries within 0..100.
 */
package com.mivinor.inner_voice.client;

import com.google.gson.JsonElement;
import com.mivinor.inner_voice.api.EncounterTiming;
import com.mivinor.inner_voice.api.EntityOwnershipCondition;
import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.api.MusicConflictMode;
import com.mivinor.inner_voice.api.MusicPolicy;
import com.mivinor.inner_voice.api.NbtCondition;
import com.mivinor.inner_voice.api.NbtRuleConditions;
import com.mivinor.inner_voice.api.PresentationPolicy;
import com.mivinor.inner_voice.api.RawNbtPredicate;
import com.mivinor.inner_voice.api.SoundMatchRule;
import com.mivinor.inner_voice.api.TextEffect;
import com.mivinor.inner_voice.api.VoiceStage;
import com.mivinor.inner_voice.api.VoiceTheme;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Mutable editor copy of a rule, turned back into a rule by {@link #build()}. */
final class RuleDraft {
    final String id;
    final InnerVoiceRule.TargetKind targetKind;
    String target;
    /**
     * This is a copy of the rule's extensions; on build it is passed through the raw NBT,
     * NBT-condition and ownership writeTo calls in turn.
     */
    final Map<String, JsonElement> extensions;
    final List<NbtCondition> nbtConditions = new ArrayList<>();
    NbtRuleConditions.Logic nbtLogic;
    String rawNbt;
    EntityOwnershipCondition ownershipCondition;
    final List<StageDraft> stages = new ArrayList<>();
    boolean enabled;
    int priority;
    double activationRange;
    double textDistance;
    double textScale;
    int mainRgb;
    int accentRgb;
    int glowRgb;
    int shadowRgb;
    boolean perGlyphMotion;
    boolean typewriter;
    float motionStrength;
    float motionSpeed;
    float parallaxStrength;
    MusicConflictMode conflictMode;
    float trackGain;
    float duckGain;
    double targetLufs;
    long acquireMs;
    long lossGraceMs;
    long fadeInMs;
    long fadeOutMs;
    final List<SoundMatchRule> suppress = new ArrayList<>();
    final List<SoundMatchRule> protect = new ArrayList<>();

    RuleDraft(InnerVoiceRule rule) {
        id = rule.id();
        targetKind = rule.targetKind();
        target = rule.target();
        enabled = rule.enabled();
        priority = rule.priority();
        activationRange = rule.activationRange();
        textDistance = rule.textDistance();
        textScale = rule.textScale();
        mainRgb = rule.theme().mainRgb();
        accentRgb = rule.theme().accentRgb();
        glowRgb = rule.theme().glowRgb();
        shadowRgb = rule.theme().shadowRgb();
        perGlyphMotion = rule.presentationPolicy().perGlyphMotion();
        typewriter = rule.presentationPolicy().typewriter();
        motionStrength = rule.presentationPolicy().motionStrength();
        motionSpeed = rule.presentationPolicy().motionSpeed();
        parallaxStrength = rule.presentationPolicy().parallaxStrength();
        MusicPolicy source = rule.musicPolicy();
        conflictMode = source.conflictMode();
        trackGain = source.trackGain();
        duckGain = source.duckGain();
        targetLufs = source.targetLufs();
        acquireMs = source.timing().acquireMs();
        lossGraceMs = source.timing().lossGraceMs();
        fadeInMs = source.timing().fadeInMs();
        fadeOutMs = source.timing().fadeOutMs();
        suppress.addAll(source.suppress());
        protect.addAll(source.protect());
        // A new map, so editing the draft leaves the source rule's map untouched.
        extensions = new LinkedHashMap<>(rule.extensions());
        var nbt = NbtRuleConditions.from(rule.extensions());
        nbtLogic = nbt.logic();
        nbtConditions.addAll(nbt.conditions());
        rawNbt = RawNbtPredicate.from(rule.extensions());
        ownershipCondition = EntityOwnershipCondition.from(rule.extensions());
        rule.stages().forEach(stage -> stages.add(new StageDraft(stage)));
        // A rule without stages gets one default stage, so the stage list always holds at least
        // one entry; appendHealthStage relies on this.
        if (stages.isEmpty()) stages.add(new StageDraft(VoiceStage.defaultStage()));
    }

    InnerVoiceRule build() { return build(id, target); }

    /**
     * Builds under any id and target without changing the draft's own fields.
     */
    InnerVoiceRule build(String ruleId, String ruleTarget) {
        VoiceTheme theme = new VoiceTheme(mainRgb, accentRgb, glowRgb, shadowRgb);
        EnumSet<TextEffect> effects = EnumSet.noneOf(TextEffect.class);
        // Text effects are rebuilt only from these two flags.
        if (typewriter) {
            effects.add(TextEffect.TYPEWRITER);
        }
        if (perGlyphMotion) {
            effects.add(TextEffect.VERTICAL_SHAKE);
        }
        PresentationPolicy presentation = new PresentationPolicy(effects, motionStrength, motionSpeed, parallaxStrength);
        MusicPolicy music = new MusicPolicy(conflictMode, trackGain, duckGain, targetLufs,
                new EncounterTiming(acquireMs, lossGraceMs, fadeInMs, fadeOutMs), suppress, protect);
        // Each writer takes the previous writer's output: raw NBT first, then the NBT conditions,
        // then ownership.
        var output = RawNbtPredicate.writeTo(extensions, rawNbt);
        output = new NbtRuleConditions(nbtLogic, nbtConditions).writeTo(output);
        output = ownershipCondition.writeTo(output);
        return new InnerVoiceRule(InnerVoiceRule.CURRENT_SCHEMA_VERSION, ruleId, targetKind, ruleTarget, enabled,
                priority, activationRange, textDistance, textScale,
                stages.stream().map(StageDraft::build).toList(), theme, presentation, music, output);
    }

    VoiceTheme theme() { return new VoiceTheme(mainRgb, accentRgb, glowRgb, shadowRgb); }

    /**
     * Appends a stage below the last one. If the last stage already reaches 0 health,
     * it is split at the middle of its health range.
     */
    int appendHealthStage() {
        // The new stage runs from 0 up to the previous stage's clamped minimum. Example: a last
        // stage of 40..100 gives a new stage of 0..40. A last stage of 0..60 is split: the
        // boundary becomes (60 + 0) / 2 = 30, the last stage becomes 30..60 and the new one 0..30.
        StageDraft previous = stages.get(stages.size() - 1);
        double boundary = clampHealth(previous.healthMin);
        if (boundary <= 0.0D) {
            boundary = (clampHealth(previous.healthMax) + boundary) / 2.0D;
            previous.healthMin = boundary;
        }
        StageDraft added = new StageDraft(VoiceStage.defaultStage());
        // A fresh id keeps the default stage's id from repeating. The return value is the new
        // stage's index.
        added.id = uniqueStageId();
        added.healthMax = boundary;
        added.healthMin = 0.0D;
        stages.add(added);
        return stages.size() - 1;
    }

    /** Sets a stage's health range and moves the neighbouring stages' boundaries to match. */
    void updateHealthStage(int index, double healthMax, double healthMin) {
        if (index < 0 || index >= stages.size()) return;
        // The bounds may come in either order and are swapped and clamped; example: (20, 70) gives
        // max 70 and min 20.
        double max = clampHealth(Math.max(healthMax, healthMin));
        double min = clampHealth(Math.min(healthMax, healthMin));
        StageDraft stage = stages.get(index);
        stage.healthMax = max;
        stage.healthMin = min;
        // Only the direct neighbours move: the stage above ends at this max, and the stage below
        // starts at this min.
        if (index > 0) stages.get(index - 1).healthMin = max;
        if (index + 1 < stages.size()) stages.get(index + 1).healthMax = min;
    }

    /** Removes a segment from the editable draft and absorbs its interval into an adjacent stage. */
    void removeHealthStage(int index) {
        // The last remaining stage is never removed, and an out-of-range index is ignored.
        if (stages.size() <= 1 || index < 0 || index >= stages.size()) return;
        stages.remove(index);
        // Example with stages 60..100, 30..60 and 0..30: removing index 1 stretches the first
        // stage down to 30 (30..100). Removing index 0 raises the new first stage to 100, and
        // removing the last stage lowers the new last stage to 0.
        if (index == 0) stages.get(0).healthMax = 100.0D;
        else if (index < stages.size()) stages.get(index - 1).healthMin = stages.get(index).healthMax;
        else stages.get(stages.size() - 1).healthMin = 0.0D;
    }

    String uniqueStageId() {
        // Counting starts at size + 1 and goes up until the id is unused. Example: ids stage_1 and
        // stage_3 try stage_3 first, then return stage_4.
        int number = stages.size() + 1;
        while (true) {
            String candidate = "stage_" + number;
            if (!containsStageId(candidate)) return candidate;
            number++;
        }
    }

    private boolean containsStageId(String id) {
        for (StageDraft stage : stages) {
            if (stage.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static double clampHealth(double value) {
        return Math.max(0.0D, Math.min(100.0D, value));
    }

    /**
     * A mutable copy of one stage; music, text and extensions are copied into new collections.
     */
    static final class StageDraft {
        String id;
        double healthMin;
        double healthMax;
        String time;
        final List<String> music = new ArrayList<>();
        final List<String> text = new ArrayList<>();
        VoiceTheme themeOverride;
        final Map<String, JsonElement> extensions;

        StageDraft(VoiceStage stage) {
            id = stage.id();
            healthMin = stage.healthMin();
            healthMax = stage.healthMax();
            time = stage.time();
            music.addAll(stage.music());
            text.addAll(stage.text());
            themeOverride = stage.themeOverride();
            extensions = new LinkedHashMap<>(stage.extensions());
        }

        VoiceStage build() {
            return new VoiceStage(id, healthMin, healthMax, time, music, text, themeOverride, extensions);
        }
    }
}
