// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.IntTag: an immutable int value.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    /**
     * Each call makes a new tag here, while the game hands out cached tags for small values.
     */
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    protected String suffix() {
        return "";
    }
}
