/*
 * Works frame by frame: the constructor decodes the first MP3 frame at once, both to reject input
 * with no frame and because the decoder reports the output rate and channel count, which the
 * format needs, only after decoding. Each read copies samples out of the current frame and decodes
 * the next one whenever it runs dry, stopping when the bitstream has no more headers or the stream
 * is closed.
 */
package com.mivinor.inner_voice.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;
import net.minecraft.client.sounds.AudioStream;

/** Decodes an MP3 file with JLayer into signed 16-bit little-endian PCM for the music player. */
final class Mp3AudioStream implements AudioStream {
    private final InputStream input;
    private final Bitstream bitstream;
    private final Decoder decoder = new Decoder();
    private final AudioFormat format;
    /**
     * Unread samples run from frameOffset up to frameLength in frame; when the two meet, the next
     * read decodes another frame.
     */
    private short[] frame;
    private int frameLength;
    private int frameOffset;
    private boolean ended;

    Mp3AudioStream(InputStream input) throws IOException {
        this.input = input;
        this.bitstream = new Bitstream(input);
        try {
            if (!decodeFrame()) throw new IOException("No MP3 frame found");
        } catch (IOException exception) {
            // On failure the input is closed here, since the caller never receives a stream object
            // to close.
            close();
            throw exception;
        }
        format = new AudioFormat(decoder.getOutputFrequency(), 16, decoder.getOutputChannels(), true, false);
    }

    @Override
    public AudioFormat m_6206_() {
        return format;
    }

    @Override
    public ByteBuffer m_7118_(int size) throws IOException {
        int frameBytes = format.getFrameSize();
        // Size is rounded down to whole sample frames but never below one; for stereo at four
        // bytes each, a request of 4098 gives 4096 bytes and a request of 2 gives 4.
        ByteBuffer out = ByteBuffer.allocateDirect(Math.max(1, size / frameBytes) * frameBytes).order(ByteOrder.LITTLE_ENDIAN);
        while (out.remaining() >= 2 && (frameOffset < frameLength || (!ended && decodeFrame()))) {
            int count = Math.min(out.remaining() / 2, frameLength - frameOffset);
            for (int i = 0; i < count; i++) {
                out.putShort(frame[frameOffset++]);
            }
        }
        return out.flip();
    }

    @Override
    public void close() throws IOException {
        ended = true;
        input.close();
    }

    private boolean decodeFrame() throws IOException {
        try {
            Header header = bitstream.readFrame();
            if (header == null) {
                ended = true;
                return false;
            }
            SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            bitstream.closeFrame();
            frame = samples.getBuffer();
            frameLength = samples.getBufferLength();
            frameOffset = 0;
            return true;
        } catch (JavaLayerException | RuntimeException exception) {
            // Wrapping JLayer and runtime failures keeps callers to the IOException that the
            // interface declares.
            throw new IOException("Invalid MP3 data", exception);
        }
    }
}
