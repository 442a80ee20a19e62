/*
 * Draws floating "inner voice" text lines over the whole HUD, registered as an overlay on the
 * client mod bus. On each render call it picks one source: an advancement subtitle track if one is
 * playing, otherwise an entity target that has text or a subtitle track, otherwise an ambient text
 * target, and otherwise it drops the current target. The update methods share currentKey,
 * nextLineAt, SUBTITLE_TRACKER and ACTIVE_LINES, and a change of key resets them. Subtitle cues
 * are shown as the music reaches them, while plain text lines are picked at random on a timer,
 * only when no solid line is on screen. Spawned lines are then drawn and pruned in the same call.
 */
package com.mivinor.inner_voice.client;

import com.mivinor.inner_voice.api.TextCueTimeline;
import com.mivinor.inner_voice.api.VoiceTheme;
import com.mivinor.inner_voice.config.InnerVoiceClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "inner_voice", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BossInnerVoiceOverlay {
    /**
     * One generator serves line picking, placement, pacing delays and per-line motion seeds.
     */
    private static final Random RANDOM = new Random();
    /**
     * Lines currently on screen, in spawn order. Lines are added by spawnHudLine and drawn every
     * frame. Finished lines are removed after drawing, and the list is emptied on a target switch
     * or when the HUD is turned off.
     */
    private static final List<ActiveLine> ACTIVE_LINES = new ArrayList<>();

    /**
     * Key of the target whose lines are shown, or empty when there is none. Each update method
     * compares against it to notice a switch of source.
     */
    private static String currentKey = "";
    /**
     * Earliest effect-clock time at which the next random (non-subtitle) line may spawn.
     */
    private static long nextLineAt;
    /**
     * Decides whether a subtitle cue is new enough to be shown. It is reset whenever the source
     * changes, so a returning track shows its current cue again.
     */
    private static final SubtitleCueTracker SUBTITLE_TRACKER = new SubtitleCueTracker();

    private BossInnerVoiceOverlay() {
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("boss_inner_voice", BossInnerVoiceOverlay::render);
    }

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        // Turning the HUD off clears lines as well as the target, so re-enabling starts from an
        // empty screen.
        if (!InnerVoiceClientConfig.useHud()) {
            reset();
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // All line timestamps, ages and fades use this clock, so it must be the same one that is
        // passed to the ActiveLine methods.
        long now = BossMusicManager.effectTimeMillis();
        // An advancement subtitle track takes precedence over any entity or ambient target.
        if (BossMusicManager.hasAdvancementSubtitleTrack()) {
            updateAdvancementHud(minecraft.f_91062_, screenWidth, screenHeight, now);
        } else {
            // forgetTarget keeps ACTIVE_LINES, so the lines already on screen still finish their
            // fade after the target goes away.
            VoiceProfileManager.findCurrentTarget(minecraft)
                    .filter(BossInnerVoiceOverlay::hasEntityRenderableContent)
                    .ifPresentOrElse(
                            target -> updateHud(minecraft.f_91062_, screenWidth, screenHeight, target, now),
                            () -> findAmbientDisplayTarget(minecraft).ifPresentOrElse(
                                    target -> updateAmbientHud(minecraft.f_91062_, screenWidth, screenHeight, target, now),
                                    BossInnerVoiceOverlay::forgetTarget
                            )
                    );
        }
        // Drawing comes before pruning, so a line is drawn one last time in the frame where it
        // finishes.
        renderActiveLines(graphics, minecraft.f_91062_, now);
        ACTIVE_LINES.removeIf(line -> line.isFinished(now));
    }

    private static void reset() {
        forgetTarget();
        ACTIVE_LINES.clear();
    }

    private static void forgetTarget() {
        currentKey = "";
        SUBTITLE_TRACKER.reset();
    }

    private static boolean hasEntityRenderableContent(VoiceProfileManager.ProfileTarget target) {
        return target.phase().hasTextLines() || BossMusicManager.hasSubtitleTrackForEntityTarget(target);
    }

    /**
     * Normally returns the nearby ambient target. When an ambient subtitle is playing but that
     * target has neither a subtitle track nor text lines, the target tied to the playing music key
     * is used instead, falling back to the nearby one if no such target exists.
     */
    private static Optional<VoiceProfileManager.AmbientTextTarget> findAmbientDisplayTarget(Minecraft minecraft) {
        Optional<VoiceProfileManager.AmbientTextTarget> current =
                VoiceProfileManager.findCurrentAmbientTextTarget(minecraft);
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
        return VoiceProfileManager.ambientTextTargetForMusicKey(minecraft, playingSubtitleKey.get()).or(() -> current);
    }

    private static void updateHud(Font font, int screenWidth, int screenHeight, VoiceProfileManager.ProfileTarget target, long now) {
        // On a new entity target, old lines are cut at once, and the first random line waits 300
        // ms.
        if (!target.key().equals(currentKey)) {
            currentKey = target.key();
            SUBTITLE_TRACKER.reset();
            nextLineAt = now + 300L;
            ACTIVE_LINES.clear();
        }

        // While the target has a subtitle track, each new cue clears every line (a hard cut,
        // unlike the fades used for ambient and advancement cues). The return below keeps random
        // lines out of this path.
        if (BossMusicManager.hasSubtitleTrackForEntityTarget(target)) {
            BossMusicManager.currentSubtitleLine().ifPresentOrElse(
                    subtitle -> {
                        if (SUBTITLE_TRACKER.shouldPresent(subtitle)) {
                            ACTIVE_LINES.clear();
                            // createdAt is computed by TextCueTimeline from now, the cue's elapsed
                            // time and its start, so that a cue joined late is not typed from the
                            // beginning again.
                            long createdAt = TextCueTimeline.createdAt(now, subtitle.elapsedMs(), subtitle.startMs());
                            spawnHudLine(font, screenWidth, screenHeight, subtitle.text(), target.theme().textRgb(), target.theme(), createdAt,
                                    subtitleTypeMs(subtitle), subtitleHoldMs(subtitle), subtitleFadeMs(subtitle),
                                    target.profile().presentationPolicy().typewriter(),
                                    target.profile().presentationPolicy().perGlyphMotion(),
                                    target.profile().presentationPolicy().motionStrength(),
                                    target.profile().presentationPolicy().motionSpeed());
                        }
                    },
                    SUBTITLE_TRACKER::noActiveCue
            );
            return;
        }

        // No track for this target, so the tracker is cleared and a track that comes back later
        // presents its current cue.
        SUBTITLE_TRACKER.reset();

        if (now < nextLineAt) {
            return;
        }
        // A line that is still typing or holding blocks new random lines. A line that is only
        // fading does not.
        if (hasSolidLine(now)) {
            return;
        }

        if (!target.phase().hasTextLines()) {
            return;
        }

        String text = pick(target.phase().textLines());
        spawnHudLine(
                font,
                screenWidth,
                screenHeight,
                text,
                target.theme().textRgb(),
                target.theme(),
                now,
                InnerVoiceClientConfig.voiceTextTypeMs(target.healthPercent() <= 40.0F ? 34 : 58),
                target.healthPercent() <= 40.0F ? 1400 : 2400,
                1900,
                target.profile().presentationPolicy().typewriter(),
                target.profile().presentationPolicy().perGlyphMotion(),
                target.profile().presentationPolicy().motionStrength(),
                target.profile().presentationPolicy().motionSpeed()
        );

        // The cooldown is counted from when this line spawns, not from when it ends. The
        // hasSolidLine check above covers the time the line is still showing.
        nextLineAt = now + delayFor(target);
    }

    private static void updateAdvancementHud(Font font, int screenWidth, int screenHeight, long now) {
        // When no advancement key is present, "" is used, which matches the cleared state set by
        // forgetTarget.
        String key = BossMusicManager.currentAdvancementSubtitleKey().orElse("");
        if (!key.equals(currentKey)) {
            currentKey = key;
            SUBTITLE_TRACKER.reset();
            ACTIVE_LINES.clear();
        }

        BossMusicManager.currentSubtitleLine().ifPresentOrElse(
                subtitle -> {
                    if (SUBTITLE_TRACKER.shouldPresent(subtitle)) {
                        // Older advancement lines fade out over 720 ms instead of vanishing, so
                        // consecutive cues overlap briefly.
                        fadeExistingLines(now, 720);
                        long createdAt = TextCueTimeline.createdAt(now, subtitle.elapsedMs(), subtitle.startMs());
                        // Advancement cues always use the default theme and typewriter, with
                        // per-glyph motion off.
                        spawnHudLine(font, screenWidth, screenHeight, subtitle.text(), VoiceTheme.DEFAULT.textRgb(), VoiceTheme.DEFAULT, createdAt,
                                subtitleTypeMs(subtitle), subtitleHoldMs(subtitle), subtitleFadeMs(subtitle), true, false, 0.0F, 1.0F);
                    }
                },
                SUBTITLE_TRACKER::noActiveCue
        );
    }

    private static void updateAmbientHud(Font font, int screenWidth, int screenHeight, VoiceProfileManager.AmbientTextTarget target, long now) {
        if (!target.key().equals(currentKey)) {
            currentKey = target.key();
            SUBTITLE_TRACKER.reset();
            // An ambient target waits 420 ms after a switch before its first random line.
            nextLineAt = now + 420L;
            ACTIVE_LINES.clear();
        }

        if (BossMusicManager.hasSubtitleTrackForAmbientTarget(target)) {
            BossMusicManager.currentSubtitleLine().ifPresentOrElse(
                    subtitle -> {
                        if (SUBTITLE_TRACKER.shouldPresent(subtitle)) {
                            fadeExistingLines(now, 720);
                            long createdAt = TextCueTimeline.createdAt(now, subtitle.elapsedMs(), subtitle.startMs());
                            spawnHudLine(font, screenWidth, screenHeight, subtitle.text(), target.theme().textRgb(), target.theme(), createdAt,
                                    subtitleTypeMs(subtitle), subtitleHoldMs(subtitle), subtitleFadeMs(subtitle),
                                    target.profile().presentationPolicy().typewriter(),
                                    target.profile().presentationPolicy().perGlyphMotion(),
                                    target.profile().presentationPolicy().motionStrength(),
                                    target.profile().presentationPolicy().motionSpeed());
                        }
                    },
                    SUBTITLE_TRACKER::noActiveCue
            );
            return;
        }

        SUBTITLE_TRACKER.reset();

        // Random ambient lines need the cooldown to have passed, no solid line on screen, and at
        // least one text line to pick from.
        if (now < nextLineAt || hasSolidLine(now) || target.phase().textLines().isEmpty()) {
            return;
        }

        String text = pick(target.phase().textLines());
        spawnHudLine(
                font,
                screenWidth,
                screenHeight,
                text,
                target.theme().textRgb(),
                target.theme(),
                now,
                InnerVoiceClientConfig.voiceTextTypeMs(58),
                2500,
                2200,
                target.profile().presentationPolicy().typewriter(),
                target.profile().presentationPolicy().perGlyphMotion(),
                target.profile().presentationPolicy().motionStrength(),
                target.profile().presentationPolicy().motionSpeed()
        );
        // The ambient gap is 2600 ms plus 0–2199 ms, so between 2600 and 4799 ms.
        nextLineAt = now + 2600L + RANDOM.nextInt(2200);
    }

    /**
     * beginFade records only the first request, so fading lines again does not restart a fade that
     * is already running.
     */
    private static void fadeExistingLines(long now, int fadeMs) {
        for (ActiveLine line : ACTIVE_LINES) {
            line.beginFade(now, fadeMs);
        }
    }

    /**
     * A line counts as solid if it is neither finished nor fading, that is, still fading in,
     * typing or holding. A line with a forced fade counts as fading.
     */
    private static boolean hasSolidLine(long now) {
        for (ActiveLine line : ACTIVE_LINES) {
            if (!line.isFinished(now) && !line.isFading(now)) {
                return true;
            }
        }
        return false;
    }

    private static int subtitleTypeMs(BossMusicManager.SubtitleLine subtitle) {
        return subtitleTiming(subtitle).typeMs();
    }

    private static int subtitleHoldMs(BossMusicManager.SubtitleLine subtitle) {
        return subtitleTiming(subtitle).holdMs();
    }

    private static int subtitleFadeMs(BossMusicManager.SubtitleLine subtitle) {
        return subtitleTiming(subtitle).fadeMs();
    }

    /**
     * Typing, hold and fade for a cue come from TextCueTimeline, using the cue's text and its
     * start and end times, a default of 34, and the configured lyrics typing speed.
     */
    private static TextCueTimeline.Timing subtitleTiming(BossMusicManager.SubtitleLine subtitle) {
        return TextCueTimeline.subtitle(subtitle.text(), subtitle.startMs(), subtitle.endMs(), 34,
                InnerVoiceClientConfig::lyricsTextTypeMs);
    }

    private static void spawnHudLine(
            Font font,
            int screenWidth,
            int screenHeight,
            String text,
            int rgb,
            VoiceTheme theme,
            long now,
            int typeMs,
            int holdMs,
            int fadeMs,
            boolean typewriter,
            boolean jitter,
            float motionStrength,
            float motionSpeed
    ) {
        // Narrow screens (under 420 wide) get scale 1.08, others 1.28. The text width is
        // multiplied by the same scale, so placement uses the drawn size.
        float scale = screenWidth < 420 ? 1.08F : 1.28F;
        float textWidth = font.m_92895_(text) * scale;
        // Example: screenWidth 400 gives scale 1.08, and a raw width of 100 gives textWidth 108.
        // The centred x is 146, and the random shift of ±32 moves it to 114–178. The bounds passed
        // are 8 and max(8, 284).
        float x = Mth.m_14036_((screenWidth - textWidth) * 0.5F + randomBetween(-32.0F, 32.0F), 8.0F, Math.max(8.0F, screenWidth - textWidth - 8.0F));
        // The vertical position is random between 18% and 72% of the screen height.
        float y = randomBetween(screenHeight * 0.18F, screenHeight * 0.72F);
        ACTIVE_LINES.add(new ActiveLine(text, x, y, scale, rgb, theme.backgroundTextRgb(), theme.shadowRgb(), now, typeMs, holdMs, fadeMs,
                typewriter, jitter, motionStrength, motionSpeed,
                randomBetween(-8.0F, 8.0F), randomBetween(-6.0F, 4.0F), RANDOM.nextLong()));
    }

    private static void renderActiveLines(GuiGraphics graphics, Font font, long now) {
        PoseStack pose = graphics.m_280168_();
        for (ActiveLine line : ACTIVE_LINES) {
            String visible = line.visibleText(now);
            int alpha = line.alpha(now);
            // Lines with no visible text yet, or with alpha of 3 or less, are skipped to avoid
            // drawing nearly invisible text.
            if (visible.isEmpty() || alpha <= 3) {
                continue;
            }

            pose.m_85836_();
            // The line is translated first and then scaled, so x and y stay in screen units while
            // the text scales from the line's own origin.
            pose.m_252880_(line.x, line.y, 0.0F);
            pose.m_85841_(line.scale, line.scale, 1.0F);
            drawElectricText(graphics, font, visible, alpha, line.rgb, line.glowRgb, line.shadowRgb, line.jitter, line.motionStrength, line.motionSpeed,
                    line.seed, now);
            pose.m_85849_();
        }
    }

    /**
     * The preview uses a fixed alpha of 220 and a fixed seed, so its glyph motion is the same on
     * every frame for the same time.
     */
    static void renderEditorPreview(GuiGraphics graphics, Font font, String text, int rgb, VoiceTheme theme,
                                    boolean perGlyphMotion, float motionStrength, float motionSpeed, long now) {
        drawElectricText(graphics, font, text, 220, rgb, theme.backgroundTextRgb(), theme.shadowRgb(),
                perGlyphMotion, motionStrength, motionSpeed, 5284495120627226185L, now);
    }

    private static void drawElectricText(
            GuiGraphics graphics,
            Font font,
            String text,
            int alpha,
            int rgb,
            int glowRgb,
            int shadowRgb,
            boolean perGlyphMotion,
            float motionStrength,
            float motionSpeed,
            long seed,
            long now
    ) {
        InnerVoiceTextColors.Layers colors = InnerVoiceTextColors.layers(alpha, rgb, glowRgb, shadowRgb);
        // Without per-glyph motion, the whole string is drawn in three passes: shadow at (1,1),
        // glow at (1,-1), then the main colour on top at (0,0).
        if (!perGlyphMotion) {
            graphics.m_280056_(font, text, 1, 1, colors.shadow(), false);
            graphics.m_280056_(font, text, 1, -1, colors.glow(), false);
            graphics.m_280056_(font, text, 0, 0, colors.main(), false);
            return;
        }

        // Draw code point by code point so each glyph can move on its own.
        float cursor = 0.0F;
        int glyphIndex = 0;
        // Stepping by code point keeps surrogate pairs together. The cursor advances by each
        // glyph's own width, so spacing matches the static path.
        for (int offset = 0; offset < text.length(); ) {
            int next = offset + Character.charCount(text.codePointAt(offset));
            String glyph = text.substring(offset, next);
            // The vertical offset depends on the seed, the glyph's index and the time, so each
            // glyph moves on its own while the pattern stays stable per line.
            float glyphY = GlyphMotion.verticalOffset(seed, glyphIndex, now, motionStrength, motionSpeed);
            graphics.m_280056_(font, glyph, Math.round(cursor + 1.0F), Math.round(glyphY + 1.0F), colors.shadow(), false);
            graphics.m_280056_(font, glyph, Math.round(cursor + 1.0F), Math.round(glyphY - 1.0F), colors.glow(), false);
            graphics.m_280056_(font, glyph, Math.round(cursor), Math.round(glyphY), colors.main(), false);
            cursor += font.m_92895_(glyph);
            offset = next;
            glyphIndex++;
        }
    }

    /**
     * Pacing gets faster as health drops: at or below 40% the delay is 720–1479 ms, at or below
     * 70% it is 1120–2099 ms, and above that it is 1850–3399 ms.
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

    private static String pick(List<String> lines) {
        // The list must not be empty. Both callers check for text lines before calling.
        return lines.get(RANDOM.nextInt(lines.size()));
    }

    private static float randomBetween(float min, float max) {
        // An empty or inverted range returns min instead of letting nextFloat produce a value
        // outside it.
        if (max <= min) {
            return min;
        }
        return min + RANDOM.nextFloat() * (max - min);
    }

    /**
     * One spawned line with its own timeline: it fades in over the first 220 ms, types out when
     * typewriter is on, holds, then fades. beginFade can replace the end of that timeline with a
     * forced fade from any point.
     */
    private static final class ActiveLine {
        private final String text;
        private final float x;
        private final float y;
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
        private final float driftX;
        private final float driftY;
        private final long seed;
        private long fadeStartOverride = -1L;
        private int fadeOverrideMs;

        private ActiveLine(
                String text,
                float x,
                float y,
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
                float driftX,
                float driftY,
                long seed
        ) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.scale = scale;
            // Colours are cut to 24 bits, so any alpha bits passed in are dropped. Alpha is
            // computed per frame instead.
            this.rgb = rgb & 0xFFFFFF;
            this.glowRgb = glowRgb & 0xFFFFFF;
            this.shadowRgb = shadowRgb & 0xFFFFFF;
            this.createdAt = createdAt;
            this.typeMsPerChar = typeMsPerChar;
            this.holdMs = holdMs;
            this.fadeMs = fadeMs;
            this.typewriter = typewriter;
            this.jitter = jitter;
            this.motionStrength = motionStrength;
            this.motionSpeed = motionSpeed;
            this.driftX = driftX;
            this.driftY = driftY;
            this.seed = seed;
        }

        private String visibleText(long now) {
            if (!typewriter) {
                return text;
            }
            long age = Math.max(0L, now - createdAt);
            // The number of revealed characters is age divided by the per-character time. For
            // example, at 34 ms per character an age of 170 shows 5 characters. The result is
            // bounded by 0 and the text length.
            int visibleChars = Mth.m_14045_((int) (age / typeMsPerChar), 0, text.length());
            String visible = text.substring(0, visibleChars);
            // While typing, a "|" cursor is shown on even 240 ms intervals of the clock, so it
            // blinks.
            if (visibleChars < text.length() && (now / 240L) % 2L == 0L) {
                visible += "|";
            }
            return visible;
        }

        private int alpha(long now) {
            long typeDuration = typewriter ? (long) text.length() * typeMsPerChar : 0L;
            long age = Math.max(0L, now - createdAt);
            long fadeStart = typeDuration + holdMs;
            // A forced fade overrides every other phase, even the fade-in. Alpha drops linearly
            // from 220 to 0 over fadeOverrideMs.
            if (fadeStartOverride >= 0L) {
                float fade = 1.0F - (float) (now - fadeStartOverride) / fadeOverrideMs;
                return (int) Mth.m_14036_(fade * 220.0F, 0.0F, 220.0F);
            }
            if (age <= 220L) {
                return (int) Mth.m_14036_((age / 220.0F) * 220.0F, 0.0F, 220.0F);
            }
            // Example: 10 characters at 58 ms plus a 2400 ms hold gives fadeStart 2980. An age of
            // 110 gives alpha 110, an age of 1000 gives 220, and an age of 3930 with a 1900 ms
            // fade gives 1 - 950/1900 = 0.5, so 110.
            if (age <= fadeStart) {
                return 220;
            }
            float fade = 1.0F - (float) (age - fadeStart) / fadeMs;
            return (int) Mth.m_14036_(fade * 220.0F, 0.0F, 220.0F);
        }

        private float motionProgress(long now) {
            long typeDuration = typewriter ? (long) text.length() * typeMsPerChar : 0L;
            long totalDuration = typeDuration + holdMs + fadeMs;
            return Mth.m_14036_((float) (now - createdAt) / totalDuration, 0.0F, 1.0F);
        }

        private float floatAmplitude() {
            return 1.2F + ((seed >>> 10) & 1023L) / 1023.0F * 2.8F;
        }

        private float floatSpeed() {
            return 0.00135F + (seed & 1023L) / 1023.0F * 0.0011F;
        }

        private boolean isFinished(long now) {
            // A forced fade ends the line once its own fade time has passed, whatever remains of
            // the normal timeline.
            if (fadeStartOverride >= 0L) {
                return now - fadeStartOverride > fadeOverrideMs;
            }
            long typeDuration = typewriter ? (long) text.length() * typeMsPerChar : 0L;
            // Without typewriter, the type duration counts as zero, so the line lasts hold plus
            // fade.
            return now - createdAt > typeDuration + holdMs + fadeMs;
        }

        private void beginFade(long now, int fadeMs) {
            if (fadeStartOverride < 0L) {
                fadeStartOverride = now;
                fadeOverrideMs = fadeMs;
            }
        }

        private boolean isFading(long now) {
            // A line is fading once a forced fade has begun or its age is past typing plus hold.
            // This matches where alpha starts to drop.
            return fadeStartOverride >= 0L || now - createdAt > (typewriter ? (long) text.length() * typeMsPerChar : 0L) + holdMs;
        }
    }
}
