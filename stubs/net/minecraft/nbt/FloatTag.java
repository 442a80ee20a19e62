// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.FloatTag: an immutable float value.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    public static FloatTag valueOf(float value) {
        // Always new; Minecraft reuses one zero tag.
        return new FloatTag(value);
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    protected String suffix() {
        return "f";
    }
}
