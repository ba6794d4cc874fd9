/*
 * Works out where a slippage portal sits in front of a block face and where a player coming back
 * through it should stand. The portal center lies just past the face. Its height comes from a
 * surface scan in front of the block below the face. The return feet position steps further out
 * along the face direction and sits one block below that center.
 */
package dev.dorrario.dreamshift.slippage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class SlippagePortalGeometry {
	public static final double PORTAL_WIDTH = 0.125;
	public static final double PORTAL_HEIGHT = 2.0;

	private static final double FACE_OUTSET = 0.003;
	private static final double RETURN_WALL_CLEARANCE = 0.05;

	private SlippagePortalGeometry() {
	}

	/**
	 * The first and third coordinates start at the block's center (+0.5) and move 0.503 blocks per
	 * unit of the face direction's components. A component of 1 therefore puts the portal 0.003
	 * past the block's side.
	 */
	public static Vec3 sourcePortalCenter(ServerLevel level, SlippageFace face) {
		Direction direction = face.face();
		return new Vec3(
				face.pos().m_123341_() + 0.5 + direction.m_122429_() * (0.5 + FACE_OUTSET),
				sourcePortalCenterY(level, face),
				face.pos().m_123343_() + 0.5 + direction.m_122431_() * (0.5 + FACE_OUTSET));
	}

	/**
	 * When the scan finds a surface, the center is one above the feet height it reports. When it
	 * finds none, the center is one above the block below the face.
	 */
	public static double sourcePortalCenterY(ServerLevel level, SlippageFace face) {
		BlockPos columnBottom = face.pos().m_7495_();
		BlockPos inFront = columnBottom.m_121945_(face.face());
		Integer feetY = SlippageDestination.scanSurfaceFeetY(level, inFront.m_123341_(), inFront.m_123343_(),
				columnBottom.m_123342_());
		if (feetY != null) {
			return feetY + 1.0;
		}
		return columnBottom.m_123342_() + 1.0;
	}

	/**
	 * Feet position in front of the source portal face, pushed out by half the player width plus a small
	 * wall clearance.
	 */
	public static Vec3 sourceReturnFeetPosition(ServerLevel level, SlippageFace face, double playerWidth) {
		return sourceReturnFeetPosition(face, sourcePortalCenter(level, face), playerWidth);
	}

	/**
	 * Example: a player width of 0.6 gives an outward offset of 0.3 + 0.05 = 0.35 along the face
	 * direction, and the height is the portal center minus 1.
	 */
	static Vec3 sourceReturnFeetPosition(SlippageFace face, Vec3 portalCenter, double playerWidth) {
		Direction direction = face.face();
		double normalOffset = playerWidth / 2.0 + RETURN_WALL_CLEARANCE;
		return new Vec3(
				portalCenter.m_7096_() + direction.m_122429_() * normalOffset,
				portalCenter.m_7098_() - 1.0,
				portalCenter.m_7094_() + direction.m_122431_() * normalOffset);
	}
}
