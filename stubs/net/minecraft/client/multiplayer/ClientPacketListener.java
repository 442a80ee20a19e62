// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientPacketListener: the client's end of its link
// to a server, with what the server sent at login (registries, advancements).
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;
    private final RegistryAccess registryAccess;
    private final ClientAdvancements advancements = new ClientAdvancements();

    public ClientPacketListener(Connection connection, RegistryAccess registryAccess) {
        this.connection = connection;
        this.registryAccess = registryAccess;
    }

    public Connection m_104910_() {
        return connection;
    }

    public ClientAdvancements m_105145_() {
        return advancements;
    }

    public ClientAdvancements getAdvancements() {
        return m_105145_();
    }

    public RegistryAccess m_105152_() {
        return registryAccess;
    }
}
