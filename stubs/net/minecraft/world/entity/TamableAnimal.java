// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.TamableAnimal: a mob that is tame once it has an owner.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Mob implements OwnableEntity {
    private UUID owner;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Tame here means owned; Minecraft keeps tameness as a flag separate from the owner.
     */
    public boolean m_21824_() {
        return owner != null;
    }

    @Override
    public UUID m_21805_() {
        return owner;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        owner = tag.m_128403_("Owner") ? tag.getUUID("Owner") : null;
        tag.remove("Owner");
    }
}
