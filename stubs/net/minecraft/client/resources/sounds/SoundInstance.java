// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.SoundInstance: what a played sound tells the engine.
package net.minecraft.client.resources.sounds;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation m_7904_();

    WeighedSoundEvents m_6775_(SoundManager manager);

    Sound m_5891_();

    SoundSource m_8070_();

    boolean m_7775_();

    boolean m_7796_();

    int m_7766_();

    float m_7769_();

    float m_7783_();

    double m_7772_();

    double m_7780_();

    double m_7778_();

    Attenuation m_7438_();

    default boolean m_7784_() {
        return false;
    }

    default boolean m_7767_() {
        return true;
    }

    /** Forge: the stream of a streamed sound; the stand-in has no sound assets to open. */
    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        return CompletableFuture.failedFuture(new FileNotFoundException("no sound assets: " + m_7904_()));
    }

    enum Attenuation {
        NONE, LINEAR
    }
}
