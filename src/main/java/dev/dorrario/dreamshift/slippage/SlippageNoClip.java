/*
 * Keeps, per dimension, the set of block positions where Slippage passage is open, in separate
 * tables for the server and the client, and answers point lookups from them. Server sets are
 * rebuilt from each level's saved faces, and client sets from the face list passed in. Each full
 * rebuild clears old entries first, and when the config disables Slippage faces, nothing is added.
 */
package dev.dorrario.dreamshift.slippage;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Client/server Slippage passage cells.
 *
 * <p>Only the block of a {@code PORTAL_OPEN} Slippage face and the block below it are tracked as
 * no-clip cells, per dimension, separately for the client and the server.
 */
public final class SlippageNoClip {

    /**
     * Concurrent maps let lookups and rebuilds on different threads share these tables.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> SERVER_BLOCKS = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Set<BlockPos>> CLIENT_BLOCKS = new ConcurrentHashMap<>();

    private SlippageNoClip() {
    }

    public static void rebuildServerLevels(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Clearing first drops dimensions that no longer exist or no longer have open faces.
        SERVER_BLOCKS.clear();
        if (!DreamshiftConfig.get().enableSlippageFaces) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            rebuildServerLevel(level);
        }
    }

    public static void rebuildServerLevel(ServerLevel level) {
        // Dreamspace dimensions never get no-clip cells; their entry is removed.
        if (!DreamshiftConfig.get().enableSlippageFaces
                || DreamspaceRegistry.isDreamspaceDimension(level.m_46472_())) {
            SERVER_BLOCKS.remove(level.m_46472_());
            return;
        }
        Set<BlockPos> set = ConcurrentHashMap.newKeySet();
        for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
            addPortalOpenBlocks(set, face);
        }
        if (set.isEmpty()) {
            SERVER_BLOCKS.remove(level.m_46472_());
        } else {
            // Stored as an immutable copy, so readers never see a half-built set.
            SERVER_BLOCKS.put(level.m_46472_(), Set.copyOf(set));
        }
    }

    public static void rebuildFromClientFaces(Collection<SlippageFace> faces) {
        CLIENT_BLOCKS.clear();
        if (!DreamshiftConfig.get().enableSlippageFaces) {
            return;
        }
        for (SlippageFace face : faces) {
            if (face.state() != SlippageState.PORTAL_OPEN) {
                continue;
            }
            Set<BlockPos> set = CLIENT_BLOCKS.computeIfAbsent(face.dimension(),
                    k -> ConcurrentHashMap.newKeySet());
            addPortalOpenBlocks(set, face);
        }
        // Removes empty sets so that every stored dimension holds at least one cell.
        CLIENT_BLOCKS.entrySet().removeIf(e -> e.getValue().isEmpty());
    }

    public static void clearClient() {
        CLIENT_BLOCKS.clear();
    }

    public static void clearServer() {
        SERVER_BLOCKS.clear();
    }

    public static boolean isNoClipAt(Level level, BlockPos pos) {
        if (level == null) {
            return false;
        }
        // The level's client-side flag picks the table, so the same position can be open on one
        // side and not on the other.
        Map<ResourceKey<Level>, Set<BlockPos>> map = level.m_5776_() ? CLIENT_BLOCKS : SERVER_BLOCKS;
        Set<BlockPos> set = map.get(level.m_46472_());
        return set != null && set.contains(pos);
    }

    private static void addPortalOpenBlocks(Set<BlockPos> set, SlippageFace face) {
        if (face.state() != SlippageState.PORTAL_OPEN) {
            return;
        }
        // Overlapping faces that mark the same positions collapse into single entries in the set.
        set.add(face.pos());
        set.add(face.pos().m_7495_());
    }
}
