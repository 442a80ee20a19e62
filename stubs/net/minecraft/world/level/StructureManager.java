// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.StructureManager: the structures placed in a level.
package net.minecraft.world.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final RegistryAccess registries;
    private final List<StructureStart> starts = new CopyOnWriteArrayList<>();

    public StructureManager(RegistryAccess registries) {
        this.registries = registries;
    }

    public void place(StructureStart start) {
        starts.add(start);
    }

    public void clear() {
        starts.clear();
    }

    public StructureStart m_220488_(BlockPos pos, ResourceKey<Structure> key) {
        Registry<Structure> structures = registries.m_175515_(Registries.f_256944_);
        Structure structure = structures.m_7745_(key.m_135782_());
        // No match gives null here, while Minecraft returns an invalid start whose validity check
        // is false.
        return starts.stream().filter(start -> start.structure() == structure && contains(start.m_73601_(), pos))
                .findFirst().orElse(null);
    }

    public List<StructureStart> m_220477_(ChunkPos chunk, Predicate<Structure> filter) {
        int minX = chunk.f_45578_ << 4;
        int minZ = chunk.f_45579_ << 4;
        return starts.stream().filter(start -> filter.test(start.structure()))
                .filter(start -> start.m_73601_().m_162395_() <= minX + 15 && start.m_73601_().m_162399_() >= minX
                        && start.m_73601_().m_162398_() <= minZ + 15 && start.m_73601_().m_162401_() >= minZ)
                .toList();
    }

    private static boolean contains(BoundingBox box, BlockPos pos) {
        return pos.m_123341_() >= box.m_162395_() && pos.m_123341_() <= box.m_162399_()
                && pos.m_123342_() >= box.m_162396_() && pos.m_123342_() <= box.m_162400_()
                && pos.m_123343_() >= box.m_162398_() && pos.m_123343_() <= box.m_162401_();
    }
}
