// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.IntArrayTag: a mutable array of int values.
package net.minecraft.nbt;

public class IntArrayTag extends CollectionTag<IntTag> {
    public IntArrayTag(int[] data) {
        for (int value : data) elements.add(IntTag.valueOf(value));
    }

    /**
     * Returns a fresh array, so writing to it leaves the tag unchanged, while Minecraft's
     * IntArrayTag hands back its own backing array.
     */
    public int[] getAsIntArray() {
        int[] values = new int[elements.size()];
        for (int i = 0; i < values.length; i++) values[i] = elements.get(i).getAsInt();
        return values;
    }

    @Override
    protected IntTag accept(Tag tag, int skipIndex) {
        return tag instanceof NumericTag number ? IntTag.valueOf(number.getAsInt()) : null;
    }

    @Override
    protected String snbtPrefix() {
        return "I;";
    }

    @Override
    public IntArrayTag m_6426_() {
        return new IntArrayTag(getAsIntArray());
    }
}
