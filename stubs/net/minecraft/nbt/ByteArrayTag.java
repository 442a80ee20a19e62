// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ByteArrayTag: a mutable array of byte values.
package net.minecraft.nbt;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    public ByteArrayTag(byte[] data) {
        for (byte value : data) elements.add(ByteTag.valueOf(value));
    }

    /**
     * Returns a fresh array, so writing to it leaves the tag unchanged, while Minecraft's
     * ByteArrayTag hands back its own backing array.
     */
    public byte[] getAsByteArray() {
        byte[] values = new byte[elements.size()];
        for (int i = 0; i < values.length; i++) values[i] = elements.get(i).getAsByte();
        return values;
    }

    @Override
    protected ByteTag accept(Tag tag, int skipIndex) {
        return tag instanceof NumericTag number ? ByteTag.valueOf(number.getAsByte()) : null;
    }

    @Override
    protected String snbtPrefix() {
        return "B;";
    }

    @Override
    public ByteArrayTag m_6426_() {
        return new ByteArrayTag(getAsByteArray());
    }
}
