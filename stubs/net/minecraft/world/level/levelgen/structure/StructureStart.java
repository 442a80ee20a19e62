// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureStart: one placed structure and its box.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    private final Structure structure;
    private final BoundingBox box;

    public StructureStart(Structure structure, BoundingBox box) {
        this.structure = structure;
        this.box = box;
    }

    public Structure structure() {
        return structure;
    }

    /**
     * Always valid here; Minecraft needs at least one piece.
     */
    public boolean m_73603_() {
        return true;
    }

    public BoundingBox m_73601_() {
        return box;
    }
}
