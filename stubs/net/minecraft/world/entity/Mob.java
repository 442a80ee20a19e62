// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob: a living entity that may have its AI switched off.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private boolean noAi;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        noAi = tag.m_128471_("NoAI");
        // Unlike Minecraft's Mob, which reads NoAI and leaves it in the tag, this stub removes it.
        tag.remove("NoAI");
    }
}
