// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options: the sound volumes, each at its default (full).
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public class Options {
    public float m_92147_(SoundSource source) {
        return 1.0F;
    }
}
