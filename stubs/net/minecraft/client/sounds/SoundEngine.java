// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundEngine: owns the OpenAL device and the sound thread.
package net.minecraft.client.sounds;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.mojang.logging.LogUtils;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.slf4j.Logger;

public class SoundEngine {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The sound thread, where every AL call runs; null until a device is open, so users without sound fail cleanly. */
    private volatile SoundEngineExecutor executor;
    private long device;
    private long context;

    /** Opens the default device on a new sound thread and makes its context current there. */
    synchronized void start() {
        // Unlike Minecraft's SoundEngine, which opens its device on the calling thread without a
        // time limit, this stub opens the default device on a new sound thread. It waits at most
        // 10 seconds, and on failure it leaves the executor null, so the game runs without sound.
        if (executor != null) return;
        SoundEngineExecutor candidate = new SoundEngineExecutor();
        try {
            if (CompletableFuture.supplyAsync(this::open, candidate).get(10L, TimeUnit.SECONDS)) {
                executor = candidate;
                return;
            }
        } catch (Exception exception) {
            LOGGER.warn("The sound engine did not start", exception);
        }
        candidate.shutdown();
    }

    /** Closes the context and device, then ends the sound thread. */
    synchronized void destroy() {
        SoundEngineExecutor running = executor;
        executor = null;
        if (running == null) return;
        running.execute(this::close);
        running.shutdown();
    }

    private boolean open() {
        try {
            device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0L) {
                LOGGER.warn("No OpenAL device could be opened: the game runs without sound");
                return false;
            }
            ALCCapabilities capabilities = ALC.createCapabilities(device);
            context = ALC10.alcCreateContext(device, (IntBuffer) null);
            if (context == 0L || !ALC10.alcMakeContextCurrent(context)) {
                LOGGER.warn("No OpenAL context could be made current: the game runs without sound");
                close();
                return false;
            }
            AL.createCapabilities(capabilities);
            LOGGER.info("OpenAL started on {}", ALC10.alcGetString(device, ALC10.ALC_DEVICE_SPECIFIER));
            return true;
        } catch (LinkageError | RuntimeException exception) {
            LOGGER.warn("OpenAL could not be started: the game runs without sound", exception);
            close();
            return false;
        }
    }

    private void close() {
        try {
            if (context != 0L) {
                AL.setCurrentProcess(null);
                ALC10.alcMakeContextCurrent(0L);
                ALC10.alcDestroyContext(context);
            }
            if (device != 0L) ALC10.alcCloseDevice(device);
        } catch (LinkageError | RuntimeException exception) {
            LOGGER.warn("OpenAL could not be closed cleanly", exception);
        }
        context = 0L;
        device = 0L;
    }
}
