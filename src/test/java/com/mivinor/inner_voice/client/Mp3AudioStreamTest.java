/*
 * Decodes a bundled three-second MP3 through Mp3AudioStream and checks the reported format as
 * 22050 Hz, mono, 16-bit. It also checks that every chunk is a direct buffer and that the total
 * sample count fits the length. Bytes that are not audio must make the constructor throw
 * IOException.
 */
package com.mivinor.inner_voice.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;

class Mp3AudioStreamTest {
    @Test
    void decodesAnMp3ToSigned16BitPcm() throws IOException {
        long samples = 0;
        try (Mp3AudioStream stream = new Mp3AudioStream(Mp3AudioStreamTest.class.getResourceAsStream("/audio/track.mp3"))) {
            AudioFormat format = stream.m_6206_();
            assertEquals(22050.0f, format.getSampleRate());
            assertEquals(1, format.getChannels());
            assertEquals(16, format.getSampleSizeInBits());
            // Reads chunks from m_7118_(8192) until it yields null or an empty buffer. In 16-bit
            // mono every sample takes 2 bytes, so remaining() / 2 counts samples.
            for (ByteBuffer chunk; (chunk = stream.m_7118_(8192)) != null && chunk.hasRemaining(); ) {
                assertTrue(chunk.isDirect());
                samples += chunk.remaining() / 2;
            }
        }
        // Three seconds of audio, plus the encoder's padding.
        assertTrue(samples >= 3 * 22050 && samples < 3.2 * 22050, "samples: " + samples);
        assertThrows(IOException.class, () -> new Mp3AudioStream(new ByteArrayInputStream("not audio".getBytes(StandardCharsets.UTF_8))));
    }
}
