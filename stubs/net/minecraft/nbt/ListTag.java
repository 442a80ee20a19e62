// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ListTag: a mutable list whose elements share one tag type.
package net.minecraft.nbt;

public class ListTag extends CollectionTag<Tag> {
    // The tag if it has the type of the elements other than the one at skipIndex (any type fits an empty list).
    @Override
    protected Tag accept(Tag tag, int skipIndex) {
        if (tag == null) return null;
        for (int i = 0; i < elements.size(); i++) {
            if (i != skipIndex) return elements.get(i).getClass() == tag.getClass() ? tag : null;
        }
        return tag;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : elements) {
            copy.elements.add(tag.m_6426_());
        }
        return copy;
    }
}
