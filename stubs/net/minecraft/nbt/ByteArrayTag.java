// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ByteArrayTag: a mutable array of byte values.
package net.minecraft.nbt;

import java.util.Arrays;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data.clone();
    }

    public byte[] getAsByteArray() {
        return data;
    }

    @Override
    public ByteTag get(int index) {
        return ByteTag.valueOf(data[index]);
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public ByteTag set(int index, ByteTag tag) {
        ByteTag old = get(index);
        data[index] = tag.getAsByte();
        return old;
    }

    @Override
    public void add(int index, ByteTag tag) {
        if (index < 0 || index > data.length) throw new IndexOutOfBoundsException(index);
        byte[] grown = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, grown, index + 1, data.length - index);
        grown[index] = tag.getAsByte();
        data = grown;
    }

    @Override
    public ByteTag remove(int index) {
        ByteTag old = get(index);
        byte[] shrunk = Arrays.copyOf(data, data.length - 1);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return old;
    }

    @Override
    public boolean setTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag number) || index < 0 || index >= data.length) return false;
        data[index] = number.getAsByte();
        return true;
    }

    @Override
    public boolean addTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag number) || index < 0 || index > data.length) return false;
        add(index, ByteTag.valueOf(number.getAsByte()));
        return true;
    }

    @Override
    protected String snbtPrefix() {
        return "B;";
    }

    @Override
    public ByteArrayTag m_6426_() {
        return new ByteArrayTag(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
