// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer: a connected player on the server, with the
// permission level its commands and requests run at.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    private volatile int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        f_8924_ = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    @Override
    public CommandSourceStack m_20203_() {
        // Permission level comes from setPermissionLevel (0 until set), not from the server's
        // operator list as in Minecraft.
        return new CommandSourceStack(this, permissionLevel, f_8924_, this::sendSystemMessage);
    }

    /** Sends a chat line to this player's client. */
    public void sendSystemMessage(Component message) {
        if (f_8906_ == null || f_8906_.f_9742_.peer() == null) return;
        String text = message.getString();
        f_8906_.f_9742_.peer().receive(() -> {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft != null && minecraft.f_91074_ != null) minecraft.f_91074_.m_5661_(Component.m_237113_(text), false);
        });
    }
}
