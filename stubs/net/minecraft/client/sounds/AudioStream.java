// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.AudioStream: a source of PCM data in a known format.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat m_6206_();

    /** About {@code size} bytes of PCM, flipped; empty or null at the end. */
    ByteBuffer m_7118_(int size) throws IOException;

    @Override
    void close() throws IOException;
}
