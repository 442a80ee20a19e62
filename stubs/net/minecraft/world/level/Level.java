// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level: the entities of one world side and its time of day.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public abstract class Level {
    private final boolean clientSide;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private long dayTime = 1000L;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean m_5776_() {
        return clientSide;
    }

    public synchronized void addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.m_19879_(), entity);
    }

    public synchronized void removeEntity(Entity entity) {
        entities.remove(entity.m_19879_(), entity);
    }

    public synchronized List<Entity> entities() {
        return new ArrayList<>(entities.values());
    }

    public synchronized Entity m_6815_(int id) {
        return entities.get(id);
    }

    public long m_46468_() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }
}
