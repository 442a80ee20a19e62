// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.audio.OggAudioStream: decodes Ogg Vorbis to 16-bit PCM with STB Vorbis.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;
import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public class OggAudioStream implements AudioStream {
    private final InputStream input;
    private ByteBuffer encoded;
    private long handle;
    private final int channels;
    private final AudioFormat format;

    public OggAudioStream(InputStream input) throws IOException {
        this.input = input;
        try {
            // Reads the whole stream into native memory before decoding; Minecraft's class instead
            // feeds STB Vorbis chunk by chunk through its push-data API.
            byte[] bytes = input.readAllBytes();
            if (bytes.length == 0) throw new IOException("Empty Ogg Vorbis stream");
            encoded = MemoryUtil.memAlloc(bytes.length).put(bytes).flip();
            int[] error = new int[1];
            handle = STBVorbis.stb_vorbis_open_memory(encoded, error, null);
            if (handle == 0L) throw new IOException("Invalid Ogg Vorbis data (STB error " + error[0] + ")");
            try (MemoryStack stack = MemoryStack.stackPush()) {
                STBVorbisInfo info = STBVorbis.stb_vorbis_get_info(handle, STBVorbisInfo.malloc(stack));
                channels = info.channels();
                format = new AudioFormat(info.sample_rate(), 16, channels, true, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            }
        } catch (IOException | RuntimeException exception) {
            close();
            throw exception;
        }
    }

    @Override
    public AudioFormat m_6206_() {
        return format;
    }

    @Override
    public ByteBuffer m_7118_(int size) throws IOException {
        if (handle == 0L) throw new IOException("Ogg Vorbis stream is closed");
        int frameBytes = channels * 2;
        ByteBuffer out = BufferUtils.createByteBuffer(Math.max(1, size / frameBytes) * frameBytes);
        ShortBuffer samples = out.asShortBuffer();
        while (samples.hasRemaining()) {
            int frames = STBVorbis.stb_vorbis_get_samples_short_interleaved(handle, channels, samples);
            if (frames <= 0) break;
            samples.position(samples.position() + frames * channels);
        }
        out.limit(samples.position() * 2);
        return out;
    }

    @Override
    public void close() throws IOException {
        if (handle != 0L) STBVorbis.stb_vorbis_close(handle);
        handle = 0L;
        if (encoded != null) MemoryUtil.memFree(encoded);
        encoded = null;
        input.close();
    }
}
