// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.CollectionTag: base of list and typed-array tags, a list of elements
// that takes only tags its subclass accepts.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    protected final List<T> elements = new ArrayList<>();

    // The tag as an element of this collection (replacing the one at skipIndex, or -1 when inserting), or null if it does not fit.
    protected abstract T accept(Tag tag, int skipIndex);

    protected String snbtPrefix() {
        return "";
    }

    // Replaces the element at index if the tag fits this collection; false otherwise.
    public boolean setTag(int index, Tag tag) {
        T element = index >= 0 && index < elements.size() ? accept(tag, index) : null;
        if (element != null) elements.set(index, element);
        return element != null;
    }

    // Inserts the tag at index if it fits this collection; false otherwise.
    public boolean addTag(int index, Tag tag) {
        T element = index >= 0 && index <= elements.size() ? accept(tag, -1) : null;
        if (element != null) elements.add(index, element);
        return element != null;
    }

    @Override
    public T get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public T set(int index, T tag) {
        T old = elements.get(index);
        if (!setTag(index, tag)) throw new UnsupportedOperationException("Can't put " + tag + " into " + getClass().getSimpleName());
        return old;
    }

    @Override
    public void add(int index, T tag) {
        if (index < 0 || index > elements.size()) throw new IndexOutOfBoundsException(index);
        if (!addTag(index, tag)) throw new UnsupportedOperationException("Can't put " + tag + " into " + getClass().getSimpleName());
    }

    @Override
    public T remove(int index) {
        return elements.remove(index);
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
