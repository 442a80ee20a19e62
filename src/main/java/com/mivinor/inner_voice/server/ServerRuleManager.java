/*
 * Loads rules on each datapack reload and keeps the result in static volatile fields that other
 * server code reads. apply decodes every JSON file under inner_voice/rules in sorted key order and
 * runs legacy migration into the config directory. It then lays the config-directory rules over
 * the datapack rules, so a config rule wins on a shared id. Each apply or forget replaces whole
 * immutable collections rather than mutating them, so readers never see a half-built map.
 */
package com.mivinor.inner_voice.server;

import com.google.gson.JsonElement;
import com.mivinor.inner_voice.InnerVoiceLog;
import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.config.InnerVoiceRuleCodec;
import com.mivinor.inner_voice.config.InnerVoiceRuleRepository;
import com.mivinor.inner_voice.config.LegacyRuleMigrator;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class ServerRuleManager extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Immutable maps are swapped in as a whole; volatile makes each new map visible to other
     * threads without locking the readers.
     */
    private static volatile Map<String, InnerVoiceRule> rules = Map.of();
    private static volatile List<String> problems = List.of();

    public ServerRuleManager() {
        super(InnerVoiceRuleCodec.GSON, "inner_voice/rules");
    }

    @Override
    protected void apply(final Map<ResourceLocation, JsonElement> resources,
                         final ResourceManager resourceManager,
                         final ProfilerFiller profiler) {
        final Map<String, InnerVoiceRule> loaded = new LinkedHashMap<>();
        final List<String> errors = new ArrayList<>();
        // Sorting by resource location makes duplicate handling deterministic. If two datapack
        // files declare id x, the file whose key sorts first is kept and the later one is reported
        // as a duplicate.
        resources.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            final InnerVoiceRuleCodec.DecodeResult decoded =
                    InnerVoiceRuleCodec.decode(InnerVoiceRuleCodec.GSON.toJson(entry.getValue()));
            if (!decoded.valid()) {
                decoded.errors().forEach(error ->
                        errors.add(entry.getKey() + ": " + error));
            } else if (loaded.putIfAbsent(decoded.rule().id(), decoded.rule()) != null) {
                errors.add(entry.getKey() + ": duplicate rule id " + decoded.rule().id());
            }
        });
        final InnerVoiceRuleRepository repository =
                new InnerVoiceRuleRepository(configRuleDirectory());
        InnerVoiceRuleRepository.LoadResult overrides = repository.load();
        // The migrator receives the union of datapack ids and config ids, in that insertion order.
        final LinkedHashSet<String> existingIds = new LinkedHashSet<>(loaded.keySet());
        existingIds.addAll(overrides.rules().keySet());
        final LegacyRuleMigrator.MigrationResult migration =
                LegacyRuleMigrator.migrate(configRuleDirectory().getParent(), repository, existingIds);
        migration.problems().forEach(problem -> errors.add(problem.file() + ": " + problem.message()));
        if (!migration.migratedFiles().isEmpty()) {
            InnerVoiceLog.info(LOGGER,
                    "Migrated {} enabled legacy Inner Voice rule(s) to JSON",
                    migration.migratedFiles().size());
            // The config directory is reread only when files were migrated, so the newly written
            // rules join this same load.
            overrides = repository.load();
        }
        // Problems come from the final load, so when migration triggered a reread, problems from
        // the first read are not added.
        overrides.problems().forEach(problem -> errors.add(problem.file() + ": " + problem.message()));
        // put rather than putIfAbsent: a config rule replaces a datapack rule with the same id and
        // is not reported as a duplicate.
        overrides.rules().forEach(loaded::put);
        problems = List.copyOf(errors);
        // If there are problems and a previous map exists, the new rules are merged over the old
        // ones. A rule that failed to decode keeps its last good value, and rules gone from every
        // source also remain until a reload with no problems. With no problems, or on the first
        // load, the map is replaced outright.
        if (!errors.isEmpty() && !rules.isEmpty()) {
            final Map<String, InnerVoiceRule> partiallyUpdated = new LinkedHashMap<>(rules);
            partiallyUpdated.putAll(loaded);
            rules = Map.copyOf(partiallyUpdated);
            InnerVoiceLog.warn(LOGGER, "Inner Voice updated valid server rules and retained last-known values for invalid entries; {} problem(s) found",
                    errors.size());
        } else {
            rules = Map.copyOf(loaded);
        }
        InnerVoiceLog.info(LOGGER, "Loaded {} Inner Voice server rule(s) from datapacks and config overrides", rules.size());
    }

    /**
     * Builds a new list on each call, sorted by id, so the order does not depend on Map.copyOf's
     * unspecified iteration order.
     */
    public static List<InnerVoiceRule> snapshot() {
        return rules.values().stream().sorted(Comparator.comparing(InnerVoiceRule::id)).toList();
    }

    public static List<String> problems() {
        return problems;
    }

    /**
     * Resolved against the game directory on each call, as config/inner_voice/rules; migration is
     * given its parent directory.
     */
    public static Path configRuleDirectory() {
        return FMLPaths.GAMEDIR.get().resolve("config").resolve("inner_voice").resolve("rules");
    }

    /**
     * synchronized makes concurrent forget calls run one at a time. Null or empty input leaves the
     * map untouched.
     */
    public static synchronized void forget(final List<String> ruleIds) {
        if (ruleIds == null || ruleIds.isEmpty()) {
            return;
        }
        final Map<String, InnerVoiceRule> retained = new LinkedHashMap<>(rules);
        ruleIds.forEach(retained::remove);
        rules = Map.copyOf(retained);
    }
}
