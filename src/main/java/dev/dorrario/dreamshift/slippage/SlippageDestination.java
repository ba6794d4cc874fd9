/*
 * Works out where a Slippage face or authored portal sends a player: the target dimension, an
 * arrival center, a facing opposite the source face, an optional yaw turn, and the id of the face
 * or portal. The world-bound builders take X and Z from the world's arrival position. They pick
 * the standing height in this order: a fixed per-world value, the saved heightmap read straight
 * from the dimension's region file on disk, a downward block scan of the loaded level, a second
 * scan after forcing the chunk to generate, and finally a fixed fallback. The region reading runs
 * as a chain: locate the .mca file, slice out the chunk's sector payload, decompress it to NBT,
 * then unpack one heightmap entry.
 */
package dev.dorrario.dreamshift.slippage;

import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * portalViewYawDegrees is a yaw difference in the range (-180, 180]. It is present only when the
 * destination world defines a portal view facing or the destination comes from a generated world.
 */
public record SlippageDestination(
        ResourceKey<Level> destinationDimension,
        Vec3 destinationCenter,
        Direction destinationFacing,
        Optional<Integer> portalViewYawDegrees,
        UUID slippageId
) {
    /**
     * Region files start with an 8192-byte header; its first 4096 bytes hold one 4-byte location
     * entry per chunk of the 32 by 32 grid, so a shorter file is rejected.
     */
    private static final int REGION_HEADER_BYTES = 8192;
    private static final int SECTOR_BYTES = 4096;
    /**
     * Number of columns in a chunk's heightmap; dividing the total packed bits by it gives the
     * bits per entry.
     */
    private static final int HEIGHTMAP_SIZE = 16 * 16;
    /**
     * Fallback feet height: used as-is when the dimension isn't loaded, or added to the level's
     * minimum build height after every scan fails.
     */
    private static final int LAST_RESORT_FEET_Y = 64;

    /**
     * Worlds listed here skip surface detection entirely and arrive at the paired fixed feet Y,
     * matched in overrideFeetY.
     */
    private static final ResourceLocation LEVEL_7_FLOODED_ID =
            new ResourceLocation("dreamshift", "level_7_flooded");
    private static final int LEVEL_7_FLOODED_SLIPPAGE_FEET_Y = 107;
    private static final ResourceLocation WHIRL_GAP_ID =
            new ResourceLocation("dreamshift", "whirl_gap");
    private static final int WHIRL_GAP_SLIPPAGE_FEET_Y = 250;

    private static final ResourceLocation RETIRED_WISH_ID =
            new ResourceLocation("dreamshift", "retired_wish");
    private static final int RETIRED_WISH_SLIPPAGE_FEET_Y = 201;

    private static final ResourceLocation JOURNEYS_STATION_ID =
            new ResourceLocation("dreamshift", "journeys_station");
    private static final int JOURNEYS_STATION_SLIPPAGE_FEET_Y = 243;

    private static final ResourceLocation DYSTOPIC_UPBRING_ID =
            new ResourceLocation("dreamshift", "dystopic_upbring");
    private static final int DYSTOPIC_UPBRING_SLIPPAGE_FEET_Y = 256;

    /**
     * Resolve a slippage face's destination in the world's own dimension. The world's authored arrivalPos
     * gives the XZ anchor; the standing Y comes from a per-world override or from the destination
     * dimension's chunk data.
     */
    public static SlippageDestination forWorld(SlippageFace face, DreamspaceWorld world, MinecraftServer server) {
        return forWorld(face, world, world.dimensionKey(), server);
    }

    /**
     * Resolve a slippage face's destination at an explicit dreamspace dimension.
     */
    public static SlippageDestination forWorld(
            SlippageFace face,
            DreamspaceWorld world,
            ResourceKey<Level> dimension,
            MinecraftServer server
    ) {
        Vec3 arrival = world.arrivalPos();
        // The override wins, and the lambda runs only when it is empty, so worlds with a fixed
        // height never touch region files or generate chunks.
        int feetY = overrideFeetY(world.id()).orElseGet(() -> findSurfaceFeetY(server, dimension, arrival));
        // The center sits one block above the feet height and keeps the world's X and Z while
        // dropping its authored Y, e.g. feet Y 107 gives center Y 108.0.
        Vec3 center = new Vec3(arrival.f_82479_, feetY + 1.0, arrival.f_82481_);
        // The yaw turn runs from the source face to the world's portal view facing; worlds without
        // one leave it empty.
        return new SlippageDestination(dimension, center, face.face().m_122424_(),
                world.portalViewFacing().map(facing -> yawDeltaDegrees(face.face(), facing)),
                face.id());
    }

    public static SlippageDestination forGeneratedWorld(
            SlippageFace face,
            ResourceKey<Level> dimension,
            ServerLevel source,
            FamiliarBackroomsGenerator.GenerationContext context
    ) {
        // Maps the source portal's own center through the generation context, so no surface search
        // happens on this path.
        Vec3 destinationCenter = context.mapSourcePosition(SlippagePortalGeometry.sourcePortalCenter(source, face));
        return new SlippageDestination(
                dimension,
                destinationCenter,
                face.face().m_122424_(),
                Optional.of(yawDeltaDegrees(face.face(), face.face().m_122424_())),
                face.id()
        );
    }

    /**
     * Resolve an authored portal's destination. The arrival faces opposite {@code sourceFace}, and
     * {@code slippageId} carries the portal's id.
     */
    public static SlippageDestination forAuthoredPortal(UUID portalId, Direction sourceFace,
            DreamspaceWorld world, ResourceKey<Level> dimension, MinecraftServer server) {
        Vec3 arrival = world.arrivalPos();
        // Same height order as forWorld; only the facing source and the id differ.
        int feetY = overrideFeetY(world.id()).orElseGet(() -> findSurfaceFeetY(server, dimension, arrival));
        Vec3 center = new Vec3(arrival.f_82479_, feetY + 1.0, arrival.f_82481_);
        return new SlippageDestination(dimension, center, sourceFace.m_122424_(),
                world.portalViewFacing().map(facing -> yawDeltaDegrees(sourceFace, facing)),
                portalId);
    }

    /**
     * Fixed arrival feet Y for specific worlds; empty for every other world.
     */
    static Optional<Integer> overrideFeetY(ResourceLocation worldId) {
        // Exact id comparison; any other namespace or path falls through to empty.
        if (LEVEL_7_FLOODED_ID.equals(worldId)) {
            return Optional.of(LEVEL_7_FLOODED_SLIPPAGE_FEET_Y);
        }
        if (WHIRL_GAP_ID.equals(worldId)) {
            return Optional.of(WHIRL_GAP_SLIPPAGE_FEET_Y);
        }
        if (RETIRED_WISH_ID.equals(worldId)) {
            return Optional.of(RETIRED_WISH_SLIPPAGE_FEET_Y);
        }
        if (JOURNEYS_STATION_ID.equals(worldId)) {
            return Optional.of(JOURNEYS_STATION_SLIPPAGE_FEET_Y);
        }
        if (DYSTOPIC_UPBRING_ID.equals(worldId)) {
            return Optional.of(DYSTOPIC_UPBRING_SLIPPAGE_FEET_Y);
        }
        return Optional.empty();
    }

    /**
     * Deterministic default for a face without a bound world.
     * Derived from the face id so the same face always resolves to the same arrival point.
     */
    public static SlippageDestination defaultFor(SlippageFace face) {
        return defaultFor(face, null);
    }

    /**
     * Dimension choice: the world's own, else the face's target world, else the shared dreamspace
     * level.
     */
    private static SlippageDestination defaultFor(SlippageFace face, DreamspaceWorld world) {
        ResourceKey<Level> dimension;
        if (world != null) {
            dimension = world.dimensionKey();
        } else if (face.targetWorldId() != null) {
            dimension = DreamspaceRegistry.dimensionKeyFor(face.targetWorldId());
        } else {
            dimension = DreamspaceDimensions.DREAMSPACE_LEVEL;
        }
        // XOR folds the 128-bit id to 64 bits. The next two lines take bits 16-31 and 0-15 as
        // unsigned 16-bit values and shift them into -32768..32767, e.g. low bits 0x00018000 give
        // X = 1 - 32768 = -32767 and Z = 0x8000 - 32768 = 0.
        long bits = face.id().getMostSignificantBits() ^ face.id().getLeastSignificantBits();
        double offsetX = (((bits >>> 16) & 0xFFFF) - 32768.0);
        double offsetZ = (((bits >>> 0) & 0xFFFF) - 32768.0);
        // Y is fixed at 64 with no surface search, and the yaw turn is left empty.
        Vec3 center = new Vec3(offsetX, 64.0, offsetZ);
        return new SlippageDestination(dimension, center, face.face().m_122424_(), Optional.empty(), face.id());
    }

    /**
     * Construct a destination from a dimension id.
     */
    public static SlippageDestination fromDimensionId(
            ResourceLocation dimension,
            Vec3 center,
            Direction facing,
            UUID slippageId
    ) {
        // Wraps the id into a dimension registry key; the yaw turn is always empty for
        // destinations built this way.
        return new SlippageDestination(
                ResourceKey.m_135785_(Registries.f_256858_, dimension),
                center,
                facing,
                Optional.empty(),
                slippageId
        );
    }

    /**
     * Returns the turn from source to destination in (-180, 180]. For example, WEST (270) to NORTH
     * (0) gives -270, which is raised by 360 to 90. NORTH to SOUTH gives 180, which is kept
     * because only values above 180 are lowered.
     */
    private static int yawDeltaDegrees(Direction sourceFacing, Direction destinationFacing) {
        int delta = yawDegrees(destinationFacing) - yawDegrees(sourceFacing);
        while (delta <= -180) {
            delta += 360;
        }
        while (delta > 180) {
            delta -= 360;
        }
        return delta;
    }

    /**
     * Yaw uses NORTH = 0 and adds 90 per step through EAST, SOUTH and WEST; UP and DOWN fall to
     * the default 0.
     */
    private static int yawDegrees(Direction direction) {
        return switch (direction) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
    }

    /**
     * Feet Y for a player standing in the {@code arrival} column: the saved heightmap value if it lies at or
     * below the authored Y, otherwise a downward block scan (generating the chunk if needed), otherwise a
     * last resort height.
     */
    private static int findSurfaceFeetY(MinecraftServer server, ResourceKey<Level> dimension, Vec3 arrival) {
        // Floors the arrival coordinates to the column's block position.
        BlockPos column = BlockPos.m_274561_(arrival.f_82479_, arrival.f_82480_, arrival.f_82481_);
        // The authored Y caps the result: a heightmap value above it is rejected, and the scan
        // starts from it.
        int authoredFeetY = Mth.m_14107_(arrival.f_82480_);
        Integer heightmapFeetY = readHeightmapSurfaceY(server, dimension, column, authoredFeetY);
        if (heightmapFeetY != null) {
            return heightmapFeetY;
        }
        // Null when the dimension isn't loaded, which skips both scans and returns the plain
        // fallback.
        ServerLevel dreamspace = server.m_129880_(dimension);
        if (dreamspace != null) {
            Integer scannedFeetY = scanSurfaceFeetY(dreamspace, column.m_123341_(), column.m_123343_(), authoredFeetY);
            if (scannedFeetY != null) {
                return scannedFeetY;
            }
            // Shifting by 4 gives the chunk coordinate and floors negatives, e.g. X -1 gives chunk
            // -1.
            int chunkX = column.m_123341_() >> 4;
            int chunkZ = column.m_123343_() >> 4;
            // The first scan can fail on a chunk that isn't generated; this call loads or
            // generates the chunk to the given status before the second scan.
            dreamspace.m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
            scannedFeetY = scanSurfaceFeetY(dreamspace, column.m_123341_(), column.m_123343_(), authoredFeetY);
            if (scannedFeetY != null) {
                return scannedFeetY;
            }
            return lastResortFeetY(dreamspace);
        }
        return LAST_RESORT_FEET_Y;
    }

    private static int lastResortFeetY(ServerLevel level) {
        // Keeps the fallback relative to the level's floor, e.g. a level starting at -64 gives
        // feet Y 0.
        return level.m_141937_() + LAST_RESORT_FEET_Y;
    }

    private static Integer readHeightmapSurfaceY(
            MinecraftServer server,
            ResourceKey<Level> dimension,
            BlockPos pos,
            int authoredFeetY
    ) {
        ChunkPos chunkPos = new ChunkPos(pos);
        // Each region file covers 32 by 32 chunks; floorDiv keeps negative chunks in the right
        // file, e.g. chunk -1 maps to region -1, not 0.
        Path regionFile = DreamspaceWorldManager.destinationRoot(server, dimension)
                .resolve("region")
                .resolve("r." + Math.floorDiv(chunkPos.f_45578_, 32) + "." + Math.floorDiv(chunkPos.f_45579_, 32) + ".mca");
        // A missing file means the chunk was never saved, and the caller falls back to scanning.
        if (!Files.isRegularFile(regionFile)) {
            return null;
        }
        try {
            byte[] chunkBytes = readChunkPayload(regionFile, chunkPos);
            if (chunkBytes == null) {
                return null;
            }
            CompoundTag chunk = readChunkTag(chunkBytes);
            // WORLD_SURFACE is preferred; MOTION_BLOCKING is tried when it is absent or empty.
            long[] heightmap = chunk.m_128469_("Heightmaps").m_128467_("WORLD_SURFACE");
            if (heightmap.length == 0) {
                heightmap = chunk.m_128469_("Heightmaps").m_128467_("MOTION_BLOCKING");
            }
            if (heightmap.length == 0) {
                return null;
            }
            int localX = Math.floorMod(pos.m_123341_(), 16);
            int localZ = Math.floorMod(pos.m_123343_(), 16);
            // Entries are stored in rows along Z, so column (3, 5) is entry 5 * 16 + 3 = 83.
            int index = localZ * 16 + localX;
            // Bits per entry follow from the array size: 37 longs give 37 * 64 / 256 = 9 bits; the
            // floor of 1 guards a tiny array.
            int bits = Math.max(1, heightmap.length * 64 / HEIGHTMAP_SIZE);
            long value = unpackHeightmapValue(heightmap, index, bits);
            // The value is an offset above the level's minimum build height; when the level isn't
            // loaded, no minimum build height is added.
            ServerLevel level = server.m_129880_(dimension);
            int feetY = (int) value + (level != null ? level.m_141937_() : 0);
            // A surface above the authored Y is rejected so that the scan can look for a floor at
            // or below it instead.
            if (feetY > authoredFeetY) {
                return null;
            }
            return feetY;
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    private static byte[] readChunkPayload(Path regionFile, ChunkPos chunkPos) throws IOException {
        // The whole region file is read into memory on each lookup.
        byte[] region = Files.readAllBytes(regionFile);
        int localX = Math.floorMod(chunkPos.f_45578_, 32);
        int localZ = Math.floorMod(chunkPos.f_45579_, 32);
        // Each of the 1024 header entries is 4 bytes, with X varying fastest within a row of 32,
        // e.g. local chunk (2, 1) starts at byte (2 + 32) * 4 = 136.
        int headerIndex = (localX + localZ * 32) * 4;
        if (region.length < REGION_HEADER_BYTES || headerIndex + 4 > region.length) {
            return null;
        }
        // The entry's first three bytes are a big-endian sector offset and the fourth is the
        // sector count; zero in either means the chunk is absent.
        int offset = ((region[headerIndex] & 0xFF) << 16)
                | ((region[headerIndex + 1] & 0xFF) << 8)
                | (region[headerIndex + 2] & 0xFF);
        int sectorCount = region[headerIndex + 3] & 0xFF;
        if (offset == 0 || sectorCount == 0) {
            return null;
        }
        int byteOffset = offset * SECTOR_BYTES;
        int maxLength = sectorCount * SECTOR_BYTES;
        if (byteOffset + 5 > region.length) {
            return null;
        }
        // Big-endian length that counts the compression byte plus the compressed data.
        int length = ((region[byteOffset] & 0xFF) << 24)
                | ((region[byteOffset + 1] & 0xFF) << 16)
                | ((region[byteOffset + 2] & 0xFF) << 8)
                | (region[byteOffset + 3] & 0xFF);
        // Rejects a payload with no data after the compression byte, one longer than its sectors
        // minus the 4 length bytes, or one that runs past the end of the file.
        if (length <= 1 || length > maxLength - 4 || byteOffset + 4 + length > region.length) {
            return null;
        }
        byte[] payload = new byte[length];
        // The copy starts after the 4 length bytes, so payload[0] is the compression byte.
        System.arraycopy(region, byteOffset + 4, payload, 0, length);
        return payload;
    }

    private static CompoundTag readChunkTag(byte[] payload) throws IOException {
        // Compression byte: 1 is GZip, 2 is zlib, 3 is uncompressed; any other value throws.
        int compression = payload[0] & 0xFF;
        InputStream raw = new ByteArrayInputStream(payload, 1, payload.length - 1);
        InputStream stream = switch (compression) {
            case 1 -> new GZIPInputStream(raw);
            case 2 -> new InflaterInputStream(raw);
            case 3 -> raw;
            default -> throw new IOException("Unsupported MCA compression type " + compression);
        };
        // Closing the data stream also closes the decompressor it wraps.
        try (DataInputStream input = new DataInputStream(stream)) {
            return NbtIo.m_128928_(input);
        }
    }

    /**
     * Reads a `bits`-wide entry; entries are packed whole within each long, with any leftover
     * high bits of a long left unused.
     */
    private static long unpackHeightmapValue(long[] values, int index, int bits) {
        // Example with 9 bits: 7 entries fit in each long with 1 bit unused, so entry 20 lies in
        // long 2 at bit 6 * 9 = 54 and is masked with 511.
        int perLong = 64 / bits;
        int longIndex = index / perLong;
        int startBit = (index % perLong) * bits;
        long mask = (1L << bits) - 1L;
        return (values[longIndex] >>> startBit) & mask;
    }

    /**
     * Scan downward from {@code referenceY} (clamped to the build range) at {@code (x, z)} for a solid floor
     * with two clear cells above it. Returns the Y of the "feet" position ({@code solidY + 1}), or
     * {@code null} if no such surface exists within the column.
     */
    static Integer scanSurfaceFeetY(ServerLevel level, int x, int z, int referenceY) {
        int minY = level.m_141937_();
        int maxY = level.m_151558_() - 1;
        // Clamping keeps out-of-range requests inside the build range, e.g. 400 with a top of 319
        // starts the scan at 319.
        int startY = Mth.m_14045_(referenceY, minY, maxY);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int y = startY; y >= minY; y--) {
            mutable.m_122178_(x, y, z);
            if (isWalkableSurface(level, mutable)) {
                // The feet stand in the first cell above the floor.
                return y + 1;
            }
        }
        return null;
    }

    /**
     * A floor needs two clear cells above it, for the feet and head of a standing player.
     */
    private static boolean isWalkableSurface(ServerLevel level, BlockPos floorPos) {
        BlockState floorState = level.m_8055_(floorPos);
        if (!isSolidFloorCandidate(level, floorPos, floorState)) {
            return false;
        }
        return isClearForPlayer(level, floorPos.m_7494_())
                && isClearForPlayer(level, floorPos.m_6630_(2));
    }

    /**
     * Clear means no fluid and an empty collision shape, so a block without collision counts as
     * clear even when it isn't air.
     */
    private static boolean isClearForPlayer(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!state.m_60819_().m_76178_()) {
            return false;
        }
        return state.m_60812_(level, pos).m_83281_();
    }

    /**
     * A floor must be non-air, free of fluid, and have a non-empty collision shape.
     */
    private static boolean isSolidFloorCandidate(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.m_60795_() || !state.m_60819_().m_76178_()) {
            return false;
        }
        VoxelShape shape = state.m_60812_(level, pos);
        return !shape.m_83281_();
    }
}
