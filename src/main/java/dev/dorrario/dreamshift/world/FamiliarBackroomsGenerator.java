/*
 * Captures a block volume from a source world and rebuilds it as a walled, floored and ceilinged
 * room in a destination dimension. The volume is six by six chunks around a player, around a
 * slippage face or around a remembered region, and thirteen layers tall. prepare or
 * prepareForSlippage, optionally fed by a queued request, calls prepareContext. prepareContext
 * picks a region and a blend, captures a Snapshot, derives a fidelity and turns everything into an
 * ordered list of block placements held in a GenerationContext. Contexts live in static maps
 * indexed by id, player, slippage face and, after bindDimension, by destination dimension.
 * generateBatch is then called repeatedly to place blocks, restore block entities, wait for
 * lighting and spawn a Still Life, until it reports COMPLETE or FAILED; releaseDimension drops the
 * context.
 */
package dev.dorrario.dreamshift.world;

import com.mojang.authlib.GameProfile;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.complex.ComplexHeatmapStorage;
import dev.dorrario.dreamshift.complex.MemoryFidelity;
import dev.dorrario.dreamshift.complex.RememberedRegion;
import dev.dorrario.dreamshift.complex.reconstruction.FamiliarGenerationRequest;
import dev.dorrario.dreamshift.complex.reconstruction.MemoryReconstructor;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippagePortalGeometry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; all state lives in the static maps below, shared by every caller.
 */
public final class FamiliarBackroomsGenerator {
    public static final int SOURCE_CHUNK_COUNT = 6;
    /**
     * Copy area spans destination x and z from -48 to 47: six chunks of 16 give 96 columns, and
     * -48 + 96 - 1 = 47.
     */
    public static final int COPY_MIN = -48;
    public static final int COPY_MAX = COPY_MIN + SOURCE_CHUNK_COUNT * 16 - 1;
    /**
     * The shell lies one block outside the copy area, at -49 and 48, so perimeter walls never land
     * on copied columns.
     */
    public static final int SHELL_MIN = COPY_MIN - 1;
    public static final int SHELL_MAX = COPY_MAX + 1;
    /**
     * Destination layout: floor at 64, feet at 65, ceiling at 77, leaving y 65 to 76 open inside
     * the room.
     */
    public static final int DESTINATION_FLOOR_Y = 64;
    public static final int DESTINATION_FEET_Y = DESTINATION_FLOOR_Y + 1;
    public static final int DESTINATION_CEILING_Y = DESTINATION_FLOOR_Y + 13;
    /**
     * Capture reads the source floor and the 12 layers above it, 13 in all, which map to
     * destination y 64 to 76 and so stay under the ceiling.
     */
    public static final int CAPTURE_ABOVE_FLOOR = 12;
    /**
     * findFloorY checks its start block and at most this many below it.
     */
    public static final int MAX_FLOOR_SCAN = 16;
    /**
     * Budget per generateBatch call, shared by block placements and block entity restores
     * together.
     */
    public static final int MAX_BLOCKS_PER_TICK = 4096;
    /**
     * Blocks in this tag are skipped during capture and never reach the destination.
     */
    public static final TagKey<Block> DISCARD_BLOCKS = TagKey.m_203882_(Registries.f_256747_,
            Dreamshift.id("familiar_backrooms_discard"));

    private static final int SET_BLOCK_FLAGS = 50;
    /**
     * Source chunks run from center - 3 to center + 2, six per axis, so the center chunk is not
     * exactly in the middle.
     */
    private static final int SOURCE_MIN_CHUNK_OFFSET = -3;
    private static final int SOURCE_MAX_CHUNK_OFFSET = SOURCE_MIN_CHUNK_OFFSET + SOURCE_CHUNK_COUNT - 1;
    private static final int COPY_WIDTH = SOURCE_CHUNK_COUNT * 16;
    /**
     * Interior walls lie along x and z every 16 blocks on chunk-aligned lines of the copy area,
     * cutting it into a 6 by 6 grid of rooms.
     */
    private static final int[] PARTITION_PLANES = {-32, -16, 0, 16, 32};

    /**
     * Every live context by id; the next three maps index into it by player, slippage face and
     * bound dimension, and are kept in step when a context is removed.
     */
    private static final Map<UUID, GenerationContext> CONTEXTS = new HashMap<>();
    private static final Map<UUID, UUID> CONTEXT_BY_PLAYER = new HashMap<>();
    private static final Map<UUID, UUID> CONTEXT_BY_SLIPPAGE = new HashMap<>();
    private static final Map<ResourceKey<Level>, UUID> CONTEXT_BY_DIMENSION = new HashMap<>();
    /**
     * One-shot requests taken by prepare and prepareForSlippage; when none is queued they use
     * FamiliarGenerationRequest.complex().
     */
    private static final Map<UUID, FamiliarGenerationRequest> NEXT_REQUEST_BY_PLAYER = new HashMap<>();
    private static final Map<SlippageRequestKey, FamiliarGenerationRequest> NEXT_SLIPPAGE_REQUESTS = new HashMap<>();

    private FamiliarBackroomsGenerator() {
    }

    /**
     * Replaces any request already queued for this player.
     */
    public static void setNextRequest(UUID playerId, FamiliarGenerationRequest request) {
        NEXT_REQUEST_BY_PLAYER.put(playerId, request);
    }

    public static void clearNextRequest(UUID playerId) {
        NEXT_REQUEST_BY_PLAYER.remove(playerId);
    }

    public static void setNextSlippageRequest(ResourceKey<Level> dimension, BlockPos pos, Direction face,
            FamiliarGenerationRequest request) {
        // Stored under a record key of dimension, position and face, so later lookups match by
        // equal values rather than by the same objects.
        NEXT_SLIPPAGE_REQUESTS.put(
                new SlippageRequestKey(dimension, pos.m_7949_(), face),
                request);
    }

    public static void clearNextSlippageRequest(ResourceKey<Level> dimension, BlockPos pos, Direction face) {
        NEXT_SLIPPAGE_REQUESTS.remove(new SlippageRequestKey(dimension, pos, face));
    }

    /**
     * Only the queued request is dropped; a context already built for the face stays indexed.
     */
    public static void onSlippageRemoved(SlippageFace face) {
        clearNextSlippageRequest(face.dimension(), face.pos(), face.face());
    }

    /**
     * Empty when the dimension has no bound context or that context has no dominant player.
     */
    public static Optional<UUID> dominantPlayerForDimension(ResourceKey<Level> dimension) {
        return contextForDimension(dimension).flatMap(GenerationContext::dominantPlayer);
    }

    /**
     * Void falls and slippage slips never qualify, nor does a player already in a dreamspace
     * dimension; otherwise a floor must be found under the player. prepare also rejects floors too
     * close to the build limits, so true here does not promise a context.
     */
    public static boolean isEligible(ServerPlayer player, SlipReason reason) {
        if (reason == SlipReason.VOID_FALL || reason == SlipReason.SLIPPAGE) {
            return false;
        }
        if (DreamspaceRegistry.isDreamspaceDimension(player.m_284548_().m_46472_())) {
            return false;
        }
        return findFloorY(player).isPresent();
    }

    /**
     * Returns empty when no floor is found or the 13 captured layers would leave the range
     * m_141937_ to m_151558_; e.g. with m_151558_ at 320, a floor at 310 fails because 310 + 12 >=
     * 320.
     */
    public static Optional<GenerationContext> prepare(ServerPlayer player) {
        OptionalInt floorY = findFloorY(player);
        if (floorY.isEmpty()) {
            return Optional.empty();
        }
        int sourceFloorY = floorY.getAsInt();
        ServerLevel source = player.m_284548_();
        if (sourceFloorY < source.m_141937_()
                || sourceFloorY + CAPTURE_ABOVE_FLOOR >= source.m_151558_()) {
            return Optional.empty();
        }

        // A new capture discards this player's earlier unbound context before indexing the new
        // one; a context already bound to a dimension stays reachable through
        // CONTEXT_BY_DIMENSION.
        releaseUnboundContextForPlayer(player.m_20148_());
        // The queued request is consumed here even if prepareContext later returns empty.
        FamiliarGenerationRequest request = NEXT_REQUEST_BY_PLAYER.remove(player.m_20148_());
        if (request == null) {
            request = FamiliarGenerationRequest.complex();
        }
        // The player is both owner and memory subject; the arrival is the player's position mapped
        // into the copy with y forced to DESTINATION_FEET_Y.
        return prepareContext(source,
                player.m_20183_(),
                sourceFloorY,
                mappedArrival(player, sourceFloorY),
                player.m_20148_(),
                player.m_20148_(),
                true,
                null,
                player.m_36316_().getName(),
                Set.of(),
                request);
    }

    /**
     * At most one context per face: a repeat call returns the indexed one without recapturing or
     * taking a queued request.
     */
    public static Optional<GenerationContext> prepareForSlippage(ServerLevel source, SlippageFace face) {
        if (DreamspaceRegistry.isDreamspaceDimension(source.m_46472_())) {
            return Optional.empty();
        }
        Optional<GenerationContext> existing = contextForSlippage(face.id());
        if (existing.isPresent()) {
            return existing;
        }

        OptionalInt floorY = slippageFloorY(source, face);
        if (floorY.isEmpty()) {
            return Optional.empty();
        }
        int sourceFloorY = floorY.getAsInt();
        ChunkPos centerChunk = new ChunkPos(face.pos());
        // The portal center is mapped with the face's own chunk as mapping center, and the arrival
        // is one block below that mapped point.
        Vec3 destinationPortalCenter = mapSourcePosition(
                SlippagePortalGeometry.sourcePortalCenter(source, face),
                centerChunk,
                sourceFloorY);
        Vec3 arrival = destinationPortalCenter.m_82520_(0.0, -1.0, 0.0);
        // The nearest player within 64 blocks that fails m_5833_ becomes the memory subject; with
        // none in range the subject is null and only the region can supply a dominant player.
        Player nearestPlayer = source.m_5788_(
                face.pos().m_123341_() + 0.5,
                face.pos().m_123342_() + 0.5,
                face.pos().m_123343_() + 0.5,
                64.0,
                player -> !player.m_5833_());
        FamiliarGenerationRequest request = NEXT_SLIPPAGE_REQUESTS.remove(new SlippageRequestKey(
                face.dimension(), face.pos(), face.face()));
        if (request == null) {
            request = FamiliarGenerationRequest.complex();
        }
        // The face id acts as both owner id and slippage id and the context is not player-owned;
        // face.pos() and its m_7495_ neighbour are retained, so capture copies them even at floor
        // level.
        return prepareContext(source,
                face.pos(),
                sourceFloorY,
                arrival,
                face.id(),
                nearestPlayer != null ? nearestPlayer.m_20148_() : null,
                false,
                face.id(),
                "slippage " + face.id(),
                Set.of(face.pos(), face.pos().m_7495_()),
                request);
    }

    /**
     * Same checks as prepareForSlippage minus the existing-context shortcut, and nothing queued is
     * consumed.
     */
    public static boolean isEligible(ServerLevel source, SlippageFace face) {
        if (DreamspaceRegistry.isDreamspaceDimension(source.m_46472_())) {
            return false;
        }
        return slippageFloorY(source, face).isPresent();
    }

    /**
     * Floor is two below the block holding the portal center; e.g. a center y of 70.5 gives 70 - 2
     * = 68. The same build-range check as prepare applies.
     */
    private static OptionalInt slippageFloorY(ServerLevel source, SlippageFace face) {
        double sourcePortalCenterY = SlippagePortalGeometry.sourcePortalCenterY(source, face);
        int sourceFloorY = Mth.m_14107_(sourcePortalCenterY) - 2;
        if (sourceFloorY < source.m_141937_()
                || sourceFloorY + CAPTURE_ABOVE_FLOOR >= source.m_151558_()) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(sourceFloorY);
    }

    /**
     * Builds and indexes a context in one pass: region, blend, snapshot, fidelity, then the full
     * placement list. Arrival and the mapping center always come from the anchor's chunk and
     * sourceFloorY, even when the capture itself comes from a remembered region elsewhere.
     */
    private static Optional<GenerationContext> prepareContext(
            ServerLevel source,
            BlockPos anchor,
            int sourceFloorY,
            Vec3 arrival,
            UUID ownerId,
            UUID memorySubjectId,
            boolean playerOwned,
            UUID slippageId,
            String ownerDescription,
            Set<BlockPos> retainedSourceBlocks,
            FamiliarGenerationRequest request) {
        // The random id makes every seed distinct even for the same level and chunk; region pick,
        // blend, floor mix, partitions, reconstruction and the Still Life spot all derive from
        // this seed.
        UUID id = UUID.randomUUID();
        ChunkPos mappingCenterChunk = new ChunkPos(anchor);
        long seed = source.m_7328_() ^ mappingCenterChunk.m_45588_()
                ^ id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        RandomSource selectionRandom = RandomSource.m_216335_(seed);
        ComplexHeatmapStorage heatmaps = ComplexHeatmapStorage.get(source);
        Optional<RememberedRegion> selectedRegion = selectRegion(
                heatmaps, request, memorySubjectId, selectionRandom);
        // REGION and RANDOM modes need a region, so no context is made without one; COMPLEX
        // continues with no region.
        if ((request.mode() == FamiliarGenerationRequest.Mode.REGION
                || request.mode() == FamiliarGenerationRequest.Mode.RANDOM)
                && selectedRegion.isEmpty()) {
            return Optional.empty();
        }

        FamiliarGenerationRequest.Blend blend = request.chooseBlend(selectionRandom,
                selectedRegion.isPresent());
        ChunkPos captureCenterChunk = mappingCenterChunk;
        int captureFloorY = sourceFloorY;
        Set<BlockPos> captureRetainedBlocks = retainedSourceBlocks;
        Snapshot snapshot;
        // GENERIC reads nothing from the world: no copied blocks, floor samples or occupied
        // columns, so every partition column is free.
        if (blend == FamiliarGenerationRequest.Blend.GENERIC) {
            snapshot = Snapshot.empty();
        } else {
            // With a region and a non-LEGACY blend, capture moves to the region's representative
            // chunk and its own floor; the retained blocks are dropped because they name positions
            // at the anchor.
            if (selectedRegion.isPresent()
                    && blend != FamiliarGenerationRequest.Blend.LEGACY) {
                RememberedRegion region = selectedRegion.get();
                captureCenterChunk = region.representativeChunk();
                forceLoadCaptureChunks(source, captureCenterChunk);
                captureFloorY = findRememberedFloorY(source, region);
                captureRetainedBlocks = Set.of();
            } else {
                // Chunks are requested before capture reads them.
                forceLoadCaptureChunks(source, captureCenterChunk);
            }
            snapshot = capture(source,
                    captureCenterChunk,
                    captureFloorY,
                    captureRetainedBlocks);
        }
        // Dominant player is the region's own, else null in LEGACY_CHUNK mode, else the memory
        // subject, which can itself be null for slippage.
        UUID dominantPlayer = selectedRegion.flatMap(RememberedRegion::dominantPlayerId)
                .orElse(request.mode() == FamiliarGenerationRequest.Mode.LEGACY_CHUNK
                        ? null
                        : memorySubjectId);
        // Fidelity is computed for the dominant player, which may differ from the memory subject
        // when the region names its own.
        double fidelity = resolveFidelity(source, selectedRegion.orElse(null), dominantPlayer, blend);
        List<BlockPlacement> placements = buildPlacements(snapshot, seed, arrival, fidelity, blend);
        GenerationContext context = new GenerationContext(
                id, ownerId, playerOwned, slippageId, source.m_46472_(),
                mappingCenterChunk, sourceFloorY,
                captureCenterChunk, captureFloorY,
                selectedRegion.map(RememberedRegion::id).orElse(null),
                dominantPlayer,
                request.mode(),
                blend,
                seed, arrival, source.m_46467_(), placements, snapshot.blockEntities());
        // Always indexed by id, by player only when player-owned, and by slippage when a face id
        // is given; the dimension index is filled later by bindDimension.
        CONTEXTS.put(id, context);
        if (playerOwned) {
            CONTEXT_BY_PLAYER.put(ownerId, id);
        }
        if (slippageId != null) {
            CONTEXT_BY_SLIPPAGE.put(slippageId, id);
        }
        Dreamshift.LOGGER.info(
                "Captured familiar backrooms context {} for {} mode={} blend={} source={} mappingChunk={} captureChunk={} region={} fidelity={} placements={} blockEntities={}.",
                id,
                ownerDescription,
                request.mode().serializedName(),
                blend,
                source.m_46472_().m_135782_(),
                mappingCenterChunk,
                captureCenterChunk,
                selectedRegion.map(RememberedRegion::id).orElse("none"),
                String.format(Locale.ROOT, "%.2f", fidelity),
                placements.size(),
                snapshot.blockEntities().size());
        return Optional.of(context);
    }

    /**
     * Empty when complex memory is off in config or the mode is LEGACY_CHUNK. COMPLEX and RANDOM
     * differ only in the boolean passed to heatmaps.selectRegion, and REGION looks up the
     * requested id.
     */
    private static Optional<RememberedRegion> selectRegion(
            ComplexHeatmapStorage heatmaps,
            FamiliarGenerationRequest request,
            UUID memorySubjectId,
            RandomSource random) {
        if (!DreamshiftConfig.get().enableComplexMemory
                || request.mode() == FamiliarGenerationRequest.Mode.LEGACY_CHUNK) {
            return Optional.empty();
        }
        return switch (request.mode()) {
            case COMPLEX -> heatmaps.selectRegion(random, memorySubjectId, false);
            case REGION -> heatmaps.getRegion(request.regionId());
            case RANDOM -> heatmaps.selectRegion(random, memorySubjectId, true);
            case LEGACY_CHUNK -> Optional.empty();
        };
    }

    /**
     * Zero when complex memory is off, there is no region, or the blend is LEGACY or GENERIC.
     * Otherwise the larger of player and region fidelity is scaled by confidence, raised to at
     * least 0.20 and bounded to 0.0..0.92. E.g. strength 0.5, confidence 0.5 and player 0.3 give
     * region 0.46 and scale 0.84, so the result is 0.46 * 0.84 = 0.3864.
     */
    private static double resolveFidelity(
            ServerLevel source,
            RememberedRegion region,
            UUID memorySubjectId,
            FamiliarGenerationRequest.Blend blend) {
        if (!DreamshiftConfig.get().enableComplexMemory
                || region == null
                || blend == FamiliarGenerationRequest.Blend.LEGACY
                || blend == FamiliarGenerationRequest.Blend.GENERIC) {
            return 0.0D;
        }
        // With no subject the player term is zero, leaving regionFidelity alone to compete.
        double playerFidelity = memorySubjectId == null ? 0.0D
                : MemoryFidelity.at(source, memorySubjectId,
                        region.representativeChunk());
        double regionFidelity = region.strength() * 0.92D;
        double confidenceScale = 0.68D + region.confidence() * 0.32D;
        return Mth.m_14008_(Math.max(0.20D, Math.max(playerFidelity, regionFidelity)
                * confidenceScale), 0.0D, 0.92D);
    }

    /**
     * Uses the same six offsets per axis as capture, so every column capture reads lies in one of
     * the 36 requested chunks.
     */
    private static void forceLoadCaptureChunks(ServerLevel source, ChunkPos centerChunk) {
        for (int chunkX = centerChunk.f_45578_ + SOURCE_MIN_CHUNK_OFFSET;
                chunkX <= centerChunk.f_45578_ + SOURCE_MAX_CHUNK_OFFSET;
                chunkX++) {
            for (int chunkZ = centerChunk.f_45579_ + SOURCE_MIN_CHUNK_OFFSET;
                    chunkZ <= centerChunk.f_45579_ + SOURCE_MAX_CHUNK_OFFSET;
                    chunkZ++) {
                source.m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
            }
        }
    }

    /**
     * Scans down from one below the region's representativeY, at the column given by m_151390_ and
     * m_151393_, for the first block that fails m_60795_ and passes the upward m_60783_ check. The
     * start is held at or below m_151558_ - 13 so the 13 captured layers fit. If the scan finds
     * nothing, the heightmap value minus one is used, held in the same range.
     */
    private static int findRememberedFloorY(ServerLevel source, RememberedRegion region) {
        int x = region.representativeChunk().m_151390_();
        int z = region.representativeChunk().m_151393_();
        int startY = Mth.m_14045_(region.representativeY() - 1,
                source.m_141937_(), source.m_151558_() - CAPTURE_ABOVE_FLOOR - 1);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(
                x, startY, z);
        // Scan bottom is 32 below the start, or m_141937_ if that is higher.
        int minimumY = Math.max(source.m_141937_(), startY - 32);
        for (int y = startY; y >= minimumY; y--) {
            cursor.m_142448_(y);
            BlockState state = source.m_8055_(cursor);
            if (!state.m_60795_() && state.m_60783_(source, cursor, Direction.UP)) {
                return y;
            }
        }
        return Mth.m_14045_(source.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
                        - 1,
                source.m_141937_(), source.m_151558_() - CAPTURE_ABOVE_FLOOR - 1);
    }

    /**
     * Each lookup goes through an index map and then CONTEXTS, so a stale index entry yields empty
     * rather than a removed context.
     */
    public static Optional<GenerationContext> contextForPlayer(UUID playerId) {
        UUID id = CONTEXT_BY_PLAYER.get(playerId);
        return id == null ? Optional.empty() : Optional.ofNullable(CONTEXTS.get(id));
    }

    public static Optional<GenerationContext> contextForDimension(ResourceKey<Level> dimension) {
        UUID id = CONTEXT_BY_DIMENSION.get(dimension);
        return id == null ? Optional.empty() : Optional.ofNullable(CONTEXTS.get(id));
    }

    public static Optional<GenerationContext> contextForSlippage(UUID slippageId) {
        UUID id = CONTEXT_BY_SLIPPAGE.get(slippageId);
        return id == null ? Optional.empty() : Optional.ofNullable(CONTEXTS.get(id));
    }

    public static Optional<GenerationContext> context(UUID contextId) {
        return Optional.ofNullable(CONTEXTS.get(contextId));
    }

    /**
     * Rebinding to the same dimension succeeds but a different one is refused. Binding must come
     * before generateBatch, which fails any context whose dimension is unset or differs from the
     * level it is given.
     */
    public static boolean bindDimension(UUID contextId, ResourceKey<Level> dimension) {
        GenerationContext context = CONTEXTS.get(contextId);
        if (context == null) {
            return false;
        }
        if (context.dimension != null && !context.dimension.equals(dimension)) {
            return false;
        }
        context.dimension = dimension;
        context.phase = GenerationPhase.AWAITING_DIMENSION;
        CONTEXT_BY_DIMENSION.put(dimension, contextId);
        return true;
    }

    /**
     * Advances a bound context one call at a time: blocks in list order, then block entities, then
     * a lighting wait, one tick of settling and a single Still Life attempt. Both cursors persist
     * in the context and share the 4096 budget; e.g. 10,000 blocks and 20 block entities take
     * three calls: 4096, 4096, then 1808 blocks plus all 20 block entities.
     */
    public static GenerationStep generateBatch(ServerLevel destination, UUID contextId) {
        GenerationContext context = CONTEXTS.get(contextId);
        // Failed and completed contexts return their final step without doing any work.
        if (context == null || context.failed) {
            return GenerationStep.FAILED;
        }
        if (context.complete) {
            return GenerationStep.COMPLETE;
        }
        if (context.dimension == null || !context.dimension.equals(destination.m_46472_())) {
            context.failed = true;
            return GenerationStep.FAILED;
        }

        context.phase = GenerationPhase.PLACING_BLOCKS;
        int operations = 0;
        try {
            // The cursor moves past an entry before it is placed, so an entry whose placement
            // throws is not retried.
            while (context.placementCursor < context.placements.size()
                    && operations < MAX_BLOCKS_PER_TICK) {
                BlockPlacement placement = context.placements.get(context.placementCursor++);
                destination.m_7731_(placement.pos(), placement.state(), SET_BLOCK_FLAGS);
                operations++;
            }
            // Block entities come only after every block is placed, because restoreBlockEntity
            // builds each one from the state already at its position.
            if (context.placementCursor >= context.placements.size()) {
                context.phase = GenerationPhase.RESTORING_BLOCK_ENTITIES;
                while (context.blockEntityCursor < context.blockEntities.size()
                        && operations < MAX_BLOCKS_PER_TICK) {
                    BlockEntityPlacement placement = context.blockEntities.get(context.blockEntityCursor++);
                    restoreBlockEntity(destination, placement);
                    operations++;
                }
            }
            if (context.placementCursor < context.placements.size()
                    || context.blockEntityCursor < context.blockEntities.size()) {
                return GenerationStep.IN_PROGRESS;
            }

            // Wait for pending light updates, then one more tick, before declaring the space ready.
            context.phase = GenerationPhase.LIGHTING;
            if (destination.m_7726_().m_7827_().m_75808_()) {
                return GenerationStep.IN_PROGRESS;
            }
            // The first call to find lighting done records the next game tick and returns;
            // completion needs a call at or after that tick, so at least one more tick passes.
            if (context.stabilizeAfterTick < 0L) {
                context.stabilizeAfterTick = destination.m_46467_() + 1L;
                return GenerationStep.IN_PROGRESS;
            }
            if (destination.m_46467_() < context.stabilizeAfterTick) {
                return GenerationStep.IN_PROGRESS;
            }

            // Only one spawn attempt is made per context, and its outcome is kept for
            // naturalStillLifeSpawned().
            if (!context.stillLifeSpawnAttempted) {
                context.stillLifeSpawnAttempted = true;
                context.naturalStillLifeSpawned = spawnRememberedStillLife(destination, context);
            }

            context.phase = GenerationPhase.COMPLETE;
            context.complete = true;
            Dreamshift.LOGGER.info(
                    "Completed familiar backrooms context {} in {} ticks ({} blocks, {} block entities).",
                    context.id,
                    Math.max(0L, destination.m_46467_() - context.startedAtTick),
                    context.placements.size(),
                    context.blockEntities.size());
            return GenerationStep.COMPLETE;
        } catch (RuntimeException exception) {
            context.phase = GenerationPhase.FAILED;
            context.failed = true;
            Dreamshift.LOGGER.error("Familiar backrooms generation {} failed.",
                    context.id, exception);
            return GenerationStep.FAILED;
        } finally {
            if (context.startedAtTick < 0L) {
                context.startedAtTick = destination.m_46467_();
            }
        }
    }

    /**
     * Spawns at most one Still Life for the dominant player, and only when the feature is on, the
     * mode is not LEGACY_CHUNK and a dominant player exists. Returns true when the entity is added
     * now or already exists.
     */
    private static boolean spawnRememberedStillLife(ServerLevel destination,
            GenerationContext context) {
        if (!DreamshiftConfig.get().stillLifeEnabled
                || context.mode == FamiliarGenerationRequest.Mode.LEGACY_CHUNK
                || context.dominantPlayer == null) {
            return false;
        }
        // A name-based UUID from the context id is the same on every call for this context, so an
        // entity already present under it counts as spawned rather than being duplicated.
        UUID entityId = UUID.nameUUIDFromBytes(("DreamshiftFamiliarStillLife:"
                + context.id).getBytes(StandardCharsets.UTF_8));
        if (destination.m_8791_(entityId) != null) {
            return true;
        }
        StillLifeEntity stillLife = ModEntityTypes.STILL_LIFE.get().m_20615_(destination);
        if (stillLife == null) {
            Dreamshift.LOGGER.warn(
                    "Could not create the natural Still Life for familiar context {}.",
                    context.id);
            return false;
        }
        stillLife.setComplexGenerated(true);
        UUID subjectId = context.dominantPlayer;
        // The profile comes from the online player, then the server's profile cache, then a new
        // GameProfile named Remembered- plus the first 8 characters of the UUID string.
        ServerPlayer onlinePlayer = destination.m_7654_().m_6846_()
                .m_11259_(subjectId);
        GameProfile profile = onlinePlayer == null ? null : onlinePlayer.m_36316_();
        if (profile == null) {
            GameProfileCache profileCache = destination.m_7654_().m_129927_();
            if (profileCache != null) {
                profile = profileCache.m_11002_(subjectId).orElse(null);
            }
        }
        if (profile == null) {
            profile = new GameProfile(subjectId,
                    "Remembered-" + subjectId.toString().substring(0, 8));
        }
        stillLife.m_20084_(entityId);
        // Skin model follows the parity of the UUID's hashCode, so a given player always gets the
        // same model; the profile copy is keyed by the seed XOR both UUID halves.
        StillLifeEntity.SkinModel skinModel = (subjectId.hashCode() & 1) == 1
                ? StillLifeEntity.SkinModel.SLIM : StillLifeEntity.SkinModel.CLASSIC;
        stillLife.copyProfile(profile, skinModel,
                context.seed ^ subjectId.getMostSignificantBits()
                        ^ subjectId.getLeastSignificantBits());

        // Walk every column once, starting at a seed-dependent index, skipping those near the arrival point.
        BlockPos arrivalFeet = BlockPos.m_274446_(context.arrival);
        // width is 96, giving 9216 columns, and start is the seed folded to 32 bits then reduced
        // mod 9216. Each index maps to x = -48 + index % 96 and z = -48 + index / 96; e.g. index
        // 200 gives x -40, z -46.
        final int width = COPY_MAX - COPY_MIN + 1;
        int start = Math.floorMod((int) (context.seed ^ (context.seed >>> 32)),
                width * width);
        for (int offset = 0; offset < width * width; offset++) {
            int index = Math.floorMod(start + offset, width * width);
            int x = COPY_MIN + index % width;
            int z = COPY_MIN + index / width;
            // Columns whose m_123331_ value to the arrival feet is below 64 are skipped.
            if (arrivalFeet.m_123331_(new BlockPos(x, DESTINATION_FEET_Y, z)) < 64.0D) {
                continue;
            }
            // A spot needs the feet and head blocks to pass m_60795_ and the block under to pass
            // the upward m_60783_ check. Feet y stops at 75, so the head at 76 stays under the
            // ceiling.
            for (int y = DESTINATION_FEET_Y; y < DESTINATION_CEILING_Y - 1; y++) {
                BlockPos feet = new BlockPos(x, y, z);
                if (!destination.m_8055_(feet).m_60795_()
                        || !destination.m_8055_(feet.m_7494_()).m_60795_()
                        || !destination.m_8055_(feet.m_7495_())
                        .m_60783_(destination, feet.m_7495_(), Direction.UP)) {
                    continue;
                }
                // Yaw is derived from seed and index, in the range 0 to 359, and is also written
                // to f_20883_ and through m_5616_.
                float yaw = Math.floorMod((int) (context.seed + index * 31L), 360);
                stillLife.m_7678_(x + 0.5, y, z + 0.5, yaw, 0.0F);
                stillLife.f_20883_ = yaw;
                stillLife.m_5616_(yaw);
                // A spot failing m_45786_ is skipped and the scan goes on, but a failure of
                // m_7967_ ends the attempt.
                if (!destination.m_45786_(stillLife)) {
                    continue;
                }
                if (!destination.m_7967_(stillLife)) {
                    Dreamshift.LOGGER.warn(
                            "Could not add the natural Still Life for familiar context {}.",
                            context.id);
                    return false;
                }
                Dreamshift.LOGGER.info(
                        "Spawned natural Still Life {} for dominant player {} in familiar context {} region={}.",
                        entityId, subjectId, context.id,
                        context.rememberedRegionId == null ? "generic"
                                : context.rememberedRegionId);
                return true;
            }
        }
        Dreamshift.LOGGER.warn(
                "No safe natural Still Life position found for familiar context {} dominantPlayer={}.",
                context.id, subjectId);
        return false;
    }

    /**
     * Drops the player's index entry; the context itself is removed only while unbound, since a
     * bound one is still reachable and is released through releaseDimension.
     */
    public static void cancelForPlayer(UUID playerId) {
        UUID contextId = CONTEXT_BY_PLAYER.remove(playerId);
        if (contextId == null) {
            return;
        }
        GenerationContext context = CONTEXTS.get(contextId);
        if (context != null && context.dimension == null) {
            CONTEXTS.remove(contextId);
        }
    }

    /**
     * Removes the context and its indexes. The two-argument removes clear the player and slippage
     * entries only if they still point at this context, so a newer context for the same owner
     * keeps its entry.
     */
    public static void releaseDimension(ResourceKey<Level> dimension) {
        UUID contextId = CONTEXT_BY_DIMENSION.remove(dimension);
        if (contextId == null) {
            return;
        }
        GenerationContext context = CONTEXTS.remove(contextId);
        if (context != null) {
            if (context.playerOwned) {
                CONTEXT_BY_PLAYER.remove(context.ownerId, contextId);
            }
            if (context.slippageId != null) {
                CONTEXT_BY_SLIPPAGE.remove(context.slippageId, contextId);
            }
        }
    }

    /**
     * Only flags the context; its index entries stay until it is released.
     */
    public static void markFailed(UUID contextId) {
        GenerationContext context = CONTEXTS.get(contextId);
        if (context != null) {
            context.failed = true;
            context.phase = GenerationPhase.FAILED;
        }
    }

    /**
     * Empties every static map, queued requests included, so no earlier context can be found
     * afterwards.
     */
    public static void clearAll() {
        CONTEXTS.clear();
        CONTEXT_BY_PLAYER.clear();
        CONTEXT_BY_SLIPPAGE.clear();
        CONTEXT_BY_DIMENSION.clear();
        NEXT_REQUEST_BY_PLAYER.clear();
        NEXT_SLIPPAGE_REQUESTS.clear();
    }

    /**
     * Same removal rule as cancelForPlayer: a context already bound to a dimension is kept.
     */
    private static void releaseUnboundContextForPlayer(UUID playerId) {
        UUID oldId = CONTEXT_BY_PLAYER.remove(playerId);
        if (oldId == null) {
            return;
        }
        GenerationContext old = CONTEXTS.get(oldId);
        if (old != null && old.dimension == null) {
            CONTEXTS.remove(oldId);
        }
    }

    /**
     * Starts just under m_20186_ (minus 0.01, so a position exactly on a block top checks that
     * block), capped at m_151558_ - 1, and scans down MAX_FLOOR_SCAN blocks or to m_141937_. E.g.
     * m_20186_ of 70.0 starts at floor(69.99) = 69 and stops at 53.
     */
    private static OptionalInt findFloorY(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        int startY = Math.min(level.m_151558_() - 1, Mth.m_14107_(player.m_20186_() - 0.01D));
        int minY = Math.max(level.m_141937_(), startY - MAX_FLOOR_SCAN);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(
                Mth.m_14107_(player.m_20185_()), startY, Mth.m_14107_(player.m_20189_()));
        for (int y = startY; y >= minY; y--) {
            cursor.m_142448_(y);
            BlockState state = level.m_8055_(cursor);
            if (!state.m_60795_() && state.m_60783_(level, cursor, Direction.UP)) {
                return OptionalInt.of(y);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Walks every source column of the 6 by 6 chunk area from sourceFloorY up 13 layers, mapped to
     * destination x,z from COPY_MIN and y from DESTINATION_FLOOR_Y. E.g. center chunk 10 gives
     * sourceMinX 112, so source x 130 maps to -48 + 18 = -30. Besides copied blocks and block
     * entity tags, it gathers floor samples and occupied columns.
     */
    private static Snapshot capture(
            ServerLevel source,
            ChunkPos centerChunk,
            int sourceFloorY,
            Set<BlockPos> retainedSourceBlocks) {
        int sourceMinX = (centerChunk.f_45578_ + SOURCE_MIN_CHUNK_OFFSET) << 4;
        int sourceMinZ = (centerChunk.f_45579_ + SOURCE_MIN_CHUNK_OFFSET) << 4;
        List<BlockPlacement> copiedBlocks = new ArrayList<>();
        List<BlockEntityPlacement> blockEntities = new ArrayList<>();
        Map<Long, BlockState> floorSamples = new HashMap<>();
        Set<Long> occupiedColumns = new HashSet<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int offsetX = 0; offsetX < COPY_WIDTH; offsetX++) {
            int sourceX = sourceMinX + offsetX;
            int destinationX = COPY_MIN + offsetX;
            for (int offsetZ = 0; offsetZ < COPY_WIDTH; offsetZ++) {
                int sourceZ = sourceMinZ + offsetZ;
                int destinationZ = COPY_MIN + offsetZ;
                for (int offsetY = 0; offsetY <= CAPTURE_ABOVE_FLOOR; offsetY++) {
                    int sourceY = sourceFloorY + offsetY;
                    cursor.m_122178_(sourceX, sourceY, sourceZ);
                    BlockState state = source.m_8055_(cursor);
                    // Blocks passing m_60795_ or tagged DISCARD_BLOCKS are neither copied nor
                    // counted as occupying their column.
                    if (state.m_60795_() || state.m_204336_(DISCARD_BLOCKS)) {
                        continue;
                    }
                    boolean retained = retainedSourceBlocks.contains(cursor);
                    BlockEntity blockEntity = source.m_7702_(cursor);
                    // At offset 0 a block whose top passes m_60783_ becomes a floor sample;
                    // retained blocks skip this and are copied like any upper block.
                    if (offsetY == 0 && !retained) {
                        if (state.m_60783_(source, cursor, Direction.UP)) {
                            floorSamples.put(ChunkPos.m_45589_(destinationX, destinationZ), state);
                        }
                        if (blockEntity == null) {
                            // Plain floor-level blocks are not copied; the generated floor replaces them.
                            continue;
                        }
                    }

                    BlockPos destinationPos = new BlockPos(
                            destinationX, DESTINATION_FLOOR_Y + offsetY, destinationZ);
                    copiedBlocks.add(new BlockPlacement(destinationPos, state));
                    // A column counts as occupied if it has anything above offset 1, any block
                    // with an upward m_60783_ face, a block entity, or a retained block; a lone
                    // offset-1 block failing that check does not count. Partitions avoid occupied
                    // columns.
                    if (offsetY > 1 || state.m_60783_(source, cursor, Direction.UP)
                            || blockEntity != null || retained) {
                        occupiedColumns.add(ChunkPos.m_45589_(destinationX, destinationZ));
                    }
                    if (blockEntity != null) {
                        // Tags are sanitized here at capture and again at restore.
                        blockEntities.add(new BlockEntityPlacement(destinationPos,
                                FamiliarBackroomsBlockEntitySanitizer.sanitizeCopy(blockEntity.m_187480_())));
                    }
                }
            }
        }
        return new Snapshot(copiedBlocks, blockEntities, floorSamples, occupiedColumns);
    }

    /**
     * Assembles all placements in a LinkedHashMap. It puts the base at 63, the floor at 64 and the
     * ceiling at 77 over the shell area, then perimeter walls, partitions, reconstructed copies
     * and the arrival fix-up. A later put replaces the state but keeps the position's first
     * insertion slot, so the early layers set the order and the later steps set the content.
     */
    private static List<BlockPlacement> buildPlacements(
            Snapshot snapshot,
            long seed,
            Vec3 arrival,
            double fidelity,
            FamiliarGenerationRequest.Blend blend) {
        LinkedHashMap<BlockPos, BlockState> placements = new LinkedHashMap<>();

        // The shell area from -49 to 48 is 98 by 98 = 9604 columns, three blocks each.
        for (int x = SHELL_MIN; x <= SHELL_MAX; x++) {
            for (int z = SHELL_MIN; z <= SHELL_MAX; z++) {
                placements.put(new BlockPos(x, DESTINATION_FLOOR_Y - 1, z),
                        Blocks.f_50471_.m_49966_());
                placements.put(new BlockPos(x, DESTINATION_FLOOR_Y, z),
                        floorState(snapshot, seed, x, z));
                placements.put(new BlockPos(x, DESTINATION_CEILING_Y, z),
                        ceilingState(x, z));
            }
        }

        // Walls fill y 65 to 76 on all four shell edges; corners are put twice with the same
        // state.
        for (int y = DESTINATION_FEET_Y; y < DESTINATION_CEILING_Y; y++) {
            for (int coordinate = SHELL_MIN; coordinate <= SHELL_MAX; coordinate++) {
                placements.put(new BlockPos(SHELL_MIN, y, coordinate), wallState());
                placements.put(new BlockPos(SHELL_MAX, y, coordinate), wallState());
                placements.put(new BlockPos(coordinate, y, SHELL_MIN), wallState());
                placements.put(new BlockPos(coordinate, y, SHELL_MAX), wallState());
            }
        }

        // Partitions run on both axes at each plane and skip columns near captured content, so
        // copied structures are not cut through.
        for (int plane : PARTITION_PLANES) {
            addPartition(placements, snapshot.occupiedColumns(), seed, true, plane);
            addPartition(placements, snapshot.occupiedColumns(), seed, false, plane);
        }

        // Copied blocks keyed by position; capture yields each position once. Block entity
        // positions go to the reconstructor as protected.
        Map<BlockPos, BlockState> copiedStates = new LinkedHashMap<>();
        snapshot.copiedBlocks().forEach(copied -> copiedStates.put(copied.pos(), copied.state()));
        Set<BlockPos> protectedPositions = new HashSet<>();
        snapshot.blockEntities().forEach(blockEntity -> protectedPositions.add(blockEntity.pos()));
        // Reconstructed states overwrite any shell, floor or partition entry at the same position.
        MemoryReconstructor.reconstruct(copiedStates, protectedPositions,
                        seed, fidelity, blend)
                .forEach(placements::put);

        // Applied last so nothing earlier overrides it: the block under the feet gets the state
        // floorState falls back to, and the feet and head blocks get another fixed state.
        BlockPos arrivalFeet = BlockPos.m_274446_(arrival);
        placements.put(arrivalFeet.m_7495_(), Blocks.f_49992_.m_49966_());
        placements.put(arrivalFeet, Blocks.f_50016_.m_49966_());
        placements.put(arrivalFeet.m_7494_(), Blocks.f_50016_.m_49966_());

        List<BlockPlacement> result = new ArrayList<>(placements.size());
        placements.forEach((pos, state) -> result.add(new BlockPlacement(pos, state)));
        // The result is unmodifiable and in map order, which generateBatch follows.
        return List.copyOf(result);
    }

    /**
     * Lays one partition line across the copy area, at x = plane when xPlane is set and at z =
     * plane otherwise. The line is split into 16-long segments, each with one 3-wide, 3-high door
     * starting 2 to 10 in, so a door never crosses a segment edge. E.g. coordinate -40 is in
     * segment 0 (min -48), and a hash mod 9 of 4 puts the door at -42..-40 for y 65..67.
     */
    private static void addPartition(
            Map<BlockPos, BlockState> placements,
            Set<Long> occupiedColumns,
            long seed,
            boolean xPlane,
            int plane) {
        for (int coordinate = COPY_MIN; coordinate <= COPY_MAX; coordinate++) {
            int x = xPlane ? plane : coordinate;
            int z = xPlane ? coordinate : plane;
            // A column next to occupied content is skipped at every height, leaving a gap in the
            // wall.
            if (occupiedNear(occupiedColumns, x, z)) {
                continue;
            }
            int segment = Math.floorDiv(coordinate - COPY_MIN, 16);
            int segmentMin = COPY_MIN + segment * 16;
            int doorStart = segmentMin + 2 + Math.floorMod(
                    mix(seed, plane, segment, xPlane ? 1 : 0), 9);
            for (int y = DESTINATION_FEET_Y; y < DESTINATION_CEILING_Y; y++) {
                boolean door = coordinate >= doorStart
                        && coordinate < doorStart + 3
                        && y < DESTINATION_FEET_Y + 3;
                if (!door) {
                    placements.put(new BlockPos(x, y, z), wallState());
                }
            }
        }
    }

    /**
     * Checks the 3 by 3 columns centered on x,z, using the same long keys as capture.
     */
    private static boolean occupiedNear(Set<Long> occupiedColumns, int x, int z) {
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                if (occupiedColumns.contains(ChunkPos.m_45589_(x + offsetX, z + offsetZ))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A shell column keeps its captured floor sample only when the hash mod 5 is 0; every other
     * column, including all columns in GENERIC mode, gets the default state.
     */
    private static BlockState floorState(Snapshot snapshot, long seed, int x, int z) {
        BlockState sourceState = snapshot.floorSamples().get(ChunkPos.m_45589_(x, z));
        if (sourceState != null && Math.floorMod(mix(seed, x, z, 17), 5) == 0) {
            return sourceState;
        }
        return Blocks.f_49992_.m_49966_();
    }

    /**
     * The ceiling repeats in 8 by 8 panels aligned to COPY_MIN, where the first 2 by 2 of each
     * panel, 4 of 64 blocks, takes the first state. The shell edge -49 gives floorMod(-1, 8) = 7
     * and so always takes the second.
     */
    private static BlockState ceilingState(int x, int z) {
        int panelX = Math.floorMod(x - COPY_MIN, 8);
        int panelZ = Math.floorMod(z - COPY_MIN, 8);
        return panelX < 2 && panelZ < 2
                ? Blocks.f_50386_.m_49966_()
                : Blocks.f_50453_.m_49966_();
    }

    /**
     * One state shared by the perimeter walls and the partitions.
     */
    private static BlockState wallState() {
        return Blocks.f_50044_.m_49966_();
    }

    // Deterministic hash of the seed, two coordinates and a salt.
    private static int mix(long seed, int x, int z, int salt) {
        long value = seed;
        value ^= x * 0x9E3779B97F4A7C15L;
        value ^= z * 0xC2B2AE3D27D4EB4FL;
        value ^= salt * 0x27D4EB2F165667C1L;
        // Two xor-shift-multiply rounds spread the mixed bits; only the low 32 bits are returned,
        // and they can be negative, so callers use floorMod.
        value ^= value >>> 33;
        value *= 0xFF51AFD7ED558CCDL;
        value ^= value >>> 33;
        return (int) value;
    }

    /**
     * Maps with the player's own chunk as center, then replaces y with DESTINATION_FEET_Y so the
     * arrival sits on the floor whatever the source height.
     */
    private static Vec3 mappedArrival(ServerPlayer player, int sourceFloorY) {
        return mapSourcePosition(player.m_20182_(), new ChunkPos(player.m_20183_()),
                sourceFloorY)
                .m_193103_(Direction.Axis.Y, DESTINATION_FEET_Y);
    }

    /**
     * Translates by the same offsets capture uses. E.g. center chunk 10 and floor 70 map a source
     * x of 170.5 to -48 + 170.5 - 112 = 10.5 and a source y of 71 to 64 + 71 - 70 = 65.
     */
    private static Vec3 mapSourcePosition(Vec3 sourcePosition, ChunkPos centerChunk,
            int sourceFloorY) {
        int sourceMinX = (centerChunk.f_45578_ + SOURCE_MIN_CHUNK_OFFSET) << 4;
        int sourceMinZ = (centerChunk.f_45579_ + SOURCE_MIN_CHUNK_OFFSET) << 4;
        return new Vec3(
                COPY_MIN + sourcePosition.f_82479_ - sourceMinX,
                DESTINATION_FLOOR_Y + sourcePosition.f_82480_ - sourceFloorY,
                COPY_MIN + sourcePosition.f_82481_ - sourceMinZ);
    }

    /**
     * Writes the destination coordinates into a sanitized tag and builds the block entity from the
     * state now at that position; a null result is skipped without logging.
     */
    private static void restoreBlockEntity(
            ServerLevel destination, BlockEntityPlacement placement) {
        CompoundTag tag = FamiliarBackroomsBlockEntitySanitizer.sanitizeCopy(placement.tag());
        tag.m_128405_("x", placement.pos().m_123341_());
        tag.m_128405_("y", placement.pos().m_123342_());
        tag.m_128405_("z", placement.pos().m_123343_());
        BlockState destinationState = destination.m_8055_(placement.pos());
        BlockEntity blockEntity = BlockEntity.m_155241_(
                placement.pos(), destinationState, tag);
        if (blockEntity != null) {
            destination.m_151523_(blockEntity);
            blockEntity.m_6596_();
        }
    }

    /**
     * Outcome of one generateBatch call; IN_PROGRESS means the caller must call again.
     */
    public enum GenerationStep {
        IN_PROGRESS,
        COMPLETE,
        FAILED
    }

    /**
     * Progression is CAPTURED at creation, AWAITING_DIMENSION after bindDimension, then
     * PLACING_BLOCKS, RESTORING_BLOCK_ENTITIES, LIGHTING and COMPLETE inside generateBatch. FAILED
     * comes from an exception or markFailed.
     */
    public enum GenerationPhase {
        CAPTURED,
        AWAITING_DIMENSION,
        PLACING_BLOCKS,
        RESTORING_BLOCK_ENTITIES,
        LIGHTING,
        COMPLETE,
        FAILED
    }

    /**
     * Holds fixed capture data plus progress fields (bound dimension, phase, cursors, ticks,
     * flags); only the enclosing class's static methods change the progress.
     */
    public static final class GenerationContext {
        private final UUID id;
        private final UUID ownerId;
        private final boolean playerOwned;
        private final UUID slippageId;
        /**
         * sourceCenterChunk and sourceFloorY are the mapping center used for the arrival and
         * mapSourcePosition; the capture pair differs only when a remembered region was captured.
         */
        private final ResourceKey<Level> sourceDimension;
        private final ChunkPos sourceCenterChunk;
        private final int sourceFloorY;
        private final ChunkPos captureCenterChunk;
        private final int captureFloorY;
        private final String rememberedRegionId;
        private final UUID dominantPlayer;
        private final FamiliarGenerationRequest.Mode mode;
        private final FamiliarGenerationRequest.Blend blend;
        private final long seed;
        private final Vec3 arrival;
        /**
         * Game time at capture; elapsedTicks counts from it, while startedAtTick marks the first
         * generateBatch.
         */
        private final long capturedAtTick;
        private final List<BlockPlacement> placements;
        private final List<BlockEntityPlacement> blockEntities;
        private ResourceKey<Level> dimension;
        private GenerationPhase phase = GenerationPhase.CAPTURED;
        private int placementCursor;
        private int blockEntityCursor;
        /**
         * -1 marks an unset tick for both fields.
         */
        private long startedAtTick = -1L;
        private long stabilizeAfterTick = -1L;
        private boolean stillLifeSpawnAttempted;
        private boolean naturalStillLifeSpawned;
        private boolean complete;
        private boolean failed;

        private GenerationContext(
                UUID id,
                UUID ownerId,
                boolean playerOwned,
                UUID slippageId,
                ResourceKey<Level> sourceDimension,
                ChunkPos sourceCenterChunk,
                int sourceFloorY,
                ChunkPos captureCenterChunk,
                int captureFloorY,
                String rememberedRegionId,
                UUID dominantPlayer,
                FamiliarGenerationRequest.Mode mode,
                FamiliarGenerationRequest.Blend blend,
                long seed,
                Vec3 arrival,
                long capturedAtTick,
                List<BlockPlacement> placements,
                List<BlockEntityPlacement> blockEntities) {
            this.id = id;
            this.ownerId = ownerId;
            this.playerOwned = playerOwned;
            this.slippageId = slippageId;
            this.sourceDimension = sourceDimension;
            this.sourceCenterChunk = sourceCenterChunk;
            this.sourceFloorY = sourceFloorY;
            this.captureCenterChunk = captureCenterChunk;
            this.captureFloorY = captureFloorY;
            this.rememberedRegionId = rememberedRegionId;
            this.dominantPlayer = dominantPlayer;
            this.mode = mode;
            this.blend = blend;
            this.seed = seed;
            this.arrival = arrival;
            this.capturedAtTick = capturedAtTick;
            this.placements = placements;
            // placements already arrive unmodifiable from buildPlacements; the block entity list
            // is copied here.
            this.blockEntities = List.copyOf(blockEntities);
        }

        public UUID id() { return id; }
        public UUID ownerId() { return ownerId; }
        public Optional<UUID> slippageId() { return Optional.ofNullable(slippageId); }
        public ResourceKey<Level> sourceDimension() { return sourceDimension; }
        public ChunkPos sourceCenterChunk() { return sourceCenterChunk; }
        public int sourceFloorY() { return sourceFloorY; }
        public ChunkPos captureCenterChunk() { return captureCenterChunk; }
        public int captureFloorY() { return captureFloorY; }
        public Optional<String> rememberedRegionId() { return Optional.ofNullable(rememberedRegionId); }
        public Optional<UUID> dominantPlayer() { return Optional.ofNullable(dominantPlayer); }
        public FamiliarGenerationRequest.Mode mode() { return mode; }
        public FamiliarGenerationRequest.Blend blend() { return blend; }
        public long seed() { return seed; }
        public Vec3 arrival() { return arrival; }
        /**
         * Uses the mapping center rather than the capture center, matching how the arrival was
         * derived.
         */
        public Vec3 mapSourcePosition(Vec3 sourcePosition) {
            return FamiliarBackroomsGenerator.mapSourcePosition(
                    sourcePosition, sourceCenterChunk, sourceFloorY);
        }
        public Optional<ResourceKey<Level>> dimension() { return Optional.ofNullable(dimension); }
        public GenerationPhase phase() { return phase; }
        /**
         * Progress counters read the cursors directly, so placedBlocks equals totalBlocks once
         * placement ends.
         */
        public int placedBlocks() { return placementCursor; }
        public int totalBlocks() { return placements.size(); }
        public int restoredBlockEntities() { return blockEntityCursor; }
        public int totalBlockEntities() { return blockEntities.size(); }
        public long startedAtTick() { return startedAtTick; }
        /**
         * Never negative, even for a time before capture.
         */
        public long elapsedTicks(long currentGameTime) {
            return Math.max(0L, currentGameTime - capturedAtTick);
        }
        public boolean complete() { return complete; }
        public boolean naturalStillLifeSpawned() { return naturalStillLifeSpawned; }
        public boolean failed() { return failed; }
    }

    /**
     * Capture result. floorSamples and occupiedColumns use long keys from ChunkPos.m_45589_ over
     * destination x,z.
     */
    private record Snapshot(
            List<BlockPlacement> copiedBlocks,
            List<BlockEntityPlacement> blockEntities,
            Map<Long, BlockState> floorSamples,
            Set<Long> occupiedColumns) {
        /**
         * Used for the GENERIC blend: nothing copied, no floor samples and no occupied columns.
         */
        private static Snapshot empty() {
            return new Snapshot(List.of(), List.of(), Map.of(), Set.of());
        }
    }

    private record BlockPlacement(BlockPos pos, BlockState state) {
    }

    private record BlockEntityPlacement(BlockPos pos, CompoundTag tag) {
    }

    /**
     * Value key for queued slippage requests; record equality compares all three parts.
     */
    private record SlippageRequestKey(
            ResourceKey<Level> dimension, BlockPos pos, Direction face) {
    }
}
