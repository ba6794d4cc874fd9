// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

/**
 * Per-entity data values keyed by accessor id. Ids are handed out per entity class, continuing
 * after the ids of the nearest superclass that defined any. A changed value is reported to the
 * entity through onSyncedDataUpdated.
 */
public class SynchedEntityData {
    private static final Map<Class<? extends Entity>, Integer> LAST_ID_BY_CLASS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new LinkedHashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    public static synchronized <T> EntityDataAccessor<T> m_135353_(
            Class<? extends Entity> entityClass, EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID_BY_CLASS.containsKey(entityClass)) {
            id = LAST_ID_BY_CLASS.get(entityClass) + 1;
        } else {
            id = 0;
            Class<?> parent = entityClass.getSuperclass();
            while (parent != null && Entity.class.isAssignableFrom(parent)) {
                Integer last = LAST_ID_BY_CLASS.get(parent);
                if (last != null) {
                    id = last + 1;
                    break;
                }
                parent = parent.getSuperclass();
            }
        }
        if (id > 254) {
            throw new IllegalArgumentException("Data value id is too big: " + id);
        }
        LAST_ID_BY_CLASS.put(entityClass, id);
        return serializer.m_135021_(id);
    }

    /**
     * Unlike the game's define, this makes no check for ids above 254 or for unregistered
     * serializers; only a duplicate id is refused.
     */
    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        int id = accessor.m_135015_();
        if (values.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        }
        values.put(id, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        int id = accessor.m_135015_();
        if (!values.containsKey(id)) {
            throw new IllegalArgumentException("Could not find data item for id " + id);
        }
        return (T) values.get(id);
    }

    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        Object old = m_135370_(accessor);
        if (!java.util.Objects.equals(old, value)) {
            values.put(accessor.m_135015_(), value);
            // Unlike the game, a change is not marked dirty here, so nothing is queued for
            // clients; only the entity's callback runs.
            entity.m_7350_(accessor);
        }
    }
}
