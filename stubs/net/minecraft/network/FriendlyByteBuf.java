// Stand-in for Minecraft 1.20.1's net.minecraft.network.FriendlyByteBuf: a growable byte buffer with a read index
// (VarInts, length-prefixed UTF-8 strings, big-endian longs, booleans).
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writeIndex;
    private int readIndex;

    /**
     * This constructor owns its own growable array. The game's FriendlyByteBuf has no such
     * constructor and instead wraps a Netty ByteBuf that it is given.
     */
    public FriendlyByteBuf() {
    }

    /** writeUtf: refuses more than maxLength characters; writes the UTF-8 byte count as a VarInt, then the bytes. */
    public FriendlyByteBuf m_130072_(String value, int maxLength) {
        if (value.length() > maxLength) {
            // This throws IllegalArgumentException, where the game's writeUtf throws Netty's
            // EncoderException.
            throw new IllegalArgumentException("String too long (" + value.length() + " > " + maxLength + " characters)");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        put(bytes, bytes.length);
        return this;
    }

    /** readUtf: refuses a byte count beyond maxLength * 3 or a string longer than maxLength characters. */
    public String m_130136_(int maxLength) {
        int byteCount = m_130242_();
        if (byteCount < 0 || byteCount > (long) maxLength * 3) {
            // This check and the string-length check below throw IllegalStateException, where the
            // game's readUtf throws Netty's DecoderException.
            throw new IllegalStateException("Encoded string length " + byteCount + " out of range for max " + maxLength);
        }
        require(byteCount);
        String value = new String(data, readIndex, byteCount, StandardCharsets.UTF_8);
        readIndex += byteCount;
        if (value.length() > maxLength) {
            throw new IllegalStateException("String too long (" + value.length() + " > " + maxLength + " characters)");
        }
        return value;
    }

    /** writeVarInt: 7 bits a byte, low bits first, high bit set while more follow (1 to 5 bytes). */
    public FriendlyByteBuf m_130130_(int value) {
        byte[] bytes = new byte[5];
        int count = 0;
        while ((value & ~0x7F) != 0) {
            bytes[count++] = (byte) ((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        bytes[count++] = (byte) value;
        put(bytes, count);
        return this;
    }

    /** readVarInt. */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = next();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeLong(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--, value >>>= 8) bytes[i] = (byte) value;
        put(bytes, 8);
        return this;
    }

    public long readLong() {
        require(8);
        long value = 0;
        for (int i = 0; i < 8; i++) value = (value << 8) | (data[readIndex++] & 0xFF);
        return value;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        put(new byte[] {(byte) (value ? 1 : 0)}, 1);
        return this;
    }

    public boolean readBoolean() {
        return next() != 0;
    }

    public int readableBytes() {
        return writeIndex - readIndex;
    }

    private void put(byte[] bytes, int length) {
        if (writeIndex + length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writeIndex + length));
        System.arraycopy(bytes, 0, data, writeIndex, length);
        writeIndex += length;
    }

    private byte next() {
        require(1);
        return data[readIndex++];
    }

    private void require(int length) {
        if (length > readableBytes()) {
            throw new IndexOutOfBoundsException("Need " + length + " bytes at " + readIndex + ", only " + readableBytes() + " readable");
        }
    }
}
