// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSourceStack: who runs a command, with which permission
// level, and where its replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final Entity entity;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Consumer<Component> output;

    public CommandSourceStack(Entity entity, int permissionLevel, MinecraftServer server, Consumer<Component> output) {
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.output = output;
    }

    public Entity m_81373_() {
        return entity;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * Ignores broadcastToOps; the real method can also tell other operators.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get());
    }

    /**
     * Passes the message unstyled; the real method shows failures in red.
     */
    public void m_81352_(Component message) {
        output.accept(message);
    }

    public MinecraftServer m_81377_() {
        return server;
    }
}
