/*
 * Draws thin vertical slits on the sides of open slippage faces near the camera, as a pass over
 * already rendered terrain. render checks client readiness, config flags, a non-empty client
 * slippage state and a matching dimension, then asks visibleOpenFaces for candidates. It shifts
 * the pose by the negative camera position, so absolute block coordinates become camera-relative.
 * It then draws either the legacy look (an additive halo plus an opaque white slit) or one batch
 * of dark translucent slits, and restores the render state it changed.
 */
package dev.dorrario.dreamshift.client.slippage;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dorrario.dreamshift.client.DreamshiftClientReady;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SlippageFaceRenderer {
	/**
	 * Pushes each quad this far outward from the block face, so it sits just off the block surface
	 * instead of in the same plane, where it would flicker against the terrain.
	 */
	private static final double FACE_OFFSET = 0.003D;
	/**
	 * The slit spans 0.5 ± 0.0625 across the face, for example from 10.4375 to 10.5625 on a face
	 * at 10, a width of one eighth of a block.
	 */
	private static final double SLIT_HALF_WIDTH = 0.0625D;
	/**
	 * Trims the translucent slit at both ends: for a position at y 64 it runs from 63.04 to 64.96
	 * instead of 63 to 65.
	 */
	private static final double SLIT_VERTICAL_INSET = 0.04D;
	/**
	 * The legacy halo reaches this far past the slit's sides and 0.18 past its ends, fading from
	 * alpha 100 at the slit edge to 0 at its outer edge.
	 */
	private static final double LEGACY_GLOW_HORIZONTAL_SPREAD = 0.25D;
	private static final double LEGACY_GLOW_VERTICAL_SPREAD = 0.18D;
	private static final int LEGACY_GLOW_EDGE_ALPHA = 100;
	/**
	 * Alpha of the black translucent slit drawn by the coordinate-only quad overload.
	 */
	private static final int OPEN_ALPHA = 90;

	private SlippageFaceRenderer() {
	}

	/**
	 * The caller must pass the pose stack and camera for the current frame. The push and pop
	 * inside this method pair up, so the caller's stack comes back unchanged.
	 */
	public static void render(PoseStack poseStack, Camera camera) {
		if (!DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
			return;
		}

		DreamshiftConfig config = DreamshiftConfig.get();
		if (!config.enableSlippageFaces) {
			return;
		}
		boolean legacyMode = config.legacyMode;
		// Legacy mode draws whenever slippage faces are enabled. The translucent path also needs
		// the overlay setting and the compatibility check's request for a fallback overlay.
		if (!legacyMode
				&& (!config.enableSlippageOverlayRenderer || !ClientSlippageRenderCompatibility.shouldRenderSlitOverlayFallback())) {
			return;
		}
		if (ClientSlippageState.isEmpty()) {
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		// The client slippage state holds faces for a single dimension, so nothing is drawn while
		// the player is in any other dimension.
		if (!minecraft.f_91073_.m_46472_().equals(ClientSlippageState.currentDimension())) {
			return;
		}

		List<SlippageFace> visible = visibleOpenFaces(camera.m_90583_());
		if (visible.isEmpty()) {
			return;
		}

		RenderSystem.enableDepthTest();
		RenderSystem.enableBlend();
		RenderSystem.disableCull();
		// This debug option only takes effect outside legacy mode. It turns off depth testing and
		// depth writes, so the slits show through terrain.
		boolean depthHack = !legacyMode && config.debugSlippageOverlayDepthHack;
		if (depthHack) {
			RenderSystem.depthMask(false);
			RenderSystem.disableDepthTest();
		}
		// The shader and both vertex formats chosen below must match vertex(), which writes a
		// position and an RGBA color for each vertex.
		RenderSystem.setShader(GameRenderer::m_172811_);

		poseStack.m_85836_();
		Vec3 cameraPosition = camera.m_90583_();
		// Translating by the negative camera position lets the emitters pass absolute world
		// coordinates.
		poseStack.m_85837_(-cameraPosition.m_7096_(), -cameraPosition.m_7098_(), -cameraPosition.m_7094_());
		Matrix4f matrix = poseStack.m_85850_().m_252922_();
		if (legacyMode) {
			renderLegacyGlow(matrix, visible);
		} else {
			RenderSystem.defaultBlendFunc();
			BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
			buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			for (SlippageFace face : visible) {
				emitOpenSlit(buffer, matrix, face);
			}
			// All visible slits go to the GPU in one upload and draw call.
			BufferUploader.m_231202_(buffer.m_231175_());
		}
		poseStack.m_85849_();

		// Depth writes are restored in both modes. Both the legacy glow and the depth hack switch
		// them off.
		RenderSystem.depthMask(true);
		if (depthHack) {
			RenderSystem.enableDepthTest();
		}
		RenderSystem.defaultBlendFunc();
		RenderSystem.enableCull();
		RenderSystem.disableBlend();
	}

	/**
	 * Makes two passes over the same faces. The halo comes first, with additive blending and no
	 * depth writes, so overlapping halos add up and don't hide each other. The opaque white cores
	 * come second, with normal blending, and are drawn on top of the halo.
	 */
	private static void renderLegacyGlow(Matrix4f matrix, List<SlippageFace> faces) {
		RenderSystem.depthMask(false);
		RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		BufferBuilder glow = Tesselator.m_85913_().m_85915_();
		glow.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		for (SlippageFace face : faces) {
			emitLegacyLightSpill(glow, matrix, face);
		}
		BufferUploader.m_231202_(glow.m_231175_());
		RenderSystem.depthMask(true);
		RenderSystem.defaultBlendFunc();

		BufferBuilder core = Tesselator.m_85913_().m_85915_();
		core.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		for (SlippageFace face : faces) {
			emitLegacySlit(core, matrix, face);
		}
		BufferUploader.m_231202_(core.m_231175_());
	}

	/**
	 * Builds a frame of four trapezoids around the unpadded slit rectangle, which spans the slit
	 * width and from y-1 to y+1. The inner corners carry alpha 100 and the outer corners 0, so the
	 * glow fades outward. Example: a center of 10.5 and y 64 give an inner rectangle of
	 * 10.4375..10.5625 by 63..65 and an outer one of 10.1875..10.8125 by 62.82..65.18.
	 */
	private static void emitLegacyLightSpill(BufferBuilder buffer, Matrix4f matrix, SlippageFace face) {
		Direction direction = face.face();
		double horizontalCenter = switch (direction) {
			case NORTH, SOUTH -> face.pos().m_123341_() + 0.5D;
			case EAST, WEST -> face.pos().m_123343_() + 0.5D;
			case UP, DOWN -> 0.0D;
		};
		double plane = switch (direction) {
			case NORTH -> face.pos().m_123343_() - FACE_OFFSET;
			case SOUTH -> face.pos().m_123343_() + 1.0D + FACE_OFFSET;
			case EAST -> face.pos().m_123341_() + 1.0D + FACE_OFFSET;
			case WEST -> face.pos().m_123341_() - FACE_OFFSET;
			case UP, DOWN -> 0.0D;
		};
		// UP and DOWN have neither a center nor a plane, since both switches give 0 for them, so
		// this axis check must come before any quad is emitted.
		if (direction.m_122434_().m_122478_()) {
			return;
		}

		double innerHalfWidth = SLIT_HALF_WIDTH;
		double innerHalfHeight = 1.0D;
		double innerLeft = horizontalCenter - innerHalfWidth;
		double innerRight = horizontalCenter + innerHalfWidth;
		double innerBottom = face.pos().m_123342_() - innerHalfHeight;
		double innerTop = face.pos().m_123342_() + innerHalfHeight;
		double outerLeft = innerLeft - LEGACY_GLOW_HORIZONTAL_SPREAD;
		double outerRight = innerRight + LEGACY_GLOW_HORIZONTAL_SPREAD;
		double outerBottom = innerBottom - LEGACY_GLOW_VERTICAL_SPREAD;
		double outerTop = innerTop + LEGACY_GLOW_VERTICAL_SPREAD;

		// Top band first, then the right, bottom and left bands. Each trapezoid joins two outer
		// corners to the two matching inner corners.
		glowQuad(buffer, matrix, direction, plane,
				outerLeft, outerTop, 0,
				outerRight, outerTop, 0,
				innerRight, innerTop, LEGACY_GLOW_EDGE_ALPHA,
				innerLeft, innerTop, LEGACY_GLOW_EDGE_ALPHA);
		glowQuad(buffer, matrix, direction, plane,
				outerRight, outerTop, 0,
				outerRight, outerBottom, 0,
				innerRight, innerBottom, LEGACY_GLOW_EDGE_ALPHA,
				innerRight, innerTop, LEGACY_GLOW_EDGE_ALPHA);
		glowQuad(buffer, matrix, direction, plane,
				outerRight, outerBottom, 0,
				outerLeft, outerBottom, 0,
				innerLeft, innerBottom, LEGACY_GLOW_EDGE_ALPHA,
				innerRight, innerBottom, LEGACY_GLOW_EDGE_ALPHA);
		glowQuad(buffer, matrix, direction, plane,
				outerLeft, outerBottom, 0,
				outerLeft, outerTop, 0,
				innerLeft, innerTop, LEGACY_GLOW_EDGE_ALPHA,
				innerLeft, innerBottom, LEGACY_GLOW_EDGE_ALPHA);
	}

	private static void glowQuad(
			BufferBuilder buffer,
			Matrix4f matrix,
			Direction direction,
			double plane,
			double horizontal1, double y1, int alpha1,
			double horizontal2, double y2, int alpha2,
			double horizontal3, double y3, int alpha3,
			double horizontal4, double y4, int alpha4) {
		glowVertex(buffer, matrix, direction, plane, horizontal1, y1, alpha1);
		glowVertex(buffer, matrix, direction, plane, horizontal2, y2, alpha2);
		glowVertex(buffer, matrix, direction, plane, horizontal3, y3, alpha3);
		glowVertex(buffer, matrix, direction, plane, horizontal4, y4, alpha4);
	}

	/**
	 * Turns in-plane coordinates into world coordinates. For Z-axis faces (NORTH, SOUTH) the
	 * horizontal value becomes x and the plane becomes z. For the rest the plane becomes x and the
	 * horizontal value becomes z.
	 */
	private static void glowVertex(
			BufferBuilder buffer,
			Matrix4f matrix,
			Direction direction,
			double plane,
			double horizontal,
			double y,
			int alpha) {
		if (direction.m_122434_() == Direction.Axis.Z) {
			vertex(buffer, matrix, horizontal, y, plane, alpha);
		} else {
			vertex(buffer, matrix, plane, y, horizontal, alpha);
		}
	}

	/**
	 * Keeps only PORTAL_OPEN faces that pass the axis check and lie within the configured
	 * distance. The test point is the block's horizontal center at the position's own y. Squared
	 * distances are compared, so a distance of 32 gives a limit of 1024, and a face exactly at
	 * that distance is kept.
	 */
	private static List<SlippageFace> visibleOpenFaces(Vec3 cameraPosition) {
		DreamshiftConfig config = DreamshiftConfig.get();
		double maxDistanceSqr = config.slippageOverlayRenderDistance * config.slippageOverlayRenderDistance;
		List<SlippageFace> visible = new ArrayList<>();
		for (SlippageFace face : ClientSlippageState.faces()) {
			if (face.state() != SlippageState.PORTAL_OPEN || face.face().m_122434_().m_122478_()) {
				continue;
			}
			Vec3 center = new Vec3(face.pos().m_123341_() + 0.5D, face.pos().m_123342_(), face.pos().m_123343_() + 0.5D);
			if (center.m_82557_(cameraPosition) <= maxDistanceSqr) {
				visible.add(face);
			}
		}
		return visible;
	}

	/**
	 * Emits one black quad at OPEN_ALPHA in the middle eighth of the face, on the face plane
	 * pushed out by FACE_OFFSET. It runs vertically from y-1 to y+1, trimmed by the inset. UP and
	 * DOWN emit nothing.
	 */
	private static void emitOpenSlit(BufferBuilder buffer, Matrix4f matrix, SlippageFace face) {
		Direction direction = face.face();
		// The slit is centered on the position's y, not on the block's middle, so it reaches one
		// block below and one block above that value.
		double minY = face.pos().m_123342_() - 1.0D + SLIT_VERTICAL_INSET;
		double maxY = face.pos().m_123342_() + 1.0D - SLIT_VERTICAL_INSET;
		double minHorizontal = 0.5D - SLIT_HALF_WIDTH;
		double maxHorizontal = 0.5D + SLIT_HALF_WIDTH;

		switch (direction) {
			case NORTH -> {
				double z = face.pos().m_123343_() - FACE_OFFSET;
				double minX = face.pos().m_123341_() + minHorizontal;
				double maxX = face.pos().m_123341_() + maxHorizontal;
				quad(buffer, matrix,
						minX, minY, z,
						maxX, minY, z,
						maxX, maxY, z,
						minX, maxY, z);
			}
			case SOUTH -> {
				double z = face.pos().m_123343_() + 1.0D + FACE_OFFSET;
				double minX = face.pos().m_123341_() + minHorizontal;
				double maxX = face.pos().m_123341_() + maxHorizontal;
				quad(buffer, matrix,
						maxX, minY, z,
						minX, minY, z,
						minX, maxY, z,
						maxX, maxY, z);
			}
			case EAST -> {
				double x = face.pos().m_123341_() + 1.0D + FACE_OFFSET;
				double minZ = face.pos().m_123343_() + minHorizontal;
				double maxZ = face.pos().m_123343_() + maxHorizontal;
				quad(buffer, matrix,
						x, minY, minZ,
						x, minY, maxZ,
						x, maxY, maxZ,
						x, maxY, minZ);
			}
			case WEST -> {
				double x = face.pos().m_123341_() - FACE_OFFSET;
				double minZ = face.pos().m_123343_() + minHorizontal;
				double maxZ = face.pos().m_123343_() + maxHorizontal;
				quad(buffer, matrix,
						x, minY, maxZ,
						x, minY, minZ,
						x, maxY, minZ,
						x, maxY, maxZ);
			}
			case UP, DOWN -> {
			}
		}
	}

	/**
	 * Uses the same placement as emitOpenSlit but spans the full y-1 to y+1 with no inset. It
	 * draws opaque white (alpha 255) through the alpha overload of quad instead of translucent
	 * black.
	 */
	private static void emitLegacySlit(BufferBuilder buffer, Matrix4f matrix, SlippageFace face) {
		double halfWidth = SLIT_HALF_WIDTH;
		double halfHeight = 1.0D;
		double minY = face.pos().m_123342_() - halfHeight;
		double maxY = face.pos().m_123342_() + halfHeight;
		double minHorizontal = 0.5D - halfWidth;
		double maxHorizontal = 0.5D + halfWidth;
		Direction direction = face.face();

		switch (direction) {
			case NORTH -> {
				double z = face.pos().m_123343_() - FACE_OFFSET;
				double minX = face.pos().m_123341_() + minHorizontal;
				double maxX = face.pos().m_123341_() + maxHorizontal;
				quad(buffer, matrix,
						minX, minY, z,
						maxX, minY, z,
						maxX, maxY, z,
						minX, maxY, z,
						255);
			}
			case SOUTH -> {
				double z = face.pos().m_123343_() + 1.0D + FACE_OFFSET;
				double minX = face.pos().m_123341_() + minHorizontal;
				double maxX = face.pos().m_123341_() + maxHorizontal;
				quad(buffer, matrix,
						maxX, minY, z,
						minX, minY, z,
						minX, maxY, z,
						maxX, maxY, z,
						255);
			}
			case EAST -> {
				double x = face.pos().m_123341_() + 1.0D + FACE_OFFSET;
				double minZ = face.pos().m_123343_() + minHorizontal;
				double maxZ = face.pos().m_123343_() + maxHorizontal;
				quad(buffer, matrix,
						x, minY, minZ,
						x, minY, maxZ,
						x, maxY, maxZ,
						x, maxY, minZ,
						255);
			}
			case WEST -> {
				double x = face.pos().m_123341_() - FACE_OFFSET;
				double minZ = face.pos().m_123343_() + minHorizontal;
				double maxZ = face.pos().m_123343_() + maxHorizontal;
				quad(buffer, matrix,
						x, minY, maxZ,
						x, minY, minZ,
						x, maxY, minZ,
						x, maxY, maxZ,
						255);
			}
			case UP, DOWN -> {
			}
		}
	}

	/**
	 * Colors all four corners black at OPEN_ALPHA.
	 */
	private static void quad(
			BufferBuilder buffer,
			Matrix4f matrix,
			double x1, double y1, double z1,
			double x2, double y2, double z2,
			double x3, double y3, double z3,
			double x4, double y4, double z4) {
		vertex(buffer, matrix, x1, y1, z1, 0, 0, 0, OPEN_ALPHA);
		vertex(buffer, matrix, x2, y2, z2, 0, 0, 0, OPEN_ALPHA);
		vertex(buffer, matrix, x3, y3, z3, 0, 0, 0, OPEN_ALPHA);
		vertex(buffer, matrix, x4, y4, z4, 0, 0, 0, OPEN_ALPHA);
	}

	/**
	 * Colors all four corners white at the given alpha.
	 */
	private static void quad(
			BufferBuilder buffer,
			Matrix4f matrix,
			double x1, double y1, double z1,
			double x2, double y2, double z2,
			double x3, double y3, double z3,
			double x4, double y4, double z4,
			int alpha) {
		vertex(buffer, matrix, x1, y1, z1, alpha);
		vertex(buffer, matrix, x2, y2, z2, alpha);
		vertex(buffer, matrix, x3, y3, z3, alpha);
		vertex(buffer, matrix, x4, y4, z4, alpha);
	}

	private static void vertex(BufferBuilder buffer, Matrix4f matrix, double x, double y, double z, int alpha) {
		vertex(buffer, matrix, x, y, z, 255, 255, 255, alpha);
	}

	/**
	 * Coordinates are cast to float and transformed by the camera-relative matrix. The color and
	 * the end of the vertex are written in the order of the position-color format.
	 */
	private static void vertex(BufferBuilder buffer, Matrix4f matrix, double x, double y, double z, int red, int green, int blue, int alpha) {
		buffer.m_252986_(matrix, (float) x, (float) y, (float) z).m_6122_(red, green, blue, alpha).m_5752_();
	}
}
