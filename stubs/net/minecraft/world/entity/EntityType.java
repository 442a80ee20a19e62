// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType: a registered kind of entity with its size, health and tags.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Only these ten types are registered, whereas the game's EntityType registers every vanilla
     * kind.
     */
    public static final EntityType<Player> PLAYER = register("player", null, MobCategory.MISC, 0.6f, 1.8f, 20f);
    public static final EntityType<Mob> WITHER = register("wither", Mob::new, MobCategory.MONSTER, 0.9f, 3.5f, 300f);
    public static final EntityType<Mob> ENDER_DRAGON = register("ender_dragon", Mob::new, MobCategory.MONSTER, 16f, 8f, 200f);
    public static final EntityType<Mob> WARDEN = register("warden", Mob::new, MobCategory.MONSTER, 0.9f, 2.9f, 500f);
    public static final EntityType<Mob> ELDER_GUARDIAN = register("elder_guardian", Mob::new, MobCategory.MONSTER, 2f, 2f, 80f);
    public static final EntityType<Mob> ZOMBIE = register("zombie", Mob::new, MobCategory.MONSTER, 0.6f, 1.95f, 20f);
    public static final EntityType<Mob> SKELETON = register("skeleton", Mob::new, MobCategory.MONSTER, 0.6f, 1.99f, 20f);
    public static final EntityType<TamableAnimal> WOLF = register("wolf", TamableAnimal::new, MobCategory.CREATURE, 0.6f, 0.85f, 8f);
    public static final EntityType<TamableAnimal> CAT = register("cat", TamableAnimal::new, MobCategory.CREATURE, 0.6f, 0.7f, 10f);
    public static final EntityType<Mob> VILLAGER = register("villager", Mob::new, MobCategory.MISC, 0.6f, 1.95f, 20f);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    /**
     * Health is held on the type here, but the game's EntityType has no health, which comes from
     * each living entity's attributes.
     */
    private final float maxHealth;

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, float maxHealth) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityFactory<T> factory, MobCategory category,
                                                             float width, float height, float maxHealth) {
        return BuiltInRegistries.f_256780_.register(ResourceLocation.m_135820_("minecraft:" + path),
                new EntityType<>(factory, category, width, height, maxHealth));
    }

    /** Loads the built-in types into the registry. */
    public static void bootstrap() {
    }

    public static ResourceLocation m_20613_(EntityType<?> type) {
        return BuiltInRegistries.f_256780_.getKey(type);
    }

    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.f_256780_.isIn(this, tag);
    }

    public Component m_20676_() {
        ResourceLocation id = m_20613_(this);
        return Component.m_237115_("entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.'));
    }

    public Component getDescription() {
        return m_20676_();
    }

    public MobCategory m_20674_() {
        return category;
    }

    public T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public T create(Level level) {
        return m_20615_(level);
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public float maxHealth() {
        return maxHealth;
    }

    @Override
    public String toString() {
        return String.valueOf(m_20613_(this));
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
