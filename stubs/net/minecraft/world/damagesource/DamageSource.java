// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/** A damage type key plus the entity that caused the damage (may be null). */
public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(ResourceKey<DamageType> type) {
        this(type, null, null);
    }

    public Entity m_7639_() {
        return causingEntity;
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.equals(key);
    }

    /** Tags are fixed here: only "is_fall" (fall, stalagmite) is known. */
    public boolean m_269533_(TagKey<DamageType> tag) {
        if (tag.equals(DamageTypeTags.f_268549_)) {
            String path = type.m_135782_().m_135815_();
            return path.equals("fall") || path.equals("stalagmite");
        }
        return false;
    }

    @Override
    public String toString() {
        return "DamageSource (" + type.m_135782_() + ")";
    }
}
