/*
 * Wraps a SoundInstance so that it plays with a gain factor applied. Every accessor forwards to
 * the delegate, and only m_7769_ is multiplied by the gain. The wrap factory checks whether the
 * delegate is tickable and picks a subclass that also forwards the two tickable methods, so
 * tick-driven sounds keep updating after wrapping.
 */
package com.mivinor.inner_voice.client;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

class DuckedSoundInstance implements SoundInstance {
    protected final SoundInstance delegate;
    private final float gain;

    DuckedSoundInstance(SoundInstance delegate, float gain) {
        this.delegate = delegate;
        // The gain is limited to the range 0 to 1, so the wrapper can only lower the value it
        // scales. For example, 1.5 becomes 1 and -0.2 becomes 0.
        this.gain = Math.max(0.0F, Math.min(1.0F, gain));
    }

    static SoundInstance wrap(SoundInstance delegate, float gain) {
        // A tickable delegate must get the tickable subclass. Otherwise the wrapper would not
        // implement TickableSoundInstance, and calls to its tick methods would not reach the
        // delegate.
        return delegate instanceof TickableSoundInstance tickable
                ? new DuckedTickableSoundInstance(tickable, gain)
                : new DuckedSoundInstance(delegate, gain);
    }

    @Override
    public ResourceLocation m_7904_() {
        return delegate.m_7904_();
    }

    @Override
    @Nullable
    public WeighedSoundEvents m_6775_(SoundManager manager) {
        return delegate.m_6775_(manager);
    }

    @Override
    public Sound m_5891_() {
        return delegate.m_5891_();
    }

    @Override
    public SoundSource m_8070_() {
        return delegate.m_8070_();
    }

    @Override
    public boolean m_7775_() {
        return delegate.m_7775_();
    }

    @Override
    public boolean m_7796_() {
        return delegate.m_7796_();
    }

    @Override
    public int m_7766_() {
        return delegate.m_7766_();
    }

    @Override
    public float m_7769_() {
        // This is the only member that changes the delegate's value. It is multiplied by the
        // clamped gain each time it is read.
        return delegate.m_7769_() * gain;
    }

    @Override
    public float m_7783_() {
        return delegate.m_7783_();
    }

    @Override
    public double m_7772_() {
        return delegate.m_7772_();
    }

    @Override
    public double m_7780_() {
        return delegate.m_7780_();
    }

    @Override
    public double m_7778_() {
        return delegate.m_7778_();
    }

    @Override
    public SoundInstance.Attenuation m_7438_() {
        return delegate.m_7438_();
    }

    @Override
    public boolean m_7784_() {
        return delegate.m_7784_();
    }

    @Override
    public boolean m_7767_() {
        return delegate.m_7767_();
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        return delegate.getStream(soundBuffers, sound, looping);
    }

    private static final class DuckedTickableSoundInstance extends DuckedSoundInstance implements TickableSoundInstance {
        /**
         * Holds the same object as delegate, but with the tickable type, so the two tickable
         * methods can be forwarded without a cast.
         */
        private final TickableSoundInstance tickable;

        private DuckedTickableSoundInstance(TickableSoundInstance delegate, float gain) {
            super(delegate, gain);
            this.tickable = delegate;
        }

        @Override
        public boolean m_7801_() {
            return tickable.m_7801_();
        }

        @Override
        public void m_7788_() {
            tickable.m_7788_();
        }
    }
}
