/*
 * A single voice rule, with its target, ranges, stages, theme, presentation, music policy and an
 * open extension map. The compact constructor fixes null, out-of-range and badly cased input as it
 * builds the record, so a built rule always has a non-empty stage list and in-range numbers.
 * Problems it cannot repair, such as bad ids, unsupported schema versions, duplicate stage ids or
 * bad extension keys, are reported by validationIssues, and validate turns them into English text.
 * The NBT and ownership helpers read their settings back out of the extensions map.
 */
package com.mivinor.inner_voice.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public record InnerVoiceRule(int schemaVersion, String id, TargetKind targetKind, String target, boolean enabled,
                             int priority, double activationRange, double textDistance, double textScale,
                             List<VoiceStage> stages, VoiceTheme theme, PresentationPolicy presentationPolicy,
                             MusicPolicy musicPolicy, Map<String, JsonElement> extensions) {
    public static final int CURRENT_SCHEMA_VERSION = 2;
    /**
     * A namespace and a path joined by one colon; only the path may contain slashes, and uppercase
     * never matches. For example "mymod:zombie" passes and "zombie" fails. Ids and targets are
     * lowercased in the constructor before this check sees them.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    public InnerVoiceRule {
        id = normalizeId(id);
        targetKind = targetKind == null ? TargetKind.ENTITY : targetKind;
        target = target == null ? "" : target.trim().toLowerCase(Locale.ROOT);
        // Runs after lowercasing, and only for tag targets, so "#Minecraft:Undead" is stored as
        // "minecraft:undead" and can pass the resource id check.
        if (targetKind == TargetKind.ENTITY_TAG && target.startsWith("#")) target = target.substring(1);
        // Clamped rather than rejected, so 50000 is stored as 10000 and no validation issue is
        // raised.
        priority = Math.max(-10_000, Math.min(10_000, priority));
        activationRange = clamp(activationRange, 1.0, 512.0);
        textDistance = clamp(textDistance, 4.0, 256.0);
        textScale = clamp(textScale, 0.25, 4.0);
        // A null or empty list becomes one default stage, so code that reads stages can rely on at
        // least one being present.
        stages = stages == null || stages.isEmpty() ? List.of(VoiceStage.defaultStage()) : List.copyOf(stages);
        theme = theme == null ? VoiceTheme.DEFAULT : theme;
        presentationPolicy = presentationPolicy == null ? PresentationPolicy.DEFAULT : presentationPolicy;
        musicPolicy = musicPolicy == null ? MusicPolicy.DEFAULT : musicPolicy;
        // Deep-copied, so later changes to the caller's JSON objects do not reach this rule.
        extensions = immutableJsonMap(extensions);
    }

    /** Fallback messages for each issue; use {@link #validationIssues()} for codes and translation keys. */
    public List<String> validate() {
        return validationIssues().stream().map(ValidationIssue::fallbackMessage).toList();
    }

    /**
     * Collects every problem in check order instead of stopping at the first, and returns an
     * unmodifiable list; an empty list means the rule is valid. schemaVersion is not clamped by
     * the constructor, so this is the only place it is checked.
     */
    public List<ValidationIssue> validationIssues() {
        ArrayList<ValidationIssue> errors = new ArrayList<>();
        // Accepts 1 through CURRENT_SCHEMA_VERSION; a rule with version 3 yields
        // UNSUPPORTED_SCHEMA with detail "3".
        if (schemaVersion < 1 || schemaVersion > CURRENT_SCHEMA_VERSION)
            errors.add(new ValidationIssue(ValidationCode.UNSUPPORTED_SCHEMA, Integer.toString(schemaVersion)));
        if (!RESOURCE_ID.matcher(id).matches()) errors.add(new ValidationIssue(ValidationCode.INVALID_RULE_ID, ""));
        // A blank entity target is allowed when the extensions hold at least one structured NBT
        // condition, a non-blank raw NBT string, or an ownership condition other than ANY, so the
        // rule selects entities by those checks alone.
        boolean protectedNbtOnlyTarget = targetKind == TargetKind.ENTITY && target.isBlank()
                && (!NbtRuleConditions.from(extensions).conditions().isEmpty()
                || !RawNbtPredicate.from(extensions).isBlank()
                || EntityOwnershipCondition.from(extensions) != EntityOwnershipCondition.ANY);
        if (target.isBlank() && !protectedNbtOnlyTarget)
            errors.add(new ValidationIssue(ValidationCode.BLANK_TARGET, ""));
        else if (!target.isBlank() && !RESOURCE_ID.matcher(target).matches())
            errors.add(new ValidationIssue(ValidationCode.INVALID_TARGET_ID, ""));
        // A blank raw NBT string counts as valid, so only a present but unparsable or overlong one
        // is reported.
        if (!RawNbtPredicate.isValid(RawNbtPredicate.from(extensions)))
            errors.add(new ValidationIssue(ValidationCode.INVALID_NBT, ""));
        HashSet<String> stageIds = new HashSet<>();
        for (VoiceStage stage : stages) {
            // HashSet.add returns false for a repeat, so each extra copy adds its own issue: stage
            // ids a, a, a give two DUPLICATE_STAGE_ID issues.
            if (!stageIds.add(stage.id()))
                errors.add(new ValidationIssue(ValidationCode.DUPLICATE_STAGE_ID, stage.id()));
            for (String key : stage.extensions().keySet()) {
                if (!RESOURCE_ID.matcher(key).matches())
                    errors.add(new ValidationIssue(ValidationCode.INVALID_STAGE_EXTENSION_KEY, key));
            }
        }
        for (String key : extensions.keySet()) {
            if (!RESOURCE_ID.matcher(key).matches())
                errors.add(new ValidationIssue(ValidationCode.INVALID_EXTENSION_KEY, key));
        }
        return List.copyOf(errors);
    }

    public record ValidationIssue(ValidationCode code, String detail) {
        public ValidationIssue {
            // A null code falls back to INVALID_RULE_ID, so translationKey and fallbackMessage
            // never hit a null code.
            code = code == null ? ValidationCode.INVALID_RULE_ID : code;
            detail = detail == null ? "" : detail;
        }
        /**
         * For example BLANK_TARGET gives "validation.inner_voice.blank_target".
         */
        public String translationKey() { return "validation.inner_voice." + code.name().toLowerCase(Locale.ROOT); }
        public String fallbackMessage() {
            // The switch covers every code, so a new ValidationCode must get a case here or this
            // stops compiling. Only the codes whose check passes a detail append it to the
            // message.
            return switch (code) {
                case UNSUPPORTED_SCHEMA -> "Unsupported schemaVersion: " + detail;
                case INVALID_RULE_ID -> "Rule id must be a namespaced resource id";
                case BLANK_TARGET -> "Target must not be blank";
                case INVALID_TARGET_ID -> "Target must be a namespaced resource id";
                case INVALID_NBT -> "NBT must be a valid compound tag";
                case DUPLICATE_STAGE_ID -> "Duplicate stage id: " + detail;
                case INVALID_STAGE_EXTENSION_KEY -> "Stage extension key must be namespaced: " + detail;
                case INVALID_EXTENSION_KEY -> "Extension key must be namespaced: " + detail;
            };
        }
    }

    public enum ValidationCode {
        UNSUPPORTED_SCHEMA, INVALID_RULE_ID, BLANK_TARGET, INVALID_TARGET_ID, INVALID_NBT,
        DUPLICATE_STAGE_ID, INVALID_STAGE_EXTENSION_KEY, INVALID_EXTENSION_KEY
    }

    public enum TargetKind { ENTITY, ENTITY_TAG, BIOME, STRUCTURE, ADVANCEMENT, CUSTOM }

    private static String normalizeId(String id) { return id == null ? "" : id.trim().toLowerCase(Locale.ROOT); }

    /**
     * Null or empty input gives an empty immutable map. Null values become JsonNull, and each
     * value is deep-copied into a map that keeps insertion order and cannot be modified.
     */
    static Map<String, JsonElement> immutableJsonMap(Map<String, JsonElement> source) {
        if (source == null || source.isEmpty()) return Map.of();
        LinkedHashMap<String, JsonElement> copy = new LinkedHashMap<>();
        source.forEach((key, value) -> copy.put(key, value == null ? JsonNull.INSTANCE : value.deepCopy()));
        return Collections.unmodifiableMap(copy);
    }

    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
}
