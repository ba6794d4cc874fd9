/*
 * Spawns the Still Life entities a Dreamspace declares, following the same path as the observer
 * spawns. The level is resolved once, then each entry is checked against the world border, looked
 * up by a name-based UUID for an earlier copy, configured as a new entity and added. Unlike
 * observers, each entity gets a bundled skin and fixed initial facing, and it must pass a
 * collision check before it is added.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Spawns authored Still Life placements declared by Dreamspaces.
 *
 * <p>Authored carriers are spawned when their Dreamspace dimension is
 * installed.</p>
 */
public final class DreamspaceAuthoredStillLifeManager {
    private DreamspaceAuthoredStillLifeManager() {
    }

    /**
     * Spawns any declared authored carriers in a newly installed Dreamspace.
     *
     * @param server       active Minecraft server
     * @param dimension    installed Dreamspace level key
     * @param world        installed Dreamspace descriptor
     */
    public static void onWorldInstalled(MinecraftServer server, ResourceKey<Level> dimension, DreamspaceWorld world) {
        if (world.authoredStillLifes().isEmpty()) {
            return;
        }
        // A null level skips every entry with one warning that reports how many were declared.
        ServerLevel level = server.m_129880_(dimension);
        if (level == null) {
            Dreamshift.LOGGER.warn("Skipping {} authored Still Life spawn(s) in {} because {} is not loaded.",
                    world.authoredStillLifes().size(), world.id(), dimension.m_135782_());
            return;
        }
        for (DreamspaceWorld.AuthoredStillLife spawn : world.authoredStillLifes()) {
            spawn(level, world, spawn);
        }
    }

    /**
     * Creates one authored carrier with a deterministic UUID, so repeated
     * installs do not duplicate placements.
     */
    private static void spawn(ServerLevel level, DreamspaceWorld world, DreamspaceWorld.AuthoredStillLife spawn) {
        BlockPos blockPos = BlockPos.m_274446_(spawn.position());
        if (!level.m_6857_().m_61937_(blockPos)) {
            Dreamshift.LOGGER.warn("Skipping authored Still Life {}:{} because {} is outside the world border.",
                    world.id(), spawn.id(), spawn.position());
            return;
        }
        level.m_46865_(blockPos);

        UUID entityId = entityId(world.id(), spawn.id());
        if (level.m_8791_(entityId) != null) {
            Dreamshift.LOGGER.info("Authored Still Life {}:{} already exists; skipping duplicate spawn.",
                    world.id(), spawn.id());
            return;
        }

        // Creation can yield null, which is logged and skips this entry.
        StillLifeEntity stillLife = ModEntityTypes.STILL_LIFE.get().m_20615_(level);
        if (stillLife == null) {
            Dreamshift.LOGGER.warn("Could not create authored Still Life {}:{}.", world.id(), spawn.id());
            return;
        }

        // The UUID is set first so that the lookup above matches this entity on a later install.
        stillLife.m_20084_(entityId);
        // The skin model name is parsed from the entry's string, while the texture, copied name
        // and corruption seed pass through unchanged.
        stillLife.configureBundledSkin(spawn.copiedName(), spawn.texture(),
                StillLifeEntity.SkinModel.fromSerializedName(spawn.skinModel()), spawn.corruptionSeed());
        // Set before positioning; the authored angles are applied right after.
        stillLife.setFixedInitialFacing(true);
        stillLife.m_7678_(spawn.position().f_82479_, spawn.position().f_82480_,
                spawn.position().f_82481_, spawn.yaw(), spawn.pitch());
        // The field is written directly alongside the setter call so both take the authored yaw,
        // while pitch goes only through the position call.
        stillLife.f_20883_ = spawn.yaw();
        stillLife.m_5616_(spawn.yaw());
        // Name visibility is applied only when a name is given; without a name, the visibility
        // flag is left as the entity has it.
        if (spawn.customName().isPresent()) {
            stillLife.m_6593_(Component.m_237113_(spawn.customName().get()));
            stillLife.m_20340_(spawn.customNameVisible());
        }

        // A collision at the authored position skips the entry instead of moving it, and the
        // entity that was created is never added.
        if (!level.m_45786_(stillLife)) {
            Dreamshift.LOGGER.warn("Skipping authored Still Life {}:{} because it collides at {}.",
                    world.id(), spawn.id(), spawn.position());
            return;
        }
        if (!level.m_7967_(stillLife)) {
            Dreamshift.LOGGER.warn("Could not add authored Still Life {}:{} to the world.", world.id(), spawn.id());
            return;
        }
        Dreamshift.LOGGER.info("Spawned authored Still Life {}:{} using {} seed {} at {}.",
                world.id(), spawn.id(), spawn.texture(), spawn.corruptionSeed(), spawn.position());
    }

    /**
     * Public, unlike the observer helper. The "DreamshiftAuthoredStillLife:" prefix gives a world
     * and Still Life id pair the same UUID across installs and keeps its input distinct from the
     * observer ids.
     */
    public static UUID entityId(ResourceLocation worldId, String stillLifeId) {
        return UUID.nameUUIDFromBytes(("DreamshiftAuthoredStillLife:" + worldId + ":" + stillLifeId)
                .getBytes(StandardCharsets.UTF_8));
    }
}
