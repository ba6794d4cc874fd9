/*
 * Spawns the fixed observer entities that a Dreamspace declares once its dimension is installed,
 * with one entity per AuthoredObserver entry. onWorldInstalled resolves the level once and passes
 * each entry to spawn. spawn skips positions outside the world border and uses a name-based UUID
 * to find an entity left from an earlier install before it configures and adds a new one. Each
 * failure is logged and returns from spawn for that entry only.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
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
import net.minecraft.world.phys.Vec3;

public final class DreamspaceAuthoredObserverManager {
    private DreamspaceAuthoredObserverManager() {
    }

    public static void onWorldInstalled(MinecraftServer server, ResourceKey<Level> dimension, DreamspaceWorld world) {
        if (world.authoredObservers().isEmpty()) {
            return;
        }
        // A null level skips every entry with a single warning that reports how many were
        // declared.
        ServerLevel level = server.m_129880_(dimension);
        if (level == null) {
            Dreamshift.LOGGER.warn("Skipping {} authored observer spawn(s) in {} because {} is not loaded.",
                    world.authoredObservers().size(), world.id(), dimension.m_135782_());
            return;
        }
        for (DreamspaceWorld.AuthoredObserver spawn : world.authoredObservers()) {
            spawn(level, world, spawn);
        }
    }

    /**
     * The border check comes first, so out-of-border positions are never looked up. The id lookup
     * comes before creation, so reinstalling a world whose observer still exists creates nothing.
     */
    private static void spawn(ServerLevel level, DreamspaceWorld world, DreamspaceWorld.AuthoredObserver spawn) {
        BlockPos blockPos = BlockPos.m_274446_(spawn.position());
        if (!level.m_6857_().m_61937_(blockPos)) {
            Dreamshift.LOGGER.warn("Skipping authored observer {}:{} because {} is outside the world border.",
                    world.id(), spawn.id(), spawn.position());
            return;
        }

        level.m_46865_(blockPos);
        UUID entityId = entityId(world.id(), spawn.id());
        if (level.m_8791_(entityId) != null) {
            Dreamshift.LOGGER.info("Authored observer {}:{} already exists; skipping duplicate spawn.",
                    world.id(), spawn.id());
            return;
        }

        // Creation can yield null, which is logged and skips this entry.
        DreamspaceObserverEntity observer = ModEntityTypes.DREAMSPACE_OBSERVER.get().m_20615_(level);
        if (observer == null) {
            Dreamshift.LOGGER.warn("Could not create authored observer {}:{}.", world.id(), spawn.id());
            return;
        }

        // The UUID is assigned before the entity is added so that the lookup above finds it on a
        // later install.
        observer.m_20084_(entityId);
        // Yaw goes to this call and to three further setters, and pitch to this call and one more,
        // all from the same entry.
        observer.m_7678_(spawn.position().m_7096_(), spawn.position().m_7098_(), spawn.position().m_7094_(),
                spawn.yaw(), spawn.pitch());
        observer.m_146922_(spawn.yaw());
        observer.m_5616_(spawn.yaw());
        observer.m_5618_(spawn.yaw());
        observer.m_146926_(spawn.pitch());
        observer.m_20256_(Vec3.f_82478_);
        observer.m_20242_(true);
        observer.m_20225_(true);
        observer.m_20331_(true);
        // The authored flag and appearance are set before the entity is added to the level.
        observer.setAuthored(true);
        observer.setAppearance(spawn.appearance());
        // The name is set only when present; an empty Optional leaves the entity without a custom
        // name from this code.
        spawn.customName().ifPresent(name -> observer.m_6593_(Component.m_237113_(name)));

        if (!level.m_7967_(observer)) {
            Dreamshift.LOGGER.warn("Could not add authored observer {}:{} to the world.", world.id(), spawn.id());
            return;
        }

        Dreamshift.LOGGER.info("Spawned authored observer {}:{} with appearance {} at {} (yaw={}, pitch={}).",
                world.id(), spawn.id(), spawn.appearance(), spawn.position(), spawn.yaw(), spawn.pitch());
    }

    // Deterministic per world and observer id, so repeated installs find the existing entity.
    static UUID entityId(ResourceLocation worldId, String observerId) {
        // Example: a given world id with observer id "watcher" always builds the same string, so
        // it always gets the same name-based UUID. The prefix keeps this input distinct from the
        // Still Life ids, which are built with their own prefix.
        return UUID.nameUUIDFromBytes(("DreamshiftAuthoredObserver:" + worldId + ":" + observerId)
                .getBytes(StandardCharsets.UTF_8));
    }
}
