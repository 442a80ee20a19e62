// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NumericTag: base of the immutable number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    // getAsDouble
    public double m_7061_() {
        return getAsNumber().doubleValue();
    }

    public long getAsLong() {
        return getAsNumber().longValue();
    }

    /**
     * Truncates toward zero (-1.5 gives -1); Minecraft's double and float tags floor (-2).
     */
    public int getAsInt() {
        return getAsNumber().intValue();
    }

    public byte getAsByte() {
        return getAsNumber().byteValue();
    }

    protected abstract String suffix();

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return getAsNumber() + suffix();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getAsNumber().equals(((NumericTag) o).getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }
}
