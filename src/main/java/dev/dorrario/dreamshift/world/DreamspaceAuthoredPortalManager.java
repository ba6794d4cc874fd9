/*
 * Turns each authored portal plane of an installed Dreamspace into a queued request, then opens it
 * through PortalCompatManager on later server ticks. onWorldInstalled rolls each plane's chance,
 * picks a target world and stores a PendingPortal under a fresh UUID. tick calls tryOpen on every
 * pending entry and removes those reported done, whether opened, dropped or abandoned. Opened
 * portals move to ACTIVE_PORTALS so that onWorldCleared can remove them through the compat layer
 * when either dimension unloads. Server stop empties both maps, and without init the queue fills
 * but nothing drains it.
 */
package dev.dorrario.dreamshift.world;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.PortalCompatManager;
import dev.dorrario.dreamshift.slippage.SlippageDestination;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Runtime lifecycle for a Dreamspace's authored portals.
 *
 * <p>Opening a portal may not succeed right when the world is installed: the
 * portal compat layer may be absent, or the source or target dimension may not
 * be ready for portal sync yet. Installed authored portals therefore enter a
 * pending queue and are retried on server ticks until they open, fail too many
 * times, or their dimension unloads.
 */
public final class DreamspaceAuthoredPortalManager {
    /**
     * Counts failed open calls only; the readiness waits in tryOpen do not use it up.
     */
    private static final int MAX_OPEN_ATTEMPTS = 5;
    /**
     * Delay after a failed open, added to the game time read in recordFailedAttempt.
     */
    private static final int RETRY_DELAY_TICKS = 20;

    /**
     * Keyed by the same UUID that is passed to the compat layer as the portal id, so removal calls
     * use that key.
     */
    private static final Map<UUID, PendingPortal> PENDING_PORTALS = new HashMap<>();
    /**
     * Holds only portals whose open call succeeded; besides server stop, only onWorldCleared
     * removes them.
     */
    private static final Map<UUID, ActivePortal> ACTIVE_PORTALS = new HashMap<>();
    /**
     * Keeps a second init call from registering the tick and stopping handlers again.
     */
    private static boolean initialized;

    private DreamspaceAuthoredPortalManager() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        TickEvent.SERVER_POST.register(DreamspaceAuthoredPortalManager::tick);
        // Stopping clears both maps without calling the compat layer, so no removal is issued for
        // portals still open at shutdown.
        LifecycleEvent.SERVER_STOPPING.register(server -> {
            PENDING_PORTALS.clear();
            ACTIVE_PORTALS.clear();
        });
    }

    /**
     * Each plane is handled on its own: a plane skipped by chance or lacking a target does not
     * affect the others.
     */
    public static void onWorldInstalled(MinecraftServer server, ResourceKey<Level> sourceDimension,
                                        DreamspaceWorld sourceWorld) {
        if (sourceWorld.authoredPortals().isEmpty()) {
            return;
        }
        for (DreamspacePortalPlane plane : sourceWorld.authoredPortals()) {
            // Example: with chance 0.25, a roll of 0.40 skips the plane and a roll of 0.10 queues
            // it. A fresh roll is drawn for each plane on each install.
            double roll = server.m_129783_().m_213780_().m_188500_();
            if (roll >= plane.chance()) {
                Dreamshift.LOGGER.info("Skipped authored Dreamspace portal {}:{} by chance roll {} >= {}.",
                        sourceWorld.id(), plane.id(),
                        String.format(Locale.ROOT, "%.4f", roll),
                        String.format(Locale.ROOT, "%.4f", plane.chance()));
                continue;
            }
            // An explicit target id is kept only if it resolves to a world that is not generated.
            // Otherwise, including when the id is absent or unknown, the default world for this
            // source is tried.
            Optional<DreamspaceWorld> targetWorld = plane.targetWorldId()
                    .flatMap(id -> DreamspaceWorldManager.getWorld(server, id))
                    .filter(world -> !world.isGenerated());
            if (targetWorld.isEmpty()) {
                targetWorld = DreamspaceWorldManager.getDefaultWorld(server, sourceWorld.id());
            }
            if (targetWorld.isEmpty()) {
                Dreamshift.LOGGER.warn("Skipping authored Dreamspace portal {} in {} because no target world is available.",
                        plane.id(), sourceWorld.id());
                continue;
            }

            // A random id means a second install of the same world queues a second request for the
            // same plane instead of reusing the first.
            UUID portalId = UUID.randomUUID();
            // Zero attempts and a next-attempt time of 0 let the first tick try to open the portal
            // without a delay.
            PENDING_PORTALS.put(portalId, new PendingPortal(
                    portalId,
                    sourceDimension,
                    sourceWorld.id(),
                    plane,
                    targetWorld.get(),
                    0,
                    0L));
            Dreamshift.LOGGER.info("Queued authored Dreamspace portal {}:{} -> {}.",
                    sourceWorld.id(), plane.id(), targetWorld.get().id());
        }
    }

    /**
     * Pending and active entries are matched when the cleared dimension is either their source or
     * their target. Removal is requested from the compat layer even for pending entries that never
     * opened. If that call throws, the exception is logged and the entry is still dropped.
     */
    public static void onWorldCleared(MinecraftServer server, ResourceKey<Level> dimension) {
        Iterator<Map.Entry<UUID, PendingPortal>> iterator = PENDING_PORTALS.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingPortal pending = iterator.next().getValue();
            if (!pending.sourceDimension().equals(dimension)
                    && !pending.targetWorld().dimensionKey().equals(dimension)) {
                continue;
            }
            try {
                PortalCompatManager.get().removeSlippagePortal(server, pending.portalId());
            } catch (RuntimeException exception) {
                Dreamshift.LOGGER.warn("Portal compat cleanup threw while clearing authored Dreamspace portal {}:{}.",
                        pending.sourceWorldId(), pending.plane().id(), exception);
            }
            iterator.remove();
            Dreamshift.LOGGER.info("Cleared pending authored Dreamspace portal {}:{} because {} unloaded.",
                    pending.sourceWorldId(), pending.plane().id(), dimension.m_135782_());
        }
        Iterator<Map.Entry<UUID, ActivePortal>> activeIterator = ACTIVE_PORTALS.entrySet().iterator();
        while (activeIterator.hasNext()) {
            ActivePortal active = activeIterator.next().getValue();
            if (!active.sourceDimension().equals(dimension)
                    && !active.targetDimension().equals(dimension)) {
                continue;
            }
            try {
                PortalCompatManager.get().removeSlippagePortal(server, active.portalId());
            } catch (RuntimeException exception) {
                Dreamshift.LOGGER.warn("Portal compat cleanup threw while removing authored Dreamspace portal {}:{}.",
                        active.sourceWorldId(), active.portalPlaneId(), exception);
            }
            activeIterator.remove();
            Dreamshift.LOGGER.info("Removed authored Dreamspace portal {}:{} because {} unloaded.",
                    active.sourceWorldId(), active.portalPlaneId(), dimension.m_135782_());
        }
    }

    private static void tick(MinecraftServer server) {
        if (PENDING_PORTALS.isEmpty()) {
            return;
        }
        // Entries are removed through the iterator while walking the map.
        Iterator<Map.Entry<UUID, PendingPortal>> iterator = PENDING_PORTALS.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingPortal pending = iterator.next().getValue();
            if (tryOpen(server, pending)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns true when the entry should leave the queue because it opened, was dropped or was
     * abandoned, and false to keep it for a later tick.
     */
    private static boolean tryOpen(MinecraftServer server, PendingPortal pending) {
        // When the compat layer is unavailable, the entry is dropped without an attempt or a log
        // line, since returning true removes it in tick.
        if (!PortalCompatManager.get().isAvailable()) {
            return true;
        }
        long now = server.m_129783_().m_46467_();
        // Before the scheduled retry time the entry is kept untouched; for example, after a
        // failure at game time 100 nothing runs until 120.
        if (now < pending.nextAttemptGameTime()) {
            return false;
        }
        ServerLevel sourceLevel = server.m_129880_(pending.sourceDimension());
        if (sourceLevel == null) {
            Dreamshift.LOGGER.info("Dropping pending authored Dreamspace portal {}:{} because source dimension {} is unloaded.",
                    pending.sourceWorldId(), pending.plane().id(), pending.sourceDimension().m_135782_());
            return true;
        }
        // This and the following not-ready checks return false without counting an attempt. A
        // portal can therefore wait any number of ticks until both sides are ready or its
        // dimension is cleared.
        if (!DreamspaceWorldManager.isReadyForPortalSync(server, pending.sourceDimension())) {
            return false;
        }
        // The target Dreamspace is installed on demand, and the level lookup below still has to
        // find it before syncing.
        if (!DreamspaceWorldManager.ensureInstalled(server, pending.targetWorld())) {
            return false;
        }

        ResourceKey<Level> targetDimension = pending.targetWorld().dimensionKey();
        if (server.m_129880_(targetDimension) == null) {
            return false;
        }
        if (!DreamspaceWorldManager.isReadyForPortalSync(server, targetDimension)) {
            return false;
        }

        // The destination is built from the same portal id and plane face that the compat layer
        // receives below.
        SlippageDestination destination = SlippageDestination.forAuthoredPortal(
                pending.portalId(), pending.plane().face(), pending.targetWorld(), targetDimension, server);
        try {
            boolean opened = PortalCompatManager.get().createDreamspacePortal(
                    sourceLevel,
                    pending.portalId(),
                    pending.plane().center(),
                    pending.plane().face(),
                    pending.plane().width(),
                    pending.plane().height(),
                    destination);
            // A false result from the compat layer counts as a failed attempt, just as a thrown
            // exception does.
            if (!opened) {
                return recordFailedAttempt(pending, server, null);
            }
            // Recorded only after a successful open, keyed by the portal id, so that later
            // clearing can match either dimension.
            ACTIVE_PORTALS.put(pending.portalId(), new ActivePortal(
                    pending.portalId(),
                    pending.sourceDimension(),
                    targetDimension,
                    pending.sourceWorldId(),
                    pending.plane().id()));
            Dreamshift.LOGGER.info("Opened authored Dreamspace portal {}:{} -> {}.",
                    pending.sourceWorldId(), pending.plane().id(), targetDimension.m_135782_());
            return true;
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.warn("Authored Dreamspace portal {}:{} failed to open.",
                    pending.sourceWorldId(), pending.plane().id(), exception);
            return recordFailedAttempt(pending, server, exception);
        }
    }

    /**
     * Example: attempts 4 becomes 5, which reaches MAX_OPEN_ATTEMPTS, so the fifth failure asks
     * the compat layer to remove the portal and abandons the entry. Counts 1 to 4 instead schedule
     * a retry 20 ticks later. exception is null when the compat call returned false.
     */
    private static boolean recordFailedAttempt(PendingPortal pending, MinecraftServer server,
                                               RuntimeException exception) {
        int attempts = pending.attempts() + 1;
        if (attempts >= MAX_OPEN_ATTEMPTS) {
            try {
                PortalCompatManager.get().removeSlippagePortal(server, pending.portalId());
            } catch (RuntimeException cleanupException) {
                Dreamshift.LOGGER.warn("Portal compat cleanup threw after authored Dreamspace portal {}:{} failed.",
                        pending.sourceWorldId(), pending.plane().id(), cleanupException);
            }
            Dreamshift.LOGGER.warn("Abandoning authored Dreamspace portal {}:{} after {} failed open attempts.",
                    pending.sourceWorldId(), pending.plane().id(), attempts, exception);
            return true;
        }
        pending.scheduleRetry(attempts, server.m_129783_().m_46467_() + RETRY_DELAY_TICKS);
        Dreamshift.LOGGER.warn("Authored Dreamspace portal {}:{} open attempt {}/{} failed; retrying in {} ticks.",
                pending.sourceWorldId(), pending.plane().id(), attempts, MAX_OPEN_ATTEMPTS,
                RETRY_DELAY_TICKS, exception);
        return false;
    }

    /**
     * Keeps only what onWorldCleared needs to match dimensions and log, without the plane or
     * target world.
     */
    private record ActivePortal(UUID portalId,
                                ResourceKey<Level> sourceDimension,
                                ResourceKey<Level> targetDimension,
                                ResourceLocation sourceWorldId,
                                String portalPlaneId) {
    }

    /**
     * Mutable queue entry: only attempts and nextAttemptGameTime change, through scheduleRetry,
     * and tryOpen reads them each tick.
     */
    private static final class PendingPortal {
        private final UUID portalId;
        private final ResourceKey<Level> sourceDimension;
        private final ResourceLocation sourceWorldId;
        private final DreamspacePortalPlane plane;
        private final DreamspaceWorld targetWorld;
        private int attempts;
        private long nextAttemptGameTime;

        private PendingPortal(UUID portalId, ResourceKey<Level> sourceDimension,
                              ResourceLocation sourceWorldId, DreamspacePortalPlane plane,
                              DreamspaceWorld targetWorld, int attempts, long nextAttemptGameTime) {
            this.portalId = portalId;
            this.sourceDimension = sourceDimension;
            this.sourceWorldId = sourceWorldId;
            this.plane = plane;
            this.targetWorld = targetWorld;
            this.attempts = attempts;
            this.nextAttemptGameTime = nextAttemptGameTime;
        }

        UUID portalId() {
            return portalId;
        }

        ResourceKey<Level> sourceDimension() {
            return sourceDimension;
        }

        ResourceLocation sourceWorldId() {
            return sourceWorldId;
        }

        DreamspacePortalPlane plane() {
            return plane;
        }

        DreamspaceWorld targetWorld() {
            return targetWorld;
        }

        int attempts() {
            return attempts;
        }

        long nextAttemptGameTime() {
            return nextAttemptGameTime;
        }

        void scheduleRetry(int attempts, long nextAttemptGameTime) {
            this.attempts = attempts;
            this.nextAttemptGameTime = nextAttemptGameTime;
        }
    }
}
