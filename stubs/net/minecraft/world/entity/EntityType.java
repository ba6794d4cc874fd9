// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity;

import net.minecraft.world.entity.decoration.GlowItemFrame;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

/**
 * An entity kind: its factory, category and size. Vanilla kinds without a stand-in class have no
 * factory, so create returns null for them.
 */
public class EntityType<T extends Entity> {
    /** Armor stand. */
    public static final EntityType<Entity> f_20529_ = vanilla("armor_stand", null, 0.5F, 1.975F);
    /** Item. */
    public static final EntityType<ItemEntity> f_20461_ = vanilla("item", ItemEntity::new, 0.25F, 0.25F);
    /** Item frame. */
    public static final EntityType<ItemFrame> f_20462_ = vanilla("item_frame", ItemFrame::new, 0.5F, 0.5F);
    /** Glow item frame. */
    public static final EntityType<GlowItemFrame> f_147033_ =
            vanilla("glow_item_frame", GlowItemFrame::new, 0.5F, 0.5F);
    /** Painting (read from the mod's context: the fifth always-allowed decoration kind). */
    public static final EntityType<Entity> f_20486_ = vanilla("painting", null, 0.5F, 0.5F);
    /** Player. */
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ =
            vanilla("player", null, 0.6F, 1.8F);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String id;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
            boolean fireImmune, int clientTrackingRange, int updateInterval, String id) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.id = id;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, float width,
            float height) {
        // Every vanilla kind here gets tracking range 10 and update interval 20, while the game
        // sets these per kind and tracks a player further and updates it more often.
        return new EntityType<>(factory, MobCategory.MISC, EntityDimensions.m_20395_(width, height), false, 10, 20,
                "minecraft:" + name);
    }

    /** Creates a new entity of this kind in the level, or null when this kind has no factory. */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    @Override
    public String toString() {
        return id;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, dimensions, fireImmune, clientTrackingRange, updateInterval, id);
        }
    }
}
