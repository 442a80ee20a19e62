// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundEngineExecutor: one daemon thread running sound tasks in order.
package net.minecraft.client.sounds;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

public class SoundEngineExecutor implements Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Runnable STOP = () -> { };
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private Thread thread;
    private boolean stopped;

    /** Queues a task for the sound thread (started on first use); ignored once the executor is shut down. */
    @Override
    public synchronized void execute(Runnable task) {
        if (stopped) return;
        // The thread starts with the first task here, whereas the game's executor starts its
        // thread when it is constructed.
        if (thread == null) {
            thread = new Thread(this::run, "Sound executor");
            thread.setDaemon(true);
            thread.start();
        }
        tasks.add(task);
    }

    /** Runs the tasks queued so far, then ends the thread. */
    void shutdown() {
        Thread running;
        synchronized (this) {
            if (stopped) return;
            stopped = true;
            running = thread;
            tasks.add(STOP);
        }
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join(5000L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void run() {
        while (true) {
            Runnable task;
            try {
                task = tasks.take();
            } catch (InterruptedException exception) {
                return;
            }
            if (task == STOP) return;
            try {
                task.run();
            } catch (Throwable throwable) {
                LOGGER.error("Sound executor task failed", throwable);
            }
        }
    }
}
