// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.Tag: common interface of all NBT values.
package net.minecraft.nbt;

public interface Tag {
    // getAsString: raw text for strings, SNBT for everything else.
    String m_7916_();

    // copy: deep for compounds and lists.
    Tag m_6426_();
}
