// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ShortTag: an immutable short value.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) {
        this.value = value;
    }

    public static ShortTag valueOf(short value) {
        // New instance; Minecraft caches small values.
        return new ShortTag(value);
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    protected String suffix() {
        return "s";
    }
}
