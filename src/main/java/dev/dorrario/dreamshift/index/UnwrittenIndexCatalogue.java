/*
 * Builds the pages of an index book for a player. The first page is a hint about the
 * highest-priority nearby signal, and each following page shows an enabled dreamspace world's name
 * and the player's status there. Signals come from registered IndexSignalSource functions, and
 * init adds three of them: slippage faces, active fractured-tool events and familiar chunks, each
 * searched within SCAN_RADIUS blocks. createPages calls init lazily, and describe turns the
 * winning signal into text, using compass for the direction.
 */
package dev.dorrario.dreamshift.index;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.fracturedtool.FracturedToolManager;
import dev.dorrario.dreamshift.slippage.FamiliarityTracker;
import dev.dorrario.dreamshift.slippage.SlippageManager;
import dev.dorrario.dreamshift.slippage.SlippageState;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public final class UnwrittenIndexCatalogue {
    private static final int SCAN_RADIUS = 128;
    private static final List<IndexSignalSource> SOURCES = new ArrayList<>();
    /**
     * Guards init so that repeated calls do not register the built-in sources twice.
     */
    private static boolean initialized;

    private UnwrittenIndexCatalogue() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        register(UnwrittenIndexCatalogue::findSlippage);
        register(UnwrittenIndexCatalogue::findFracturedTool);
        register(UnwrittenIndexCatalogue::findFamiliarPlace);
    }

    public static void register(IndexSignalSource source) {
        SOURCES.add(source);
    }

    public static List<Component> createPages(ServerPlayer player) {
        if (!initialized) {
            init();
        }
        // Every source is queried and the signal with the largest priority wins. With the built-in
        // values, an open portal (100) beats a fractured tool (90), which beats other slippage
        // (80) and familiar places (20).
        Optional<IndexSignalSource.Signal> best = SOURCES.stream()
                .map(source -> source.find(player, SCAN_RADIUS))
                .flatMap(Optional::stream)
                .max(Comparator.comparingInt(IndexSignalSource.Signal::priority));
        List<Component> pages = new ArrayList<>();
        pages.add(best.map(signal -> describe(player, signal))
                .orElseGet(() -> Component.m_237113_("No matching entry.")));
        for (ResourceLocation id : DreamspaceWorldManager.getWorldIds(player.m_20194_())) {
            Optional<DreamspaceWorld> maybeWorld = DreamspaceWorldManager.getWorld(player.m_20194_(), id);
            // Worlds that are missing or disabled get no page.
            if (maybeWorld.isEmpty() || !maybeWorld.get().enabled()) {
                continue;
            }
            FamiliarityTracker.DreamspaceStatus status = FamiliarityTracker.dreamspaceStatus(player.m_20194_(), player.m_20148_(), id);
            pages.add(Component.m_237113_(maybeWorld.get().displayName().toUpperCase(Locale.ROOT)).m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(Component.m_237113_("\n\n— " + status.displayText()).m_130940_(ChatFormatting.GRAY)));
        }
        return List.copyOf(pages);
    }

    private static Component describe(ServerPlayer player, IndexSignalSource.Signal signal) {
        // When the signal points at a world whose status is not MISSING, a roll below 0.25 gives
        // about a one-in-four chance of naming that world instead of giving a direction.
        // Familiar-place signals carry a null world id and never take this path.
        if (signal.targetWorldId() != null && FamiliarityTracker.dreamspaceStatus(player.m_20194_(), player.m_20148_(), signal.targetWorldId()) != FamiliarityTracker.DreamspaceStatus.MISSING
                && player.m_217043_().m_188501_() < 0.25F) {
            return DreamspaceWorldManager.getWorld(player.m_20194_(), signal.targetWorldId())
                    .map(world -> Component.m_237113_(world.displayName().toUpperCase(Locale.ROOT) + " — ENTRY FOUND"))
                    .orElseGet(() -> Component.m_237113_("Something nearby has been indexed."));
        }
        String direction = compass(player.m_20183_(), signal.pos());
        return switch (signal.kind()) {
            case SLIPPAGE -> Component.m_237113_(direction.equals("nearby") ? "An entry exists nearby." : "An entry exists " + direction + " of here.");
            case FRACTURED_TOOL -> Component.m_237113_(direction.equals("nearby") ? "Something nearby has been indexed." : "Something " + direction + " of here has been indexed.");
            case FAMILIAR_PLACE -> Component.m_237113_("Something nearby is becoming familiar.");
        };
    }

    private static Optional<IndexSignalSource.Signal> findSlippage(ServerPlayer player, int radius) {
        // With SCAN_RADIUS 128, the chunk radius (128 + 15) / 16 is 8. This ceiling division lets
        // the chunk search cover the whole block radius, and the squared-distance filter then
        // trims the search to a circle.
        double radiusSq = radius * radius;
        return SlippageManager.facesNear(player.m_284548_(), player.m_20183_(), (radius + 15) / 16).stream()
                .filter(face -> face.state() != SlippageState.DISABLED)
                .filter(face -> face.pos().m_123331_(player.m_20183_()) <= radiusSq)
                .min(Comparator.comparingDouble(face -> face.pos().m_123331_(player.m_20183_())))
                .map(face -> new IndexSignalSource.Signal(face.pos(), face.state() == SlippageState.PORTAL_OPEN ? 100 : 80,
                        IndexSignalSource.Kind.SLIPPAGE, face.targetWorldId()));
    }

    private static Optional<IndexSignalSource.Signal> findFracturedTool(ServerPlayer player, int radius) {
        return FracturedToolManager.findNearestActiveEvent(player.m_284548_().m_46472_(), player.m_20183_(), radius)
                .map(event -> new IndexSignalSource.Signal(event.pos(), 90, IndexSignalSource.Kind.FRACTURED_TOOL, event.targetWorldId()));
    }

    private static Optional<IndexSignalSource.Signal> findFamiliarPlace(ServerPlayer player, int radius) {
        ChunkPos center = new ChunkPos(player.m_20183_());
        int chunkRadius = (radius + 15) / 16;
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // Scans a square of (2 × 8 + 1)² = 289 chunks at the default radius. It keeps the closest
        // chunk whose familiarity score reaches the configured threshold.
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                ChunkPos chunk = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                FamiliarityTracker.FamiliarityData data = FamiliarityTracker.get(player.m_284548_(), chunk);
                if (data == null || data.score() < DreamshiftConfig.get().familiarityThreshold) {
                    continue;
                }
                // Each chunk is measured from a point at the player's own height, so height
                // difference adds nothing to the distance.
                BlockPos pos = new BlockPos(chunk.m_151390_(), player.m_20183_().m_123342_(), chunk.m_151393_());
                double distance = pos.m_123331_(player.m_20183_());
                if (distance <= (double) radius * radius && distance < bestDistance) {
                    best = pos;
                    bestDistance = distance;
                }
            }
        }
        return Optional.ofNullable(best).map(pos -> new IndexSignalSource.Signal(pos, 20, IndexSignalSource.Kind.FAMILIAR_PLACE, null));
    }

    static String compass(BlockPos origin, BlockPos target) {
        double dx = target.m_123341_() - origin.m_123341_();
        double dz = target.m_123343_() - origin.m_123343_();
        // Coordinates are whole numbers, so this holds only when x and z both match; height is
        // ignored.
        if (Math.abs(dx) < 1 && Math.abs(dz) < 1) {
            return "nearby";
        }
        // atan2(-dx, dz) is zero for a target due south (+z) and turns through west, north and
        // east. Dividing by 45 degrees and rounding picks one of eight sectors. For example, dx =
        // 10 and dz = 0 give −π/2, which rounds to −2 and floorMods to 6, "east"; dx = 10 and dz =
        // 10 give −1, then 7, "southeast".
        double angle = Math.atan2(-dx, dz);
        int sector = Math.floorMod((int) Math.round(angle / (Math.PI / 4.0)), 8);
        return switch (sector) {
            case 0 -> "south";
            case 1 -> "southwest";
            case 2 -> "west";
            case 3 -> "northwest";
            case 4 -> "north";
            case 5 -> "northeast";
            case 6 -> "east";
            default -> "southeast";
        };
    }
}
