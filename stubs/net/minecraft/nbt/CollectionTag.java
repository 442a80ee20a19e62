// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.CollectionTag: base of list and typed-array tags.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.StringJoiner;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    // Replaces the element at index if the tag fits this collection; false otherwise.
    public abstract boolean setTag(int index, Tag tag);

    // Inserts the tag at index if it fits this collection; false otherwise.
    public abstract boolean addTag(int index, Tag tag);

    protected String snbtPrefix() {
        return "";
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(",", "[" + snbtPrefix(), "]");
        for (T element : this) {
            joiner.add(element.toString());
        }
        return joiner.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
