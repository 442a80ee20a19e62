/*
 * Draws floating inner-voice text in the 3D world once per frame, after particles are rendered.
 * Each frame drops finished lines, then picks one source in priority order: an advancement
 * subtitle track, then an entity target that has text or a matching subtitle, then an ambient
 * target. It spawns that source's lines into the shared LINES list and draws them facing the
 * camera with the depth test off. LINES, currentKey, nextLineAt and SUBTITLE_TRACKER are shared
 * across frames. When the key changes, lines and tracker are cleared. Subtitle cues fade earlier
 * lines out, while random lines wait for their timer and for no solid line to remain.
 */
package com.mivinor.inner_voice.client;

import com.mivinor.inner_voice.InnerVoiceLog;
import com.mivinor.inner_voice.api.TextCueTimeline;
import com.mivinor.inner_voice.api.VoiceTheme;
import com.mivinor.inner_voice.config.InnerVoiceClientConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "inner_voice", value = Dist.CLIENT)
public final class BossInnerVoiceWorldRenderer {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * One unseeded generator serves text picks, positions, drift, scales, delays and per-line
	 * seeds, so layouts differ between runs.
	 */
	private static final Random RANDOM = new Random();
	/**
	 * Live lines in spawn order, changed only from methods reached through renderWorldText.
	 */
	private static final List<WorldLine> LINES = new ArrayList<>();
	/**
	 * Key of the target whose lines are shown. Any change clears LINES and the subtitle tracker.
	 */
	private static String currentKey = "";
	/**
	 * Effect-clock time before which no random line may spawn. A key change sets it 260 ms ahead
	 * for entities and 420 ms ahead for ambient targets.
	 */
	private static long nextLineAt;
	private static final SubtitleCueTracker SUBTITLE_TRACKER = new SubtitleCueTracker();

	private BossInnerVoiceWorldRenderer() {
	}

	@SubscribeEvent
	public static void renderWorldText(RenderLevelStageEvent event) {
		// The event fires for several stages, and drawing at more than one would duplicate the
		// text.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			return;
		}
		// Turning world text off also clears state, so old lines do not reappear when it is turned
		// back on.
		if (!InnerVoiceClientConfig.useWorld()) {
			reset();
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		// Every age and timing below is measured on this effect clock, not wall time.
		long now = BossMusicManager.effectTimeMillis();
		// Pruning before the update lets hasSolidLine and the fades see only live lines.
		LINES.removeIf(line -> line.isFinished(now));
		if (BossMusicManager.hasAdvancementSubtitleTrack()) {
			updateAdvancementWorldLines(minecraft, now);
		} else {
			// Ambient biome lines are lower priority than dynamic entity voice cues,
			// so only fall back to biome text when no combat target is present.
			VoiceProfileManager.findCurrentTarget(minecraft)
					.filter(BossInnerVoiceWorldRenderer::hasEntityRenderableContent)
					.ifPresentOrElse(
							target -> updateWorldLines(target, event.getPartialTick(), event.getCamera(), now),
							() -> findAmbientDisplayTarget(minecraft)
									.ifPresentOrElse(
											target -> updateAmbientWorldLines(target, now),
											BossInnerVoiceWorldRenderer::forgetTarget
									)
					);
		}
		renderLines(event.getPoseStack(), event.getCamera(), minecraft, now);
		// Catches any line the update step added that is already past its end at this same time.
		LINES.removeIf(line -> line.isFinished(now));
	}

	/**
	 * An entity target counts only if its phase has text lines or a subtitle track matches it.
	 * Otherwise the frame falls through to ambient text.
	 */
	private static boolean hasEntityRenderableContent(VoiceProfileManager.ProfileTarget target) {
		return target.phase().hasTextLines() || BossMusicManager.hasSubtitleTrackForEntityTarget(target);
	}

	/**
	 * With no ambient subtitle playing, the current ambient target is used as is. Otherwise it is
	 * kept only if it has a matching subtitle track or text lines of its own. Failing that, the
	 * target is looked up by the playing music key, with the current target as the last fallback.
	 */
	private static Optional<VoiceProfileManager.AmbientTextTarget> findAmbientDisplayTarget(Minecraft minecraft) {
		Optional<VoiceProfileManager.AmbientTextTarget> current = VoiceProfileManager.findCurrentAmbientTextTarget(minecraft);
		Optional<String> playingSubtitleKey = BossMusicManager.currentAmbientSubtitleKey();
		if (playingSubtitleKey.isEmpty()) {
			return current;
		}

		if (current.isPresent()) {
			VoiceProfileManager.AmbientTextTarget target = current.get();
			if (BossMusicManager.hasSubtitleTrackForAmbientTarget(target) || !target.phase().textLines().isEmpty()) {
				return current;
			}
		}

		return VoiceProfileManager.ambientTextTargetForMusicKey(minecraft, playingSubtitleKey.get())
				.or(() -> current);
	}

	/**
	 * Clears the target and every line. Used when world text is disabled.
	 */
	private static void reset() {
		forgetTarget();
		LINES.clear();
	}

	/**
	 * Keeps existing lines, so they finish their own fade, but makes the next target count as new.
	 */
	private static void forgetTarget() {
		currentKey = "";
		SUBTITLE_TRACKER.reset();
	}

	/**
	 * In subtitle mode, each cue the tracker reports as new fades all existing lines over 720 ms
	 * and spawns one line for it. The early return keeps random lines from mixing with a subtitle
	 * track.
	 */
	private static void updateWorldLines(VoiceProfileManager.ProfileTarget target, float partialTick, Camera camera, long now) {
		if (!target.key().equals(currentKey)) {
			currentKey = target.key();
			SUBTITLE_TRACKER.reset();
			nextLineAt = now + 260L;
			LINES.clear();
		}

		if (BossMusicManager.hasSubtitleTrackForEntityTarget(target)) {
			BossMusicManager.currentSubtitleLine().ifPresentOrElse(subtitle -> {
				if (SUBTITLE_TRACKER.shouldPresent(subtitle)) {
					fadeExistingLines(now, 720);
					spawnSubtitleLine(target, partialTick, camera, subtitle, now);
				}
			}, SUBTITLE_TRACKER::noActiveCue);
			return;
		}
		// Resetting here lets a subtitle track that starts later present its first cue again.
		SUBTITLE_TRACKER.reset();

		// A random line needs the timer to have passed, no line still typing or holding, and phase
		// text to choose from. The next slot then comes from delayFor.
		if (now >= nextLineAt && !hasSolidLine(now) && target.phase().hasTextLines()) {
			spawnAmbientLine(target, partialTick, camera, now);
			nextLineAt = now + delayFor(target);
		}
	}

	/**
	 * Advancement cues have no entity, so text is placed around the local player. Without a player
	 * nothing can be placed, and the target is dropped.
	 */
	private static void updateAdvancementWorldLines(Minecraft minecraft, long now) {
		if (minecraft.f_91074_ == null) {
			forgetTarget();
			return;
		}

		String key = BossMusicManager.currentAdvancementSubtitleKey().orElse("");
		if (!key.equals(currentKey)) {
			currentKey = key;
			SUBTITLE_TRACKER.reset();
			LINES.clear();
		}

		BossMusicManager.currentSubtitleLine().ifPresentOrElse(subtitle -> {
			if (!SUBTITLE_TRACKER.shouldPresent(subtitle)) {
				return;
			}
			fadeExistingLines(now, 720);

			String text = subtitle.text();
			// Asks for 32 blocks, which chooseAmbientPosition clamps to the configured distance
			// range.
			Vec3 pos = chooseAmbientPosition(minecraft.f_91074_, 32.0D);
			Vec3 drift = new Vec3(
					randomBetween(-0.12F, 0.12F),
					randomBetween(0.08F, 0.20F),
					randomBetween(-0.12F, 0.12F)
			);
			float scale = 0.095F * randomBetween(0.92F, 1.22F);
			TextCueTimeline.Timing timing = subtitleTiming(subtitle, 36);
			long createdAt = TextCueTimeline.createdAt(now, subtitle.elapsedMs(), subtitle.startMs());
			LINES.add(new WorldLine(
					text,
					pos,
					drift,
					scale,
					VoiceTheme.DEFAULT.textRgb(),
					VoiceTheme.DEFAULT.backgroundTextRgb(),
					VoiceTheme.DEFAULT.shadowRgb(),
					createdAt,
					timing.typeMs(),
					timing.holdMs(),
					timing.fadeMs(),
					true,
					false,
					0.0F,
					1.0F,
					RANDOM.nextLong(),
					12.0F
			));
		}, SUBTITLE_TRACKER::noActiveCue);
	}

	/**
	 * Works like updateWorldLines but for ambient targets. Random lines come every 2600 to 4799 ms
	 * (2600 plus 0 to 2199).
	 */
	private static void updateAmbientWorldLines(VoiceProfileManager.AmbientTextTarget target, long now) {
		if (!target.key().equals(currentKey)) {
			currentKey = target.key();
			SUBTITLE_TRACKER.reset();
			nextLineAt = now + 420L;
			LINES.clear();
		}

		if (BossMusicManager.hasSubtitleTrackForAmbientTarget(target)) {
			BossMusicManager.currentSubtitleLine().ifPresentOrElse(subtitle -> {
				if (SUBTITLE_TRACKER.shouldPresent(subtitle)) {
					fadeExistingLines(now, 720);
					spawnAmbientSubtitleLine(target, subtitle, now);
				}
			}, SUBTITLE_TRACKER::noActiveCue);
			return;
		}
		SUBTITLE_TRACKER.reset();

		if (now >= nextLineAt && !hasSolidLine(now) && !target.phase().textLines().isEmpty()) {
			spawnAmbientBiomeLine(target, now);
			nextLineAt = now + 2600L + RANDOM.nextInt(2200);
		}
	}

	/**
	 * beginFade ignores lines already force-fading, so a second cue does not restart or lengthen a
	 * fade that is running.
	 */
	private static void fadeExistingLines(long now, int fadeMs) {
		for (WorldLine line : LINES) {
			line.beginFade(now, fadeMs);
		}
	}

	/**
	 * True while any line is still typing or holding. Random spawns wait on this, so they never
	 * overlap another line's solid phase.
	 */
	private static boolean hasSolidLine(long now) {
		for (WorldLine line : LINES) {
			if (!line.isFinished(now) && !line.isFading(now)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Health of 40% or less makes lines faster, shorter-lived, larger and more tilted. At 55%
	 * health, for example, the type base is 50 ms per character, the hold is 1900 ms, scale is the
	 * body scale times 0.96 to 1.18, and roll is up to 16 degrees.
	 */
	private static void spawnAmbientLine(VoiceProfileManager.ProfileTarget target, float partialTick, Camera camera, long now) {
		String text = pick(target.phase().textLines());
		float bodyScale = bodyTextScale(target.entity());
		Vec3 center = bossCenter(target.entity(), partialTick);
		Vec3 pos = chooseTextPosition(center, target.entity(), target.player(), target.profile());
		// Drift is scaled by the profile's parallax strength, so a strength of zero holds the line
		// still except for its bob.
		Vec3 drift = randomDrift(target.entity(), target.healthPercent())
				.m_82490_(target.profile().presentationPolicy().parallaxStrength());
		float scale = bodyScale * randomBetween(0.96F, target.healthPercent() <= 40.0F ? 1.36F : 1.18F);
		int typeMs = InnerVoiceClientConfig.voiceTextTypeMs(target.healthPercent() <= 40.0F ? 34 : (target.healthPercent() <= 70.0F ? 50 : 68));
		int holdMs = target.healthPercent() <= 40.0F ? 1450 : (target.healthPercent() <= 70.0F ? 1900 : 2700);
		// Large scenes fade over 3200 ms instead of 2200 ms, as the text sits farther away.
		int fadeMs = isLargeScene(target.profile()) ? 3200 : 2200;

		LINES.add(new WorldLine(
				text,
				pos,
				drift,
				scale,
				target.theme().textRgb(),
				target.theme().backgroundTextRgb(),
				target.theme().shadowRgb(),
				now,
				typeMs,
				holdMs,
				fadeMs,
				target.profile().presentationPolicy().typewriter(),
				target.profile().presentationPolicy().perGlyphMotion(),
				target.profile().presentationPolicy().motionStrength(),
				target.profile().presentationPolicy().motionSpeed(),
				RANDOM.nextLong(),
				target.healthPercent() <= 40.0F ? 28.0F : 16.0F
		));
		logSpawn("text", target, pos, camera);
	}

	/**
	 * Placed like spawnSubtitleLine's random counterpart, but its typing, hold and fade come from
	 * the cue's start and end times. Per-character typing is capped at 28 ms at low health and 36
	 * ms otherwise.
	 */
	private static void spawnSubtitleLine(VoiceProfileManager.ProfileTarget target, float partialTick, Camera camera, BossMusicManager.SubtitleLine subtitle, long now) {
		String text = subtitle.text();
		float bodyScale = bodyTextScale(target.entity());
		Vec3 center = bossCenter(target.entity(), partialTick);
		Vec3 pos = chooseTextPosition(center, target.entity(), target.player(), target.profile());
		Vec3 drift = randomDrift(target.entity(), target.healthPercent())
				.m_82490_(target.profile().presentationPolicy().parallaxStrength());
		float scale = bodyScale * randomBetween(1.08F, target.healthPercent() <= 40.0F ? 1.34F : 1.22F);

		TextCueTimeline.Timing timing = subtitleTiming(subtitle, target.healthPercent() <= 40.0F ? 28 : 36);
		// Line age is counted from the cue's own timing rather than from now, so a cue shown late
		// still lines up with the audio.
		long createdAt = TextCueTimeline.createdAt(now, subtitle.elapsedMs(), subtitle.startMs());
		LINES.add(new WorldLine(
				text,
				pos,
				drift,
				scale,
				target.theme().textRgb(),
				target.theme().backgroundTextRgb(),
				target.theme().shadowRgb(),
				createdAt,
				timing.typeMs(),
				timing.holdMs(),
				timing.fadeMs(),
				target.profile().presentationPolicy().typewriter(),
				target.profile().presentationPolicy().perGlyphMotion(),
				target.profile().presentationPolicy().motionStrength(),
				target.profile().presentationPolicy().motionSpeed(),
				RANDOM.nextLong(),
				10.0F
		));
		logSpawn("subtitle", target, pos, camera);
	}

	/**
	 * Ambient random text uses a fixed 2500 ms hold and 2200 ms fade. The type base of 58 ms
	 * passes through the config.
	 */
	private static void spawnAmbientBiomeLine(VoiceProfileManager.AmbientTextTarget target, long now) {
		String text = pick(target.phase().textLines());
		Vec3 pos = chooseAmbientPosition(target.player(), target.profile().textDistance());
		Vec3 drift = new Vec3(randomBetween(-0.18F, 0.18F), randomBetween(0.10F, 0.28F), randomBetween(-0.18F, 0.18F))
				.m_82490_(target.profile().presentationPolicy().parallaxStrength());
		LINES.add(new WorldLine(
				text,
				pos,
				drift,
				ambientTextScale(target, 0.86F, 1.16F),
				target.theme().textRgb(),
				target.theme().backgroundTextRgb(),
				target.theme().shadowRgb(),
				now,
				InnerVoiceClientConfig.voiceTextTypeMs(58),
				2500,
				2200,
				target.profile().presentationPolicy().typewriter(),
				target.profile().presentationPolicy().perGlyphMotion(),
				target.profile().presentationPolicy().motionStrength(),
				target.profile().presentationPolicy().motionSpeed(),
				RANDOM.nextLong(),
				14.0F
		));
	}

	/**
	 * Subtitle cue for an ambient target, capped at 34 ms per typed character, with slightly
	 * smaller drift than random ambient lines.
	 */
	private static void spawnAmbientSubtitleLine(VoiceProfileManager.AmbientTextTarget target, BossMusicManager.SubtitleLine subtitle, long now) {
		String text = subtitle.text();
		Vec3 pos = chooseAmbientPosition(target.player(), target.profile().textDistance());
		Vec3 drift = new Vec3(randomBetween(-0.12F, 0.12F), randomBetween(0.08F, 0.20F), randomBetween(-0.12F, 0.12F))
				.m_82490_(target.profile().presentationPolicy().parallaxStrength());
		TextCueTimeline.Timing timing = subtitleTiming(subtitle, 34);
		long createdAt = TextCueTimeline.createdAt(now, subtitle.elapsedMs(), subtitle.startMs());
		LINES.add(new WorldLine(
				text,
				pos,
				drift,
				ambientTextScale(target, 0.92F, 1.22F),
				target.theme().textRgb(),
				target.theme().backgroundTextRgb(),
				target.theme().shadowRgb(),
				createdAt,
				timing.typeMs(),
				timing.holdMs(),
				timing.fadeMs(),
				target.profile().presentationPolicy().typewriter(),
				target.profile().presentationPolicy().perGlyphMotion(),
				target.profile().presentationPolicy().motionStrength(),
				target.profile().presentationPolicy().motionSpeed(),
				RANDOM.nextLong(),
				10.0F
		));
	}

	/**
	 * Delegates to TextCueTimeline, which receives the cue text, its start and end, the
	 * per-character cap, and the configured lyrics typing speed as a function.
	 */
	private static TextCueTimeline.Timing subtitleTiming(BossMusicManager.SubtitleLine subtitle, int maximumTypeMs) {
		return TextCueTimeline.subtitle(
				subtitle.text(),
				subtitle.startMs(),
				subtitle.endMs(),
				maximumTypeMs,
				InnerVoiceClientConfig::lyricsTextTypeMs
		);
	}

	/**
	 * Profile scale is clamped to 0.45 to 2.5 before the base factor. A textScale of 3, for
	 * example, gives 2.5 × 0.095 = 0.2375, times the random factor.
	 */
	private static float ambientTextScale(VoiceProfileManager.AmbientTextTarget target, float minRandom, float maxRandom) {
		return (float) Mth.m_14008_(target.profile().textScale(), 0.45D, 2.5D)
				* 0.095F
				* randomBetween(minRandom, maxRandom);
	}

	/**
	 * Places text at the clamped depth ahead of the player's eyes, offset within a box that grows
	 * with depth. At depth 20, x falls in ±7.2 and y in −1.98 to 4.4.
	 */
	private static Vec3 chooseAmbientPosition(LocalPlayer player, double distance) {
		CameraView view = playerView(player);
		double depth = Mth.m_14008_(distance, InnerVoiceClientConfig.worldMinTextDistance(), InnerVoiceClientConfig.worldMaxTextDistance());
		double horizontalLimit = depth * 0.36D;
		double verticalLimit = depth * 0.22D;
		double x = randomBetween((float) -horizontalLimit, (float) horizontalLimit);
		double y = randomBetween((float) (-verticalLimit * 0.45D), (float) verticalLimit);
		// Pushes text at least 2.2 blocks sideways off the view center, picking a random side when
		// x is exactly zero. At depths under about 6.1 blocks this push can exceed the horizontal
		// limit.
		if (Math.abs(x) < 2.2D) {
			x = Math.copySign(2.2D, x == 0.0D ? (RANDOM.nextBoolean() ? 1.0D : -1.0D) : x);
		}
		return view.position
				.m_82549_(view.look.m_82490_(depth))
				.m_82549_(view.right.m_82490_(x))
				.m_82549_(view.up.m_82490_(y));
	}

	/**
	 * Blends previous-tick and current coordinates by partialTick so the anchor moves smoothly
	 * between ticks, then raises y by 56% of the entity's height.
	 */
	private static Vec3 bossCenter(LivingEntity entity, float partialTick) {
		double x = Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_());
		double y = Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()) + entity.m_20206_() * 0.56D;
		double z = Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_());
		return new Vec3(x, y, z);
	}

	/**
	 * Scale grows with entity size but is clamped to 0.060 to 0.145. A 1 by 2 entity gives 0.037,
	 * raised to 0.060. A 16 by 8 entity gives 0.28, lowered to 0.145.
	 */
	private static float bodyTextScale(LivingEntity entity) {
		float width = entity.m_20205_();
		float height = entity.m_20206_();
		float largest = Math.max(width, height);
		return Mth.m_14036_(largest * 0.012F + height * 0.005F + width * 0.003F, 0.060F, 0.145F);
	}

	/**
	 * Scores a zero-bias candidate, then 18 random ones, and keeps the first with the highest
	 * score.
	 */
	private static Vec3 chooseTextPosition(Vec3 center, LivingEntity entity, LocalPlayer player, VoiceProfileManager.VoiceProfile profile) {
		CameraView view = playerView(player);
		Vec3 best = viewPlanePosition(center, entity, view, profile, 0.0D, 0.0D);
		double bestScore = scoreCandidate(best, center, view, profile);

		for (int i = 0; i < 18; i++) {
			Vec3 candidate = viewPlanePosition(center, entity, view,
					profile,
					randomBetween(-1.0F, 1.0F),
					randomBetween(-0.85F, 0.85F));
			double score = scoreCandidate(candidate, center, view, profile);
			if (score > bestScore) {
				best = candidate;
				bestScore = score;
			}
		}

		return best;
	}

	/**
	 * Projects the boss onto a plane at the chosen depth in front of the player, then offsets by
	 * bias times a size-based spread. If the boss is behind the player or less than one block
	 * forward, the anchor falls back to the view center.
	 */
	private static Vec3 viewPlanePosition(Vec3 center, LivingEntity entity, CameraView view,
			VoiceProfileManager.VoiceProfile profile,
			double sideBias, double verticalBias) {
		Vec3 toBoss = center.m_82546_(view.position);
		double bossDistance = Math.max(1.0D, toBoss.m_82553_());
		double forwardDistance = toBoss.m_82526_(view.look);
		double depth = desiredTextDepth(bossDistance, forwardDistance, profile);
		double perspective = forwardDistance > 1.0D ? depth / forwardDistance : 0.0D;
		double bossScreenX = forwardDistance > 1.0D ? toBoss.m_82526_(view.right) * perspective : 0.0D;
		double bossScreenY = forwardDistance > 1.0D ? toBoss.m_82526_(view.up) * perspective : 0.0D;

		double largest = Math.max(entity.m_20205_(), entity.m_20206_());
		// At depth 20 in a normal scene, the limits are ±8.4 across and −3.64 to 5.2 vertically,
		// and centerAvoid is 2.856.
		double horizontalLimit = depth * (isLargeScene(profile) ? 0.48D : 0.42D);
		double verticalLimit = depth * (isLargeScene(profile) ? 0.30D : 0.26D);
		double horizontalSpread = Mth.m_14008_(depth * 0.12D + largest * 0.16D, 1.6D, isLargeScene(profile) ? 9.0D : 4.8D);
		double verticalSpread = Mth.m_14008_(depth * 0.075D + entity.m_20206_() * 0.10D, 0.9D, isLargeScene(profile) ? 5.2D : 3.2D);
		double x = Mth.m_14008_(bossScreenX + sideBias * horizontalSpread, -horizontalLimit, horizontalLimit);
		double y = Mth.m_14008_(bossScreenY + verticalBias * verticalSpread, -verticalLimit * 0.7D, verticalLimit);
		double centerAvoid = Math.min(horizontalLimit * 0.34D, 5.5D);
		// Keeps text off the crosshair column, pushing toward the bias side so random candidates
		// stay on their chosen side.
		if (Math.abs(x) < centerAvoid) {
			x += Math.copySign(centerAvoid, sideBias == 0.0D ? (RANDOM.nextBoolean() ? 1.0D : -1.0D) : sideBias);
			x = Mth.m_14008_(x, -horizontalLimit, horizontalLimit);
		}

		Vec3 pos = view.position
				.m_82549_(view.look.m_82490_(depth))
				.m_82549_(view.right.m_82490_(x))
				.m_82549_(view.up.m_82490_(y));
		// Final floor above the entity's base: 22% of its height, clamped to 0.65 to 1.25 blocks,
		// so text never sinks below the body.
		double minY = entity.m_20186_() + Math.min(1.25D, Math.max(0.65D, entity.m_20206_() * 0.22D));
		if (pos.f_82480_ < minY) {
			pos = new Vec3(pos.f_82479_, minY, pos.f_82481_);
		}
		return pos;
	}

	/**
	 * When the boss is ahead, depth is 82% of the forward distance plus 10% of the straight
	 * distance. Forward 30 and distance 32 give 24.6 + 3.2 = 27.8. Otherwise depth is 68% of the
	 * distance. Normal scenes cap depth at 48 blocks.
	 */
	private static double desiredTextDepth(double bossDistance, double forwardDistance, VoiceProfileManager.VoiceProfile profile) {
		double min = minPlayerDistance(profile);
		double max = isLargeScene(profile)
				? InnerVoiceClientConfig.worldMaxTextDistance()
				: Math.min(InnerVoiceClientConfig.worldMaxTextDistance(), 48.0D);
		double depth = bossDistance * 0.68D;
		if (forwardDistance > 1.0D) {
			depth = forwardDistance * 0.82D + bossDistance * 0.10D;
		}
		return Mth.m_14008_(depth, min, max);
	}

	/**
	 * Higher is better. Points in view direction are rewarded: a dot of 0.8 gives 144 + 95. Points
	 * off to the side or behind lose 420. Penalties apply for being too close, for missing the
	 * desired depth (4.5 per block) and for being over 8 blocks above or below eye level (18 per
	 * block).
	 */
	private static double scoreCandidate(Vec3 candidate, Vec3 center, CameraView view,
			VoiceProfileManager.VoiceProfile profile) {
		Vec3 toCandidate = candidate.m_82546_(view.position);
		double distanceToPlayer = toCandidate.m_82553_();
		// A candidate at the eye position has no direction, so it is ranked below every other.
		if (distanceToPlayer < 0.001D) {
			return -10000.0D;
		}
		Vec3 direction = toCandidate.m_82490_(1.0D / distanceToPlayer);
		double viewDot = direction.m_82526_(view.look);
		double score = viewDot * 180.0D;
		if (viewDot < 0.30D) {
			score -= 420.0D;
		} else if (viewDot > 0.72D) {
			score += 95.0D;
		}

		double minDistance = minPlayerDistance(profile);
		if (distanceToPlayer < minDistance) {
			score -= (minDistance - distanceToPlayer) * 100.0D;
		}

		Vec3 toBoss = center.m_82546_(view.position);
		double desiredDepth = desiredTextDepth(toBoss.m_82553_(), toBoss.m_82526_(view.look), profile);
		score -= Math.abs(distanceToPlayer - desiredDepth) * 4.5D;
		score -= Math.max(0.0D, Math.abs(candidate.f_82480_ - view.position.f_82480_) - 8.0D) * 18.0D;
		return score;
	}

	/**
	 * Normal scenes use 72% of the configured minimum, never under 8. A setting of 16, for
	 * example, gives 11.52.
	 */
	private static double minPlayerDistance(VoiceProfileManager.VoiceProfile profile) {
		double configured = InnerVoiceClientConfig.worldMinTextDistance();
		return isLargeScene(profile) ? configured : Math.max(8.0D, configured * 0.72D);
	}

	/**
	 * Large scenes cover long ranges or a dragon, and get wider limits, deeper text and longer
	 * fades.
	 */
	private static boolean isLargeScene(VoiceProfileManager.VoiceProfile profile) {
		return profile.range() >= 128.0D || profile.entityId().contains("dragon");
	}

	/**
	 * Builds an orthonormal basis from the look vector and world up. Looking straight up or down
	 * makes the cross product near zero, so right is rebuilt from yaw. Up is then recomputed from
	 * right and look so all three are perpendicular.
	 */
	private static CameraView playerView(LocalPlayer player) {
		Vec3 look = player.m_20154_().m_82541_();
		Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
		Vec3 right = look.m_82537_(up);
		if (right.m_82556_() < 0.001D) {
			float yaw = player.m_146908_() * ((float) Math.PI / 180.0F);
			right = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
		}
		right = right.m_82541_();
		up = right.m_82537_(look).m_82541_();
		return new CameraView(player.m_146892_(), look, right, up);
	}

	/**
	 * Size widens drift by 0.55 to 2.0 times. When the strength is below 0.18, randomBetween
	 * returns exactly 0.18 upward. For example, size 2 at high health gives 0.22 × 0.55 = 0.121.
	 */
	private static Vec3 randomDrift(LivingEntity entity, float healthPercent) {
		float largest = Math.max(entity.m_20205_(), entity.m_20206_());
		double strength = healthPercent <= 40.0F ? 0.42D : 0.22D;
		strength *= Mth.m_14008_(largest * 0.18D, 0.55D, 2.0D);
		return new Vec3(
				randomBetween((float) -strength, (float) strength),
				randomBetween(0.18F, (float) strength),
				randomBetween((float) -strength, (float) strength)
		);
	}

	/**
	 * The depth test stays off for the whole batch and is restored only after the buffer is
	 * flushed, so text draws through terrain.
	 */
	private static void renderLines(PoseStack poseStack, Camera camera, Minecraft minecraft, long now) {
		if (LINES.isEmpty()) {
			return;
		}

		Vec3 cameraPos = camera.m_90583_();
		Font font = minecraft.f_91062_;
		MultiBufferSource.BufferSource buffer = minecraft.m_91269_().m_110104_();
		RenderSystem.disableDepthTest();

		for (WorldLine line : LINES) {
			String visible = line.visibleText(now);
			int alpha = line.alpha(now);
			// Skips lines with nothing typed yet or alpha of 3 or less.
			if (visible.isEmpty() || alpha <= 3) {
				continue;
			}

			Vec3 pos = line.positionAt(now);
			// Far text is enlarged so it stays readable: distance / 18, clamped to 1 to 2.85. At
			// 36 blocks the boost is 2.0.
			float distanceBoost = Mth.m_14036_((float) Math.sqrt(pos.m_82557_(cameraPos)) / 18.0F, 1.0F, 2.85F);
			float finalScale = line.scale * distanceBoost;
			poseStack.m_85836_();
			poseStack.m_85837_(pos.f_82479_ - cameraPos.f_82479_, pos.f_82480_ - cameraPos.f_82480_, pos.f_82481_ - cameraPos.f_82481_);
			poseStack.m_252781_(camera.m_253121_());
			poseStack.m_252781_(Axis.f_252403_.m_252977_(line.rollDegrees()));
			// Negative x and y scale turns font coordinates, which run y-down, into upright world
			// text under the camera rotation.
			poseStack.m_85841_(-finalScale, -finalScale, finalScale);
			Matrix4f matrix = poseStack.m_85850_().m_252922_();
			float x = -font.m_92895_(visible) * 0.5F;
			drawElectricText(font, visible, x, 0.0F, alpha, line.rgb, line.glowRgb, line.shadowRgb, matrix, buffer,
					line.jitter, line.motionStrength, line.motionSpeed, line.seed, now);
			poseStack.m_85849_();
		}

		buffer.m_109911_();
		RenderSystem.enableDepthTest();
	}

	/**
	 * Draws three layers at full brightness: shadow offset down-right, glow offset up-right, then
	 * main text on top. With per-glyph motion, each code point is drawn separately at its own
	 * vertical offset, so surrogate pairs stay whole and each glyph's width advances the cursor.
	 */
	private static void drawElectricText(
			Font font,
			String text,
			float x,
			float y,
			int alpha,
			int rgb,
			int glowRgb,
			int shadowRgb,
			Matrix4f matrix,
			MultiBufferSource buffer,
			boolean perGlyphMotion,
			float motionStrength,
			float motionSpeed,
			long seed,
			long now
	) {
		InnerVoiceTextColors.Layers colors = InnerVoiceTextColors.layers(alpha, rgb, glowRgb, shadowRgb);

		if (!perGlyphMotion) {
			font.m_271703_(text, x + 0.7F, y + 0.7F, colors.shadow(), false, matrix, buffer, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
			font.m_271703_(text, x + 0.7F, y - 0.7F, colors.glow(), false, matrix, buffer, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
			font.m_271703_(text, x, y, colors.main(), false, matrix, buffer, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
			return;
		}

		float cursor = x;
		int glyphIndex = 0;
		for (int offset = 0; offset < text.length(); ) {
			int next = offset + Character.charCount(text.codePointAt(offset));
			String glyph = text.substring(offset, next);
			float glyphY = GlyphMotion.verticalOffset(seed, glyphIndex, now, motionStrength, motionSpeed);
			font.m_271703_(glyph, cursor + 0.7F, y + glyphY + 0.7F, colors.shadow(), false, matrix, buffer, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
			font.m_271703_(glyph, cursor + 0.7F, y + glyphY - 0.7F, colors.glow(), false, matrix, buffer, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
			font.m_271703_(glyph, cursor, y + glyphY, colors.main(), false, matrix, buffer, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
			cursor += font.m_92895_(glyph);
			offset = next;
			glyphIndex++;
		}
	}

	/**
	 * Gaps shrink as health drops: 720 to 1479 ms at 40% or less, 1120 to 2099 ms at 70% or less,
	 * otherwise 1850 to 3399 ms.
	 */
	private static long delayFor(VoiceProfileManager.ProfileTarget target) {
		if (target.healthPercent() <= 40.0F) {
			return 720L + RANDOM.nextInt(760);
		}
		if (target.healthPercent() <= 70.0F) {
			return 1120L + RANDOM.nextInt(980);
		}
		return 1850L + RANDOM.nextInt(1550);
	}

	/**
	 * An empty list would throw, so callers first check that the phase has text lines.
	 */
	private static String pick(List<String> lines) {
		return lines.get(RANDOM.nextInt(lines.size()));
	}

	/**
	 * An empty or inverted range returns min instead of failing.
	 */
	private static float randomBetween(float min, float max) {
		if (max <= min) {
			return min;
		}
		return min + RANDOM.nextFloat() * (max - min);
	}

	/**
	 * Returns early when debug is off, so the camera vectors and distances are not computed.
	 */
	private static void logSpawn(String kind, VoiceProfileManager.ProfileTarget target, Vec3 pos, Camera camera) {
		if (!LOGGER.isDebugEnabled()) {
			return;
		}

		Vec3 cameraPos = camera.m_90583_();
		Vector3f look = camera.m_253058_();
		Vec3 view = new Vec3(look.x(), look.y(), look.z()).m_82541_();
		InnerVoiceLog.debug(
				LOGGER,
				"Inner Voice world {} spawn entity={} distance={} viewDot={}",
				kind,
				target.profile().entityId(),
				round(Math.sqrt(pos.m_82557_(cameraPos))),
				round(pos.m_82546_(cameraPos).m_82541_().m_82526_(view))
		);
	}

	/**
	 * Rounds to two decimals for log output.
	 */
	private static double round(double value) {
		return Math.round(value * 100.0D) / 100.0D;
	}

	/**
	 * Eye position plus an orthonormal look, right and up basis, built by playerView.
	 */
	private record CameraView(Vec3 position, Vec3 look, Vec3 right, Vec3 up) {
	}

	/**
	 * One floating line. Its life runs through typing (length × typeMsPerChar when typewriter is
	 * on), hold, then fade. A forced fade replaces that schedule from the moment it begins.
	 */
	private static final class WorldLine {
		private final String text;
		private final Vec3 position;
		private final Vec3 drift;
		private final float scale;
		private final int rgb;
		private final int glowRgb;
		private final int shadowRgb;
		private final long createdAt;
		private final int typeMsPerChar;
		private final int holdMs;
		private final int fadeMs;
		private final boolean typewriter;
		private final boolean jitter;
		private final float motionStrength;
		private final float motionSpeed;
		private final long seed;
		private final float maxRoll;
		/**
		 * A negative value means no forced fade has begun.
		 */
		private long forcedFadeAt = -1L;
		private int forcedFadeMs = 700;

		private WorldLine(
				String text,
				Vec3 position,
				Vec3 drift,
				float scale,
				int rgb,
				int glowRgb,
				int shadowRgb,
				long createdAt,
				int typeMsPerChar,
				int holdMs,
				int fadeMs,
				boolean typewriter,
				boolean jitter,
				float motionStrength,
				float motionSpeed,
				long seed,
				float maxRoll
		) {
			this.text = text;
			this.position = position;
			this.drift = drift;
			this.scale = scale;
			// Colors keep only their RGB bits, since alpha is applied per frame.
			this.rgb = rgb & 0x00FFFFFF;
			this.glowRgb = glowRgb & 0x00FFFFFF;
			this.shadowRgb = shadowRgb & 0x00FFFFFF;
			this.createdAt = createdAt;
			this.typeMsPerChar = typeMsPerChar;
			this.holdMs = holdMs;
			this.fadeMs = fadeMs;
			this.typewriter = typewriter;
			this.jitter = jitter;
			this.motionStrength = motionStrength;
			this.motionSpeed = motionSpeed;
			this.seed = seed;
			this.maxRoll = maxRoll;
		}

		private void beginFade(long now, int fadeMs) {
			if (forcedFadeAt < 0L) {
				forcedFadeAt = now;
				forcedFadeMs = fadeMs;
			}
		}

		/**
		 * Reveals one character per typeMsPerChar. At 50 ms and an age of 275 ms, 5 characters
		 * show, followed by a bar that blinks every 210 ms while typing lasts.
		 */
		private String visibleText(long now) {
			if (!typewriter) {
				return text;
			}

			long age = Math.max(0L, now - createdAt);
			int visibleChars = Mth.m_14045_((int) (age / typeMsPerChar), 0, text.length());
			String visible = text.substring(0, visibleChars);
			if (visibleChars < text.length() && (now / 210L) % 2L == 0L) {
				visible += "|";
			}
			return visible;
		}

		/**
		 * Moves along drift in proportion to the line's whole lifetime and adds a seed-dependent
		 * vertical bob.
		 */
		private Vec3 positionAt(long now) {
			float progress = motionProgress(now);
			double bob = Math.sin((now + seed) * floatSpeed()) * floatAmplitude();
			return position.m_82549_(drift.m_82490_(progress)).m_82520_(0.0D, bob, 0.0D);
		}

		private double floatAmplitude() {
			// Bits 10 to 19 of the seed give a bob height from 0.08 to 0.30 blocks.
			return 0.08D + ((seed >>> 10) & 0x3FFL) / 1023.0D * 0.22D;
		}

		private double floatSpeed() {
			// Bits 0 to 9 of the seed give a bob rate from 0.0011 to 0.0023 radians per
			// millisecond.
			return 0.0011D + (seed & 0x3FFL) / 1023.0D * 0.0012D;
		}

		private float rollDegrees() {
			// Bits 20 to 30 of the seed give a fixed tilt from −maxRoll to +maxRoll degrees.
			float normalized = ((seed >>> 20) & 0x7FFL) / 2047.0F * 2.0F - 1.0F;
			return normalized * maxRoll;
		}

		/**
		 * A forced fade runs linearly to 0 over its own duration. Otherwise alpha ramps up over
		 * 240 ms, breathes at 80 to 100% while solid, then fades. For 10 characters at 50 ms with
		 * a 1900 ms hold, fading starts at 2400 ms.
		 */
		private int alpha(long now) {
			if (forcedFadeAt >= 0L) {
				float fade = 1.0F - (float) (now - forcedFadeAt) / forcedFadeMs;
				return (int) Mth.m_14036_(fade * 255.0F, 0.0F, 255.0F);
			}

			long typeDuration = typewriter ? (long) text.length() * typeMsPerChar : 0L;
			long age = Math.max(0L, now - createdAt);
			long fadeStart = typeDuration + holdMs;
			// The fade-in is checked first, so even a very short line ramps up over its first 240
			// ms.
			if (age <= 240L) {
				return (int) Mth.m_14036_(age / 240.0F * 255.0F, 0.0F, 255.0F);
			}
			if (age <= fadeStart) {
				float breathe = 0.90F + (float) Math.sin((now + seed) * 0.005D) * 0.10F;
				return (int) Mth.m_14036_(255.0F * breathe, 190.0F, 255.0F);
			}

			float fade = 1.0F - (float) (age - fadeStart) / fadeMs;
			return (int) Mth.m_14036_(fade * 255.0F, 0.0F, 255.0F);
		}

		/**
		 * Lifetime fraction from 0 to 1. A backdated createdAt can start it above 0.
		 */
		private float motionProgress(long now) {
			long typeDuration = typewriter ? (long) text.length() * typeMsPerChar : 0L;
			long totalDuration = typeDuration + holdMs + fadeMs;
			return Mth.m_14036_((float) (now - createdAt) / totalDuration, 0.0F, 1.0F);
		}

		/**
		 * A forced fade ends the line once its forced duration has passed, whatever the normal
		 * schedule.
		 */
		private boolean isFinished(long now) {
			if (forcedFadeAt >= 0L) {
				return now - forcedFadeAt > forcedFadeMs;
			}

			long typeDuration = typewriter ? (long) text.length() * typeMsPerChar : 0L;
			return now - createdAt > typeDuration + holdMs + fadeMs;
		}

		/**
		 * Counts as fading once any forced fade begins, or once typing and hold are over.
		 */
		private boolean isFading(long now) {
			if (forcedFadeAt >= 0L) {
				return true;
			}

			long typeDuration = typewriter ? (long) text.length() * typeMsPerChar : 0L;
			return now - createdAt > typeDuration + holdMs;
		}
	}
}
