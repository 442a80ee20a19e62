// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity: id, type, position, rotation and the data it saves as NBT.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    private float yRot;
    private float xRot;
    private String customName;
    private boolean removed;
    private CompoundTag persistentData = new CompoundTag();
    /** Saved data this stand-in does not model, kept as it was loaded. */
    private CompoundTag otherData = new CompoundTag();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Component m_7755_() {
        return customName != null ? Component.m_237113_(customName) : type.m_20676_();
    }

    public void setCustomName(String name) {
        customName = name;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public int m_19879_() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public CommandSourceStack m_20203_() {
        // This passes only the entity, 0, null and a callback that ignores its argument, while the
        // game's entity source also carries position, rotation, level and name.
        return new CommandSourceStack(this, 0, null, message -> {
        });
    }

    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(Vec3 position) {
        x = position.f_82479_;
        y = position.f_82480_;
        z = position.f_82481_;
    }

    /** Remembers this tick's position as the previous one, as a game tick does before movement. */
    public void tick() {
        // This only records the old position, but the game's Entity.tick also runs the base tick,
        // with fire, air and portal handling.
        f_19790_ = x;
        f_19791_ = y;
        f_19792_ = z;
    }

    public float m_146908_() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public ChunkPos m_146902_() {
        BlockPos pos = m_20183_();
        return new ChunkPos(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public double m_20280_(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float m_20205_() {
        return type.width();
    }

    public float m_20206_() {
        return type.height();
    }

    public float getBbWidth() {
        return m_20205_();
    }

    public float getBbHeight() {
        return m_20206_();
    }

    public float eyeHeight() {
        return m_20206_() * 0.85f;
    }

    public Vec3 m_146892_() {
        return new Vec3(x, y + eyeHeight(), z);
    }

    public Vec3 m_20154_() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public boolean m_6084_() {
        return !removed;
    }

    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        // Loaded keys that are not modelled are copied back, whereas the game writes its own
        // fields such as Motion, Fire, Air and OnGround.
        tag.m_128391_(otherData.m_6426_());
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putUUID("UUID", uuid);
        // The name is stored as a plain string, but the game stores a custom name as a JSON text
        // component.
        if (customName != null) tag.putString("CustomName", customName);
        if (!persistentData.m_128456_()) tag.put("ForgeData", persistentData.m_6426_());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        CompoundTag rest = tag.m_6426_();
        if (rest.m_128423_("Pos") instanceof ListTag pos && pos.size() == 3) {
            // Missing or non-numeric elements become 0 here, while the game throws when a loaded
            // position is not finite.
            setPos(new Vec3(number(pos, 0), number(pos, 1), number(pos, 2)));
        }
        if (rest.m_128423_("Rotation") instanceof ListTag rotation && rotation.size() == 2) {
            setRot((float) number(rotation, 0), (float) number(rotation, 1));
        }
        if (rest.m_128403_("UUID")) uuid = rest.getUUID("UUID");
        customName = rest.contains("CustomName") ? rest.getString("CustomName") : null;
        persistentData = rest.m_128423_("ForgeData") instanceof CompoundTag data ? data : new CompoundTag();
        for (String key : new String[] {"Pos", "Rotation", "UUID", "CustomName", "ForgeData"}) rest.remove(key);
        readAdditionalSaveData(rest);
        otherData = rest;
    }

    /** Writes the subclass's own saved fields. */
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /** Reads the subclass's own saved fields and removes them from the tag. */
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    private static double number(ListTag list, int index) {
        return list.get(index) instanceof NumericTag numeric ? numeric.m_7061_() : 0.0D;
    }
}
