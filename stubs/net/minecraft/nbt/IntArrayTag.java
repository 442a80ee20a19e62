// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.IntArrayTag: a mutable array of int values.
package net.minecraft.nbt;

import java.util.Arrays;

public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data.clone();
    }

    public int[] getAsIntArray() {
        return data;
    }

    @Override
    public IntTag get(int index) {
        return IntTag.valueOf(data[index]);
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public IntTag set(int index, IntTag tag) {
        IntTag old = get(index);
        data[index] = tag.getAsInt();
        return old;
    }

    @Override
    public void add(int index, IntTag tag) {
        if (index < 0 || index > data.length) throw new IndexOutOfBoundsException(index);
        int[] grown = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, grown, index + 1, data.length - index);
        grown[index] = tag.getAsInt();
        data = grown;
    }

    @Override
    public IntTag remove(int index) {
        IntTag old = get(index);
        int[] shrunk = Arrays.copyOf(data, data.length - 1);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return old;
    }

    @Override
    public boolean setTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag number) || index < 0 || index >= data.length) return false;
        data[index] = number.getAsInt();
        return true;
    }

    @Override
    public boolean addTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag number) || index < 0 || index > data.length) return false;
        add(index, IntTag.valueOf(number.getAsInt()));
        return true;
    }

    @Override
    protected String snbtPrefix() {
        return "I;";
    }

    @Override
    public IntArrayTag m_6426_() {
        return new IntArrayTag(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
