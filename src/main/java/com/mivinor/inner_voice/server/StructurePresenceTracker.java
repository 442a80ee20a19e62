/*
 * Tracks, for each server player, which configured structure they stand in or near, and tells that
 * player's client when it changes. A player tick handler counts ticks per player; on every
 * twentieth tick it refreshes the enabled-structure table (at most once per five seconds), picks
 * the highest-priority structure found near the player, and sends its id only if it differs from
 * the last one sent. The table merges the headers of TOML profile files with server rules, and the
 * rules win. All state is static: the table is shared, per-player state is keyed by UUID, and
 * logout drops that player's entry.
 */
package com.mivinor.inner_voice.server;

import com.mivinor.inner_voice.InnerVoiceLog;
import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.api.RuleSelector;
import com.mivinor.inner_voice.network.InnerVoiceNetwork;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "inner_voice")
public final class StructurePresenceTracker {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Minimum wall-clock gap between profile reloads; a load at 1000 ms skips calls at 5999 ms and
     * reloads at 6000 ms.
     */
    private static final long PROFILE_RELOAD_MS = 5_000L;
    private static final int CHECK_INTERVAL_TICKS = 20;
    private static final Map<UUID, PlayerState> STATES = new HashMap<>();
    /**
     * Structure id to priority. File-only profiles get priority 0; server rules supply their own
     * priority.
     */
    private static final Map<String, Integer> ENABLED_STRUCTURES = new HashMap<>();
    /**
     * Last key set that was logged, so the load message appears only when the enabled set changes
     * rather than on every reload.
     */
    private static final Set<String> LAST_LOGGED_STRUCTURES = new LinkedHashSet<>();

    private static long lastProfileLoadMs;

    private StructurePresenceTracker() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase only, and skips the level when its m_5776_() check
        // is true.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        PlayerState state = STATES.computeIfAbsent(player.m_20148_(), id -> new PlayerState());
        state.tickCounter++;
        // Ticks 1 to 19 return here; the twentieth resets the counter and runs a check, so each
        // player is checked every 20 ticks.
        if (state.tickCounter < CHECK_INTERVAL_TICKS) return;
        state.tickCounter = 0;
        reloadProfilesIfNeeded();

        String structureId = detectStructure(player);
        // An empty id means no structure. Because the state starts empty, nothing is sent until a
        // structure is first detected.
        if (!structureId.equals(state.lastSentStructureId)) {
            state.lastSentStructureId = structureId;
            InnerVoiceLog.info(LOGGER, "Inner Voice structure target for {} is now {}", player.m_36316_().getName(), structureId.isBlank() ? "<none>" : structureId);
            InnerVoiceNetwork.sendStructure(player, structureId);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this removal, the map would keep an entry for every player who ever joined.
        STATES.remove(event.getEntity().m_20148_());
    }

    private static void reloadProfilesIfNeeded() {
        long now = System.currentTimeMillis();
        if (now - lastProfileLoadMs < PROFILE_RELOAD_MS) return;
        lastProfileLoadMs = now;

        Path directory = FMLPaths.GAMEDIR.get()
                .resolve("config")
                .resolve("inner_voice")
                .resolve("structures");
        // Built in a local map and swapped in at the end, so a failed directory read still leaves
        // server rules applied.
        Map<String, Integer> loaded = new HashMap<>();
        if (Files.isDirectory(directory)) {
            try (Stream<Path> stream = Files.list(directory)) {
                List<Path> paths = stream
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".toml"))
                        .toList();
                for (Path path : paths) {
                    // putIfAbsent keeps the first file seen for a duplicate id; its priority is 0
                    // either way.
                    readEnabledStructureId(path).ifPresent(structureId -> loaded.putIfAbsent(structureId, 0));
                }
            } catch (IOException exception) {
                InnerVoiceLog.warn(LOGGER, "Failed to read Inner Voice structure profiles from {}", directory, exception);
            }
        }
        // Server rules override file profiles: enabled rules set the priority, disabled ones remove the entry.
        RuleSelector.highestByTarget(ServerRuleManager.snapshot(), InnerVoiceRule.TargetKind.STRUCTURE).forEach((id, rule) -> {
            if (rule.enabled()) {
                loaded.put(id, rule.priority());
            } else {
                loaded.remove(id);
            }
        });

        // The shared map is replaced wholesale, so profiles deleted from disk drop out on the next
        // reload.
        ENABLED_STRUCTURES.clear();
        ENABLED_STRUCTURES.putAll(loaded);
        // Set equality compares contents only, so a LinkedHashSet matches a HashMap key set
        // holding the same ids.
        if (!LAST_LOGGED_STRUCTURES.equals(ENABLED_STRUCTURES.keySet())) {
            LAST_LOGGED_STRUCTURES.clear();
            LAST_LOGGED_STRUCTURES.addAll(ENABLED_STRUCTURES.keySet());
            InnerVoiceLog.info(LOGGER, "Loaded {} enabled Inner Voice structure profile(s): {}", ENABLED_STRUCTURES.size(), ENABLED_STRUCTURES.keySet());
        }
    }

    private static Optional<String> readEnabledStructureId(Path path) {
        // Defaults mean a file with no enabled key, or no valid structure id, yields nothing.
        String structureId = "";
        boolean enabled = false;
        try {
            for (String rawLine : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String line = stripComment(rawLine).trim();
                // Only the header before the first phase table is relevant.
                if (line.equals("[[phase]]")) break;
                int equals = line.indexOf('=');
                // Skips lines with no '=' and lines whose '=' is the first character, since the
                // key would be empty.
                if (equals <= 0) continue;
                String key = line.substring(0, equals).trim();
                String value = unquote(line.substring(equals + 1).trim());
                if ("structure".equals(key)) {
                    structureId = value;
                } else if ("enabled".equals(key)) {
                    // Boolean.parseBoolean accepts "true" in any case; any other value means
                    // disabled.
                    enabled = Boolean.parseBoolean(value);
                }
            }
        } catch (IOException exception) {
            InnerVoiceLog.warn(LOGGER, "Failed to parse Inner Voice structure profile {}", path, exception);
            return Optional.empty();
        }
        // Ids that fail the ResourceLocation.m_135830_ check are dropped even when enabled.
        if (!enabled || !ResourceLocation.m_135830_(structureId)) {
            return Optional.empty();
        }
        return Optional.of(structureId);
    }

    private static String detectStructure(ServerPlayer player) {
        // Returns "" (no structure) when nothing is enabled or the level is not a ServerLevel.
        if (ENABLED_STRUCTURES.isEmpty()) return "";
        if (!(player.m_9236_() instanceof ServerLevel level)) return "";

        // Highest priority first, ties broken by id.
        var ordered = ENABLED_STRUCTURES.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .map(Map.Entry::getKey)
                .toList();
        // The first id in this order that is near the player wins. With a at priority 5 and b and
        // c at 0, a is tried first, then b before c.
        for (String structureId : ordered) {
            ResourceLocation location = ResourceLocation.m_135820_(structureId);
            // Ids that fail parsing or the registry check are skipped rather than ending the
            // search.
            if (location == null || !level.m_9598_().m_175515_(Registries.f_256944_).m_7804_(location)) {
                continue;
            }
            ResourceKey<Structure> key = ResourceKey.m_135785_(Registries.f_256944_, location);
            Structure structure = level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(location);
            if (structure == null) continue;
            if (isStructureNearPlayer(level, player, key, structure)) {
                return structureId;
            }
        }
        return "";
    }

    private static boolean isStructureNearPlayer(ServerLevel level, ServerPlayer player, ResourceKey<Structure> key, Structure structure) {
        BlockPos playerPos = player.m_20183_();
        // A start found directly at the player's position counts with no margin, once it passes
        // m_73603_().
        StructureStart directStart = level.m_215010_().m_220488_(playerPos, key);
        if (directStart != null && directStart.m_73603_()) {
            return true;
        }

        ChunkPos center = player.m_146902_();
        // Scans the 3 by 3 block of chunk positions around the player's chunk, from one below to
        // one above each coordinate.
        for (int chunkX = center.f_45578_ - 1; chunkX <= center.f_45578_ + 1; chunkX++) {
            for (int chunkZ = center.f_45579_ - 1; chunkZ <= center.f_45579_ + 1; chunkZ++) {
                // Chunk positions that fail the level's m_7232_ check are skipped.
                if (!level.m_7232_(chunkX, chunkZ)) continue;
                // The filter matches by identity against the registry entry resolved in
                // detectStructure.
                for (StructureStart start : level.m_215010_().m_220477_(new ChunkPos(chunkX, chunkZ), found -> found == structure)) {
                    if (start != null && start.m_73603_() && withinMargin(start, playerPos, 16)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean withinMargin(StructureStart start, BlockPos pos, int margin) {
        BoundingBox box = start.m_73601_();
        // Each axis widens the box by margin on both sides. With bounds 100 to 120 and margin 16,
        // any coordinate from 84 to 136 passes.
        return pos.m_123341_() >= box.m_162395_() - margin
                && pos.m_123341_() <= box.m_162399_() + margin
                && pos.m_123343_() >= box.m_162398_() - margin
                && pos.m_123343_() <= box.m_162401_() + margin
                && pos.m_123342_() >= box.m_162396_() - margin
                && pos.m_123342_() <= box.m_162400_() + margin;
    }

    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Each double quote toggles the quoted state, so a '#' between quotes is kept. In name
            // = "a#b" # note, only " # note" is cut.
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '#' && !quoted) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    private static String unquote(String value) {
        String trimmed = value.trim();
        // Strips one surrounding pair only. A lone quote, being shorter than two characters, is
        // returned unchanged.
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Per-player state: the tick counter paces the checks and lastSentStructureId suppresses
     * repeat sends.
     */
    private static final class PlayerState {
        private String lastSentStructureId = "";
        private int tickCounter;
    }
}
