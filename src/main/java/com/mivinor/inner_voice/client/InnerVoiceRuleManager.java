/*
 * Holds the client's active rule set in volatile static maps and chooses between rules loaded from
 * the local rules directory and a snapshot sent by a server; while a server snapshot is installed,
 * it replaces the local rules entirely. Methods that change state are synchronized and end in
 * rebuildSnapshot, which swaps the active map and bumps revision so readers can notice changes by
 * comparing revisions. Lookups read the active map without locking, and the last delete and save
 * results are kept as feedback records for callers to poll.
 */
package com.mivinor.inner_voice.client;

import com.mivinor.inner_voice.InnerVoiceLog;
import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.config.InnerVoiceRuleRepository;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;

public final class InnerVoiceRuleManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Active map read by lookups; rebuildSnapshot replaces it as a whole.
     */
    private static volatile Map<String, InnerVoiceRule> rules = Map.of();
    private static volatile Map<String, InnerVoiceRule> localRules = Map.of();
    private static volatile Map<String, InnerVoiceRule> serverRules = Map.of();
    private static volatile boolean hasServerSnapshot;
    private static volatile List<InnerVoiceRuleRepository.Problem> problems = List.of();
    private static Path loadedDirectory;
    /**
     * Changed only inside synchronized methods, which keeps increments from being lost.
     */
    private static volatile long revision;
    private static volatile DeleteFeedback deleteFeedback;
    private static volatile SaveFeedback saveFeedback;

    private InnerVoiceRuleManager() {
    }

    public static synchronized void reload(Path rootDirectory) {
        Path directory = rootDirectory.resolve("rules").toAbsolutePath().normalize();
        InnerVoiceRuleRepository.LoadResult loaded = new InnerVoiceRuleRepository(directory).load();
        problems = loaded.problems();
        // A scan with problems replaces the rules only if none were loaded before; otherwise rules
        // that failed to load keep their old version, and rules deleted from disk also stay.
        if (loaded.valid() || localRules.isEmpty()) {
            localRules = loaded.rules();
        } else {
            // Keep the previous rules and overlay whatever this scan did load.
            LinkedHashMap<String, InnerVoiceRule> partiallyUpdated = new LinkedHashMap<>(localRules);
            partiallyUpdated.putAll(loaded.rules());
            localRules = Map.copyOf(partiallyUpdated);
        }
        loadedDirectory = directory;
        rebuildSnapshot();
        if (!loaded.problems().isEmpty()) {
            InnerVoiceLog.warn(LOGGER, "Inner Voice kept the last valid rule snapshot; {} problem(s) found under {}",
                    loaded.problems().size(), directory);
            // At most 20 problems are logged; problems() returns all of them.
            loaded.problems().stream()
                    .limit(20)
                    .forEach(problem -> InnerVoiceLog.warn(LOGGER, "Inner Voice rule problem at {}: {}",
                            problem.file(), problem.message()));
        }
    }

    public static synchronized void installServerSnapshot(List<InnerVoiceRule> incoming) {
        LinkedHashMap<String, InnerVoiceRule> loaded = new LinkedHashMap<>();
        for (InnerVoiceRule rule : incoming) {
            // Null and invalid rules are skipped; a later rule with the same id replaces an
            // earlier one.
            if (rule != null && rule.validate().isEmpty()) {
                loaded.put(rule.id(), rule);
            }
        }
        serverRules = Map.copyOf(loaded);
        hasServerSnapshot = true;
        rebuildSnapshot();
    }

    public static synchronized void clearServerSnapshot() {
        serverRules = Map.of();
        hasServerSnapshot = false;
        rebuildSnapshot();
    }

    private static void rebuildSnapshot() {
        // A server snapshot, even an empty one, takes precedence over the local rules.
        rules = hasServerSnapshot ? serverRules : localRules;
        revision++;
    }

    public static synchronized void forgetLocalRules(List<String> ruleIds) {
        if (ruleIds == null || ruleIds.isEmpty()) {
            return;
        }
        LinkedHashMap<String, InnerVoiceRule> retained = new LinkedHashMap<>(localRules);
        // Removes ids only from the local rules; rules from a server snapshot stay active.
        ruleIds.forEach(retained::remove);
        localRules = Map.copyOf(retained);
        rebuildSnapshot();
    }

    public static long revision() {
        return revision;
    }

    public static void installDeleteFeedback(long requestId, String status, int deletedCount) {
        deleteFeedback = new DeleteFeedback(requestId, status, deletedCount);
    }

    public static DeleteFeedback deleteFeedback() {
        return deleteFeedback;
    }

    public static void installSaveFeedback(long requestId, String status, int savedCount) {
        saveFeedback = new SaveFeedback(requestId, status, savedCount);
    }

    public static SaveFeedback saveFeedback() {
        return saveFeedback;
    }

    public static Optional<InnerVoiceRule> find(InnerVoiceRule.TargetKind kind, String target) {
        // Returns empty when the best match is disabled; it does not fall back to a lower-priority
        // enabled rule.
        return findAny(kind, target).filter(InnerVoiceRule::enabled);
    }

    public static Optional<InnerVoiceRule> findAny(InnerVoiceRule.TargetKind kind, String target) {
        if (kind == null || target == null) {
            return Optional.empty();
        }
        // The highest priority wins and ties go to the smallest id. Example: two rules with
        // priority 5 and ids b and a give a.
        return rules.values().stream()
                .filter(rule -> rule.targetKind() == kind && rule.target().equals(target))
                .sorted(Comparator.comparingInt(InnerVoiceRule::priority).reversed()
                        .thenComparing(InnerVoiceRule::id))
                .findFirst();
    }

    public static Map<String, InnerVoiceRule> snapshot() {
        return rules;
    }

    public static boolean hasServerSnapshot() {
        return hasServerSnapshot;
    }

    public static List<InnerVoiceRuleRepository.Problem> problems() {
        return problems;
    }

    public static Path loadedDirectory() {
        return loadedDirectory;
    }

    public record DeleteFeedback(long requestId, String status, int deletedCount) {
    }

    public record SaveFeedback(long requestId, String status, int savedCount) {
    }
}
