// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ByteTag: an immutable byte value.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    public static ByteTag valueOf(byte value) {
        // New instance each call; Minecraft returns a cached one.
        return new ByteTag(value);
    }

    public static ByteTag valueOf(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    protected String suffix() {
        return "b";
    }
}
