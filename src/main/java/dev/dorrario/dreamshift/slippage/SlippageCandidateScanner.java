/*
 * Decides whether a block face can host a slippage, meaning a two-block wall column that stands on
 * solid floor, is open in front and has walkable ground ahead of its base, and collects such faces
 * around a player. diagnose checks the top block, then `lower`, then the floor under `lower`, and
 * finally requires groundAlignedColumnTop to map the position back onto itself; isGoodSlippageWall
 * and diagnoseForPlayer are built on that result. findCandidatesNear scans a box around the
 * player's eye position, snaps each hit to its column top, re-checks and de-duplicates it, and
 * pick then chooses one at random. The column walk goes through WallColumnAccess, so it depends
 * only on the three checks that interface exposes.
 */
package dev.dorrario.dreamshift.slippage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public final class SlippageCandidateScanner {
    /**
     * Caps the downward walk in groundAlignedColumnTop: at most 16 positions are tested as a
     * bottom, so a wall with no ground-aligned bottom within that range yields null.
     */
    private static final int MAX_GROUND_ALIGN_SCAN_BLOCKS = 16;

    private SlippageCandidateScanner() {
    }

    /**
     * True only when diagnose returns no reject reason; callers that need the reason should call
     * diagnose directly.
     */
    public static boolean isGoodSlippageWall(ServerLevel level, BlockPos pos, Direction face) {
        return diagnose(level, pos, face).accepted();
    }

    public static CandidateDiagnostic diagnose(ServerLevel level, BlockPos pos, Direction face) {
        // Faces whose axis passes the m_122478_ test are rejected before any block is read.
        if (face.m_122434_().m_122478_()) {
            return CandidateDiagnostic.reject(pos, face, CandidateRejectReason.FACE_DIRECTION_UNSUPPORTED);
        }
        CandidateRejectReason topRejectReason = diagnoseWallBlock(level, pos, face);
        if (topRejectReason != null) {
            return CandidateDiagnostic.reject(pos, face, topRejectReason);
        }
        BlockPos lower = pos.m_7495_();
        // `lower` gets the same per-block rules; its reason is mapped so FACE_SIDE_BLOCKED becomes
        // LOWER_COLUMN_FACE_BLOCKED and every other reason becomes LOWER_COLUMN_NOT_SOLID.
        CandidateRejectReason lowerRejectReason = diagnoseWallBlock(level, lower, face);
        if (lowerRejectReason != null) {
            return CandidateDiagnostic.reject(pos, face, lowerRejectReason.toLowerColumnReason());
        }
        if (!isSolidFloor(level, lower.m_7495_())) {
            return CandidateDiagnostic.reject(pos, face, CandidateRejectReason.NOT_GROUND_ALIGNED);
        }
        // Only this step checks walkable support. The front of `lower` is air, so pos itself fails
        // as a bottom and the walk moves to `lower`; pos comes back only if the block in front of
        // the floor has walkable support. A different top or null is reported as
        // NOT_GROUND_ALIGNED.
        BlockPos alignedTop = groundAlignedColumnTop(level, pos, face);
        if (!pos.equals(alignedTop)) {
            return CandidateDiagnostic.reject(pos, face, CandidateRejectReason.NOT_GROUND_ALIGNED);
        }
        return CandidateDiagnostic.accept(pos, face);
    }

    public static BlockPos groundAlignedColumnTop(ServerLevel level, BlockPos pos, Direction face) {
        // Each check reads the live level; isWallBlock reuses diagnoseWallBlock with the same
        // face, so wall blocks on the walk must also have air in front.
        return groundAlignedColumnTop(pos, face, new WallColumnAccess() {
            @Override
            public boolean isWallBlock(BlockPos candidate) {
                return diagnoseWallBlock(level, candidate, face) == null;
            }

            @Override
            public boolean isSolidFloor(BlockPos candidate) {
                return SlippageCandidateScanner.isSolidFloor(level, candidate);
            }

            @Override
            public boolean hasWalkableSupport(BlockPos candidate) {
                return SlippageCandidateScanner.hasWalkableSupport(level, candidate);
            }
        });
    }

    // Walks down the wall to a bottom block resting on solid floor, then returns the wall block above it
    // (the top of a two-block column), or null if no such column exists.
    static BlockPos groundAlignedColumnTop(BlockPos pos, Direction face, WallColumnAccess access) {
        // Each iteration first tests the current base as a bottom and only then steps down, and it
        // steps only through wall blocks.
        if (face.m_122434_().m_122478_() || !access.isWallBlock(pos)) {
            return null;
        }
        BlockPos base = pos.m_7949_();
        boolean foundGroundAlignedBottom = false;
        for (int i = 0; i < MAX_GROUND_ALIGN_SCAN_BLOCKS; i++) {
            if (isGroundAlignedBottom(base, face, access)) {
                foundGroundAlignedBottom = true;
                break;
            }
            BlockPos below = base.m_7495_();
            if (!access.isWallBlock(below)) {
                break;
            }
            base = below;
        }
        // Null when the walk reached a non-wall block, or used all 16 steps, without finding a
        // bottom.
        if (!foundGroundAlignedBottom) {
            return null;
        }
        // The column needs a second wall block on top of the bottom; a one-block wall returns
        // null.
        BlockPos top = base.m_7494_();
        return access.isWallBlock(top) ? top.m_7949_() : null;
    }

    public static CandidateDiagnostic diagnoseForPlayer(ServerLevel level, BlockPos pos, Direction face, Player player) {
        // Structural reasons take priority, so the player test runs only on a position diagnose
        // already accepted.
        CandidateDiagnostic diagnostic = diagnose(level, pos, face);
        if (!diagnostic.accepted()) {
            return diagnostic;
        }
        // The test is only which side of the face plane the player is on, although it is reported
        // as TOO_FAR_FROM_PLAYER_VISIBILITY_TARGET.
        if (!isFacePlayerVisible(level, pos, face, player)) {
            return CandidateDiagnostic.reject(pos, face, CandidateRejectReason.TOO_FAR_FROM_PLAYER_VISIBILITY_TARGET);
        }
        return diagnostic;
    }

    /**
     * Scans (2h+1)²(2v+1) positions; for example a horizontal radius of 8 and a vertical radius of
     * 4 gives 17 × 17 × 9 = 2601 positions, each tried with every supported face.
     */
    public static List<Candidate> findCandidatesNear(ServerLevel level, ServerPlayer player, int horizontalRadius, int verticalRadius) {
        List<Candidate> candidates = new ArrayList<>();
        // Several scanned positions in one column snap to the same top. The set keeps each (top,
        // face) pair once, since the record compares pos and face, and the list keeps first-found
        // order.
        Set<Candidate> seen = new HashSet<>();
        BlockPos eye = BlockPos.m_274446_(player.m_146892_());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int dy = -verticalRadius; dy <= verticalRadius; dy++) {
            for (int dx = -horizontalRadius; dx <= horizontalRadius; dx++) {
                for (int dz = -horizontalRadius; dz <= horizontalRadius; dz++) {
                    cursor.m_122178_(eye.m_123341_() + dx, eye.m_123342_() + dy, eye.m_123343_() + dz);
                    if (!level.m_46805_(cursor)) {
                        continue;
                    }
                    for (Direction face : Direction.values()) {
                        if (face.m_122434_().m_122478_()) {
                            continue;
                        }
                        BlockPos columnTop = groundAlignedColumnTop(level, cursor, face);
                        // The snapped top is run through the full diagnose, so only columns it
                        // accepts are collected.
                        if (columnTop == null || !isGoodSlippageWall(level, columnTop, face)) {
                            continue;
                        }
                        if (!isFacePlayerVisible(level, columnTop, face, player)) {
                            continue;
                        }
                        Candidate candidate = new Candidate(columnTop, face);
                        if (seen.add(candidate)) {
                            candidates.add(candidate);
                        }
                    }
                }
            }
        }

        return candidates;
    }

    /**
     * Returns null for an empty list; otherwise each candidate is equally likely.
     */
    public static Candidate pick(List<Candidate> candidates, Random random) {
        if (candidates.isEmpty()) {
            return null;
        }
        return candidates.get(random.nextInt(candidates.size()));
    }

    /**
     * Returns the first failing reason in this fixed order, or null when the block passes every
     * rule, so the order decides which reason a block failing several rules reports.
     */
    static CandidateRejectReason diagnoseWallBlock(ServerLevel level, BlockPos pos, Direction face) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            return CandidateRejectReason.BLOCK_IS_AIR;
        }
        if (level.m_7702_(pos) != null) {
            return CandidateRejectReason.HAS_BLOCK_ENTITY;
        }
        if (state.m_60819_() != null && !state.m_60819_().m_76178_()) {
            return CandidateRejectReason.TRANSPARENT_FLUID_OR_DISALLOWED_BLOCK;
        }
        if (!state.m_60838_(level, pos)) {
            return CandidateRejectReason.NOT_FULL_COLLISION_SHAPE;
        }
        if (!state.m_60796_(level, pos)) {
            return CandidateRejectReason.NOT_SOLID;
        }
        // The face is tested last, so a block that fails both a material rule and this one reports
        // the material reason.
        if (!hasAirInFront(level, pos, face)) {
            return CandidateRejectReason.FACE_SIDE_BLOCKED;
        }
        return null;
    }

    private static boolean hasAirInFront(ServerLevel level, BlockPos pos, Direction face) {
        return level.m_8055_(pos.m_121945_(face)).m_60795_();
    }

    /**
     * Applies the same material tests as diagnoseWallBlock, but without the block-entity and
     * air-in-front tests.
     */
    private static boolean isSolidFloor(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_()
                && (state.m_60819_() == null || state.m_60819_().m_76178_())
                && state.m_60838_(level, pos)
                && state.m_60796_(level, pos);
    }

    /**
     * Looser than isSolidFloor: the block must be non-air and pass the fluid test, and only its
     * m_60812_ shape must not be m_83281_, so it need not be a full block.
     */
    private static boolean hasWalkableSupport(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_()
                && (state.m_60819_() == null || state.m_60819_().m_76178_())
                && !state.m_60812_(level, pos).m_83281_();
    }

    /**
     * A bottom counts when the block under it is solid floor and the block one step along the face
     * from that floor has walkable support.
     */
    private static boolean isGroundAlignedBottom(BlockPos bottom, Direction face, WallColumnAccess access) {
        return access.isSolidFloor(bottom.m_7495_())
                && access.hasWalkableSupport(bottom.m_121945_(face).m_7495_());
    }

    interface WallColumnAccess {
        boolean isWallBlock(BlockPos candidate);

        boolean isSolidFloor(BlockPos candidate);

        boolean hasWalkableSupport(BlockPos candidate);
    }

    // True when the player is on the outward side of the face plane.
    private static boolean isFacePlayerVisible(ServerLevel level, BlockPos pos, Direction face, Player player) {
        // Offsets the block centre by half of each face component; for example, block (10, 64, 3)
        // with components (1, 0, 0) gives (11.0, 64.5, 3.5).
        double centerX = pos.m_123341_() + 0.5 + face.m_122429_() * 0.5;
        double centerY = pos.m_123342_() + 0.5 + face.m_122430_() * 0.5;
        double centerZ = pos.m_123343_() + 0.5 + face.m_122431_() * 0.5;
        double dx = player.m_20185_() - centerX;
        double dy = player.m_20188_() - centerY;
        double dz = player.m_20189_() - centerZ;
        // The dot product is positive only on the outward side of the plane, so a player exactly
        // on the plane counts as not visible.
        double dot = dx * face.m_122429_() + dy * face.m_122430_() + dz * face.m_122431_();
        return dot > 0.0;
    }

    public record Candidate(BlockPos pos, Direction face) {}

    public enum CandidateRejectReason {
        BLOCK_IS_AIR("block is air"),
        HAS_BLOCK_ENTITY("has block entity"),
        NOT_FULL_COLLISION_SHAPE("not full collision shape"),
        NOT_SOLID("not redstone conductor / not solid"),
        FACE_SIDE_BLOCKED("face side is blocked"),
        FACE_DIRECTION_UNSUPPORTED("face direction unsupported"),
        TRANSPARENT_FLUID_OR_DISALLOWED_BLOCK("transparent/fluid/disallowed block"),
        LOWER_COLUMN_NOT_SOLID("lower slippage column block is not a solid wall"),
        LOWER_COLUMN_FACE_BLOCKED("lower slippage column face side is blocked"),
        NOT_GROUND_ALIGNED("slippage column is not aligned with solid ground"),
        TOO_FAR_FROM_PLAYER_VISIBILITY_TARGET("too far from player visibility target");

        private final String message;

        CandidateRejectReason(String message) {
            this.message = message;
        }

        public String message() {
            return message;
        }

        /**
         * Only FACE_SIDE_BLOCKED keeps a distinct lower-column reason; every other reason becomes
         * LOWER_COLUMN_NOT_SOLID.
         */
        private CandidateRejectReason toLowerColumnReason() {
            return switch (this) {
                case FACE_SIDE_BLOCKED -> LOWER_COLUMN_FACE_BLOCKED;
                default -> LOWER_COLUMN_NOT_SOLID;
            };
        }
    }

    /**
     * A null reason means accepted, so calling reject with a null reason would also read as
     * accepted.
     */
    public record CandidateDiagnostic(BlockPos pos, Direction face, CandidateRejectReason reason) {
        public static CandidateDiagnostic accept(BlockPos pos, Direction face) {
            return new CandidateDiagnostic(pos, face, null);
        }

        public static CandidateDiagnostic reject(BlockPos pos, Direction face, CandidateRejectReason reason) {
            return new CandidateDiagnostic(pos, face, reason);
        }

        public boolean accepted() {
            return reason == null;
        }
    }
}
