// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player: a living entity with a game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    @Override
    public float eyeHeight() {
        return 1.62f;
    }

    /** Shows a message to this player; only a client's own player has a screen to show it on. */
    public void m_5661_(Component message, boolean actionBar) {
    }
}
