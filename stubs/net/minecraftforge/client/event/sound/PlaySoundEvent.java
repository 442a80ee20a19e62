// Stand-in for Forge 47's net.minecraftforge.client.event.sound.PlaySoundEvent: posted before a sound plays; handlers may replace or cancel it.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraftforge.eventbus.api.Event;

public class PlaySoundEvent extends Event {
    private final SoundEngine engine;
    private final SoundInstance originalSound;
    private final String name;
    private SoundInstance sound;

    public PlaySoundEvent(SoundEngine engine, SoundInstance sound) {
        this.engine = engine;
        this.originalSound = sound;
        this.sound = sound;
        this.name = sound.m_7904_().m_135815_();
    }

    public String getName() {
        return name;
    }

    public SoundInstance getSound() {
        return sound;
    }

    /** Null: the sound is not played. */
    public void setSound(SoundInstance sound) {
        this.sound = sound;
    }
}
