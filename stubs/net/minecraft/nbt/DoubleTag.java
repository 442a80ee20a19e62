// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.DoubleTag: an immutable double value.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    public static DoubleTag valueOf(double value) {
        // Always new; Minecraft reuses one zero tag.
        return new DoubleTag(value);
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    protected String suffix() {
        return "d";
    }
}
