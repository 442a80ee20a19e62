/*
 * accept can be called many times with decoded buffers, each adding to totals that are never
 * reset, and gainForTarget then turns those totals into one clamped gain.
 */
package com.mivinor.inner_voice.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

/** Accumulates RMS and peak of 8- or 16-bit PCM samples to compute a normalizing gain. */
final class PcmLoudnessMeter {
    private double sumSquares;
    private long sampleCount;
    private double peak;

    void accept(ByteBuffer buffer, AudioFormat format) {
        if (buffer == null || format == null || !buffer.hasRemaining()) return;
        int bits = format.getSampleSizeInBits();
        // duplicate() leaves the caller's buffer position alone; byte order follows the format.
        ByteBuffer data = buffer.duplicate().order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // Signed 16-bit samples are scaled by 32768 into -1..1; a trailing odd byte is skipped,
        // and sample sizes other than 8 or 16 bits add nothing.
        if (bits == 16) {
            while (data.remaining() >= 2) record(data.getShort() / 32768D);
        } else if (bits == 8) {
            boolean unsigned = AudioFormat.Encoding.PCM_UNSIGNED.equals(format.getEncoding());
            while (data.hasRemaining()) {
                int value = data.get() & 0xFF;
                // Unsigned bytes are centred on 128 and signed ones are read as is; both are
                // divided by 128.
                record(unsigned ? ((value - 128) / 128D) : (((byte) value) / 128D));
            }
        }
    }

    float gainForTarget(double targetLufs) {
        // With no usable signal it returns unity gain rather than dividing by zero.
        if (sampleCount == 0 || sumSquares <= 0 || peak <= 0) return 1F;
        double rms = Math.sqrt(sumSquares / sampleCount);
        double measuredDb = 20D * Math.log10(Math.max(1.0E-9, rms));
        double requested = Math.pow(10D, (targetLufs - measuredDb) / 20D);
        // The gain that would bring RMS to the target is capped so the peak stays at 0.98, then
        // clamped to 0.25..2; e.g. RMS 0.1 is -20 dB, a target of -14 asks about 2.0, and peak 0.6
        // limits it to 1.63.
        double peakLimited = Math.min(requested, 0.98D / peak);
        return (float) Math.max(0.25D, Math.min(2D, peakLimited));
    }

    private void record(double sample) {
        double absolute = Math.abs(sample);
        sumSquares += sample * sample;
        ++sampleCount;
        peak = Math.max(peak, absolute);
    }
}
