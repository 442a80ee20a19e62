// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ListTag: a mutable list whose elements share one tag type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {
    }

    // True if tag has the type of the elements other than the one at skipIndex (any type fits an empty list).
    private boolean fits(Tag tag, int skipIndex) {
        if (tag == null) return false;
        for (int i = 0; i < list.size(); i++) {
            if (i != skipIndex) return list.get(i).getClass() == tag.getClass();
        }
        return true;
    }

    private UnsupportedOperationException mismatch(Tag tag) {
        return new UnsupportedOperationException("Can't insert " + (tag == null ? "null" : tag.getClass().getSimpleName())
                + " into a list of " + list.get(0).getClass().getSimpleName());
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        if (!setTag(index, tag)) throw mismatch(tag);
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        if (index < 0 || index > list.size()) throw new IndexOutOfBoundsException(index);
        if (!addTag(index, tag)) throw mismatch(tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public boolean setTag(int index, Tag tag) {
        if (index < 0 || index >= list.size() || !fits(tag, index)) return false;
        list.set(index, tag);
        return true;
    }

    @Override
    public boolean addTag(int index, Tag tag) {
        if (index < 0 || index > list.size() || !fits(tag, -1)) return false;
        list.add(index, tag);
        return true;
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : list) {
            copy.list.add(tag.m_6426_());
        }
        return copy;
    }
}
