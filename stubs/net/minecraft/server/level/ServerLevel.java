// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel: the server's world with its placed structures;
// every chunk counts as loaded.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;

public class ServerLevel extends Level {
    private final StructureManager structures;

    public ServerLevel(RegistryAccess registries) {
        super(false, registries);
        structures = new StructureManager(registries);
    }

    public StructureManager m_215010_() {
        return structures;
    }

    public boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }
}
