/*
 * Keeps unwanted entities out of dreamspace dimensions by cancelling their addition through an
 * entity-add event hook that init registers. Outside dreamspace every entity passes. Inside, all
 * entities pass when the config allows NPC spawning; otherwise only players, four mod entity
 * types, entities tagged for the portal plane and a fixed set of vanilla types are added.
 * shouldBlockSpawnRules separately flags natural, chunk-generation, structure and patrol spawns in
 * dreamspace while NPC spawning is enabled.
 */
package dev.dorrario.dreamshift.world;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.registry.ModEntityTypes;

import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ServerLevelAccessor;

public final class DreamspaceEntityPolicy {
    // Vanilla entity types that may always be added to a dreamspace level.
    private static final Set<EntityType<?>> ALWAYS_ALLOWED_HALLUCINATIONS = Set.of(
            EntityType.f_20529_,
            EntityType.f_20461_,
            EntityType.f_20462_,
            EntityType.f_147033_,
            EntityType.f_20486_
    );

    private DreamspaceEntityPolicy() {}

    public static void init() {
        // Registers a new listener on each call, so init should run once.
        EntityEvent.ADD.register((entity, level) -> {
            if (!DreamspaceDimensions.isDreamspaceDimension(level.m_46472_())) {
                return EventResult.pass();
            }
            return isAllowedInDreamspace(entity) ? EventResult.pass() : EventResult.interruptFalse();
        });
    }

    private static boolean isAllowedInDreamspace(Entity entity) {
        // The config is read on every entity addition, so a changed setting applies to the next
        // entity without registering again.
        DreamshiftConfig config = DreamshiftConfig.get();
        return config.allowDreamspaceNpcSpawning
                || entity instanceof Player
                || entity.m_6095_() == ModEntityTypes.DREAMSPACE_OBSERVER.get()
                || entity.m_6095_() == ModEntityTypes.DREAMSPACE_CEILING_LEG.get()
                || entity.m_6095_() == ModEntityTypes.STILL_LIFE.get()
                || entity.m_6095_() == ModEntityTypes.POCKET_ZOMBIE_PIGMAN.get()
                || entity.m_19880_().contains("dreamshift_portal_plane")
                || ALWAYS_ALLOWED_HALLUCINATIONS.contains(entity.m_6095_());
    }

    /**
     * True only when the level is a dreamspace dimension, NPC spawning is enabled in the config,
     * and the spawn type is one of the four natural kinds. Any spawner or command spawn returns
     * false.
     */
    public static boolean shouldBlockSpawnRules(ServerLevelAccessor level, MobSpawnType spawnType) {
        return DreamspaceDimensions.isDreamspaceDimension(level.m_6018_().m_46472_())
                && DreamshiftConfig.get().allowDreamspaceNpcSpawning
                && isNaturalDreamspaceSpawn(spawnType);
    }

    private static boolean isNaturalDreamspaceSpawn(MobSpawnType spawnType) {
        return spawnType == MobSpawnType.NATURAL
                || spawnType == MobSpawnType.CHUNK_GENERATION
                || spawnType == MobSpawnType.STRUCTURE
                || spawnType == MobSpawnType.PATROL;
    }
}
