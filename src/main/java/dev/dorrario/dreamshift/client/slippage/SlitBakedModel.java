/*
 * Cuts the quads on one chosen face of a baked block model around a narrow band from 0.4375 to
 * 0.5625 along that face's horizontal axis. The cut leaves an open gap in that face. maybeWrap
 * builds the wrapper, and the quad query hands every other side straight to the delegate while the
 * slit side goes through splitQuad. splitQuad reads positions and texture coordinates from the
 * packed vertex data and decides whether a quad crosses the band. It then emits a left piece, a
 * right piece or both, each clamped to a band edge with its UVs shifted to match. All other model
 * properties come unchanged from the delegate.
 */
package dev.dorrario.dreamshift.client.slippage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class SlitBakedModel implements BakedModel {
	private static final float SLIT_LEFT = 0.4375F;
	private static final float SLIT_RIGHT = 0.5625F;

	private final BakedModel delegate;
	private final Direction slitFace;

	private SlitBakedModel(BakedModel delegate, Direction slitFace) {
		this.delegate = delegate;
		this.slitFace = slitFace;
	}

	public static BakedModel maybeWrap(BakedModel delegate, Direction slitFace) {
		// The delegate comes back as is when it is already wrapped, so a face is never cut twice.
		// It also comes back as is when no face is given or the face fails the axis check, so
		// callers can pass any model through.
		if (delegate instanceof SlitBakedModel || slitFace == null || slitFace.m_122434_().m_122478_()) {
			return delegate;
		}
		return new SlitBakedModel(delegate, slitFace);
	}

	@Override
	public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
		// Every other side, including the null side for general quads, is returned exactly as the
		// delegate gives it.
		if (side != this.slitFace) {
			return this.delegate.m_213637_(state, side, random);
		}

		List<BakedQuad> source = this.delegate.m_213637_(state, side, random);
		if (source.isEmpty()) {
			return Collections.emptyList();
		}

		// Capacity is doubled because each source quad can yield a left and a right piece.
		List<BakedQuad> transformed = new ArrayList<>(source.size() * 2);
		for (BakedQuad q : source) {
			transformed.addAll(splitQuad(q, this.slitFace));
		}
		return Collections.unmodifiableList(transformed);
	}

	@Override
	public boolean m_7541_() {
		return this.delegate.m_7541_();
	}

	@Override
	public boolean m_7539_() {
		return this.delegate.m_7539_();
	}

	@Override
	public boolean m_7547_() {
		return this.delegate.m_7547_();
	}

	@Override
	public boolean m_7521_() {
		return this.delegate.m_7521_();
	}

	@Override
	public TextureAtlasSprite m_6160_() {
		return this.delegate.m_6160_();
	}

	@Override
	public ItemTransforms m_7442_() {
		return this.delegate.m_7442_();
	}

	@Override
	public ItemOverrides m_7343_() {
		return this.delegate.m_7343_();
	}

	static List<BakedQuad> splitQuad(BakedQuad quad, Direction slitFace) {
		int[] data = quad.m_111303_();
		// Only the 32-int layout indexed below, four vertices of eight ints each, is split; any
		// other layout is returned whole rather than misread.
		if (data.length != 32) {
			return List.of(quad);
		}

		int stride = data.length >> 2;
		float[] axis = new float[4];
		float[] coords = new float[12];
		float[] uvU = new float[4];
		float[] uvV = new float[4];

		for (int vi = 0; vi < 4; vi++) {
			int o = vi * stride;
			coords[vi * 3] = Float.intBitsToFloat(data[o]);
			coords[vi * 3 + 1] = Float.intBitsToFloat(data[o + 1]);
			coords[vi * 3 + 2] = Float.intBitsToFloat(data[o + 2]);
			axis[vi] = horizontalAxisOf(slitFace,
					coords[vi * 3],
					coords[vi * 3 + 1],
					coords[vi * 3 + 2]);
			// Ints 4 and 5 of each vertex are read as the texture coordinates that clampAxisAndUv
			// later rewrites.
			uvU[vi] = Float.intBitsToFloat(data[o + 4]);
			uvV[vi] = Float.intBitsToFloat(data[o + 5]);
		}

		boolean anyLeftOfSlit = false;
		boolean anyRightOfSlit = false;
		boolean anyInsideSlit = false;

		for (float axisValue : axis) {
			if (axisValue < SLIT_LEFT) {
				anyLeftOfSlit = true;
			}
			if (axisValue > SLIT_RIGHT) {
				anyRightOfSlit = true;
			}
			// The comparisons are strict, so a vertex exactly on 0.4375 or 0.5625 sets none of the
			// three flags.
			if (axisValue > SLIT_LEFT && axisValue < SLIT_RIGHT) {
				anyInsideSlit = true;
			}
		}

		float minAxis = Math.min(axis[0], Math.min(axis[1], Math.min(axis[2], axis[3])));
		float maxAxis = Math.max(axis[0], Math.max(axis[1], Math.max(axis[2], axis[3])));
		// The tiny floor keeps the span above zero even for a quad with no extent along the axis.
		float axisSpan = Math.max(maxAxis - minAxis, 0.00001F);
		float uSlope = textureSlope(axis, uvU, minAxis, maxAxis);
		float vSlope = textureSlope(axis, uvV, minAxis, maxAxis);

		// No split required
		if (!anyInsideSlit && (!anyLeftOfSlit || !anyRightOfSlit)) {
			return List.of(quad);
		}

		// Every vertex lies exactly on a slit edge
		if (!anyInsideSlit && !anyLeftOfSlit && !anyRightOfSlit) {
			return Collections.emptyList();
		}

		List<BakedQuad> out = new ArrayList<>(2);

		if (anyLeftOfSlit) {
			int[] dup = cloneVertexData(stride, data);
			clampAxisAndUv(dup, stride, slitFace, SLIT_LEFT, false, coords, uvU, uvV, axisSpan, uSlope, vSlope);
			out.add(copyQuadShell(quad, dup));
		}
		if (anyRightOfSlit) {
			int[] dup = cloneVertexData(stride, data);
			clampAxisAndUv(dup, stride, slitFace, SLIT_RIGHT, true, coords, uvU, uvV, axisSpan, uSlope, vSlope);
			out.add(copyQuadShell(quad, dup));
		}

		// A quad whose vertices all lie inside the band yields no pieces, so it disappears and
		// forms the gap.
		return out.isEmpty() ? List.of() : out;
	}

	/**
	 * North and south faces take x as their horizontal axis and east and west take z; any other
	 * face falls back to x.
	 */
	static float horizontalAxisOf(Direction slitFace, float x, float y, float z) {
		return switch (slitFace) {
			case NORTH, SOUTH -> x;
			case EAST, WEST -> z;
			default -> x;
		};
	}

	/**
	 * The slope is the average UV of the vertices at the maximum axis minus the average at the
	 * minimum, divided by the span. Two vertices at x 0 with u 0 and two at x 1 with u 16 give a
	 * slope of 16. A degenerate quad gives 0, so its UVs stay put.
	 */
	static float textureSlope(float[] axis, float[] uv, float minAxis, float maxAxis) {
		float minSum = 0.0F;
		float maxSum = 0.0F;
		int minCount = 0;
		int maxCount = 0;

		for (int i = 0; i < axis.length; i++) {
			if (Math.abs(axis[i] - minAxis) < 0.00001F) {
				minSum += uv[i];
				minCount++;
			}
			if (Math.abs(axis[i] - maxAxis) < 0.00001F) {
				maxSum += uv[i];
				maxCount++;
			}
		}

		if (minCount == 0 || maxCount == 0 || Math.abs(maxAxis - minAxis) < 0.00001F) {
			return 0.0F;
		}

		return ((maxSum / maxCount) - (minSum / minCount)) / (maxAxis - minAxis);
	}

	/**
	 * Clamping reads the original coordinates and UVs, not the data being written, so the left and
	 * right pieces both start from unclamped values. A quad spanning x 0..1 with u 0..16 has a
	 * slope of 16. Its left piece pulls x 1 to 0.4375, so delta is -0.5625 and u becomes 7. Its
	 * right piece pulls x 0 to 0.5625, so u becomes 9.
	 */
	static void clampAxisAndUv(
			int[] data,
			int stride,
			Direction slitFace,
			float bound,
			boolean fromRightSide,
			float[] origXYZ,
			float[] origUvU,
			float[] origUvV,
			float axisSpan,
			float uSlope,
			float vSlope
	) {
		for (int vi = 0; vi < 4; vi++) {
			int o = vi * stride;
			float ox = origXYZ[vi * 3];
			float oy = origXYZ[vi * 3 + 1];
			float oz = origXYZ[vi * 3 + 2];
			float oldAxis = horizontalAxisOf(slitFace, ox, oy, oz);
			float newAxis = oldAxis;
			float oldU = origUvU[vi];

			// The right piece pulls vertices at or left of the bound onto it, and the left piece
			// pulls vertices at or right of it.
			if (fromRightSide) {
				if (oldAxis <= bound) {
					newAxis = bound;
				}
			} else {
				if (oldAxis >= bound) {
					newAxis = bound;
				}
			}

			// UVs are shifted only for vertices that actually moved, so untouched corners keep
			// their exact original bits.
			if (Math.abs(newAxis - oldAxis) > 0.000001D && axisSpan > 0.00001D) {
				float delta = newAxis - oldAxis;
				data[o + 4] = Float.floatToRawIntBits(oldU + delta * uSlope);
				data[o + 5] = Float.floatToRawIntBits(origUvV[vi] + delta * vSlope);
			}

			switch (slitFace) {
				case NORTH, SOUTH -> data[o] = Float.floatToRawIntBits(newAxis);
				case EAST, WEST -> data[o + 2] = Float.floatToRawIntBits(newAxis);
				// Faces outside the four horizontal ones keep their positions unchanged.
				default -> {
				}
			}
		}
	}

	/**
	 * The full copy lets each piece edit its own array without touching the source quad.
	 */
	static int[] cloneVertexData(int stride, int[] data) {
		int[] dup = new int[data.length];
		System.arraycopy(data, 0, dup, 0, data.length);
		return dup;
	}

	/**
	 * The new quad carries the clamped vertex data and copies every other property from the source
	 * quad.
	 */
	static BakedQuad copyQuadShell(BakedQuad source, int[] vertexData) {
		return new BakedQuad(
				vertexData,
				source.m_111305_(),
				source.m_111306_(),
				source.m_173410_(),
				source.m_111307_()
		);
	}
}
