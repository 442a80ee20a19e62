/*
 * Streams an Ogg or MP3 file from disk through its own OpenAL source, running all OpenAL work as
 * tasks on Minecraft's sound executor, which it finds by reflection. start builds the player and
 * schedules startOnSoundThread, which opens the stream, allocates and configures the source,
 * queues up to eight buffers of about one second each, fixes a normalization gain from those first
 * buffers and begins playback. Callers then call tick or tickPreview every frame, and each call
 * schedules at most one pending tick that applies gain and pause state, recycles played buffers,
 * refills the queue and detects the end. Atomic flags and snapshot fields carry state from the
 * sound thread back to callers. Stopping, failure and end of data all release the source, buffers
 * and stream through stopOnSoundThread.
 */
package com.mivinor.inner_voice.client;

import com.mivinor.inner_voice.InnerVoiceLog;
import com.mivinor.inner_voice.config.InnerVoiceClientConfig;
import com.mojang.blaze3d.audio.OggAudioStream;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.slf4j.Logger;

final class InnerVoiceMusicPlayer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Number of buffers queued at start; after that each tick refills only as many as were played,
     * so the queue keeps this depth until data runs out.
     */
    private static final int QUEUED_BUFFER_COUNT = 8;
    private static final int BUFFER_SECONDS = 1;

    /**
     * Reflected fields shared by all players; executorReflectionAttempted is set before the
     * lookup, so a failed lookup is not retried.
     */
    private static Field soundEngineField;
    private static Field soundExecutorField;
    private static boolean executorReflectionAttempted;

    private final Path file;
    private final SoundEngineExecutor executor;
    private final double targetLufs;
    private final PcmLoudnessMeter loudnessMeter = new PcmLoudnessMeter();
    /**
     * Playback position in ms at the last snapshot: processedMs plus the source's current offset.
     */
    private final AtomicLong playbackMs = new AtomicLong();
    /**
     * Set while a tick task is queued but not yet run, so a caller that ticks every frame cannot
     * pile tasks up on the sound executor.
     */
    private final AtomicBoolean commandQueued = new AtomicBoolean();
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean failed = new AtomicBoolean();
    private final AtomicBoolean finished = new AtomicBoolean();
    private final AtomicBoolean stopped = new AtomicBoolean();
    private final AtomicBoolean paused = new AtomicBoolean();
    /**
     * Pause state wanted by callers; paused records the state actually applied to the source on
     * the sound thread.
     */
    private final AtomicBoolean pauseRequested = new AtomicBoolean();
    private final AtomicBoolean sourcePlaying = new AtomicBoolean();
    /**
     * Duration in ms of each queued OpenAL buffer, keyed by buffer id; used to advance processedMs
     * when a buffer is unqueued and to total the queued audio.
     */
    private final Map<Integer, Long> bufferDurations = new HashMap<>();
    /**
     * System.nanoTime of the last snapshot; zero means there is no snapshot, and playbackMillis
     * then returns playbackMs unchanged.
     */
    private final AtomicLong playbackSnapshotNanos = new AtomicLong();
    /**
     * End of the audio queued so far, in ms from the start of the file; caps the interpolated
     * position.
     */
    private final AtomicLong bufferedThroughMs = new AtomicLong();
    private volatile float gain = 1.0F;
    private volatile float normalizationGain = 1.0F;

    /**
     * The fields below are read and written only from tasks on the sound thread.
     */
    private AudioStream stream;
    private AudioFormat format;
    private int source = -1;
    /**
     * Total ms of buffers already played and unqueued; AL_SEC_OFFSET counts only from the current
     * queue, so it is added to this.
     */
    private long processedMs;
    private boolean noMoreData;
    /**
     * Set after the first fill so that later buffers do not change the normalization gain.
     */
    private boolean loudnessFrozen;

    private InnerVoiceMusicPlayer(Path file, SoundEngineExecutor executor, double targetLufs) {
        this.file = file;
        this.executor = executor;
        this.targetLufs = targetLufs;
    }

    static InnerVoiceMusicPlayer start(Minecraft minecraft, Path file) {
        return start(minecraft, file, 1.0F);
    }

    static InnerVoiceMusicPlayer start(Minecraft minecraft, Path file, float initialGain) {
        return start(minecraft, file, initialGain, -16.0);
    }

    /**
     * Without an executor the player is returned already failed, so isFinished is true at once and
     * later ticks do nothing.
     */
    static InnerVoiceMusicPlayer start(Minecraft minecraft, Path file, float initialGain, double targetLufs) {
        SoundEngineExecutor executor = soundExecutor(minecraft);
        InnerVoiceMusicPlayer player = new InnerVoiceMusicPlayer(file, executor, targetLufs);
        player.setGain(initialGain);
        if (executor == null) {
            player.failed.set(true);
            InnerVoiceLog.warn(LOGGER, "Inner Voice self-managed player cannot start without Minecraft sound executor: {}", file);
            return player;
        }
        player.execute(player::startOnSoundThread);
        return player;
    }

    /**
     * Uses the configured music volume and pauses while minecraft.m_91104_() is true; tickPreview
     * uses the MASTER volume and clears any requested pause.
     */
    void tick(Minecraft minecraft) {
        tickWithVolume(minecraft, InnerVoiceClientConfig.musicVolume(), true);
    }

    void tickPreview(Minecraft minecraft) {
        tickWithVolume(minecraft, minecraft.f_91066_.m_92147_(SoundSource.MASTER), false);
    }

    private void tickWithVolume(Minecraft minecraft, float volume, boolean respectPause) {
        // The compareAndSet claims the single pending-tick slot, and the task frees it before it
        // runs so the next frame can queue again.
        if (stopped.get() || failed.get() || finished.get() || !commandQueued.compareAndSet(false, true)) {
            return;
        }
        pauseRequested.set(respectPause && minecraft.m_91104_());
        execute(() -> {
            commandQueued.set(false);
            tickOnSoundThread(volume);
        });
    }

    void setGain(float gain) {
        this.gain = Math.max(0.0F, Math.min(2.0F, gain));
    }

    float gain() {
        return gain;
    }

    void syncPause(boolean shouldPause) {
        pauseRequested.set(shouldPause);
        execute(this::applyPauseStateOnSoundThread);
    }

    void stop() {
        stopped.set(true);
        execute(this::stopOnSoundThread);
    }

    boolean isActive() {
        return started.get() && !stopped.get() && !failed.get() && !finished.get();
    }

    boolean isFinished() {
        return finished.get() || failed.get();
    }

    /**
     * Interpolates between sound-thread snapshots by adding the wall-clock time since the last one
     * while the source plays, capped at bufferedThroughMs. Example: base 5000 with a snapshot
     * taken 120 ms ago and buffered through 5100 returns 5100, not 5120.
     */
    long playbackMillis() {
        long base = playbackMs.get();
        long snapshot = playbackSnapshotNanos.get();
        if (snapshot <= 0L || !isActive() || paused.get() || pauseRequested.get() || !sourcePlaying.get()) {
            return base;
        }
        long elapsed = Math.max(0L, (System.nanoTime() - snapshot) / 1_000_000L);
        long estimated = base + elapsed;
        long bufferedThrough = bufferedThroughMs.get();
        return bufferedThrough > 0L ? Math.min(estimated, bufferedThrough) : estimated;
    }

    private void startOnSoundThread() {
        if (stopped.get()) {
            return;
        }
        try {
            // Drains old errors so that checkAl reports only errors from the calls that follow.
            clearAlErrors();
            stream = openStream(file);
            format = stream.m_6206_();
            source = AL10.alGenSources();
            if (!checkAl("Allocate Inner Voice source")) {
                throw new IOException("OpenAL failed to allocate source");
            }
            // A relative source at the origin stays centred on the listener.
            AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
            AL10.alSource3f(source, AL10.AL_POSITION, 0.0F, 0.0F, 0.0F);
            // The real gain is set from volume, gain and normalizationGain on the first tick.
            AL10.alSourcef(source, AL10.AL_GAIN, 1.0F);
            if (!checkAl("Configure Inner Voice source")) {
                throw new IOException("OpenAL failed to configure source");
            }

            // Only this first fill feeds the loudness meter, so the normalization gain comes from
            // these up to eight buffers.
            pumpBuffers(QUEUED_BUFFER_COUNT);
            normalizationGain = loudnessMeter.gainForTarget(targetLufs);
            loudnessFrozen = true;
            // No queued buffer means the stream gave no data, so the player ends as finished
            // rather than failed.
            if (AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED) <= 0) {
                finished.set(true);
                stopOnSoundThread();
                return;
            }
            updatePlaybackSnapshot();
            // A pause requested before start leaves the source unplayed with paused set;
            // applyPauseStateOnSoundThread starts it once the request clears.
            if (pauseRequested.get()) {
                paused.set(true);
            } else {
                AL10.alSourcePlay(source);
                if (!checkAl("Play Inner Voice source")) {
                    throw new IOException("OpenAL failed to play source");
                }
                sourcePlaying.set(true);
            }
            started.set(true);
            InnerVoiceLog.info(LOGGER, "Inner Voice self-managed player started for {} with targetLufs={} and normalizationGain={}",
                    file,
                    String.format(Locale.ROOT, "%.1f", targetLufs),
                    String.format(Locale.ROOT, "%.3f", normalizationGain));
        } catch (Exception exception) {
            failed.set(true);
            InnerVoiceLog.warn(LOGGER, "Inner Voice self-managed player failed for {}", file, exception);
            // Teardown skips a source that was never allocated and a stream that was never opened.
            stopOnSoundThread();
        }
    }

    private void tickOnSoundThread(float volume) {
        if (source <= 0 || stream == null) {
            return;
        }
        try {
            clearAlErrors();
            // Example: volume 0.5, gain 1.2 and normalizationGain 0.8 give an OpenAL gain of 0.48;
            // a negative volume counts as 0.
            AL10.alSourcef(source, AL10.AL_GAIN, Math.max(0.0F, volume) * gain * normalizationGain);
            // While paused, buffers are left alone and only the snapshot is refreshed.
            if (applyPauseStateOnSoundThread()) {
                updatePlaybackSnapshot();
                return;
            }

            int processed = Math.max(0, AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED));
            for (int i = 0; i < processed; i++) {
                int buffer = AL10.alSourceUnqueueBuffers(source);
                if (!checkAl("Unqueue Inner Voice buffer")) {
                    failed.set(true);
                    stopOnSoundThread();
                    return;
                }
                // The buffer's duration moves into processedMs before its entry is removed and the
                // buffer deleted, which keeps the position continuous.
                processedMs += bufferDurations.getOrDefault(buffer, 0L);
                bufferDurations.remove(buffer);
                AL10.alDeleteBuffers(buffer);
                checkAl("Delete Inner Voice processed buffer");
            }
            // Refills as many buffers as were freed, keeping the queue depth steady.
            if (!noMoreData && processed > 0) {
                pumpBuffers(processed);
            }
            updatePlaybackSnapshot();

            int queued = Math.max(0, AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED));
            int state = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
            // The end is reached only when the stream is exhausted and every queued buffer has
            // played.
            if (queued <= 0 && noMoreData) {
                finished.set(true);
                stopOnSoundThread();
            } else if (state != AL10.AL_PLAYING && queued > 0) {
                AL10.alSourcePlay(source);
                checkAl("Restart Inner Voice source");
                sourcePlaying.set(true);
            }
        } catch (RuntimeException exception) {
            failed.set(true);
            InnerVoiceLog.warn(LOGGER, "Inner Voice self-managed player tick failed for {}", file, exception);
            stopOnSoundThread();
        }
    }

    /**
     * Returns whether the player should stay paused; the compareAndSet calls make pause and resume
     * happen once per change, even when both syncPause and ticks call this.
     */
    private boolean applyPauseStateOnSoundThread() {
        if (source <= 0) {
            return pauseRequested.get();
        }
        if (pauseRequested.get()) {
            if (paused.compareAndSet(false, true)) {
                AL10.alSourcePause(source);
                checkAl("Pause Inner Voice source");
                sourcePlaying.set(false);
            }
            return true;
        }
        if (paused.compareAndSet(true, false)) {
            AL10.alSourcePlay(source);
            checkAl("Resume Inner Voice source");
            sourcePlaying.set(true);
        }
        return false;
    }

    /**
     * Reads and queues up to count buffers. A read error, an empty read or an OpenAL failure sets
     * noMoreData, which stops all later reads, so the tick loop finishes once the queue drains.
     */
    private void pumpBuffers(int count) {
        for (int i = 0; i < count && !noMoreData; i++) {
            ByteBuffer data;
            try {
                data = stream.m_7118_(bufferSize(format));
            } catch (IOException exception) {
                InnerVoiceLog.warn(LOGGER, "Inner Voice failed to read audio data from {}", file, exception);
                noMoreData = true;
                return;
            }
            if (data == null || !data.hasRemaining()) {
                noMoreData = true;
                return;
            }
            int buffer = AL10.alGenBuffers();
            if (!checkAl("Create Inner Voice buffer")) {
                noMoreData = true;
                return;
            }
            // Size taken before the data is handed on, for the buffer's duration.
            int bytes = data.remaining();
            if (!loudnessFrozen) {
                loudnessMeter.accept(data, format);
            }
            AL10.alBufferData(buffer, openAlFormat(format), data, Math.round(format.getSampleRate()));
            if (!checkAl("Fill Inner Voice buffer")) {
                AL10.alDeleteBuffers(buffer);
                checkAl("Delete failed Inner Voice buffer");
                noMoreData = true;
                return;
            }
            AL10.alSourceQueueBuffers(source, buffer);
            if (!checkAl("Queue Inner Voice buffer")) {
                AL10.alDeleteBuffers(buffer);
                checkAl("Delete unqueued Inner Voice buffer");
                noMoreData = true;
                return;
            }
            // Recorded only after a successful queue, so only queued buffers get an entry.
            bufferDurations.put(buffer, bytesToMillis(bytes, format));
        }
    }

    private void updatePlaybackSnapshot() {
        long offsetMs = 0L;
        if (source > 0) {
            // AL_SEC_OFFSET is the position within the buffers still queued; adding processedMs
            // gives the position in the file.
            offsetMs = (long) (Math.max(0.0F, AL10.alGetSourcef(source, AL11.AL_SEC_OFFSET)) * 1000.0F);
            sourcePlaying.set(AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING);
        }
        playbackMs.set(Math.max(0L, processedMs + offsetMs));
        long queuedMs = 0L;
        for (long duration : bufferDurations.values()) {
            queuedMs += duration;
        }
        bufferedThroughMs.set(Math.max(0L, processedMs + queuedMs));
        playbackSnapshotNanos.set(System.nanoTime());
    }

    /**
     * Running this again makes no OpenAL calls and closes nothing, because source is reset to -1
     * and stream to null.
     */
    private void stopOnSoundThread() {
        clearAlErrors();
        if (source > 0) {
            try {
                AL10.alSourceStop(source);
                checkAl("Stop Inner Voice source");
                int queued = Math.max(0, AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED));
                // Stopping marks every queued buffer as processed, so each one can be unqueued and
                // deleted before the source is deleted.
                for (int i = 0; i < queued; i++) {
                    int buffer = AL10.alSourceUnqueueBuffers(source);
                    if (!checkAl("Unqueue Inner Voice stopping buffer")) {
                        break;
                    }
                    AL10.alDeleteBuffers(buffer);
                    checkAl("Delete Inner Voice stopping buffer");
                }
                AL10.alDeleteSources(source);
                checkAl("Delete Inner Voice source");
            } catch (RuntimeException ignored) {
                // OpenAL teardown is best-effort; a detached context must not crash the client.
            }
        }
        source = -1;
        bufferDurations.clear();
        playbackSnapshotNanos.set(0L);
        bufferedThroughMs.set(0L);
        sourcePlaying.set(false);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // Closing a music stream during teardown cannot be recovered.
            }
        }
        stream = null;
    }

    /**
     * Without an executor tasks are dropped, so such a player never touches OpenAL.
     */
    private void execute(Runnable task) {
        if (executor != null) {
            executor.execute(task);
        }
    }

    /**
     * Chooses the decoder by extension: .mp3 uses Mp3AudioStream and anything else is read as Ogg.
     * The input is closed here only if the decoder throws; otherwise it goes with the returned
     * stream.
     */
    private static AudioStream openStream(Path file) throws IOException {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        InputStream input = Files.newInputStream(file);
        try {
            if (name.endsWith(".mp3")) {
                return new Mp3AudioStream(input);
            }
            return new OggAudioStream(input);
        } catch (IOException | RuntimeException exception) {
            input.close();
            throw exception;
        }
    }

    /**
     * Bytes for BUFFER_SECONDS of audio, at least 4096. Example: 44100 Hz stereo 16-bit gives
     * 44100 * 2 * 2 = 176400 bytes.
     */
    private static int bufferSize(AudioFormat format) {
        int bytesPerSample = Math.max(1, format.getSampleSizeInBits() / 8);
        return Math.max(4096, Math.round(BUFFER_SECONDS * format.getSampleRate())
                * Math.max(1, format.getChannels()) * bytesPerSample);
    }

    /**
     * Any channel count above one is treated as stereo, and any sample size above 8 bits as
     * 16-bit.
     */
    private static int openAlFormat(AudioFormat format) {
        boolean stereo = format.getChannels() > 1;
        boolean sixteenBit = format.getSampleSizeInBits() > 8;
        if (stereo) {
            return sixteenBit ? AL10.AL_FORMAT_STEREO16 : AL10.AL_FORMAT_STEREO8;
        }
        return sixteenBit ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_MONO8;
    }

    /**
     * Example: 176400 bytes with frame size 4 at 44100 frames per second is 44100 frames, or 1000
     * ms. Falls back to the sample rate when no frame rate is set, and returns 0 when neither is
     * positive.
     */
    private static long bytesToMillis(int bytes, AudioFormat format) {
        int frameSize = Math.max(1, format.getFrameSize());
        float frameRate = format.getFrameRate() > 0.0F ? format.getFrameRate() : format.getSampleRate();
        if (frameRate <= 0.0F) {
            return 0L;
        }
        return (long) ((bytes / (double) frameSize) * 1000.0D / frameRate);
    }

    /**
     * Reads and clears one pending OpenAL error, logging it under the operation name; true means
     * there was no error.
     */
    private static boolean checkAl(String operation) {
        int error = AL10.alGetError();
        if (error == AL10.AL_NO_ERROR) {
            return true;
        }
        InnerVoiceLog.warn(LOGGER, "{}: OpenAL error {}", operation, error);
        return false;
    }

    private static void clearAlErrors() {
        for (int i = 0; i < 16 && AL10.alGetError() != AL10.AL_NO_ERROR; i++) {
            // Drain stale state from another OpenAL owner before this operation.
        }
    }

    /**
     * Finds the SoundEngine inside SoundManager and its executor by field type, not by name, and
     * then reads them from the live instances on each call.
     */
    private static SoundEngineExecutor soundExecutor(Minecraft minecraft) {
        if (!executorReflectionAttempted) {
            executorReflectionAttempted = true;
            try {
                soundEngineField = findField(SoundManager.class, SoundEngine.class);
                soundExecutorField = findField(SoundEngine.class, SoundEngineExecutor.class);
            } catch (ReflectiveOperationException exception) {
                InnerVoiceLog.warn(LOGGER, "Inner Voice could not access Minecraft sound executor", exception);
            }
        }
        if (soundEngineField == null || soundExecutorField == null) {
            return null;
        }
        try {
            Object engine = soundEngineField.get(minecraft.m_91106_());
            return (SoundEngineExecutor) soundExecutorField.get(engine);
        } catch (IllegalAccessException exception) {
            InnerVoiceLog.warn(LOGGER, "Inner Voice could not read Minecraft sound executor", exception);
            return null;
        }
    }

    /**
     * Returns the first declared field of exactly that type, made accessible, or throws if there
     * is none.
     */
    private static Field findField(Class<?> owner, Class<?> type) throws NoSuchFieldException {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getType() == type) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new NoSuchFieldException(owner.getName() + " -> " + type.getName());
    }
}
