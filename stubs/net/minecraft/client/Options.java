// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options: the per-category sound volumes.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public Options() {
    }

    public float m_92147_(SoundSource source) {
        return volumes.getOrDefault(source, 1.0F);
    }

    /** For the game driver: sets a category's volume (0..1), as the sound settings screen does. */
    public void setSoundSourceVolume(SoundSource source, float volume) {
        volumes.put(source, Math.max(0.0F, Math.min(1.0F, volume)));
    }
}
