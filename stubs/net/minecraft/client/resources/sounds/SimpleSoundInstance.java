// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.SimpleSoundInstance: a fixed, non-positional sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final boolean looping;

    /** A sound heard the same everywhere: relative to the listener, at its position, no attenuation. */
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, boolean looping) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
    }

    /** A UI sound: MASTER, not looping, relative. */
    public static SimpleSoundInstance m_119755_(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event.getLocation(), SoundSource.MASTER, volume, pitch, false);
    }

    @Override
    public ResourceLocation m_7904_() {
        return location;
    }

    @Override
    public WeighedSoundEvents m_6775_(SoundManager manager) {
        // Resolves nothing and returns null; the real instance looks the location up in the
        // manager and picks a sound from it.
        return null;
    }

    @Override
    public Sound m_5891_() {
        return null;
    }

    @Override
    public SoundSource m_8070_() {
        return source;
    }

    @Override
    public boolean m_7775_() {
        return looping;
    }

    @Override
    public boolean m_7796_() {
        // Every instance here is relative; the real class takes this flag per instance, and
        // positioned world sounds are not relative.
        return true;
    }

    @Override
    public int m_7766_() {
        return 0;
    }

    @Override
    public float m_7769_() {
        return volume;
    }

    @Override
    public float m_7783_() {
        return pitch;
    }

    @Override
    public double m_7772_() {
        return 0.0D;
    }

    @Override
    public double m_7780_() {
        return 0.0D;
    }

    @Override
    public double m_7778_() {
        return 0.0D;
    }

    @Override
    public Attenuation m_7438_() {
        return Attenuation.NONE;
    }

    @Override
    public String toString() {
        return "SimpleSoundInstance[" + location + ", " + source + "]";
    }
}
