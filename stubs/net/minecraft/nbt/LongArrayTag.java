// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.LongArrayTag: a mutable array of long values.
package net.minecraft.nbt;

import java.util.Arrays;

public class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data.clone();
    }

    public long[] getAsLongArray() {
        return data;
    }

    @Override
    public LongTag get(int index) {
        return LongTag.valueOf(data[index]);
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public LongTag set(int index, LongTag tag) {
        LongTag old = get(index);
        data[index] = tag.getAsLong();
        return old;
    }

    @Override
    public void add(int index, LongTag tag) {
        if (index < 0 || index > data.length) throw new IndexOutOfBoundsException(index);
        long[] grown = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, grown, index + 1, data.length - index);
        grown[index] = tag.getAsLong();
        data = grown;
    }

    @Override
    public LongTag remove(int index) {
        LongTag old = get(index);
        long[] shrunk = Arrays.copyOf(data, data.length - 1);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return old;
    }

    @Override
    public boolean setTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag number) || index < 0 || index >= data.length) return false;
        data[index] = number.getAsLong();
        return true;
    }

    @Override
    public boolean addTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag number) || index < 0 || index > data.length) return false;
        add(index, LongTag.valueOf(number.getAsLong()));
        return true;
    }

    @Override
    protected String snbtPrefix() {
        return "L;";
    }

    @Override
    public LongArrayTag m_6426_() {
        return new LongArrayTag(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
