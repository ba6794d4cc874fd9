package dev.dorrario.dreamshift.client.render;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Hides a block's chunk model while a fracture effect draws its own replacement at that position:
 * the wrapper has no quads, and every other model property passes through to the delegate.
 * Called by the Sodium/Embeddium block render context on chunk-build threads, so it only reads
 * the two renderers' position checks.
 */
public final class FractureSuppressedBakedModel implements BakedModel {
	private final BakedModel delegate;

	private FractureSuppressedBakedModel(BakedModel delegate) {
		this.delegate = delegate;
	}

	/**
	 * Returns the same instance when nothing is suppressed at the position, so callers can tell
	 * "no change" by identity; an already suppressed model is never wrapped again.
	 */
	public static BakedModel maybeSuppress(BakedModel original, BlockPos pos) {
		// Null passes through as null, and the instanceof check keeps wrappers from nesting.
		if (original == null || original instanceof FractureSuppressedBakedModel) {
			return original;
		}
		// Either renderer claiming the position is enough to suppress it.
		if (!RealityFractureRenderer.shouldSuppressOptimizedChestModel(pos)
				&& !FracturedWorkstationRenderer.shouldSuppressModel(pos)) {
			return original;
		}
		return new FractureSuppressedBakedModel(original);
	}

	@Override
	public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
		// Empty for every side, the unculled null side included, so nothing of this block reaches
		// the chunk mesh.
		return Collections.emptyList();
	}

	/**
	 * Everything except the quads is left unchanged, so only the geometry disappears.
	 */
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
}
