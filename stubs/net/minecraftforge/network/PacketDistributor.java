// Stand-in for Forge 47's net.minecraftforge.network.PacketDistributor: turns a recipient into the connection a message goes to.
package net.minecraftforge.network;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    /** One player: the server end of that player's connection. */
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>(player -> player.f_8906_ == null ? null : player.f_8906_.f_9742_);

    private final Function<T, Connection> connectionOf;

    private PacketDistributor(Function<T, Connection> connectionOf) {
        this.connectionOf = connectionOf;
    }

    public PacketTarget with(Supplier<T> recipient) {
        T value = recipient.get();
        return new PacketTarget(value == null ? null : connectionOf.apply(value));
    }

    public static class PacketTarget {
        private final Connection connection;

        PacketTarget(Connection connection) {
            this.connection = connection;
        }

        /** The sending end of the link the message goes through; null when there is none. */
        public Connection connection() {
            return connection;
        }
    }
}
