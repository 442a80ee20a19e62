/*
 * Works out which entity, structure or biome profile should drive the client's inner-voice text
 * and music at this moment, and loads those profiles from legacy TOML files and from
 * InnerVoiceRuleManager rule snapshots. loadProfiles rebuilds three static maps. reloadIfNeeded
 * limits that to once per five seconds per game directory, and reloadNow forces it. Each lookup
 * path keeps its own short time-based cache, and a reload or a structure change clears those
 * caches. Entity targets come from scoring every nearby living entity: music candidates go to
 * EntityMusicArbitrator, and text targets pass a stabilizer that switches only after a new key
 * persists for five seconds. Ambient lookups prefer the structure set through
 * setCurrentStructureId over biomes, and editor helpers turn profiles into InnerVoiceRule objects
 * and write subtitle offsets back into profile files.
 */
package com.mivinor.inner_voice.client;

import com.google.gson.JsonElement;
import com.mivinor.inner_voice.InnerVoiceLog;
import com.mivinor.inner_voice.api.EntityRuleMatcher;
import com.mivinor.inner_voice.api.InnerVoiceApi;
import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.api.InnerVoiceRule.TargetKind;
import com.mivinor.inner_voice.api.MusicPolicy;
import com.mivinor.inner_voice.api.PresentationPolicy;
import com.mivinor.inner_voice.api.RuleSelector;
import com.mivinor.inner_voice.api.VoiceStage;
import com.mivinor.inner_voice.api.VoiceTheme;
import com.mivinor.inner_voice.config.InnerVoiceRuleRepository;
import com.mivinor.inner_voice.network.InnerVoiceNetwork;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Holds only static members and static state shared by every caller; the private constructor
 * prevents instances.
 */
public final class VoiceProfileManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Minimum gap between automatic reloads while the game directory stays the same; a different
     * directory reloads at once.
     */
    private static final long RELOAD_INTERVAL_MS = 5000L;
    /**
     * How long an entity scan result may be reused, and only while isEntityTargetStillValid still
     * accepts the cached target.
     */
    private static final long ENTITY_TARGET_CACHE_MS = 200L;
    /**
     * Reuse window for the biome text target; reuse also requires isAmbientTargetStillValid to
     * pass.
     */
    private static final long AMBIENT_TARGET_CACHE_MS = 500L;
    /**
     * Reuse window for the ambient music target, which is returned without any validity check, so
     * a biome or day/night change can take up to a second to appear.
     */
    private static final long AMBIENT_MUSIC_TARGET_CACHE_MS = 1000L;
    /**
     * How long a new text key must keep appearing before a stabilizer adopts it, and how long a
     * vanished ambient text target is kept before it is dropped.
     */
    private static final long TARGET_SWITCH_STABLE_MS = 5000L;
    /**
     * Entity profiles keyed by entity id string (legacy "entity" value or rule target). The map is
     * cleared and refilled as a whole on each loadProfiles.
     */
    private static final Map<String, VoiceProfile> PROFILES = new HashMap<>();
    /**
     * Biome profiles keyed by biome id string, rebuilt by loadBiomeProfiles.
     */
    private static final Map<String, AmbientProfile> BIOME_PROFILES = new HashMap<>();
    /**
     * Structure profiles keyed by structure id string, looked up with currentStructureId.
     */
    private static final Map<String, AmbientProfile> STRUCTURE_PROFILES = new HashMap<>();
    /**
     * Game directory used by the last reload; a mismatch makes reloadIfNeeded reload regardless of
     * the interval.
     */
    private static Path loadedGameDirectory;
    /**
     * Time of the last reload, recorded before loading starts.
     */
    private static long lastReloadMs;
    /**
     * Last raw entity text scan, before stabilization; scoreEntityTarget also reads it to favour
     * the entity it holds.
     */
    private static Optional<ProfileTarget> cachedEntityTextTarget = Optional.empty();
    /**
     * Last entity music choice; its key is passed back to EntityMusicArbitrator on the next scan.
     */
    private static Optional<ProfileTarget> cachedEntityMusicTarget = Optional.empty();
    private static Optional<AmbientTextTarget> cachedAmbientTextTarget = Optional.empty();
    private static Optional<MusicTarget> cachedAmbientMusicTarget = Optional.empty();
    /**
     * Entity text target currently shown; it changes only through stabilizeEntityTextTarget.
     */
    private static Optional<ProfileTarget> stableEntityTextTarget = Optional.empty();
    /**
     * Ambient text target currently shown; it changes only through stabilizeAmbientTextTarget.
     */
    private static Optional<AmbientTextTarget> stableAmbientTextTarget = Optional.empty();
    /**
     * Cache timestamps below are zero after invalidation, so now minus zero exceeds every window
     * and the next lookup rescans.
     */
    private static long cachedEntityTextTargetAt;
    private static long cachedEntityMusicTargetAt;
    private static long cachedAmbientTextTargetAt;
    private static long cachedAmbientMusicTargetAt;
    /**
     * Key of a candidate waiting to replace the stable entity target; empty when nothing is
     * pending.
     */
    private static String pendingEntityTextKey = "";
    private static long pendingEntityTextSinceMs;
    /**
     * Pending ambient key; besides real keys it can hold "none" while a missing target waits out
     * its grace period.
     */
    private static String pendingAmbientTextKey = "";
    private static long pendingAmbientTextSinceMs;
    /**
     * Empty string means the player is in no known structure.
     */
    private static String currentStructureId = "";

    /**
     * Never called; blocks instantiation.
     */
    private VoiceProfileManager() {
    }

    /**
     * Raw scan result (cached for up to 200 ms) passed through the five-second stabilizer, so the
     * shown entity does not flip between similar candidates.
     */
    public static Optional<ProfileTarget> findCurrentTarget(Minecraft minecraft) {
        return stabilizeEntityTextTarget(minecraft, findCurrentEntityTarget(minecraft));
    }

    /**
     * Null becomes empty. An unchanged id returns early, which leaves the caches intact and logs
     * nothing.
     */
    public static void setCurrentStructureId(String structureId) {
        String normalized = structureId == null ? "" : structureId;
        if (normalized.equals(currentStructureId)) {
            return;
        }
        // Clearing both ambient caches makes the next lookup see the new structure at once instead
        // of after the 500 ms or 1000 ms windows.
        currentStructureId = normalized;
        cachedAmbientMusicTarget = Optional.empty();
        cachedAmbientMusicTargetAt = 0L;
        cachedAmbientTextTarget = Optional.empty();
        cachedAmbientTextTargetAt = 0L;
        InnerVoiceLog.info(LOGGER, "Inner Voice client structure target is now {}", currentStructureId.isBlank() ? "<none>" : currentStructureId);
    }

    /**
     * Entity music takes precedence; ambient music is used only when no entity target exists or
     * none of its playlist files are on disk now.
     */
    public static Optional<MusicTarget> findCurrentPlaybackTarget(Minecraft minecraft) {
        Optional<ProfileTarget> entityTarget = findCurrentEntityMusicTarget(minecraft);
        if (entityTarget.isPresent()) {
            ProfileTarget target = entityTarget.get();
            // Rechecked here because a cached entity target can be up to 200 ms old and its files
            // may have been removed since.
            List<String> music = existingMusic(minecraft, target.phase().musicPlaylist());
            if (!music.isEmpty()) {
                // The "entity:" prefix keeps entity keys apart from "biome:" and "structure:" keys
                // used by ambient targets.
                return Optional.of(new MusicTarget(
                    "entity:" + target.key(),
                    target.profile().entityId(),
                    music,
                    target.phase().subtitleOffsetMs(),
                    target.phase().subtitleTimeScale(),
                    target.profile().accentRgb(),
                    Optional.of(target),
                    target.profile().theme(),
                    target.profile().musicPolicy()
                ));
            }
        }
        // requireMusic is true, so an ambient profile whose phase has no existing files yields no
        // target.
        return findCurrentAmbientMusicTarget(minecraft, true);
    }

    /**
     * Returns the cached result while it is under 200 ms old and still valid. An empty Optional
     * streams no elements, so allMatch is true and a cached miss is reused as well.
     */
    private static Optional<ProfileTarget> findCurrentEntityMusicTarget(Minecraft minecraft) {
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        if (level == null || player == null) {
            return Optional.empty();
        }

        long now = System.currentTimeMillis();
        if (now - cachedEntityMusicTargetAt < ENTITY_TARGET_CACHE_MS
            && cachedEntityMusicTarget.stream().allMatch(target -> isEntityTargetStillValid(target, player))) {
            return cachedEntityMusicTarget;
        }
        // The reload check runs only on a cache miss, so profile file changes are noticed at the
        // next rescan.
        reloadIfNeeded(minecraft);

        // Music mode: only candidates with playable files count, and the arbitrator picks among
        // them.
        Optional<ProfileTarget> found = scanCurrentTarget(level, player, minecraft, true);
        cachedEntityMusicTarget = found;
        cachedEntityMusicTargetAt = now;
        return found;
    }

    /**
     * Same caching rules as the music variant, but the scan keeps the single highest score instead
     * of arbitrating.
     */
    private static Optional<ProfileTarget> findCurrentEntityTarget(Minecraft minecraft) {
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        if (level == null || player == null) {
            return Optional.empty();
        }

        long now = System.currentTimeMillis();
        if (now - cachedEntityTextTargetAt < ENTITY_TARGET_CACHE_MS
            && cachedEntityTextTarget.stream().allMatch(target -> isEntityTargetStillValid(target, player))) {
            return cachedEntityTextTarget;
        }
        reloadIfNeeded(minecraft);

        // Text mode does not require music files; having them only raises the score.
        Optional<ProfileTarget> found = scanCurrentTarget(level, player, minecraft, false);
        cachedEntityTextTarget = found;
        cachedEntityTextTargetAt = now;
        return found;
    }

    /**
     * Walks every entity from m_104735_ in one pass. For each LivingEntity that passes m_6084_, it
     * resolves a profile, applies the range limit, picks the phase for the current health percent,
     * and computes a score. In text mode the top score wins; in music mode all survivors are
     * collected with their rule priority. The same pass gathers entity ids for the server NBT
     * query.
     */
    private static Optional<ProfileTarget> scanCurrentTarget(ClientLevel level, LocalPlayer player, Minecraft minecraft, boolean requireExistingMusic) {
        ProfileTarget best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // In text mode the immutable empty list is never added to, because every add is guarded by
        // requireExistingMusic.
        List<ScoredProfileTarget> musicCandidates = requireExistingMusic ? new ArrayList<>() : List.of();
        // Ids are collected before any profile filtering, so every living entity counts toward
        // MAX_NBT_QUERY_ENTITIES, not only those with profiles.
        List<Integer> nbtQueryIds = new ArrayList<>();
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()) {
                continue;
            }
            if (nbtQueryIds.size() < InnerVoiceNetwork.MAX_NBT_QUERY_ENTITIES) {
                nbtQueryIds.add(living.m_19879_());
            }
            ResourceLocation id = EntityType.m_20613_(living.m_6095_());
            // A matched rule wins. If selectors matched but no enabled rule passed the NBT check,
            // hasConfiguredSelector blocks the fallback to PROFILES, so a selector that matches
            // suppresses the legacy profile for that entity type.
            EntityRuleResolution resolution = resolveEntityRule(living);
            InnerVoiceRule matchedRule = resolution.match().orElse(null);
            VoiceProfile profile = matchedRule != null
                ? entityProfileFromRule(matchedRule)
                : resolution.hasConfiguredSelector() ? null : PROFILES.get(id.toString());
            if (profile == null || !profile.enabled()) {
                continue;
            }

            // Squared distance is compared with range squared, which avoids a square root; a range
            // of 72 allows up to 5184.
            double distanceSqr = player.m_20280_(living);
            if (distanceSqr > profile.range() * profile.range()) {
                continue;
            }

            // A non-positive m_21233_ counts as 100 percent, which avoids dividing by zero; 150 of
            // 300 gives 50.
            float healthPercent = living.m_21233_() <= 0.0F ? 100.0F : living.m_21223_() / living.m_21233_() * 100.0F;
            // Empty only when the profile has no phases, because phaseFor otherwise falls back to
            // the first phase.
            VoicePhase phase = profile.phaseFor(healthPercent).orElse(null);
            if (phase == null) {
                continue;
            }

            // Computed in both modes, because the music bonus in scoring also applies when
            // choosing a text target.
            boolean hasExistingMusic = !existingMusic(minecraft, phase.musicPlaylist()).isEmpty();
            if (requireExistingMusic && !hasExistingMusic) {
                continue;
            }

            double score = scoreEntityTarget(player, living, profile, phase, distanceSqr, hasExistingMusic);

            // Legacy profiles without a rule get priority 0; priority is used only in music mode.
            int priority = matchedRule == null ? 0 : matchedRule.priority();
            // The key joins m_19879_, the profile entity id and the phase index, for example
            // "42:minecraft:wither:1". A phase change gives a new key, which the stabilizer treats
            // as a new target.
            ProfileTarget target = new ProfileTarget(profile, phase, living, player, living.m_19879_() + ":" + profile.entityId() + ":" + phase.index(), healthPercent);
            if (requireExistingMusic) {
                musicCandidates.add(new ScoredProfileTarget(target, priority, score));
            } else if (score > bestScore) {
                bestScore = score;
                best = target;
            }
        }
        // Sent after every rescan, including when the list is empty.
        ClientNbtQuerySender.request(nbtQueryIds);
        if (requireExistingMusic) {
            // The previous music choice, or empty when there was none, is handed to the
            // arbitrator.
            String currentKey = cachedEntityMusicTarget.map(ProfileTarget::key).orElse("");
            List<EntityMusicArbitrator.Candidate> candidates = musicCandidates.stream()
                .map(candidate -> new EntityMusicArbitrator.Candidate(
                    candidate.target().key(),
                    candidate.priority(),
                    candidate.score()
                ))
                .toList();
            // If the arbitrator picks nothing, chosen is empty. Every candidate key contains
            // colons, so none equals "" and the method returns empty.
            String chosen = EntityMusicArbitrator.choose(currentKey, candidates).orElse("");
            // Maps the chosen key back to its full target; keys include the entity id, so at most
            // one candidate matches.
            return musicCandidates.stream()
                .map(ScoredProfileTarget::target)
                .filter(target -> target.key().equals(chosen))
                .findFirst();
        }

        return Optional.ofNullable(best);
    }

    /**
     * Sorted by priority descending, then by rule id, so equal priorities resolve the same way
     * each time. The configured list still holds disabled rules, so hasConfiguredSelector is true
     * even when every matching rule is disabled.
     */
    private static EntityRuleResolution resolveEntityRule(LivingEntity entity) {
        List<InnerVoiceRule> configured = InnerVoiceRuleManager.snapshot().values().stream()
            .filter(rule -> EntityRuleMatcher.matchesSelector(entity, rule))
            .sorted(Comparator.comparingInt(InnerVoiceRule::priority).reversed()
                .thenComparing(InnerVoiceRule::id))
            .toList();
        // The first rule in that order that is enabled and passes
        // ServerNbtMatchCache.matchesOrFallback becomes the match.
        Optional<InnerVoiceRule> match = configured.stream()
            .filter(InnerVoiceRule::enabled)
            .filter(rule -> ServerNbtMatchCache.matchesOrFallback(entity, rule))
            .findFirst();
        return new EntityRuleResolution(match, !configured.isEmpty());
    }

    /**
     * match is empty when no enabled rule passed; hasConfiguredSelector reports whether any
     * selector matched at all.
     */
    private record EntityRuleResolution(Optional<InnerVoiceRule> match, boolean hasConfiguredSelector) {
    }

    /**
     * Returns false when m_135820_ gives null for the tag id; otherwise it builds a TagKey on
     * Registries.f_256939_ and tests the entity's m_6095_ value against it.
     */
    private static boolean matchesEntityTag(LivingEntity entity, String tagId) {
        ResourceLocation location = ResourceLocation.m_135820_(tagId);
        if (location == null) {
            return false;
        }
        TagKey<EntityType<?>> tag = TagKey.m_203882_(Registries.f_256939_, location);
        return entity.m_6095_().m_204039_(tag);
    }

    /**
     * The three extension keys form the built-in constraints. With none set, matching is delegated
     * to InnerVoiceApi.matchesCustomEntity. Otherwise every constraint that is set must hold: for
     * example, custom_name_contains "King" accepts a m_7755_ string of "Skeleton King".
     */
    private static boolean matchesCustomEntityRule(LivingEntity entity, String entityId, InnerVoiceRule rule) {
        String requiredType = extensionString(rule, "inner_voice:entity_type");
        String requiredName = extensionString(rule, "inner_voice:custom_name");
        String nameContains = extensionString(rule, "inner_voice:custom_name_contains");
        boolean hasBuiltInConstraint = !requiredType.isBlank()
            || !requiredName.isBlank()
            || !nameContains.isBlank();
        if (!hasBuiltInConstraint) {
            return InnerVoiceApi.matchesCustomEntity(entity, rule);
        }
        if (!requiredType.isBlank() && !requiredType.equals(entityId)) {
            return false;
        }
        if (!requiredName.isBlank() && !requiredName.equals(entity.m_7755_().getString())) {
            return false;
        }
        return nameContains.isBlank() || entity.m_7755_().getString().contains(nameContains);
    }

    /**
     * Accepts only JSON string primitives; a missing key, number, boolean, array or object all
     * give "", which callers treat as "not set".
     */
    private static String extensionString(InnerVoiceRule rule, String key) {
        JsonElement value = rule.extensions().get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
            ? value.getAsString()
            : "";
    }

    /**
     * Adds a weighted sum of several terms and returns it. Example with music and text, m_21233_
     * 200, largest side 3, range 64, distance 10: 300 + 120 + 300 + 66 + 22.4 - 50 = 758.4, before
     * the view, visibility and current-target terms.
     */
    private static double scoreEntityTarget(
        LocalPlayer player,
        LivingEntity living,
        VoiceProfile profile,
        VoicePhase phase,
        double distanceSqr,
        boolean hasExistingMusic
    ) {
        double distance = Math.sqrt(distanceSqr);
        double largestSide = Math.max(living.m_20205_(), living.m_20206_());
        double score = 0.0;
        if (hasExistingMusic) {
            score += 300.0;
        }
        if (phase.hasTextLines()) {
            score += 120.0;
        }
        // m_21233_ is clamped to 0..400 first, so this term adds at most 600.
        score += Math.min(400.0, Math.max(0.0F, living.m_21233_())) * 1.5;
        // The larger of m_20205_ and m_20206_, capped at 16, so size adds at most 352.
        score += Math.min(16.0, largestSide) * 22.0;
        // The range bonus caps at 192, which is 67.2 points; each block of distance then costs 5
        // points.
        score += Math.min(192.0, profile.range()) * 0.35;
        score -= distance * 5.0;

        // Vector between the two m_146892_ positions. It is skipped when its squared length is
        // 0.001 or less, so a near-zero vector is never normalized.
        Vec3 toEntity = living.m_146892_().m_82546_(player.m_146892_());
        if (toEntity.m_82556_() > 0.001) {
            // Dot product of two unit vectors, between -1 and 1, so it adds -160 to +160. A
            // negative dot costs another 250, so a target straight behind totals -410.
            double viewDot = player.m_20154_().m_82541_().m_82526_(toEntity.m_82541_());
            score += viewDot * 160.0;
            if (viewDot < 0.0) {
                score -= 250.0;
            }
        }

        // A further 60 points when m_142582_ reports true for this entity.
        if (player.m_142582_(living)) {
            score += 60.0;
        }
        // The entity held by the text cache gets 90 points, which keeps the current choice when
        // scores are close. Music scans use this same bonus.
        if (cachedEntityTextTarget.isPresent() && cachedEntityTextTarget.get().entity() == living) {
            score += 90.0;
        }
        return score;
    }

    /**
     * The cached target stays valid only if the player is the same object, the entity is present
     * and passes m_6084_, the profile is enabled, the distance is within range, and health still
     * maps to an equal phase record. Any phase change invalidates it.
     */
    private static boolean isEntityTargetStillValid(ProfileTarget target, LocalPlayer player) {
        if (target.player() != player || target.entity() == null || !target.entity().m_6084_() || !target.profile().enabled()) {
            return false;
        }
        if (player.m_20280_(target.entity()) > target.profile().range() * target.profile().range()) {
            return false;
        }
        float healthPercent = target.entity().m_21233_() <= 0.0F
            ? 100.0F
            : target.entity().m_21223_() / target.entity().m_21233_() * 100.0F;
        return target.profile().phaseFor(healthPercent).filter(phase -> phase.equals(target.phase())).isPresent();
    }

    /**
     * A candidate whose key equals the stable key replaces it at once, which refreshes health and
     * phase data. A different key starts or continues a pending timer and is adopted once it has
     * persisted 5000 ms. Example: stable A, B first seen at t=0; calls up to t=4999 return A while
     * A is still valid, and from t=5000 B is returned.
     */
    private static Optional<ProfileTarget> stabilizeEntityTextTarget(Minecraft minecraft, Optional<ProfileTarget> candidate) {
        LocalPlayer player = minecraft.f_91074_;
        long now = System.currentTimeMillis();
        if (candidate.isPresent()) {
            ProfileTarget target = candidate.get();
            if (stableEntityTextTarget.isPresent() && stableEntityTextTarget.get().key().equals(target.key())) {
                stableEntityTextTarget = candidate;
                pendingEntityTextKey = "";
                pendingEntityTextSinceMs = 0L;
                return stableEntityTextTarget;
            }
            if (!target.key().equals(pendingEntityTextKey)) {
                pendingEntityTextKey = target.key();
                pendingEntityTextSinceMs = now;
            }
            // Within one call this is false when the key has just become pending, so the earliest
            // switch comes on a later call at least 5000 ms on.
            if (now - pendingEntityTextSinceMs >= TARGET_SWITCH_STABLE_MS) {
                stableEntityTextTarget = candidate;
                pendingEntityTextKey = "";
                pendingEntityTextSinceMs = 0L;
                return stableEntityTextTarget;
            }
            // During the wait the old target is shown only while still valid; otherwise nothing is
            // shown until the newcomer qualifies.
            return stableEntityTextTarget.filter(active -> player != null && isEntityTargetStillValid(active, player));
        }

        // No candidate clears the stable target at once; unlike the ambient stabilizer, there is
        // no grace period here.
        pendingEntityTextKey = "";
        pendingEntityTextSinceMs = 0L;
        stableEntityTextTarget = Optional.empty();
        return Optional.empty();
    }

    /**
     * The config/inner_voice folder under f_91069_; this method does not create it.
     */
    public static Path rootDirectory(Minecraft minecraft) {
        return minecraft.f_91069_.toPath().resolve("config").resolve("inner_voice");
    }

    /**
     * Each call creates the folder if missing; ensureDirectory logs a failure instead of throwing,
     * so the returned path may not exist.
     */
    public static Path musicDirectory(Minecraft minecraft) {
        Path directory = rootDirectory(minecraft).resolve("music");
        ensureDirectory(directory);
        return directory;
    }

    public static Path musicPacksDirectory(Minecraft minecraft) {
        Path directory = rootDirectory(minecraft).resolve("music_packs");
        ensureDirectory(directory);
        return directory;
    }

    /**
     * Backslashes become slashes. A case-insensitive "packs/" prefix goes straight to music_packs,
     * so "Packs/boss/theme.ogg" maps to music_packs/boss/theme.ogg. Other names try the music
     * folder first and otherwise return the music_packs path, whether or not that file exists.
     */
    public static Path resolveMusicFile(Minecraft minecraft, String music) {
        String normalized = music == null ? "" : music.replace('\\', '/');
        if (normalized.regionMatches(true, 0, "packs/", 0, "packs/".length())) {
            return resolveChild(musicPacksDirectory(minecraft), normalized.substring("packs/".length()));
        }
        Path musicFile = resolveChild(musicDirectory(minecraft), normalized);
        if (Files.exists(musicFile)) {
            return musicFile;
        }
        return resolveChild(musicPacksDirectory(minecraft), normalized);
    }

    public static Path entitiesDirectory(Minecraft minecraft) {
        Path directory = rootDirectory(minecraft).resolve("entities");
        ensureDirectory(directory);
        return directory;
    }

    public static Path biomesDirectory(Minecraft minecraft) {
        Path directory = rootDirectory(minecraft).resolve("biomes");
        ensureDirectory(directory);
        return directory;
    }

    public static Path structuresDirectory(Minecraft minecraft) {
        Path directory = rootDirectory(minecraft).resolve("structures");
        ensureDirectory(directory);
        return directory;
    }

    /**
     * Skips work while the directory is unchanged and under 5000 ms have passed. The timestamp is
     * stored before loading, so a load that throws still waits out the interval.
     */
    private static void reloadIfNeeded(Minecraft minecraft) {
        long now = System.currentTimeMillis();
        Path gameDirectory = minecraft.f_91069_.toPath();
        if (gameDirectory.equals(loadedGameDirectory) && now - lastReloadMs < RELOAD_INTERVAL_MS) {
            return;
        }

        loadedGameDirectory = gameDirectory;
        lastReloadMs = now;
        loadProfiles(minecraft);
    }

    /**
     * Unconditional reload; it also restarts the interval, so a following reloadIfNeeded will not
     * load again for five seconds.
     */
    public static void reloadNow(Minecraft minecraft) {
        loadedGameDirectory = minecraft.f_91069_.toPath();
        lastReloadMs = System.currentTimeMillis();
        loadProfiles(minecraft);
    }

    /**
     * Removes local rule files for the ids the server deleted. One IOException marks the result
     * DELETE_FAILED, but the remaining ids are still attempted. Feedback is installed even for an
     * empty list, and the count is the server's list size whether or not every local delete
     * succeeded.
     */
    public static void applyDeleteResult(long requestId, InnerVoiceNetwork.DeleteStatus status, List<String> deletedRuleIds) {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean localFailure = false;
        if (!deletedRuleIds.isEmpty()) {
            InnerVoiceRuleRepository repository = new InnerVoiceRuleRepository(rootDirectory(minecraft).resolve("rules"));
            for (String ruleId : deletedRuleIds) {
                try {
                    repository.delete(ruleId);
                } catch (IOException exception) {
                    localFailure = true;
                    InnerVoiceLog.warn(LOGGER, "Failed to remove local Inner Voice rule {} after server deletion", ruleId, exception);
                }
            }
            // Rule manager state is dropped before the reload, so the reload rebuilds profiles
            // without the deleted rules.
            InnerVoiceRuleManager.forgetLocalRules(deletedRuleIds);
            reloadNow(minecraft);
        }
        InnerVoiceRuleManager.installDeleteFeedback(requestId,
            localFailure ? InnerVoiceNetwork.DeleteStatus.DELETE_FAILED.name() : status.name(),
            deletedRuleIds.size());
    }

    /**
     * Goes through the throttled reload, so the profile may be up to five seconds behind the
     * files.
     */
    public static Optional<VoiceProfile> profileForEditor(Minecraft minecraft, String entityId) {
        reloadIfNeeded(minecraft);
        return Optional.ofNullable(PROFILES.get(entityId));
    }

    public static Optional<AmbientProfile> biomeProfileForEditor(Minecraft minecraft, String biomeId) {
        reloadIfNeeded(minecraft);
        return Optional.ofNullable(BIOME_PROFILES.get(biomeId));
    }

    public static Optional<AmbientProfile> structureProfileForEditor(Minecraft minecraft, String structureId) {
        reloadIfNeeded(minecraft);
        return Optional.ofNullable(STRUCTURE_PROFILES.get(structureId));
    }

    /**
     * Forces a reload, then returns an existing rule for the kind and target if there is one.
     * Otherwise it builds an unsaved rule from the matching legacy profile, from
     * AdvancementMusicProfiles, or from fixed defaults. The rule id comes from editorRuleId.
     */
    public static InnerVoiceRule ruleForEditor(Minecraft minecraft, TargetKind kind, String target) {
        reloadNow(minecraft);
        Optional<InnerVoiceRule> existing = InnerVoiceRuleManager.findAny(kind, target);
        if (existing.isPresent()) {
            return existing.get();
        }

        String ruleId = editorRuleId(kind, target);
        if (kind == TargetKind.ENTITY) {
            VoiceProfile profile = PROFILES.get(target);
            if (profile != null) {
                // Stages are named from the phase index plus one, so phase 0 becomes "phase_1";
                // each covers every time of day and keeps the phase's health bounds.
                List<VoiceStage> stages = profile.phases().stream()
                    .map(phase -> new VoiceStage(
                        "phase_" + (phase.index() + 1),
                        phase.healthMin(),
                        phase.healthMax(),
                        "all",
                        phase.musicPlaylist(),
                        phase.textLines(),
                        phase.themeOverride(),
                        Map.of()
                    ))
                    .toList();
                // Entity rules keep the profile's range as the activation range; text distance 32
                // and scale 1.0 are fixed because VoiceProfile carries neither.
                return new InnerVoiceRule(
                    InnerVoiceRule.CURRENT_SCHEMA_VERSION,
                    ruleId,
                    kind,
                    target,
                    profile.enabled(),
                    0,
                    profile.range(),
                    32.0,
                    1.0,
                    stages,
                    profile.theme(),
                    profile.presentationPolicy(),
                    profile.musicPolicy(),
                    Map.of()
                );
            }
        } else if (kind == TargetKind.BIOME || kind == TargetKind.STRUCTURE) {
            // Each ambient phase's time serves as both stage name and time, with health fixed at
            // 0..100.
            AmbientProfile profile = kind == TargetKind.BIOME
                ? BIOME_PROFILES.get(target)
                : STRUCTURE_PROFILES.get(target);
            if (profile != null) {
                List<VoiceStage> stages = profile.phases().stream()
                    .map(phase -> new VoiceStage(
                        phase.time(),
                        0.0,
                        100.0,
                        phase.time(),
                        phase.music(),
                        phase.textLines(),
                        phase.themeOverride(),
                        Map.of()
                    ))
                    .toList();
                // Ambient profiles have no range, so 64 is used; text distance and scale come from
                // the profile.
                return new InnerVoiceRule(
                    InnerVoiceRule.CURRENT_SCHEMA_VERSION,
                    ruleId,
                    kind,
                    target,
                    profile.enabled(),
                    0,
                    64.0,
                    profile.textDistance(),
                    profile.textScale(),
                    stages,
                    profile.theme(),
                    profile.presentationPolicy(),
                    profile.musicPolicy(),
                    Map.of()
                );
            }
        } else if (kind == TargetKind.ADVANCEMENT) {
            // One "default" stage holding the advancement's music and no text, with default theme
            // and policies.
            AdvancementMusicProfiles.Profile profile = AdvancementMusicProfiles.load(minecraft, target);
            VoiceStage stage = new VoiceStage(
                "default",
                0.0,
                100.0,
                "all",
                profile.music(),
                List.of(),
                null,
                Map.of()
            );
            return new InnerVoiceRule(
                InnerVoiceRule.CURRENT_SCHEMA_VERSION,
                ruleId,
                kind,
                target,
                profile.enabled(),
                0,
                64.0,
                32.0,
                1.0,
                List.of(stage),
                VoiceTheme.DEFAULT,
                PresentationPolicy.DEFAULT,
                MusicPolicy.DEFAULT,
                Map.of()
            );
        }

        // Also reached for entity, biome or structure targets without a legacy profile; the result
        // is enabled with one default stage.
        return new InnerVoiceRule(
            InnerVoiceRule.CURRENT_SCHEMA_VERSION,
            ruleId,
            kind,
            target,
            true,
            0,
            64.0,
            32.0,
            1.0,
            List.of(VoiceStage.defaultStage()),
            VoiceTheme.DEFAULT,
            PresentationPolicy.DEFAULT,
            MusicPolicy.DEFAULT,
            Map.of()
        );
    }

    /**
     * Lowercases the target and splits it at the first colon, using "minecraft" when no colon
     * comes after the first character. ENTITY "Minecraft:Wither" gives
     * "inner_voice:entity/minecraft/wither", and BIOME "plains" gives
     * "inner_voice:biome/minecraft/plains". ":x" has its colon at 0 and gives namespace minecraft
     * with path ":x".
     */
    private static String editorRuleId(TargetKind kind, String target) {
        String normalized = target == null ? "unknown:unknown" : target.toLowerCase(Locale.ROOT);
        int separator = normalized.indexOf(':');
        String namespace = separator > 0 ? normalized.substring(0, separator) : "minecraft";
        String path = separator > 0 ? normalized.substring(separator + 1) : normalized;
        return "inner_voice:" + kind.name().toLowerCase(Locale.ROOT) + "/" + namespace + "/" + path;
    }

    /**
     * The rule manager reloads first, because hasServerSnapshot and snapshot below depend on its
     * fresh state. Legacy files are read only without a server snapshot, and entity rules are put
     * afterwards so they replace legacy profiles for the same target. Biomes and structures
     * follow, and caches are invalidated last so no lookup reuses a target built from old
     * profiles.
     */
    private static void loadProfiles(Minecraft minecraft) {
        InnerVoiceRuleManager.reload(rootDirectory(minecraft));
        Path directory = entitiesDirectory(minecraft);
        // With a server snapshot, default files are not written and existing TOML files are
        // ignored.
        boolean loadLegacy = !InnerVoiceRuleManager.hasServerSnapshot();
        if (loadLegacy) {
            createDefaultFiles(directory);
        }

        Map<String, VoiceProfile> loaded = new HashMap<>();
        if (loadLegacy) {
            try (Stream<Path> stream = Files.list(directory)) {
                for (Path file : stream
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".toml"))
                    .toList()) {
                    // A later file with the same entity id overwrites an earlier one, and
                    // Files.list gives no defined order.
                    parseProfile(file, directory).ifPresent(profile -> loaded.put(profile.entityId(), profile));
                }
            } catch (IOException exception) {
                InnerVoiceLog.warn(LOGGER, "Failed to load Inner Voice entity profiles from {}", directory, exception);
            }
        }
        // One highest rule per target; rules with a blank target are skipped instead of being
        // stored under "".
        for (InnerVoiceRule rule : RuleSelector.highestByTarget(InnerVoiceRuleManager.snapshot().values(), TargetKind.ENTITY).values()) {
            if (!rule.target().isBlank()) {
                loaded.put(rule.target(), entityProfileFromRule(rule));
            }
        }

        // The shared map changes only after the replacement map is fully built.
        PROFILES.clear();
        PROFILES.putAll(loaded);
        loadBiomeProfiles(minecraft);
        loadStructureProfiles(minecraft);
        invalidateTargetCaches();
    }

    /**
     * Zeroed timestamps force every cached lookup to rescan. Stable and pending targets are left
     * alone, so stabilizers keep comparing against keys chosen before the reload.
     */
    private static void invalidateTargetCaches() {
        cachedEntityTextTarget = Optional.empty();
        cachedEntityMusicTarget = Optional.empty();
        cachedAmbientTextTarget = Optional.empty();
        cachedAmbientMusicTarget = Optional.empty();
        cachedEntityTextTargetAt = 0L;
        cachedEntityMusicTargetAt = 0L;
        cachedAmbientTextTargetAt = 0L;
        cachedAmbientMusicTargetAt = 0L;
    }

    /**
     * Same two-source order as entity loading, writing a README instead of default profiles. Here
     * rule targets are not checked for blank.
     */
    private static void loadBiomeProfiles(Minecraft minecraft) {
        Path directory = biomesDirectory(minecraft);
        boolean loadLegacy = !InnerVoiceRuleManager.hasServerSnapshot();
        if (loadLegacy) {
            createBiomeReadme(directory);
        }

        Map<String, AmbientProfile> loaded = new HashMap<>();
        if (loadLegacy) {
            try (Stream<Path> stream = Files.list(directory)) {
                for (Path file : stream
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".toml"))
                    .toList()) {
                    // Profiles are keyed by their own biome id, not by file name, so a duplicate
                    // id in a later file wins.
                    parseAmbientProfile(file, directory, "biome").ifPresent(profile -> loaded.put(profile.id(), profile));
                }
            } catch (IOException exception) {
                InnerVoiceLog.warn(LOGGER, "Failed to load Inner Voice biome profiles from {}", directory, exception);
            }
        }
        for (InnerVoiceRule rule : RuleSelector.highestByTarget(InnerVoiceRuleManager.snapshot().values(), TargetKind.BIOME).values()) {
            loaded.put(rule.target(), ambientProfileFromRule(rule));
        }

        BIOME_PROFILES.clear();
        BIOME_PROFILES.putAll(loaded);
    }

    /**
     * Mirrors loadBiomeProfiles with the "structure" id key and its own README.
     */
    private static void loadStructureProfiles(Minecraft minecraft) {
        Path directory = structuresDirectory(minecraft);
        boolean loadLegacy = !InnerVoiceRuleManager.hasServerSnapshot();
        if (loadLegacy) {
            createStructureReadme(directory);
        }

        Map<String, AmbientProfile> loaded = new HashMap<>();
        if (loadLegacy) {
            try (Stream<Path> stream = Files.list(directory)) {
                for (Path file : stream
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".toml"))
                    .toList()) {
                    parseAmbientProfile(file, directory, "structure").ifPresent(profile -> loaded.put(profile.id(), profile));
                }
            } catch (IOException exception) {
                InnerVoiceLog.warn(LOGGER, "Failed to load Inner Voice structure profiles from {}", directory, exception);
            }
        }
        for (InnerVoiceRule rule : RuleSelector.highestByTarget(InnerVoiceRuleManager.snapshot().values(), TargetKind.STRUCTURE).values()) {
            loaded.put(rule.target(), ambientProfileFromRule(rule));
        }

        STRUCTURE_PROFILES.clear();
        STRUCTURE_PROFILES.putAll(loaded);
    }

    /**
     * Each stage becomes a VoicePhase whose index is its list position. Every override flag is
     * true, the single music string is the first playlist entry, and all entries stay as the
     * playlist. Subtitle offset and scale come from each stage's own extensions. Profile-level
     * defaults copy the first phase, or use empty values when there are no stages.
     */
    private static VoiceProfile entityProfileFromRule(InnerVoiceRule rule) {
        List<VoicePhase> phases = new ArrayList<>();
        for (int index = 0; index < rule.stages().size(); index++) {
            VoiceStage stage = rule.stages().get(index);
            String firstMusic = stage.music().isEmpty() ? "" : stage.music().get(0);
            long subtitleOffset = extensionLong(stage.extensions(), "inner_voice:subtitle_offset_ms", 0L);
            // Read through extensionDouble, so a value of 10 becomes 4.0; a missing or unreadable
            // value gives 1.0.
            double subtitleScale = extensionDouble(stage.extensions(), "inner_voice:subtitle_time_scale", 1.0);
            phases.add(new VoicePhase(
                index,
                stage.healthMin(),
                stage.healthMax(),
                true,
                firstMusic,
                true,
                subtitleOffset,
                true,
                subtitleScale,
                true,
                "",
                stage.text(),
                stage.music(),
                stage.themeOverride()
            ));
        }
        String defaultMusic = phases.isEmpty() ? "" : phases.get(0).music();
        List<String> defaultText = phases.isEmpty() ? List.of() : phases.get(0).textLines();
        long defaultOffset = phases.isEmpty() ? 0L : phases.get(0).subtitleOffsetMs();
        double defaultScale = phases.isEmpty() ? 1.0 : phases.get(0).subtitleTimeScale();
        return new VoiceProfile(
            ruleFile(rule),
            rule.target(),
            rule.enabled(),
            rule.activationRange(),
            rule.theme().mainRgb(),
            rule.theme().accentRgb(),
            defaultMusic,
            "",
            defaultText,
            defaultOffset,
            defaultScale,
            List.copyOf(phases),
            rule.theme(),
            rule.presentationPolicy(),
            rule.musicPolicy()
        );
    }

    /**
     * Stage order is kept and each stage's time becomes the phase time. Unlike entity rules, the
     * subtitle offset and scale are read from rule-level extensions and shared by every phase.
     */
    private static AmbientProfile ambientProfileFromRule(InnerVoiceRule rule) {
        List<AmbientPhase> phases = new ArrayList<>();
        for (VoiceStage stage : rule.stages()) {
            phases.add(new AmbientPhase(
                stage.time(),
                stage.music(),
                true,
                "",
                true,
                stage.text(),
                stage.themeOverride()
            ));
        }
        List<String> defaultMusic = phases.isEmpty() ? List.of() : phases.get(0).music();
        List<String> defaultText = phases.isEmpty() ? List.of() : phases.get(0).textLines();
        long subtitleOffset = extensionLong(rule.extensions(), "inner_voice:subtitle_offset_ms", 0L);
        double subtitleScale = extensionDouble(rule.extensions(), "inner_voice:subtitle_time_scale", 1.0);
        return new AmbientProfile(
            ruleFile(rule),
            rule.target(),
            rule.enabled(),
            rule.theme().mainRgb(),
            rule.theme().accentRgb(),
            rule.textDistance(),
            rule.textScale(),
            defaultMusic,
            "",
            defaultText,
            subtitleOffset,
            subtitleScale,
            List.copyOf(phases),
            rule.theme(),
            rule.presentationPolicy(),
            rule.musicPolicy()
        );
    }

    /**
     * Any RuntimeException from Gson's getAsLong, as from a non-numeric string or a JSON object,
     * gives the fallback.
     */
    private static long extensionLong(Map<String, JsonElement> extensions, String key, long fallback) {
        try {
            JsonElement value = extensions.get(key);
            return value == null ? fallback : value.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Results are clamped to 0.25..4.0, so 10 gives 4.0 and 0.1 gives 0.25; the fallback itself is
     * returned unclamped.
     */
    private static double extensionDouble(Map<String, JsonElement> extensions, String key, double fallback) {
        try {
            JsonElement value = extensions.get(key);
            return value == null ? fallback : Math.max(0.25, Math.min(4.0, value.getAsDouble()));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Without a loaded rule directory, colons in the id become underscores in a relative path:
     * "inner_voice:entity/minecraft/wither" becomes "inner_voice_entity/minecraft/wither.json".
     */
    private static Path ruleFile(InnerVoiceRule rule) {
        Path directory = InnerVoiceRuleManager.loadedDirectory();
        return directory == null
            ? Path.of(rule.id().replace(':', '_') + ".json")
            : new InnerVoiceRuleRepository(directory).resolveRuleFile(rule.id());
    }

    /**
     * Written only when missing, so user edits to the README survive reloads. The example shows
     * repeated music keys that build a playlist.
     */
    private static void createBiomeReadme(Path directory) {
        writeIfMissing(directory.resolve("README.txt"), """
            Biome music profiles live here.

            Example:
            biome = "minecraft:cherry_grove"
            enabled = true
            textDistance = 32
            textScale = 1.0
            music = "default_song.mp3"
            texts = "cherry.txt"

            [[phase]]
            time = "day"
            music = "day_song.mp3"
            music = "another_day_song.ogg"
            texts = "cherry_day.txt"

            [[phase]]
            time = "night"
            music = "night_song.mp3"
            """);
    }

    private static void createStructureReadme(Path directory) {
        writeIfMissing(directory.resolve("README.txt"), """
            Structure music profiles live here.

            Example:
            structure = "minecraft:ancient_city"
            enabled = false
            textDistance = 32
            textScale = 1.0
            music = "default_song.mp3"
            texts = "ancient_city.txt"

            [[phase]]
            time = "night"
            music = "night_song.mp3"
            texts = "ancient_city_night.txt"
            """);
    }

    /**
     * Unlike the entity path, a cached result inside the 1000 ms window is returned with no
     * validity check. On a miss the current structure is tried before biome sampling.
     */
    private static Optional<MusicTarget> findCurrentAmbientMusicTarget(Minecraft minecraft, boolean requireMusic) {
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        if (level == null || player == null) {
            return Optional.empty();
        }

        long now = System.currentTimeMillis();
        if (now - cachedAmbientMusicTargetAt < AMBIENT_MUSIC_TARGET_CACHE_MS) {
            return cachedAmbientMusicTarget;
        }
        reloadIfNeeded(minecraft);

        Optional<MusicTarget> found = findCurrentStructureMusicTarget(minecraft, level, requireMusic);
        if (found.isEmpty()) {
            found = scanBiomeMusicTarget(minecraft, level, player, requireMusic);
        }
        cachedAmbientMusicTarget = found;
        cachedAmbientMusicTargetAt = now;
        return found;
    }

    /**
     * Key format is "structure:<id>:<time>"; ambientTextTargetForMusicKey parses it back. With
     * requireMusic false the target may carry an empty music list.
     */
    private static Optional<MusicTarget> findCurrentStructureMusicTarget(Minecraft minecraft, ClientLevel level, boolean requireMusic) {
        if (currentStructureId.isBlank()) {
            return Optional.empty();
        }
        AmbientProfile profile = STRUCTURE_PROFILES.get(currentStructureId);
        if (profile == null || !profile.enabled()) {
            return Optional.empty();
        }
        AmbientPhase phase = profile.phaseFor(isAmbientDay(level)).orElse(null);
        if (phase == null) {
            return Optional.empty();
        }
        List<String> music = existingMusic(minecraft, phase.music());
        if (requireMusic && music.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new MusicTarget(
            "structure:" + profile.id() + ":" + phase.time(),
            profile.id(),
            music,
            profile.subtitleOffsetMs(),
            profile.subtitleTimeScale(),
            profile.accentRgb(),
            Optional.empty(),
            profile.theme(),
            profile.musicPolicy()
        ));
    }

    /**
     * Sums sample weights per target key and returns the key with the largest total, so one stray
     * biome sample cannot outweigh its surroundings. All weights total 52. For example, if only
     * the x of 16 and 32 samples fall in another biome, that biome gets 5+3+3+2=13 against 39.
     */
    private static Optional<MusicTarget> scanBiomeMusicTarget(Minecraft minecraft, ClientLevel level, LocalPlayer player, boolean requireMusic) {
        BlockPos center = player.m_20183_();
        // Each sample is {x offset, z offset, weight}; the biome with the highest total weight wins.
        int[][] samples = {
            {0, 0, 12}, {16, 0, 5}, {-16, 0, 5}, {0, 16, 5}, {0, -16, 5},
            {16, 16, 3}, {16, -16, 3}, {-16, 16, 3}, {-16, -16, 3},
            {32, 0, 2}, {-32, 0, 2}, {0, 32, 2}, {0, -32, 2},
        };
        Map<String, Integer> scores = new HashMap<>();
        Map<String, MusicTarget> targets = new HashMap<>();
        for (int[] sample : samples) {
            musicTargetForBiomeAt(minecraft, level, center.m_7918_(sample[0], 0, sample[1]), requireMusic)
                .ifPresent(target -> {
                    // Keys include the phase time, so every sample of one biome in one call adds
                    // to the same key.
                    scores.merge(target.key(), sample[2], Integer::sum);
                    targets.putIfAbsent(target.key(), target);
                });
        }
        String bestKey = "";
        int bestScore = Integer.MIN_VALUE;
        for (Map.Entry<String, Integer> entry : scores.entrySet()) {
            // Strictly greater, so on a tie the entry met first in HashMap iteration order wins.
            if (entry.getValue() > bestScore) {
                bestKey = entry.getKey();
                bestScore = entry.getValue();
            }
        }
        // bestKey stays blank only when no sample produced a target.
        return bestKey.isBlank() ? Optional.empty() : Optional.ofNullable(targets.get(bestKey));
    }

    /**
     * Resolves the biome at one position; an empty key, a missing or disabled profile, or a
     * missing phase gives no target. Music entries without a file on disk are dropped.
     */
    private static Optional<MusicTarget> musicTargetForBiomeAt(Minecraft minecraft, ClientLevel level, BlockPos pos, boolean requireMusic) {
        ResourceLocation biomeId = level.m_204166_(pos).m_203543_().map(key -> key.m_135782_()).orElse(null);
        if (biomeId == null) {
            return Optional.empty();
        }
        AmbientProfile profile = BIOME_PROFILES.get(biomeId.toString());
        if (profile == null || !profile.enabled()) {
            return Optional.empty();
        }
        AmbientPhase phase = profile.phaseFor(isAmbientDay(level)).orElse(null);
        if (phase == null) {
            return Optional.empty();
        }
        List<String> music = existingMusic(minecraft, phase.music());
        if (requireMusic && music.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new MusicTarget(
            "biome:" + profile.id() + ":" + phase.time(),
            profile.id(),
            music,
            profile.subtitleOffsetMs(),
            profile.subtitleTimeScale(),
            profile.accentRgb(),
            Optional.empty(),
            profile.theme(),
            profile.musicPolicy()
        ));
    }

    /**
     * Uses only the biome at the player's block, with no weighted sampling. The reload check runs
     * before the cache, unlike the music path. Misses are cached too and reused for up to 500 ms.
     */
    public static Optional<AmbientTextTarget> findCurrentBiomeTextTarget(Minecraft minecraft) {
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        if (level == null || player == null) {
            return Optional.empty();
        }
        reloadIfNeeded(minecraft);

        long now = System.currentTimeMillis();
        if (now - cachedAmbientTextTargetAt < AMBIENT_TARGET_CACHE_MS) {
            if (cachedAmbientTextTarget.stream().allMatch(target -> isAmbientTargetStillValid(level, player, target))) {
                return cachedAmbientTextTarget;
            }
        }

        ResourceLocation biomeId = level.m_204166_(player.m_20183_()).m_203543_().map(key -> key.m_135782_()).orElse(null);
        if (biomeId == null) {
            cachedAmbientTextTarget = Optional.empty();
            cachedAmbientTextTargetAt = now;
            return Optional.empty();
        }

        AmbientProfile profile = BIOME_PROFILES.get(biomeId.toString());
        if (profile == null || !profile.enabled()) {
            cachedAmbientTextTarget = Optional.empty();
            cachedAmbientTextTargetAt = now;
            return Optional.empty();
        }
        AmbientPhase phase = profile.phaseFor(isAmbientDay(level)).orElse(null);
        if (phase == null) {
            cachedAmbientTextTarget = Optional.empty();
            cachedAmbientTextTargetAt = now;
            return Optional.empty();
        }
        cachedAmbientTextTarget = Optional.of(new AmbientTextTarget("biome:" + profile.id() + ":" + phase.time(), profile, phase, player));
        cachedAmbientTextTargetAt = now;
        return cachedAmbientTextTarget;
    }

    /**
     * Without a level or player, the stabilizer state is reset so no old target reappears later.
     * Otherwise a structure target takes precedence over a biome target, and the result is
     * stabilized.
     */
    public static Optional<AmbientTextTarget> findCurrentAmbientTextTarget(Minecraft minecraft) {
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        if (level == null || player == null) {
            stableAmbientTextTarget = Optional.empty();
            pendingAmbientTextKey = "";
            pendingAmbientTextSinceMs = 0L;
            return Optional.empty();
        }
        reloadIfNeeded(minecraft);

        Optional<AmbientTextTarget> candidate = findCurrentStructureTextTarget(minecraft).or(() -> findCurrentBiomeTextTarget(minecraft));
        return stabilizeAmbientTextTarget(player, candidate);
    }

    /**
     * Rebuilds a text target from a music key such as "biome:minecraft:plains:day". The phase is
     * found by exact time name, not by the current day state or position, so the text matches the
     * music being played.
     */
    public static Optional<AmbientTextTarget> ambientTextTargetForMusicKey(Minecraft minecraft, String key) {
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        if (level == null || player == null || key == null || key.isBlank()) {
            return Optional.empty();
        }
        reloadIfNeeded(minecraft);

        AmbientTextKey parsed = AmbientTextKey.parse(key).orElse(null);
        if (parsed == null) {
            return Optional.empty();
        }
        AmbientProfile profile = switch (parsed.kind()) {
            case "biome" -> BIOME_PROFILES.get(parsed.id());
            case "structure" -> STRUCTURE_PROFILES.get(parsed.id());
            default -> null;
        };
        if (profile == null || !profile.enabled()) {
            return Optional.empty();
        }
        for (AmbientPhase phase : profile.phases()) {
            if (phase.time().equals(parsed.phase())) {
                return Optional.of(new AmbientTextTarget(key, profile, phase, player));
            }
        }
        return Optional.empty();
    }

    /**
     * Not cached; only findCurrentAmbientTextTarget calls it, before the stabilizer.
     */
    private static Optional<AmbientTextTarget> findCurrentStructureTextTarget(Minecraft minecraft) {
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        if (level == null || player == null || currentStructureId.isBlank()) {
            return Optional.empty();
        }
        AmbientProfile profile = STRUCTURE_PROFILES.get(currentStructureId);
        if (profile == null || !profile.enabled()) {
            return Optional.empty();
        }
        AmbientPhase phase = profile.phaseFor(isAmbientDay(level)).orElse(null);
        if (phase == null) {
            return Optional.empty();
        }
        return Optional.of(new AmbientTextTarget("structure:" + profile.id() + ":" + phase.time(), profile, phase, player));
    }

    /**
     * Works like the entity stabilizer with one difference: when no candidate exists, the old
     * target is kept for a grace period. The "none" sentinel cannot collide with a real key, since
     * real keys contain colons. Example: stable biome text, candidate disappears at t=0; calls
     * before t=5000 still return it, and from t=5000 it is cleared.
     */
    private static Optional<AmbientTextTarget> stabilizeAmbientTextTarget(LocalPlayer player, Optional<AmbientTextTarget> candidate) {
        long now = System.currentTimeMillis();
        if (candidate.isPresent()) {
            AmbientTextTarget target = candidate.get();
            if (stableAmbientTextTarget.isPresent() && stableAmbientTextTarget.get().key().equals(target.key())) {
                stableAmbientTextTarget = candidate;
                pendingAmbientTextKey = "";
                pendingAmbientTextSinceMs = 0L;
                return stableAmbientTextTarget;
            }
            if (!target.key().equals(pendingAmbientTextKey)) {
                pendingAmbientTextKey = target.key();
                pendingAmbientTextSinceMs = now;
            }
            if (now - pendingAmbientTextSinceMs >= TARGET_SWITCH_STABLE_MS) {
                stableAmbientTextTarget = candidate;
                pendingAmbientTextKey = "";
                pendingAmbientTextSinceMs = 0L;
                return stableAmbientTextTarget;
            }
            // During a switch the old target is checked only for player identity and enabled, not
            // for position or phase.
            return stableAmbientTextTarget.filter(active -> active.player() == player && active.profile().enabled());
        }

        // Starting the timer once, when "none" first appears, measures the grace period from the
        // moment the target vanished.
        if (!"none".equals(pendingAmbientTextKey)) {
            pendingAmbientTextKey = "none";
            pendingAmbientTextSinceMs = now;
        }
        if (stableAmbientTextTarget.isPresent() && now - pendingAmbientTextSinceMs < TARGET_SWITCH_STABLE_MS) {
            return stableAmbientTextTarget.filter(active -> active.player() == player && active.profile().enabled());
        }
        stableAmbientTextTarget = Optional.empty();
        pendingAmbientTextKey = "";
        pendingAmbientTextSinceMs = 0L;
        return Optional.empty();
    }

    /**
     * Structure keys stay valid while the structure id is unchanged and the day state gives an
     * equal phase. Biome keys re-resolve the biome at the player's block and require the same id
     * and an equal phase.
     */
    private static boolean isAmbientTargetStillValid(ClientLevel level, LocalPlayer player, AmbientTextTarget target) {
        if (target.player() != player || !target.profile().enabled()) {
            return false;
        }
        if (target.key().startsWith("structure:")) {
            return target.profile().id().equals(currentStructureId)
                && target.profile().phaseFor(isAmbientDay(level)).filter(phase -> phase.equals(target.phase())).isPresent();
        }
        ResourceLocation biomeId = level.m_204166_(player.m_20183_()).m_203543_().map(key -> key.m_135782_()).orElse(null);
        if (biomeId == null || !biomeId.toString().equals(target.profile().id())) {
            return false;
        }
        return target.profile().phaseFor(isAmbientDay(level)).filter(phase -> phase.equals(target.phase())).isPresent();
    }

    /**
     * floorMod keeps negative values in 0..23999, so 36000 gives 12000 (not day) and -1000 gives
     * 23000 (not day).
     */
    private static boolean isAmbientDay(ClientLevel level) {
        long time = Math.floorMod(level.m_46468_(), 24000L);
        return time < 12000L;
    }

    /**
     * Splits a key at its first and last colons: "biome:minecraft:plains:day" gives kind biome, id
     * minecraft:plains, phase day. "biome:day" is rejected because its id would be empty, as is a
     * key ending in a colon or starting with one.
     */
    private record AmbientTextKey(String kind, String id, String phase) {
        private static Optional<AmbientTextKey> parse(String key) {
            int firstColon = key.indexOf(':');
            int lastColon = key.lastIndexOf(':');
            if (firstColon <= 0 || lastColon <= firstColon + 1 || lastColon >= key.length() - 1) {
                return Optional.empty();
            }
            String kind = key.substring(0, firstColon);
            if (!kind.equals("biome") && !kind.equals("structure")) {
                return Optional.empty();
            }
            return Optional.of(new AmbientTextKey(kind, key.substring(firstColon + 1, lastColon), key.substring(lastColon + 1)));
        }
    }

    /**
     * Reads a line-based TOML subset. Comments are stripped, blank lines skipped, "[[phase]]"
     * opens a new phase, and key = value lines go to the open phase or, before any phase, to the
     * top level. Lines with no "=" or with "=" first are ignored. Any exception logs and skips the
     * file.
     */
    private static Optional<AmbientProfile> parseAmbientProfile(Path file, Path directory, String idKey) {
        try {
            AmbientProfileBuilder builder = new AmbientProfileBuilder(idKey);
            AmbientPhaseBuilder currentPhase = null;
            for (String rawLine : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String line = stripComment(rawLine).trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.equals("[[phase]]")) {
                    currentPhase = new AmbientPhaseBuilder();
                    builder.phases.add(currentPhase);
                    continue;
                }
                int equals = line.indexOf('=');
                if (equals <= 0) {
                    continue;
                }
                String key = line.substring(0, equals).trim();
                String value = unquote(line.substring(equals + 1).trim());
                if (currentPhase == null) {
                    builder.set(key, value, directory);
                } else {
                    currentPhase.set(key, value, directory);
                }
            }
            return builder.build(file);
        } catch (Exception exception) {
            InnerVoiceLog.warn(LOGGER, "Failed to parse Inner Voice ambient profile {}", file, exception);
            return Optional.empty();
        }
    }

    /**
     * Same line rules as parseAmbientProfile, feeding entity profile and phase builders.
     */
    private static Optional<VoiceProfile> parseProfile(Path file, Path directory) {
        try {
            ProfileBuilder builder = new ProfileBuilder();
            PhaseBuilder currentPhase = null;
            for (String rawLine : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String line = stripComment(rawLine).trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.equals("[[phase]]")) {
                    currentPhase = new PhaseBuilder();
                    builder.phases.add(currentPhase);
                    continue;
                }
                int equals = line.indexOf('=');
                if (equals <= 0) {
                    continue;
                }
                String key = line.substring(0, equals).trim();
                String value = unquote(line.substring(equals + 1).trim());
                if (currentPhase == null) {
                    builder.set(key, value, directory);
                } else {
                    currentPhase.set(key, value, directory);
                }
            }
            return builder.build(file);
        } catch (Exception exception) {
            InnerVoiceLog.warn(LOGGER, "Failed to parse Inner Voice entity profile {}", file, exception);
            return Optional.empty();
        }
    }

    /**
     * Cuts at the first '#' outside double quotes; each quote flips the state. `music = "a#b.ogg"
     * # note` keeps `music = "a#b.ogg" `.
     */
    private static String stripComment(String line) {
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

    /**
     * Removes one pair of surrounding double quotes only; a lone `"` stays as is, and single
     * quotes are not stripped.
     */
    private static String unquote(String value) {
        String trimmed = value.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Written only when missing, so edits survive. Both sample profiles set enabled = false and
     * point their phases at text files written below.
     */
    private static void createDefaultFiles(Path directory) {
        writeIfMissing(directory.resolve("minecraft_ender_dragon.toml"), """
            entity = "minecraft:ender_dragon"
            enabled = false
            range = 192
            mainColor = "F1E7FF"
            accentColor = "FFD77A"
            music = "ender_dragon.ogg"
            subtitleOffsetMs = 0

            [[phase]]
            healthMin = 80
            healthMax = 100
            texts = "ender_dragon_phase1.txt"

            [[phase]]
            healthMin = 50
            healthMax = 80
            texts = "ender_dragon_phase2.txt"

            [[phase]]
            healthMin = 0
            healthMax = 50
            texts = "ender_dragon_phase3.txt"
            """);

        writeIfMissing(directory.resolve("minecraft_wither.toml"), """
            entity = "minecraft:wither"
            enabled = false
            range = 72
            mainColor = "F5E6C9"
            accentColor = "FFB451"

            [[phase]]
            healthMin = 70
            healthMax = 100
            texts = "wither_phase1.txt"

            [[phase]]
            healthMin = 40
            healthMax = 70
            texts = "wither_phase2.txt"

            [[phase]]
            healthMin = 0
            healthMax = 40
            texts = "wither_phase3.txt"
            """);

        writeIfMissing(directory.resolve("ender_dragon_phase1.txt"), """
            The throne is not a prize.
            The stars refuse to testify.
            Every gate opens into the same wound.
            """);
        writeIfMissing(directory.resolve("ender_dragon_phase2.txt"), """
            Do not touch the crystals. They ache in my place.
            The brighter the crown, the deeper the chain.
            You call the ending a reward.
            """);
        writeIfMissing(directory.resolve("ender_dragon_phase3.txt"), """
            Do not let me fall.
            I am not the monster. I am what remains behind the door.
            The End must have an echo.
            """);
        writeIfMissing(directory.resolve("wither_phase1.txt"), """
            The debt under the sand has not slept.
            Bone remembers every name.
            Death is not an ending. It is an invoice.
            """);
        writeIfMissing(directory.resolve("wither_phase2.txt"), """
            Give me the breath you borrowed.
            The walls are made of the unburied.
            Every light looks like judgment.
            """);
        writeIfMissing(directory.resolve("wither_phase3.txt"), """
            Be quiet.
            It was not me. They buried me first.
            Kill the witness too.
            """);
    }

    /**
     * A failure is logged instead of thrown, so one unwritable file does not stop the others.
     */
    private static void writeIfMissing(Path file, String content) {
        try {
            if (Files.notExists(file)) {
                Files.writeString(file, content, StandardCharsets.UTF_8);
            }
        } catch (IOException exception) {
            InnerVoiceLog.warn(LOGGER, "Failed to write Inner Voice default file {}", file, exception);
        }
    }

    /**
     * Failures are logged only; later reads of the missing folder fail and are logged where they
     * happen.
     */
    private static void ensureDirectory(Path directory) {
        try {
            Files.createDirectories(directory);
        } catch (IOException exception) {
            InnerVoiceLog.warn(LOGGER, "Failed to create Inner Voice directory {}", directory, exception);
        }
    }

    /**
     * Returns trimmed, non-blank lines that do not start with '#', as an immutable list. A missing
     * file or read failure gives an empty list; the failure is also logged.
     */
    private static List<String> loadTextLines(Path file) {
        if (file == null || Files.notExists(file)) {
            return List.of();
        }
        try {
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                    lines.add(trimmed);
                }
            }
            return List.copyOf(lines);
        } catch (IOException exception) {
            InnerVoiceLog.warn(LOGGER, "Failed to read Inner Voice text file {}", file, exception);
            return List.of();
        }
    }

    /**
     * Keeps the original entry strings, not resolved paths, in order, dropping null, blank and
     * missing files. It checks the disk on every call.
     */
    private static List<String> existingMusic(Minecraft minecraft, List<String> music) {
        if (music == null || music.isEmpty()) {
            return List.of();
        }
        List<String> existing = new ArrayList<>();
        for (String entry : music) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            Path file = resolveMusicFile(minecraft, entry);
            if (Files.exists(file)) {
                existing.add(entry);
            }
        }
        return List.copyOf(existing);
    }

    /**
     * Normalizes inside an absolute root and rejects anything that ends up outside it. "../x" or
     * an absolute path maps to a fixed name under the root, so lookups use that path instead of
     * leaving the folder.
     */
    private static Path resolveChild(Path directory, String relativePath) {
        Path root = directory.toAbsolutePath().normalize();
        Path resolved = root.resolve(relativePath == null ? "" : relativePath.replace('\\', '/')).normalize();
        if (!resolved.startsWith(root)) {
            return root.resolve("__invalid_inner_voice_path__");
        }
        return resolved;
    }

    /**
     * Strips one leading '#', then a "0x" or "0X", parses hex and keeps the low 24 bits: "#FFD77A"
     * gives 0xFFD77A. Eight hex digits above Integer.MAX_VALUE, such as "FF112233", throw and give
     * the fallback, as does null.
     */
    private static int parseColor(String value, int fallback) {
        try {
            String normalized = value.trim();
            if (normalized.startsWith("#")) {
                normalized = normalized.substring(1);
            }
            if (normalized.startsWith("0x") || normalized.startsWith("0X")) {
                normalized = normalized.substring(2);
            }
            return Integer.parseInt(normalized, 16) & 0xFFFFFF;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * NaN and infinities give the fallback, as does any parse failure.
     */
    private static double parseDouble(String value, double fallback) {
        try {
            double parsed = Double.parseDouble(value.trim());
            return Double.isFinite(parsed) ? parsed : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The fallback is clamped too, although callers pass current values that already lie within
     * range.
     */
    private static double parseClampedDouble(String value, double fallback, double min, double max) {
        return clamp(parseDouble(value, fallback), min, max);
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Collects top-level keys of an entity profile file; unknown keys are ignored, and a repeated
     * key overwrites the earlier value.
     */
    private static final class ProfileBuilder {
        private String entity = "";
        private boolean enabled = false;
        private double range = 64.0;
        private int mainColor = 0xF1E7FF;
        private int accentColor = 0xFFD77A;
        private String music = "";
        private String texts = "";
        private long subtitleOffsetMs = 0L;
        private double subtitleTimeScale = 1.0;
        private List<String> textLines = List.of();
        private final List<PhaseBuilder> phases = new ArrayList<>();

        private void set(String key, String value, Path directory) {
            switch (key) {
                case "entity" -> entity = value;
                case "enabled" -> enabled = Boolean.parseBoolean(value);
                // Clamped to 1..512; an unparsable value keeps the previous range.
                case "range" -> range = parseClampedDouble(value, range, 1.0, 512.0);
                case "mainColor" -> mainColor = parseColor(value, mainColor);
                case "accentColor" -> accentColor = parseColor(value, accentColor);
                case "music" -> music = value;
                case "texts" -> {
                    texts = value;
                    // Text lines load at once, relative to the profile folder through
                    // resolveChild.
                    textLines = loadTextLines(resolveChild(directory, value));
                }
                case "subtitleOffsetMs" -> subtitleOffsetMs = parseLong(value, subtitleOffsetMs);
                case "subtitleTimeScale" -> subtitleTimeScale = parseClampedDouble(value, subtitleTimeScale, 0.25, 4.0);
                default -> {
                }
            }
        }

        /**
         * Requires an entity id. Without phases, one 0..100 phase with no overrides is created.
         * Phases are otherwise built with indexes in file order and then sorted by healthMin, so
         * index stays the file position that writeSubtitleOffset counts by. A rule for the same
         * entity supplies theme and music policy.
         */
        private Optional<VoiceProfile> build(Path file) {
            if (entity.isBlank()) {
                InnerVoiceLog.warn(LOGGER, "Inner Voice profile {} has no entity id", file);
                return Optional.empty();
            }
            List<VoicePhase> builtPhases = new ArrayList<>();
            if (phases.isEmpty()) {
                builtPhases.add(new VoicePhase(0, 0.0, 100.0, false, music, false, subtitleOffsetMs, false, subtitleTimeScale, false, texts, textLines, music.isBlank() ? List.of() : List.of(music), null));
            } else {
                for (int i = 0; i < phases.size(); i++) {
                    builtPhases.add(phases.get(i).build(i, music, subtitleOffsetMs, subtitleTimeScale, texts, textLines));
                }
            }
            builtPhases.sort(Comparator.comparingDouble(VoicePhase::healthMin));
            InnerVoiceRule rule = InnerVoiceRuleManager.findAny(TargetKind.ENTITY, entity).orElse(null);
            // Without a rule the theme uses the file colours plus two fixed extra colour values.
            VoiceTheme theme = rule == null
                ? new VoiceTheme(mainColor, accentColor, 0xFFFFFF, 0x160F20)
                : rule.theme();
            MusicPolicy musicPolicy = rule == null
                ? MusicPolicy.DEFAULT
                : rule.musicPolicy();
            return Optional.of(new VoiceProfile(
                file,
                entity,
                enabled,
                range,
                theme.mainRgb(),
                theme.accentRgb(),
                music,
                texts,
                textLines,
                subtitleOffsetMs,
                subtitleTimeScale,
                List.copyOf(builtPhases),
                theme,
                PresentationPolicy.DEFAULT,
                musicPolicy
            ));
        }
    }

    /**
     * Holds one [[phase]] block; each override flag records that the key appeared in the block,
     * and build uses the flags to choose between phase and profile values.
     */
    private static final class PhaseBuilder {
        private double healthMin = 0.0;
        private double healthMax = 100.0;
        private String music = "";
        private boolean musicOverride = false;
        private String texts = "";
        private long subtitleOffsetMs = 0L;
        private double subtitleTimeScale = 1.0;
        private boolean subtitleOffsetOverride = false;
        private boolean subtitleTimeScaleOverride = false;
        private boolean textsOverride = false;
        private List<String> textLines = List.of();

        private void set(String key, String value, Path directory) {
            switch (key) {
                // Both bounds are clamped to 0..100; build swaps them if reversed, so min 80 and
                // max 50 give 50..80.
                case "healthMin" -> healthMin = parseClampedDouble(value, healthMin, 0.0, 100.0);
                case "healthMax" -> healthMax = parseClampedDouble(value, healthMax, 0.0, 100.0);
                case "music" -> {
                    music = value;
                    musicOverride = true;
                }
                case "subtitleOffsetMs" -> {
                    subtitleOffsetMs = parseLong(value, subtitleOffsetMs);
                    subtitleOffsetOverride = true;
                }
                case "subtitleTimeScale" -> {
                    subtitleTimeScale = parseClampedDouble(value, subtitleTimeScale, 0.25, 4.0);
                    subtitleTimeScaleOverride = true;
                }
                case "texts" -> {
                    texts = value;
                    textsOverride = true;
                    textLines = loadTextLines(resolveChild(directory, value));
                }
                default -> {
                }
            }
        }

        /**
         * index is the phase's position among [[phase]] blocks in the file; the default arguments
         * are the profile's top-level values.
         */
        private VoicePhase build(
            int index,
            String defaultMusic,
            long defaultSubtitleOffsetMs,
            double defaultSubtitleTimeScale,
            String defaultTexts,
            List<String> defaultTextLines
        ) {
            double min = Math.min(healthMin, healthMax);
            double max = Math.max(healthMin, healthMax);
            // Falls back on a blank value, not on the flag, so `music = ""` inherits the default
            // while musicOverride stays true.
            String resolvedMusic = music.isBlank() ? defaultMusic : music;
            long resolvedOffset = subtitleOffsetOverride ? subtitleOffsetMs : defaultSubtitleOffsetMs;
            double resolvedScale = subtitleTimeScaleOverride ? subtitleTimeScale : defaultSubtitleTimeScale;
            String resolvedTexts = textsOverride ? texts : defaultTexts;
            List<String> resolvedTextLines = textsOverride ? textLines : defaultTextLines;
            return new VoicePhase(
                index,
                min,
                max,
                musicOverride,
                resolvedMusic,
                subtitleOffsetOverride,
                resolvedOffset,
                subtitleTimeScaleOverride,
                resolvedScale,
                textsOverride,
                resolvedTexts,
                resolvedTextLines,
                resolvedMusic.isBlank() ? List.of() : List.of(resolvedMusic),
                null
            );
        }
    }

    /**
     * idKey picks which of "biome" or "structure" sets the id; the other key is ignored. Repeated
     * music keys append, so the README's two music lines make a two-entry playlist.
     */
    private static final class AmbientProfileBuilder {
        private final String idKey;
        private String id = "";
        private boolean enabled = false;
        private int mainColor = 0xF1E7FF;
        private int accentColor = 0xFFD77A;
        private double textDistance = 32.0;
        private double textScale = 1.0;
        private long subtitleOffsetMs = 0L;
        private double subtitleTimeScale = 1.0;
        private final List<String> music = new ArrayList<>();
        private String texts = "";
        private List<String> textLines = List.of();
        private final List<AmbientPhaseBuilder> phases = new ArrayList<>();

        private AmbientProfileBuilder(String idKey) {
            this.idKey = idKey;
        }

        private void set(String key, String value, Path directory) {
            switch (key) {
                case "biome", "structure" -> {
                    if (key.equals(idKey)) {
                        id = value;
                    }
                }
                case "enabled" -> enabled = Boolean.parseBoolean(value);
                // textDistance is clamped to 12..96 and textScale to 0.45..2.5.
                case "textDistance" -> textDistance = parseClampedDouble(value, textDistance, 12.0, 96.0);
                case "textScale" -> textScale = parseClampedDouble(value, textScale, 0.45, 2.5);
                case "mainColor" -> mainColor = parseColor(value, mainColor);
                case "accentColor" -> accentColor = parseColor(value, accentColor);
                case "music" -> {
                    if (!value.isBlank()) {
                        music.add(value);
                    }
                }
                case "texts" -> {
                    texts = value;
                    textLines = loadTextLines(resolveChild(directory, value));
                }
                case "subtitleOffsetMs" -> subtitleOffsetMs = parseLong(value, subtitleOffsetMs);
                case "subtitleTimeScale" -> subtitleTimeScale = parseClampedDouble(value, subtitleTimeScale, 0.25, 4.0);
                default -> {
                }
            }
        }

        /**
         * Requires an id. An "all" phase built from top-level values is appended when no phase has
         * time "all". Example: a file with only a day phase uses that appended phase at night.
         */
        private Optional<AmbientProfile> build(Path file) {
            if (id.isBlank()) {
                InnerVoiceLog.warn(LOGGER, "Inner Voice ambient profile {} has no {} id", file, idKey);
                return Optional.empty();
            }
            List<AmbientPhase> builtPhases = new ArrayList<>();
            if (phases.isEmpty()) {
                builtPhases.add(new AmbientPhase("all", List.copyOf(music), false, texts, false, List.copyOf(textLines), null));
            } else {
                boolean hasAll = false;
                for (AmbientPhaseBuilder phase : phases) {
                    AmbientPhase built = phase.build(music, texts, textLines);
                    hasAll |= "all".equals(built.time());
                    builtPhases.add(built);
                }
                if (!hasAll) {
                    builtPhases.add(new AmbientPhase("all", List.copyOf(music), false, texts, false, List.copyOf(textLines), null));
                }
            }
            TargetKind kind = "biome".equals(idKey) ? TargetKind.BIOME : TargetKind.STRUCTURE;
            InnerVoiceRule rule = InnerVoiceRuleManager.findAny(kind, id).orElse(null);
            VoiceTheme theme = rule == null
                ? new VoiceTheme(mainColor, accentColor, 0xFFFFFF, 0x160F20)
                : rule.theme();
            MusicPolicy musicPolicy = rule == null
                ? MusicPolicy.DEFAULT
                : rule.musicPolicy();
            return Optional.of(new AmbientProfile(
                file,
                id,
                enabled,
                theme.mainRgb(),
                theme.accentRgb(),
                textDistance,
                textScale,
                List.copyOf(music),
                texts,
                List.copyOf(textLines),
                subtitleOffsetMs,
                subtitleTimeScale,
                List.copyOf(builtPhases),
                theme,
                PresentationPolicy.DEFAULT,
                musicPolicy
            ));
        }
    }

    /**
     * Holds one ambient [[phase]] block; time starts as "all" until a time key is read.
     */
    private static final class AmbientPhaseBuilder {
        private String time = "all";
        private final List<String> music = new ArrayList<>();
        private boolean musicOverride = false;
        private String texts = "";
        private boolean textsOverride = false;
        private List<String> textLines = List.of();

        private void set(String key, String value, Path directory) {
            switch (key) {
                case "time" -> time = normalizeAmbientTime(value);
                // Only non-blank values count, so `music = ""` neither adds an entry nor sets the
                // override.
                case "music" -> {
                    if (!value.isBlank()) {
                        music.add(value);
                        musicOverride = true;
                    }
                }
                case "texts" -> {
                    texts = value;
                    textsOverride = true;
                    textLines = loadTextLines(resolveChild(directory, value));
                }
                default -> {
                }
            }
        }

        /**
         * Lists are copied, so later changes to builder lists do not reach the built phase.
         */
        private AmbientPhase build(List<String> defaultMusic, String defaultTexts, List<String> defaultTextLines) {
            List<String> resolvedMusic = musicOverride ? music : defaultMusic;
            String resolvedTexts = textsOverride ? texts : defaultTexts;
            List<String> resolvedTextLines = textsOverride ? textLines : defaultTextLines;
            return new AmbientPhase(time, List.copyOf(resolvedMusic), musicOverride, resolvedTexts, textsOverride, List.copyOf(resolvedTextLines), null);
        }
    }

    /**
     * Case-insensitive; anything other than day or night, such as "Dusk", becomes "all", as does
     * null.
     */
    private static String normalizeAmbientTime(String value) {
        String normalized = value == null ? "all" : value.toLowerCase(Locale.ROOT).trim();
        return switch (normalized) {
            case "day", "night" -> normalized;
            default -> "all";
        };
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * When the phase has no own offset, the top-level key is written first. Otherwise, or if that
     * write fails, the method counts [[phase]] headers to reach phase.index(), then replaces that
     * block's subtitleOffsetMs line or inserts one before the next header. It reloads profiles
     * after writing and returns false when the phase block is not found.
     */
    public static boolean writeSubtitleOffset(Minecraft minecraft, ProfileTarget target, long offsetMs) {
        Path file = target.profile().sourceFile();
        if (!target.phase().subtitleOffsetOverride()) {
            if (writeTopLevelValue(minecraft, file, "subtitleOffsetMs", Long.toString(offsetMs))) {
                return true;
            }
        }

        int targetPhase = target.phase().index();
        try {
            List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
            int phase = -1;
            int insertAt = lines.size();
            boolean inTargetPhase = false;
            for (int i = 0; i < lines.size(); i++) {
                String trimmed = stripComment(lines.get(i)).trim();
                if (trimmed.equals("[[phase]]")) {
                    if (inTargetPhase) {
                        insertAt = i;
                        break;
                    }
                    // The first header makes phase 0, so this is true exactly at the header whose
                    // count equals the phase index.
                    inTargetPhase = ++phase == targetPhase;
                    continue;
                }
                if (inTargetPhase && trimmed.startsWith("subtitleOffsetMs") && trimmed.contains("=")) {
                    lines.set(i, "subtitleOffsetMs = " + offsetMs);
                    Files.write(file, lines, StandardCharsets.UTF_8);
                    loadProfiles(minecraft);
                    return true;
                }
            }
            // Never reaching the block means there is nothing to edit. If the block is the last
            // one, insertAt stays at the end and the key is appended there.
            if (!inTargetPhase && insertAt == lines.size()) {
                return false;
            }
            // A blank spacer line is added when the previous line has content, and insertAt moves
            // past it.
            if (insertAt > 0 && !lines.get(insertAt - 1).isBlank()) {
                lines.add(insertAt++, "");
            }
            lines.add(insertAt, "subtitleOffsetMs = " + offsetMs);
            Files.write(file, lines, StandardCharsets.UTF_8);
            loadProfiles(minecraft);
            return true;
        } catch (IOException exception) {
            InnerVoiceLog.warn(LOGGER, "Failed to write Inner Voice subtitle offset to {}", file, exception);
            return false;
        }
    }

    /**
     * Looks only above the first [[phase]] header. The first matching line is replaced whole,
     * which drops any comment on it; otherwise the key is inserted just above the header, or at
     * the end, with a blank spacer when the previous line has content. Profiles reload after each
     * write.
     */
    private static boolean writeTopLevelValue(Minecraft minecraft, Path file, String key, String value) {
        try {
            List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
            int firstPhase = lines.size();
            for (int i = 0; i < lines.size(); i++) {
                String trimmed = stripComment(lines.get(i)).trim();
                if (trimmed.equals("[[phase]]")) {
                    firstPhase = i;
                    break;
                }
                if (trimmed.startsWith(key) && trimmed.contains("=")) {
                    lines.set(i, key + " = " + value);
                    Files.write(file, lines, StandardCharsets.UTF_8);
                    loadProfiles(minecraft);
                    return true;
                }
            }

            int insertAt = firstPhase;
            if (insertAt > 0 && !lines.get(insertAt - 1).isBlank()) {
                lines.add(insertAt++, "");
            }
            lines.add(insertAt, key + " = " + value);
            Files.write(file, lines, StandardCharsets.UTF_8);
            loadProfiles(minecraft);
            return true;
        } catch (IOException exception) {
            InnerVoiceLog.warn(LOGGER, "Failed to write Inner Voice top-level value {} to {}", key, file, exception);
            return false;
        }
    }

    /**
     * Fields mirror the legacy file's top-level values; phases holds the resolved phases used for
     * matching.
     */
    public record VoiceProfile(
        Path sourceFile,
        String entityId,
        boolean enabled,
        double range,
        int mainRgb,
        int accentRgb,
        String music,
        String texts,
        List<String> textLines,
        long subtitleOffsetMs,
        double subtitleTimeScale,
        List<VoicePhase> phases,
        VoiceTheme theme,
        PresentationPolicy presentationPolicy,
        MusicPolicy musicPolicy
    ) {
        /**
         * Among phases whose inclusive range holds the percent, the highest healthMin wins, so a
         * shared bound goes to the upper phase: 40 fits 40..70 and 0..40 and picks 40..70. If none
         * fits, the first phase is used; the result is empty only when there are no phases.
         */
        public Optional<VoicePhase> phaseFor(float healthPercent) {
            VoicePhase best = null;
            for (VoicePhase phase : phases) {
                if (healthPercent >= phase.healthMin() && healthPercent <= phase.healthMax()) {
                    if (best == null || phase.healthMin() > best.healthMin()) {
                        best = phase;
                    }
                }
            }
            if (best != null) {
                return Optional.of(best);
            }
            return phases.isEmpty() ? Optional.empty() : Optional.of(phases.get(0));
        }
    }

    /**
     * index is the file or stage position; musicPlaylist holds every entry, while music holds a
     * single name.
     */
    public record VoicePhase(
        int index,
        double healthMin,
        double healthMax,
        boolean musicOverride,
        String music,
        boolean subtitleOffsetOverride,
        long subtitleOffsetMs,
        boolean subtitleTimeScaleOverride,
        double subtitleTimeScale,
        boolean textsOverride,
        String texts,
        List<String> textLines,
        List<String> musicPlaylist,
        VoiceTheme themeOverride
    ) {
        /**
         * Looks only at the single music name, not at musicPlaylist.
         */
        public boolean hasMusic() {
            return music != null && !music.isBlank();
        }

        public boolean hasTextLines() {
            return textLines != null && !textLines.isEmpty();
        }
    }

    /**
     * key identifies entity, profile and phase together; it is what the stabilizer and arbitrator
     * compare.
     */
    public record ProfileTarget(VoiceProfile profile, VoicePhase phase, LivingEntity entity, LocalPlayer player, String key, float healthPercent) {
        /**
         * A phase theme override takes precedence over the profile theme.
         */
        public VoiceTheme theme() {
            return phase.themeOverride() == null ? profile.theme() : phase.themeOverride();
        }
    }

    /**
     * Carries rule priority and score into EntityMusicArbitrator.Candidate.
     */
    private record ScoredProfileTarget(ProfileTarget target, int priority, double score) {
    }

    public record AmbientProfile(
        Path sourceFile,
        String id,
        boolean enabled,
        int mainRgb,
        int accentRgb,
        double textDistance,
        double textScale,
        List<String> music,
        String texts,
        List<String> textLines,
        long subtitleOffsetMs,
        double subtitleTimeScale,
        List<AmbientPhase> phases,
        VoiceTheme theme,
        PresentationPolicy presentationPolicy,
        MusicPolicy musicPolicy
    ) {
        /**
         * Prefers a phase named "day" or "night" to match the flag, then "all", then the first
         * phase; the result is empty only when there are no phases.
         */
        public Optional<AmbientPhase> phaseFor(boolean day) {
            String wanted = day ? "day" : "night";
            for (AmbientPhase phase : phases) {
                if (phase.time().equals(wanted)) {
                    return Optional.of(phase);
                }
            }
            for (AmbientPhase phase : phases) {
                if (phase.time().equals("all")) {
                    return Optional.of(phase);
                }
            }
            return phases.isEmpty() ? Optional.empty() : Optional.of(phases.get(0));
        }
    }

    public record AmbientPhase(
        String time,
        List<String> music,
        boolean musicOverride,
        String texts,
        boolean textsOverride,
        List<String> textLines,
        VoiceTheme themeOverride
    ) {
    }

    /**
     * key identifies the source, such as "entity:…", "biome:…" or "structure:…"; entityTarget is
     * present only for entity music.
     */
    public record MusicTarget(
        String key,
        String profileKey,
        List<String> music,
        long subtitleOffsetMs,
        double subtitleTimeScale,
        int accentRgb,
        Optional<ProfileTarget> entityTarget,
        VoiceTheme theme,
        MusicPolicy musicPolicy
    ) {
        /**
         * True when at least one entry is non-null and non-blank.
         */
        public boolean hasMusic() {
            return music != null && music.stream().anyMatch(value -> value != null && !value.isBlank());
        }
    }

    public record AmbientTextTarget(String key, AmbientProfile profile, AmbientPhase phase, LocalPlayer player) {
        /**
         * Uses the phase override first, as ProfileTarget.theme does.
         */
        public VoiceTheme theme() {
            return phase.themeOverride() == null ? profile.theme() : phase.themeOverride();
        }
    }
}
