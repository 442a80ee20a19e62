// Stand-in for Forge 47's net.minecraftforge.network.NetworkEvent: its Context describes a received message
// to the consumer, which already runs on the receiving side's game thread.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** Runs the task at once (the consumer is already on the game thread). */
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }

        /** The player who sent the message on the server side; null on the client side. */
        public ServerPlayer getSender() {
            return sender;
        }
    }
}
