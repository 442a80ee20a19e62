// Stand-in for Minecraft 1.20.1's net.minecraft.network.Connection: one end of a client-server link inside this process;
// what it receives is handled on its side's game thread.
package net.minecraft.network;

import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;

public class Connection {
    private final Executor receiver;
    private Connection peer;
    private ServerPlayer player;
    private volatile boolean connected = true;

    public Connection(Executor receiver) {
        this.receiver = receiver;
    }

    public static void pair(Connection first, Connection second) {
        first.peer = second;
        second.peer = first;
    }

    public Connection peer() {
        return peer;
    }

    /** The player on the server end of the link; null on the client end. */
    public ServerPlayer player() {
        return player;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
        if (peer != null) peer.connected = false;
    }

    /** Hands the handling of something this end received to its side's game thread. */
    public void receive(Runnable handling) {
        if (connected) receiver.execute(handling);
    }
}
