// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundManager: plays (records) sounds after Forge's PlaySoundEvent.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();
    private final List<SoundInstance> playing = new ArrayList<>();

    /** The options' volumes would weigh what is heard; there are no sound assets, so nothing is. */
    public SoundManager(Options options) {
    }

    public void start() {
        soundEngine.start();
    }

    /** Play: Forge's PlaySoundEvent first; a handler may replace the sound or cancel it with null. */
    public void m_120367_(SoundInstance sound) {
        if (sound == null) return;
        PlaySoundEvent event = MinecraftForge.EVENT_BUS.post(new PlaySoundEvent(soundEngine, sound));
        SoundInstance played = event.getSound();
        if (played == null || !played.m_7767_()) return;
        synchronized (this) {
            if (!contains(played)) playing.add(played);
        }
    }

    /** Stop. */
    public synchronized void m_120399_(SoundInstance sound) {
        playing.removeIf(candidate -> candidate == sound);
    }

    /** Ticks the tickable sounds and drops those that report stopped. */
    public synchronized void tick() {
        for (Iterator<SoundInstance> iterator = playing.iterator(); iterator.hasNext(); ) {
            if (iterator.next() instanceof TickableSoundInstance tickable) {
                if (!tickable.m_7801_()) tickable.m_7788_();
                if (tickable.m_7801_()) iterator.remove();
            }
        }
    }

    /** For the game driver: the sounds playing now, in the order they started. */
    public synchronized List<SoundInstance> playing() {
        return List.copyOf(playing);
    }

    public synchronized void destroy() {
        playing.clear();
        soundEngine.destroy();
    }

    private boolean contains(SoundInstance sound) {
        for (SoundInstance candidate : playing) {
            if (candidate == sound) return true;
        }
        return false;
    }
}
