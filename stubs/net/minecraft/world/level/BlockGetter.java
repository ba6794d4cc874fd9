// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Read access to blocks. m_45547_ walks the ray block by block and stops at the first block that
 * is not air (every such block counts as a full cube here).
 */
public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    /**
     * Any block that is not air stops the ray as a full cube here, and the context's block and
     * fluid modes are ignored; Minecraft clips against each block's collision or outline shape and
     * the fluid mode.
     */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int x = Mth.m_14107_(from.f_82479_);
        int y = Mth.m_14107_(from.f_82480_);
        int z = Mth.m_14107_(from.f_82481_);
        Direction travel = Direction.m_122372_(dx, dy, dz);
        BlockPos start = new BlockPos(x, y, z);
        if (blocksRay(start)) {
            return new BlockHitResult(from, travel.m_122424_(), start, true);
        }
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(dz);
        double maxX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double maxY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double maxZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        while (true) {
            double t;
            Direction face;
            if (maxX <= maxY && maxX <= maxZ) {
                t = maxX;
                x += stepX;
                maxX += deltaX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (maxY <= maxZ) {
                t = maxY;
                y += stepY;
                maxY += deltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = maxZ;
                z += stepZ;
                maxZ += deltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0D) {
                break;
            }
            BlockPos pos = new BlockPos(x, y, z);
            if (blocksRay(pos)) {
                Vec3 hit = new Vec3(from.f_82479_ + dx * t, from.f_82480_ + dy * t, from.f_82481_ + dz * t);
                return new BlockHitResult(hit, face, pos, false);
            }
        }
        return BlockHitResult.m_82426_(to, travel.m_122424_(), BlockPos.m_274446_(to));
    }

    private boolean blocksRay(BlockPos pos) {
        if (isOutsideBuildHeight(pos.m_123342_())) {
            return false;
        }
        BlockState state = m_8055_(pos);
        return state != null && !state.m_60795_();
    }
}
