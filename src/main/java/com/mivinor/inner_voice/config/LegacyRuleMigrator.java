/*
 * Imports legacy TOML-like rule files from four subdirectories of a root folder and turns each
 * into an InnerVoiceRule saved through the repository. Each directory is scanned in sorted file
 * order. Each file is parsed into a top-level section plus zero or more [[phase]] sections,
 * converted to stages according to the target kind, saved unless its rule id is already known, and
 * then renamed aside. Failures are collected per file as Problems rather than thrown, so one bad
 * file does not stop the rest.
 */
package com.mivinor.inner_voice.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.api.MusicPolicy;
import com.mivinor.inner_voice.api.PresentationPolicy;
import com.mivinor.inner_voice.api.VoiceStage;
import com.mivinor.inner_voice.api.VoiceTheme;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Best-effort import of legacy TOML rules into the rule repository. Each
 * imported file is renamed with a ".migrated" suffix afterwards.
 */
public final class LegacyRuleMigrator {
    /**
     * Keys under which per-rule and per-stage subtitle timing is stored in the extension maps, as
     * JSON number primitives.
     */
    public static final String SUBTITLE_OFFSET_EXTENSION = "inner_voice:subtitle_offset_ms";
    public static final String SUBTITLE_SCALE_EXTENSION = "inner_voice:subtitle_time_scale";

    /**
     * Both lists are immutable copies; migratedFiles holds the original paths, which no longer
     * exist after archiving.
     */
    public record MigrationResult(List<Path> migratedFiles, List<Problem> problems) {
    }

    public record Problem(Path file, String message) {
    }

    private LegacyRuleMigrator() {
    }

    /**
     * Directories are processed in a fixed order: entities, biomes, structures, advancements. The
     * id set is copied so the caller's set is never modified, and a null set counts as empty. The
     * copy collects ids across all four directories, so a rule id produced twice is only saved the
     * first time.
     */
    public static MigrationResult migrate(Path rootDirectory, InnerVoiceRuleRepository repository, Set<String> existingRuleIds) {
        Set<String> existing = new LinkedHashSet<>(existingRuleIds == null ? Set.of() : existingRuleIds);
        List<Path> migratedFiles = new ArrayList<>();
        List<Problem> problems = new ArrayList<>();
        migrateDirectory(rootDirectory.resolve("entities"), InnerVoiceRule.TargetKind.ENTITY, "entity",
                repository, existing, migratedFiles, problems);
        migrateDirectory(rootDirectory.resolve("biomes"), InnerVoiceRule.TargetKind.BIOME, "biome",
                repository, existing, migratedFiles, problems);
        migrateDirectory(rootDirectory.resolve("structures"), InnerVoiceRule.TargetKind.STRUCTURE, "structure",
                repository, existing, migratedFiles, problems);
        migrateDirectory(rootDirectory.resolve("advancements"), InnerVoiceRule.TargetKind.ADVANCEMENT, "advancement",
                repository, existing, migratedFiles, problems);
        return new MigrationResult(List.copyOf(migratedFiles), List.copyOf(problems));
    }

    /**
     * A missing directory is silently skipped. A failing file is recorded as a Problem and the
     * loop continues. Because archiving happens after saving, a file whose conversion or save
     * throws stays in place.
     */
    private static void migrateDirectory(Path directory, InnerVoiceRule.TargetKind kind, String targetKey,
                                         InnerVoiceRuleRepository repository, Set<String> existing,
                                         List<Path> migratedFiles, List<Problem> problems) {
        if (Files.notExists(directory)) {
            return;
        }
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".toml"))
                    .sorted().toList()) {
                try {
                    LegacyDocument document = parse(file);
                    // A disabled file that matches a known generated entity template is left
                    // untouched and is neither archived nor reported. enabled defaults to false,
                    // so the key must be absent or not "true".
                    if (!document.bool("enabled", false)
                            && isGeneratedTemplate(file, kind, document.last(targetKey, ""))) {
                        continue;
                    }
                    InnerVoiceRule rule = toRule(file, directory, kind, targetKey, document);
                    // An already-known id is not saved again, but the file is still archived and
                    // reported as migrated.
                    if (!existing.contains(rule.id())) {
                        repository.save(rule);
                        existing.add(rule.id());
                    }
                    archive(file);
                    migratedFiles.add(file);
                } catch (Exception exception) {
                    // Exceptions without a message are reported by their simple class name.
                    problems.add(new Problem(file, exception.getMessage() == null
                            ? exception.getClass().getSimpleName() : exception.getMessage()));
                }
            }
        } catch (IOException exception) {
            problems.add(new Problem(directory, "Legacy rule scan failed: " + exception.getMessage()));
        }
    }

    /**
     * Throws when the target key is missing or blank; migrateDirectory turns that into a Problem.
     * The target is lowercased before the id is derived. Numeric settings are clamped, so range =
     * 1000 becomes 512.0 and an unparsable value becomes 64.0. The rule-level timing extensions
     * come from the top-level section only.
     */
    static InnerVoiceRule toRule(Path file, Path directory, InnerVoiceRule.TargetKind kind, String targetKey, LegacyDocument document) throws IOException {
        String target = document.last(targetKey, "").trim().toLowerCase(Locale.ROOT);
        if (target.isBlank()) {
            throw new IOException("Missing " + targetKey + " id");
        }
        String id = editorRuleId(kind, target);
        int main = VoiceTheme.parseRgb(document.last("mainColor", null), VoiceTheme.DEFAULT.mainRgb());
        int accent = VoiceTheme.parseRgb(document.last("accentColor", null), VoiceTheme.DEFAULT.accentRgb());
        VoiceTheme theme = new VoiceTheme(main, accent, VoiceTheme.DEFAULT.glowRgb(), VoiceTheme.DEFAULT.shadowRgb());
        Map<String, JsonElement> extensions = timingExtensions(document);
        // Advancement rules get one full-range stage using top-level music, no text lines, and
        // top-level timing.
        List<VoiceStage> stages = switch (kind) {
            case ENTITY -> entityStages(directory, document);
            case BIOME, STRUCTURE -> ambientStages(directory, document);
            case ADVANCEMENT -> List.of(new VoiceStage("default", 0.0, 100.0, "all",
                    document.values("music"), List.of(), null, timingExtensions(document)));
            default -> List.of(VoiceStage.defaultStage());
        };
        return new InnerVoiceRule(InnerVoiceRule.CURRENT_SCHEMA_VERSION, id, kind, target,
                document.bool("enabled", false), 0,
                document.decimal("range", 64.0, 1.0, 512.0),
                document.decimal("textDistance", 32.0, 4.0, 256.0),
                document.decimal("textScale", 1.0, 0.25, 4.0),
                stages, theme, PresentationPolicy.DEFAULT, MusicPolicy.DEFAULT, extensions);
    }

    /**
     * Only entity files can match, and both the lowercased file name and the target id must match
     * the same pair.
     */
    private static boolean isGeneratedTemplate(Path file, InnerVoiceRule.TargetKind kind, String target) {
        if (kind != InnerVoiceRule.TargetKind.ENTITY) {
            return false;
        }
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        String id = target == null ? "" : target.trim().toLowerCase(Locale.ROOT);
        return ("minecraft_wither.toml".equals(name) && "minecraft:wither".equals(id))
                || ("minecraft_ender_dragon.toml".equals(name) && "minecraft:ender_dragon".equals(id));
    }

    /**
     * With no [[phase]] sections, the top-level section is treated as the single phase. Stages are
     * named phase_1, phase_2, and so on in file order. Health bounds default to 0 and 100 and are
     * clamped into that range. A phase that declares texts, even as an empty string, does not fall
     * back to the top-level texts.
     */
    private static List<VoiceStage> entityStages(Path directory, LegacyDocument document) {
        List<LegacySection> source = document.phases().isEmpty()
                ? List.of(document.top()) : document.phases();
        List<VoiceStage> stages = new ArrayList<>();
        for (int index = 0; index < source.size(); index++) {
            LegacySection phase = source.get(index);
            double min = phase.decimal("healthMin", 0.0, 0.0, 100.0);
            double max = phase.decimal("healthMax", 100.0, 0.0, 100.0);
            List<String> music = inheritedMusic(phase, document);
            String texts = phase.has("texts") ? phase.last("texts", "") : document.last("texts", "");
            stages.add(new VoiceStage("phase_" + (index + 1), min, max, "all", music,
                    loadTextLines(directory, texts), null, timingExtensions(phase, document)));
        }
        return List.copyOf(stages);
    }

    /**
     * Each phase becomes a stage named by its normalized time and 1-based position, so a second
     * phase with time = "Night" yields "night_2". If no phase resolves to "all", a catch-all stage
     * built from top-level music and texts is appended last. Ambient stages carry no timing
     * extensions.
     */
    private static List<VoiceStage> ambientStages(Path directory, LegacyDocument document) {
        List<VoiceStage> stages = new ArrayList<>();
        if (document.phases().isEmpty()) {
            stages.add(new VoiceStage("all", 0.0, 100.0, "all", document.values("music"),
                    loadTextLines(directory, document.last("texts", "")), null, Map.of()));
            return List.copyOf(stages);
        }
        boolean hasAll = false;
        for (int index = 0; index < document.phases().size(); index++) {
            LegacySection phase = document.phases().get(index);
            String time = normalizeTime(phase.last("time", "all"));
            hasAll |= "all".equals(time);
            List<String> music = inheritedMusic(phase, document);
            String texts = phase.has("texts") ? phase.last("texts", "") : document.last("texts", "");
            stages.add(new VoiceStage(time + "_" + (index + 1), 0.0, 100.0, time, music,
                    loadTextLines(directory, texts), null, Map.of()));
        }
        if (!hasAll) {
            stages.add(new VoiceStage("all", 0.0, 100.0, "all", document.values("music"),
                    loadTextLines(directory, document.last("texts", "")), null, Map.of()));
        }
        return List.copyOf(stages);
    }

    /**
     * The choice is made per key: a key present in primary is read from primary even when its
     * value is unparsable, which then yields the default (0 or 1.0) rather than the fallback's
     * value. The scale is clamped, so subtitleTimeScale = 10 gives 4.0.
     */
    private static Map<String, JsonElement> timingExtensions(LegacySection primary, LegacySection fallback) {
        long offset = primary.has("subtitleOffsetMs")
                ? primary.longValue("subtitleOffsetMs", 0L) : fallback.longValue("subtitleOffsetMs", 0L);
        double scale = primary.has("subtitleTimeScale")
                ? primary.decimal("subtitleTimeScale", 1.0, 0.25, 4.0)
                : fallback.decimal("subtitleTimeScale", 1.0, 0.25, 4.0);
        return Map.of(
                SUBTITLE_OFFSET_EXTENSION, new JsonPrimitive(offset),
                SUBTITLE_SCALE_EXTENSION, new JsonPrimitive(scale));
    }

    /**
     * Blank music entries in the phase are dropped. If none remain, the fallback's music list is
     * returned as is, without filtering blanks.
     */
    private static List<String> inheritedMusic(LegacySection phase, LegacySection fallback) {
        List<String> configured = phase.values("music").stream().filter(value -> !value.isBlank()).toList();
        return configured.isEmpty() ? fallback.values("music") : configured;
    }

    private static Map<String, JsonElement> timingExtensions(LegacySection section) {
        return timingExtensions(section, section);
    }

    /**
     * The text path is resolved against the rule's own directory, and backslashes are turned into
     * forward slashes. A path that normalizes outside that directory, such as "../x.txt", or one
     * that does not exist, yields no lines. Kept lines are trimmed, and blank lines and lines
     * starting with # are dropped. A read error surfaces as UncheckedIOException, which
     * migrateDirectory records as a Problem.
     */
    private static List<String> loadTextLines(Path directory, String relative) {
        if (relative == null || relative.isBlank()) {
            return List.of();
        }
        Path root = directory.toAbsolutePath().normalize();
        Path file = root.resolve(relative.replace('\\', '/')).normalize();
        if (!file.startsWith(root) || Files.notExists(file)) {
            return List.of();
        }
        try {
            return Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                    .map(String::trim)
                    .filter(line -> !line.isBlank() && !line.startsWith("#"))
                    .toList();
        } catch (IOException exception) {
            throw new UncheckedIOException("Read failed: " + file, exception);
        }
    }

    /**
     * Only a small subset of TOML is understood: key = value lines and the [[phase]] header. Key =
     * value lines before the first [[phase]] go to the top-level section, and later ones go to the
     * most recent phase. Lines without '=' or starting with '=' are ignored, including other table
     * headers. Repeated keys accumulate in order.
     */
    private static LegacyDocument parse(Path file) throws IOException {
        LegacySection top = new LegacySection();
        List<LegacySection> phases = new ArrayList<>();
        LegacySection current = top;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = stripComment(raw).trim();
            if (line.isBlank()) {
                continue;
            }
            if ("[[phase]]".equals(line)) {
                current = new LegacySection();
                phases.add(current);
                continue;
            }
            int equals = line.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            current.add(line.substring(0, equals).trim(),
                    unquote(line.substring(equals + 1).trim()));
        }
        return new LegacyDocument(top, List.copyOf(phases));
    }

    /**
     * Picks the first free name: a.toml.migrated, then a.toml.migrated.2, .3, and so on. An atomic
     * rename is tried first, and a plain move is used when the file system does not support it.
     */
    private static void archive(Path file) throws IOException {
        Path target = file.resolveSibling(file.getFileName() + ".migrated");
        int suffix = 2;
        while (Files.exists(target)) {
            target = file.resolveSibling(file.getFileName() + ".migrated." + suffix++);
        }
        try {
            Files.move(file, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(file, target);
        }
    }

    /**
     * For example, ENTITY with "minecraft:zombie", or with plain "zombie", gives
     * "inner_voice:entity/minecraft/zombie". A leading colon is not treated as a separator, so
     * ":x" keeps ":x" as the path under the minecraft namespace.
     */
    private static String editorRuleId(InnerVoiceRule.TargetKind kind, String target) {
        int separator = target.indexOf(':');
        String namespace = separator > 0 ? target.substring(0, separator) : "minecraft";
        String path = separator > 0 ? target.substring(separator + 1) : target;
        return "inner_voice:" + kind.name().toLowerCase(Locale.ROOT) + "/"
                + namespace + "/" + path;
    }

    /**
     * Any value other than day or night, after trimming and lowercasing, collapses to "all".
     */
    private static String normalizeTime(String value) {
        String time = value == null ? "all" : value.trim().toLowerCase(Locale.ROOT);
        return "day".equals(time) || "night".equals(time) ? time : "all";
    }

    /**
     * A # starts a comment only outside double quotes, and a quote preceded by a backslash does
     * not toggle the quoted state. So name = "a#b" # note keeps "a#b".
     */
    private static String stripComment(String value) {
        boolean quoted = false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '"' && (index == 0 || value.charAt(index - 1) != '\\')) {
                quoted = !quoted;
            }
            if (character == '#' && !quoted) {
                return value.substring(0, index);
            }
        }
        return value;
    }

    /**
     * Only values wrapped in double quotes on both ends are unwrapped. Escaped quotes and
     * backslashes inside them are then unescaped.
     */
    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return value;
    }

    /**
     * Multi-valued key store that keeps keys in first-seen order and each key's values in file
     * order.
     */
    static class LegacySection {
        private final Map<String, List<String>> values = new LinkedHashMap<>();

        void add(String key, String value) {
            values.computeIfAbsent(key, ignored -> new ArrayList<>()).add(value);
        }

        boolean has(String key) {
            return values.containsKey(key);
        }

        /**
         * Returns a copy, so callers cannot alter the stored list; a missing key gives an empty
         * list.
         */
        List<String> values(String key) {
            return List.copyOf(values.getOrDefault(key, List.of()));
        }

        /**
         * When a key is repeated, the last occurrence wins.
         */
        String last(String key, String fallback) {
            List<String> found = values.get(key);
            return found == null || found.isEmpty() ? fallback : found.get(found.size() - 1);
        }

        /**
         * Boolean.parseBoolean treats anything other than a case-insensitive "true" as false.
         */
        boolean bool(String key, boolean fallback) {
            String value = last(key, null);
            return value == null ? fallback : Boolean.parseBoolean(value);
        }

        /**
         * A missing key is parsed from the fallback's own string form; an unparsable value returns
         * the fallback.
         */
        long longValue(String key, long fallback) {
            try {
                return Long.parseLong(last(key, Long.toString(fallback)));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }

        /**
         * NaN or infinite values return the fallback; finite values are clamped, so textScale = 8
         * gives 4.0.
         */
        double decimal(String key, double fallback, double min, double max) {
            try {
                double value = Double.parseDouble(last(key, Double.toString(fallback)));
                return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
    }

    /**
     * Its inherited map is never filled, because every reader is overridden to delegate to the
     * top-level section. Document-level lookups therefore never see phase values.
     */
    static final class LegacyDocument extends LegacySection {
        private final LegacySection top;
        private final List<LegacySection> phases;

        /**
         * Built only by parse, which passes an already immutable phase list.
         */
        private LegacyDocument(LegacySection top, List<LegacySection> phases) {
            this.top = top;
            this.phases = phases;
        }

        LegacySection top() {
            return top;
        }

        List<LegacySection> phases() {
            return phases;
        }

        @Override
        boolean has(String key) {
            return top.has(key);
        }

        @Override
        List<String> values(String key) {
            return top.values(key);
        }

        @Override
        String last(String key, String fallback) {
            return top.last(key, fallback);
        }

        @Override
        boolean bool(String key, boolean fallback) {
            return top.bool(key, fallback);
        }

        @Override
        long longValue(String key, long fallback) {
            return top.longValue(key, fallback);
        }

        @Override
        double decimal(String key, double fallback, double min, double max) {
            return top.decimal(key, fallback, min, max);
        }
    }
}
