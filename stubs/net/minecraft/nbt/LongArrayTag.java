// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.LongArrayTag: a mutable array of long values.
package net.minecraft.nbt;

public class LongArrayTag extends CollectionTag<LongTag> {
    public LongArrayTag(long[] data) {
        for (long value : data) elements.add(LongTag.valueOf(value));
    }

    /**
     * Returns a fresh array, so writing to it leaves the tag unchanged, while Minecraft's
     * LongArrayTag hands back its own backing array.
     */
    public long[] getAsLongArray() {
        long[] values = new long[elements.size()];
        for (int i = 0; i < values.length; i++) values[i] = elements.get(i).getAsLong();
        return values;
    }

    @Override
    protected LongTag accept(Tag tag, int skipIndex) {
        return tag instanceof NumericTag number ? LongTag.valueOf(number.getAsLong()) : null;
    }

    @Override
    protected String snbtPrefix() {
        return "L;";
    }

    @Override
    public LongArrayTag m_6426_() {
        return new LongArrayTag(getAsLongArray());
    }
}
