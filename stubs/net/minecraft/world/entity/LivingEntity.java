// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity: an entity with health; it dies at zero.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float maxHealth;
    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        maxHealth = type.maxHealth();
        health = maxHealth;
    }

    public float m_21233_() {
        return maxHealth;
    }

    public float m_21223_() {
        return health;
    }

    public void setMaxHealth(float maxHealth) {
        this.maxHealth = Math.max(1.0f, maxHealth);
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0f, Math.min(maxHealth, health));
    }

    /** Takes damage; at zero health the entity dies and leaves its level. */
    public void hurt(float amount) {
        setHealth(health - amount);
        if (health <= 0.0f) discard();
    }

    /** This stand-in's world has no blocks, so every entity in the same level is in sight. */
    public boolean m_142582_(Entity other) {
        return other.m_9236_() == m_9236_();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.m_128423_("Health") instanceof NumericTag value) setHealth((float) value.m_7061_());
        tag.remove("Health");
    }
}
