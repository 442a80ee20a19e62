/*
 * Runs the client's music. On each client tick it picks a target and then starts, advances, fades
 * or stops a single current Track, while replaced tracks fade out in a shared list. An entity
 * encounter target is timed by EncounterArbiter, and an ambient target must stay the same for five
 * seconds before it is used. Advancement music is a one-shot Track started by onAdvancementEarned,
 * and the tick's choice does not replace it before it finishes. A .lrc file beside the playing
 * file supplies subtitle cues, timed by a clock that stops while paused. While a track plays,
 * onPlaySound stops, ducks or keeps other sounds by its music policy, and logout resets
 * everything.
 */
package com.mivinor.inner_voice.client;

import com.google.gson.JsonElement;
import com.mivinor.inner_voice.InnerVoiceLog;
import com.mivinor.inner_voice.api.EncounterArbiter;
import com.mivinor.inner_voice.api.InnerVoiceApi;
import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.api.MusicPolicy;
import com.mivinor.inner_voice.api.SoundContext;
import com.mivinor.inner_voice.api.SoundDecision;
import com.mivinor.inner_voice.api.VoiceStage;
import com.mivinor.inner_voice.api.VoiceTheme;
import com.mivinor.inner_voice.client.VoiceProfileManager.MusicTarget;
import com.mivinor.inner_voice.config.InnerVoiceClientConfig;
import com.mivinor.inner_voice.config.LegacyRuleMigrator;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/** The client's music and timed-subtitle controller: picks the music target each tick, plays it, and stops or ducks other music. */
@Mod.EventBusSubscriber(modid = "inner_voice", value = Dist.CLIENT)
public final class BossMusicManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * How long a new ambient key must keep being found before it replaces the stable one.
     */
    private static final long AMBIENT_STABLE_MS = 5000L;
    /**
     * How long a target whose files all failed to play is skipped before it is tried again.
     */
    private static final long FAILED_RETRY_MS = 10_000L;
    /**
     * Nominal length of a last cue that no [length:] tag ends.
     */
    private static final long LAST_CUE_MS = 6000L;
    private static final String BOTH_SEPARATOR = " / ";
    /**
     * Matches one [mm:ss], [mm:ss.f] or [mm:ss:f] stamp with one to three fraction digits; minutes
     * may have any number of digits, seconds one or two.
     */
    private static final Pattern LRC_TIME = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?]");
    private static final EncounterArbiter ARBITER = new EncounterArbiter();
    /**
     * Players of replaced tracks, lowered each tick until they stop and are removed.
     */
    private static final List<Fade> FADING = new ArrayList<>();

    /**
     * effectMs sums unpaused time; clockMs is the wall time of the last reading, -1 until the
     * first, so the first reading adds nothing.
     */
    private static long effectMs;
    private static long clockMs = -1L;
    /**
     * Effect time at the previous client tick, from which each tick's elapsed milliseconds for
     * fades are taken.
     */
    private static long lastTickEffectMs;
    /**
     * Bumped for every file started, so a subtitle line's revision changes whenever a new file
     * starts, even at the same cue index.
     */
    private static long playbackRevision;
    private static Track current;
    /**
     * Last found entity target whose key the arbiter reported as active; kept so GRACE can go on
     * playing it after it is no longer found.
     */
    private static MusicTarget activeEntity;
    /**
     * stableAmbient is the ambient target in use; pendingAmbientKey and its start time follow a
     * different key until it has lasted AMBIENT_STABLE_MS.
     */
    private static MusicTarget stableAmbient;
    private static String pendingAmbientKey;
    private static long pendingAmbientSinceMs;
    /**
     * Key of the last looping target whose playlist failed, and the effect time before which it is
     * not started again.
     */
    private static String failedKey = "";
    private static long failedRetryAtMs;
    /**
     * A sound that onPlaySound lets through without observing or changing it.
     */
    private static SoundInstance editorPreview;

    private BossMusicManager() {
    }

    public enum SubtitleSource { NONE, MISSING, LRC }

    public record SubtitleLine(String text, long startMs, long endMs, long elapsedMs, long playbackRevision, int index) {
    }

    /** Milliseconds that advance with real time but stand still while the game is paused. */
    public static synchronized long effectTimeMillis() {
        long now = Util.getMillis();
        Minecraft minecraft = Minecraft.m_91087_();
        // Time is added only once a previous reading exists, and only when m_91104_ is false or
        // there is no client; clockMs moves on either way, so a skipped span is never added later,
        // and Math.max ignores a clock that steps back.
        if (clockMs >= 0L && (minecraft == null || !minecraft.m_91104_())) {
            effectMs += Math.max(0L, now - clockMs);
        }
        clockMs = now;
        return effectMs;
    }

    public static boolean hasAdvancementSubtitleTrack() {
        // Reads current once into a local, so all the checks see the same track.
        Track track = current;
        // Only one-shot tracks whose lyrics have some text count.
        return track != null && track.once && track.lyrics.hasText();
    }

    public static Optional<String> currentAdvancementSubtitleKey() {
        return hasAdvancementSubtitleTrack() ? Optional.of(current.target.key()) : Optional.empty();
    }

    public static boolean hasSubtitleTrackForEntityTarget(VoiceProfileManager.ProfileTarget target) {
        Track track = current;
        // Only looping tracks with text count, and only when the playing target's entity key
        // equals the given target's key.
        return target != null && track != null && !track.once && track.lyrics.hasText()
                && track.target.entityTarget().filter(playing -> playing.key().equals(target.key())).isPresent();
    }

    public static Optional<String> currentAmbientSubtitleKey() {
        Track track = current;
        // Ambient means neither one-shot nor tied to an entity.
        if (track == null || track.once || track.target.entityTarget().isPresent() || !track.lyrics.hasText()) {
            return Optional.empty();
        }
        return Optional.of(track.target.key());
    }

    public static boolean hasSubtitleTrackForAmbientTarget(VoiceProfileManager.AmbientTextTarget target) {
        return target != null && currentAmbientSubtitleKey().filter(target.key()::equals).isPresent();
    }

    public static Optional<SubtitleLine> currentSubtitleLine() {
        Track track = current;
        if (track == null || !track.lyrics.hasText()) {
            return Optional.empty();
        }
        List<Cue> cues = track.lyrics.cues();
        long elapsed = track.player.playbackMillis();
        // Lyrics time = playback time x subtitleTimeScale - offset (VoiceProfileManager only clamps the factor to 0.25..4).
        double scale = track.target.subtitleTimeScale() > 0.0 ? track.target.subtitleTimeScale() : 1.0;
        long offset = track.target.subtitleOffsetMs() + InnerVoiceClientConfig.subtitleOffsetMs();
        // For 10000 ms played, scale 1.5 and offsets totalling 500, the position is 14500.
        double position = elapsed * scale - offset;
        int index = -1;
        // Finds the last cue starting at or before the position, relying on cues sorted by time;
        // cues at 0, 4000 and 9000 with position 5200 give index 1.
        while (index + 1 < cues.size() && cues.get(index + 1).atMs() <= position) {
            index++;
        }
        if (index < 0) {
            return Optional.empty();
        }
        Cue cue = cues.get(index);
        boolean last = index == cues.size() - 1;
        // A cue ends where the next one starts; the last ends at the [length:] time when that is
        // later than its start, and otherwise -1 marks it open-ended.
        long end = !last ? cues.get(index + 1).atMs() : track.lyrics.lengthMs() > cue.atMs() ? track.lyrics.lengthMs() : -1L;
        String text = cue.text(InnerVoiceClientConfig.subtitleLanguage());
        // Given the search above, a position past the end can only happen at the last cue's length
        // end; blank text in the chosen language also shows nothing.
        if (text.isBlank() || (end >= 0L && position >= end)) {
            return Optional.empty();
        }
        // With no [length:] tag the last cue lasts until the track ends; its end time is then only nominal.
        long nominalEnd = end >= 0L ? end : cue.atMs() + LAST_CUE_MS;
        // Reported in track time, like elapsedMs, so the renderers' typewriter and fade run in real milliseconds.
        return Optional.of(new SubtitleLine(text, Math.round((cue.atMs() + offset) / scale), Math.round((nominalEnd + offset) / scale),
                elapsed, track.revision, index));
    }

    public static SubtitleSource inspectSubtitleSource(Path musicFile) {
        if (musicFile == null || !Files.isRegularFile(musicFile)) {
            return SubtitleSource.NONE;
        }
        // MISSING means the music file exists but no .lrc file with the same base name sits beside
        // it.
        return Files.isRegularFile(lrcFile(musicFile)) ? SubtitleSource.LRC : SubtitleSource.MISSING;
    }

    public static void registerEditorSoundPreview(SoundInstance sound) {
        editorPreview = sound;
    }

    public static void clearEditorSoundPreview(SoundInstance sound) {
        // Only the same instance clears it, so an older preview's cleanup cannot drop a newer
        // preview.
        if (editorPreview == sound) {
            editorPreview = null;
        }
    }

    public static void onAdvancementEarned(String advancementId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || advancementId == null || advancementId.isBlank()) {
            return;
        }
        // A rule for the advancement wins; only when there is none is the profile file read.
        MusicTarget target = InnerVoiceRuleManager.find(InnerVoiceRule.TargetKind.ADVANCEMENT, advancementId)
                .map(rule -> advancementRuleTarget(minecraft, rule))
                .orElseGet(() -> advancementProfileTarget(minecraft, advancementId));
        // No target, or no music file that exists, leaves the current music untouched.
        if (target == null || target.music().isEmpty()) {
            InnerVoiceLog.debug(LOGGER, "Inner Voice has no advancement music for {}", advancementId);
            return;
        }
        if (current != null) {
            // Whatever plays, even an earlier advancement track, fades out while the new one
            // starts at its first file.
            fadeOut(current);
        }
        current = new Track(target, true);
        current.play(minecraft, 0, initialGain(target));
        InnerVoiceLog.info(LOGGER, "Inner Voice plays advancement music for {}", advancementId);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null) {
            return;
        }
        long now = effectTimeMillis();
        // Clamped at 0; the effect clock stands still while paused, so fades freeze too.
        long elapsed = Math.max(0L, now - lastTickEffectMs);
        lastTickEffectMs = now;
        updatePlayback(minecraft, chooseTarget(minecraft, now), now, elapsed);
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        // The editor preview is neither observed nor altered.
        if (sound == null || sound == editorPreview) {
            return;
        }
        String id = sound.m_7904_().toString();
        String category = sound.m_8070_().name().toLowerCase(Locale.ROOT);
        // Every other sound is recorded, whether or not music is playing.
        RecentSoundMonitor.observe(id, category, Util.getMillis(), sound.m_7775_(), sound instanceof TickableSoundInstance);
        Track track = current;
        if (track == null) {
            return;
        }
        // The current track's policy decides: STOP cancels the sound by setting null, DUCK wraps
        // it at the decided gain, and any other action leaves it as is.
        SoundDecision decision = InnerVoiceApi.decideSound(new SoundContext(id, category), track.target.musicPolicy());
        switch (decision.action()) {
            case STOP -> event.setSound(null);
            case DUCK -> event.setSound(DuckedSoundInstance.wrap(sound, decision.gain()));
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stops everything at once, without fades, and resets the arbiter, ambient, failure and
        // server-given state so the next session starts fresh.
        if (current != null) {
            current.player.stop();
            current = null;
        }
        FADING.forEach(fade -> fade.player().stop());
        FADING.clear();
        ARBITER.reset();
        activeEntity = null;
        stableAmbient = null;
        pendingAmbientKey = null;
        failedKey = "";
        InnerVoiceRuleManager.clearServerSnapshot();
        VoiceProfileManager.setCurrentStructureId("");
        RecentSoundMonitor.clear();
        StructureCatalog.install(List.of());
    }

    private static MusicTarget chooseTarget(Minecraft minecraft, long now) {
        // With either field null there is no target, so looping music fades out while one-shot
        // music plays on.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return null;
        }
        Optional<MusicTarget> found = VoiceProfileManager.findCurrentPlaybackTarget(minecraft);
        boolean entity = found.flatMap(MusicTarget::entityTarget).isPresent();
        // The arbiter only times keys (acquire delay, loss grace): VoiceProfileManager has already ranked the entities.
        EncounterArbiter.Result result = ARBITER.update(found.filter(target -> entity)
                .map(target -> new EncounterArbiter.Candidate(target.key(), 0, 0.0, target.musicPolicy().timing())), now);
        // Only a found entity that the arbiter has made active is remembered; a candidate still
        // being acquired does not overwrite activeEntity.
        if (entity && found.get().key().equals(result.activeKey())) {
            activeEntity = found.get();
        }
        // Ambient tracking is skipped while an entity target is found, so stableAmbient keeps its
        // last value through the encounter.
        if (!entity) {
            updateAmbient(found, now);
        }
        return switch (result.state()) {
            // Plays the remembered entity only if its key matches the arbiter's, else falls back
            // to the stable ambient target.
            case ACTIVE, GRACE -> activeEntity != null && activeEntity.key().equals(result.activeKey()) ? activeEntity : stableAmbient;
            // A boss is being acquired: hold whatever plays until it is.
            case PENDING -> current == null || current.once ? null : current.target;
            case NONE -> stableAmbient;
        };
    }

    private static void updateAmbient(Optional<MusicTarget> found, long now) {
        // A missing target counts as the empty key, so losing ambient music also needs five stable
        // seconds.
        String key = found.map(MusicTarget::key).orElse("");
        // With the same key as the stable target, the target object is refreshed and any pending
        // change dropped; a brief switch to another key and back is forgotten.
        if (key.equals(stableAmbient == null ? "" : stableAmbient.key())) {
            stableAmbient = found.orElse(null);
            pendingAmbientKey = null;
            return;
        }
        // A new pending key restarts the timer: key B first seen at 1000 becomes stable at the
        // first update at or after 6000, if B is still found then.
        if (!key.equals(pendingAmbientKey)) {
            pendingAmbientKey = key;
            pendingAmbientSinceMs = now;
        }
        if (now - pendingAmbientSinceMs >= AMBIENT_STABLE_MS) {
            stableAmbient = found.orElse(null);
            pendingAmbientKey = null;
        }
    }

    private static void updatePlayback(Minecraft minecraft, MusicTarget desired, long now, long elapsedMs) {
        Track track = current;
        if (track != null) {
            // One-shot tracks are always wanted; looping ones are wanted only while the chosen
            // target has the same key, and then take on that target's newest settings.
            boolean wanted = track.once || desired != null && desired.key().equals(track.target.key());
            if (wanted && !track.once) {
                track.target = desired;
            }
            if (track.player.isFinished()) {
                // A file that ended without ever becoming active counts as a failure; any file
                // that played resets the count to 0.
                track.failures = track.played ? 0 : track.failures + 1;
                // Stops when the track is unwanted or one-shot, or has failed as many times in a
                // row as its playlist has entries; otherwise it plays the next file at the current
                // gain, wrapping so three files go 0, 1, 2, 0.
                if (!wanted || track.once || track.failures >= track.target.music().size()) {
                    // Only a failed looping target is blocked for FAILED_RETRY_MS; clearing
                    // current lets the block below start something else.
                    if (track.failures > 0 && !track.once) {
                        failedKey = track.target.key();
                        failedRetryAtMs = now + FAILED_RETRY_MS;
                    }
                    track.player.stop();
                    current = null;
                } else {
                    track.play(minecraft, (track.index + 1) % track.target.music().size(), track.player.gain());
                }
            } else if (!wanted && !waitsForEnd(track, desired)) {
                fadeOut(track);
                current = null;
            }
        }
        // Starts the desired target only if nothing plays, it has music, and it is not the failed
        // key inside its retry window.
        if (current == null && desired != null && !desired.music().isEmpty()
                && !(desired.key().equals(failedKey) && now < failedRetryAtMs)) {
            current = new Track(desired, false);
            current.play(minecraft, 0, initialGain(desired));
            InnerVoiceLog.info(LOGGER, "Inner Voice music target is now {}", desired.key());
        }
        if (current != null) {
            MusicPolicy policy = current.target.musicPolicy();
            float gain = current.player.gain();
            float goal = policy.trackGain();
            long fadeInMs = policy.timing().fadeInMs();
            // Moves the gain toward the policy's gain by a step sized so a full fade takes
            // fadeInMs, using at least 0.05 as the distance so a goal near zero still moves. Goal
            // 1.0, fadeIn 2000 ms and a 50 ms tick give a step of 0.025. A fade time of zero jumps
            // straight to the goal, and the same step also lowers the gain when the goal drops.
            float step = fadeInMs <= 0L ? Float.MAX_VALUE : Math.max(goal, 0.05F) * elapsedMs / fadeInMs;
            current.player.setGain(gain < goal ? Math.min(goal, gain + step) : Math.max(goal, gain - step));
            current.player.tick(minecraft);
            // played stays true once the player has been active at any tick; the failure count
            // above reads it.
            current.played |= current.player.isActive();
        }
        // Fades tick after the current track and leave the list once stopped.
        FADING.removeIf(fade -> fade.tick(minecraft, elapsedMs));
    }

    /** AFTER_CURRENT: a biome or structure track finishes before the next ambient target (or none) takes over. */
    private static boolean waitsForEnd(Track track, MusicTarget desired) {
        return InnerVoiceClientConfig.ambientMusicSwitchMode() == InnerVoiceClientConfig.AmbientMusicSwitchMode.AFTER_CURRENT
                && track.target.entityTarget().isEmpty()
                && (desired == null || desired.entityTarget().isEmpty());
    }

    private static void fadeOut(Track track) {
        long fadeOutMs = track.target.musicPolicy().timing().fadeOutMs();
        float gain = track.player.gain();
        // A fade time of zero or a silent player stops at once; otherwise the gain falls linearly
        // to zero over fadeOutMs, so 0.8 over 2000 ms drops 0.0004 per ms.
        if (fadeOutMs <= 0L || gain <= 0.0F) {
            track.player.stop();
        } else {
            FADING.add(new Fade(track.player, gain / fadeOutMs));
        }
    }

    private static float initialGain(MusicTarget target) {
        // With a fade-in the track starts silent and updatePlayback raises it; without one it
        // starts at the full track gain.
        return target.musicPolicy().timing().fadeInMs() <= 0L ? target.musicPolicy().trackGain() : 0.0F;
    }

    private static MusicTarget advancementRuleTarget(Minecraft minecraft, InnerVoiceRule rule) {
        // Uses the first stage that has music, else the first stage; a rule with no stages makes
        // get(0) throw.
        VoiceStage stage = rule.stages().stream().filter(candidate -> !candidate.music().isEmpty()).findFirst()
                .orElse(rule.stages().get(0));
        // Offset and scale come from extension values, a stage's value taking precedence over the
        // rule's.
        long offset = (long) extension(stage, rule, LegacyRuleMigrator.SUBTITLE_OFFSET_EXTENSION, 0.0);
        double scale = extension(stage, rule, LegacyRuleMigrator.SUBTITLE_SCALE_EXTENSION, 1.0);
        return advancementTarget(minecraft, rule.target(), stage.music(), offset, scale, rule.theme(), rule.musicPolicy());
    }

    private static MusicTarget advancementProfileTarget(Minecraft minecraft, String advancementId) {
        AdvancementMusicProfiles.Profile profile = AdvancementMusicProfiles.load(minecraft, advancementId);
        // A disabled or absent profile gives no target.
        if (profile == null || !profile.enabled()) {
            return null;
        }
        return advancementTarget(minecraft, advancementId, profile.music(), profile.subtitleOffsetMs(), profile.subtitleTimeScale(),
                VoiceTheme.DEFAULT, MusicPolicy.DEFAULT);
    }

    private static MusicTarget advancementTarget(Minecraft minecraft, String id, List<String> music, long offsetMs, double scale,
                                                 VoiceTheme theme, MusicPolicy policy) {
        // Keeps only entries whose resolved file exists, so a profile naming only missing files
        // ends with an empty playlist and onAdvancementEarned plays nothing.
        List<String> existing = music == null ? List.of() : music.stream()
                .filter(entry -> entry != null && !entry.isBlank() && Files.isRegularFile(VoiceProfileManager.resolveMusicFile(minecraft, entry)))
                .toList();
        // Scale is clamped to 0.25..4, and the target has no entity.
        return new MusicTarget("advancement:" + id, id, existing, offsetMs, Math.max(0.25, Math.min(4.0, scale)),
                theme.accentRgb(), Optional.empty(), theme, policy);
    }

    private static double extension(VoiceStage stage, InnerVoiceRule rule, String key, double fallback) {
        // Takes the stage's value, else the rule's; a value that getAsDouble cannot read falls
        // back to the default.
        JsonElement value = stage.extensions().getOrDefault(key, rule.extensions().get(key));
        try {
            return value == null ? fallback : value.getAsDouble();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static Path lrcFile(Path musicFile) {
        String name = musicFile.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Replaces the last extension, so song.ogg pairs with song.lrc; a name with no dot, or
        // only a leading one, gets .lrc appended, so .ogg gives .ogg.lrc.
        return musicFile.resolveSibling((dot > 0 ? name.substring(0, dot) : name) + ".lrc");
    }

    private static Lyrics loadLyrics(Path musicFile) {
        Path file = lrcFile(musicFile);
        if (!Files.isRegularFile(file)) {
            // No file means no subtitles; a read error is logged and also gives none, and the
            // music still plays.
            return Lyrics.NONE;
        }
        try {
            return parseLrc(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (IOException exception) {
            InnerVoiceLog.warn(LOGGER, "Failed to read Inner Voice subtitles {}", file, exception);
            return Lyrics.NONE;
        }
    }

    /** Lines {@code [mm:ss.xx]text} (one or more stamps each); a second line at a stamp is its translation; {@code [length:mm:ss]} ends the last cue. */
    private static Lyrics parseLrc(String content) {
        TreeMap<Long, List<String>> byTime = new TreeMap<>();
        long lengthMs = -1L;
        for (String raw : content.split("\\R")) {
            // Drops byte-order marks before matching.
            String line = raw.replace("\uFEFF", "").trim();
            Matcher matcher = LRC_TIME.matcher(line);
            List<Long> stamps = new ArrayList<>();
            int textStart = 0;
            // Collects stamps only while they follow one another from the start of the line, so
            // [00:01.00][00:05.00]Hi gives Hi two stamps and a stamp later in the text stays text.
            while (matcher.find() && matcher.start() == textStart) {
                stamps.add(millis(matcher));
                textStart = matcher.end();
            }
            if (stamps.isEmpty()) {
                // Lines without a leading stamp are skipped, except a [length:...] tag, whose
                // value is reparsed with the stamp pattern: [length: 03:25] gives 205000, and an
                // invalid value keeps the earlier length.
                if (line.regionMatches(true, 0, "[length:", 0, 8)) {
                    Matcher length = LRC_TIME.matcher("[" + line.substring(8).replace("]", "").trim() + "]");
                    lengthMs = length.matches() ? millis(length) : lengthMs;
                }
                continue;
            }
            String text = line.substring(textStart).trim();
            // Every stamp of a line gets the same text; a second line at the same time becomes the
            // translation, and any further ones are ignored.
            stamps.forEach(stamp -> byTime.computeIfAbsent(stamp, key -> new ArrayList<>()).add(text));
        }
        List<Cue> cues = new ArrayList<>();
        // TreeMap gives the cues in ascending time, which the forward search in
        // currentSubtitleLine needs.
        for (Map.Entry<Long, List<String>> entry : byTime.entrySet()) {
            List<String> texts = entry.getValue();
            cues.add(new Cue(entry.getKey(), texts.get(0), texts.size() > 1 ? texts.get(1) : ""));
        }
        return new Lyrics(List.copyOf(cues), lengthMs);
    }

    private static long millis(Matcher matcher) {
        // The fraction is padded and cut to three digits, so .5 is 500 ms, .05 is 50 and .123 is
        // 123; [01:02.5] gives 62500.
        String fraction = matcher.group(3) == null ? "0" : matcher.group(3);
        return Long.parseLong(matcher.group(1)) * 60_000L + Long.parseLong(matcher.group(2)) * 1000L
                + Long.parseLong((fraction + "00").substring(0, 3));
    }

    private record Cue(long atMs, String original, String translation) {
        private String text(InnerVoiceClientConfig.SubtitleLanguage language) {
            boolean translated = !translation.isBlank();
            // AUTO acts as TRANSLATION. BOTH joins the two texts with the separator only when both
            // have text; otherwise it shows whichever one has text.
            return switch (language) {
                case ORIGINAL -> original;
                case AUTO, TRANSLATION -> translated ? translation : original;
                case BOTH -> translated && !original.isBlank() ? original + BOTH_SEPARATOR + translation : translated ? translation : original;
            };
        }
    }

    private record Lyrics(List<Cue> cues, long lengthMs) {
        private static final Lyrics NONE = new Lyrics(List.of(), -1L);

        private boolean hasText() {
            // Text in either language counts; cues whose texts are all blank don't.
            return cues.stream().anyMatch(cue -> !cue.original().isBlank() || !cue.translation().isBlank());
        }
    }

    private record Fade(InnerVoiceMusicPlayer player, float gainPerMs) {
        /** Lowers the gain; true once the player is stopped. */
        private boolean tick(Minecraft minecraft, long elapsedMs) {
            // Stops when the gain would reach zero or the file has ended; otherwise it applies the
            // lower gain and keeps the player ticking.
            float gain = player.gain() - gainPerMs * elapsedMs;
            if (gain <= 0.0F || player.isFinished()) {
                player.stop();
                return true;
            }
            player.setGain(gain);
            player.tick(minecraft);
            return false;
        }
    }

    /** The playing target: its playlist position, player and the cues of the file that plays. */
    private static final class Track {
        /**
         * Not final: a looping track takes on the newest settings of a target with the same key
         * each tick.
         */
        private MusicTarget target;
        /**
         * True for advancement tracks, which play their files once and are not replaced by the
         * tick's choice.
         */
        private final boolean once;
        private InnerVoiceMusicPlayer player;
        private Lyrics lyrics = Lyrics.NONE;
        private long revision;
        private int index;
        /**
         * Files in a row that ended without playing, compared with the playlist size.
         */
        private int failures;
        private boolean played;

        private Track(MusicTarget target, boolean once) {
            this.target = target;
            this.once = once;
        }

        /**
         * Loads the new file's cues and bumps the shared revision before starting it; played is
         * reset so this file's success is judged on its own.
         */
        private void play(Minecraft minecraft, int index, float gain) {
            Path file = VoiceProfileManager.resolveMusicFile(minecraft, target.music().get(index));
            this.index = index;
            lyrics = loadLyrics(file);
            revision = ++playbackRevision;
            played = false;
            player = InnerVoiceMusicPlayer.start(minecraft, file, gain, target.musicPolicy().targetLufs());
        }
    }
}
