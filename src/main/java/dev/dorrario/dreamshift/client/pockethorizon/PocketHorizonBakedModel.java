/*
 * Wraps a BakedModel so that, while PocketHorizonResourceState.isActive() holds, its quads come
 * from activeDelegate(). Each sprite is swapped for the one that
 * PocketHorizonTextureManifest.remap names in the atlas for InventoryMenu.f_39692_. Geometry is
 * kept: rebake rescales each vertex UV from the old sprite's atlas rectangle into the new one.
 * Remapped lists are cached per side in faceCache and generalCache, while inactive calls go
 * straight to delegate with no caching. The other overrides choose between activeDelegate() and
 * delegate using the same flag.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Runtime sprite remap for PocketHorizon models.
 * The delegate model remains the geometry source; only final sprite references are swapped.
 */
public final class PocketHorizonBakedModel implements BakedModel {
    /**
     * Each vertex takes 8 ints, and U and V sit at ints 4 and 5 as float bits.
     */
    private static final int VERTEX_STRIDE = 8; // position, color, uv, light, normal
    private static final int UV_OFFSET = 4;

    private final BakedModel delegate;
    private final Supplier<BakedModel> pocketDelegate;
    private final ConcurrentHashMap<Direction, List<BakedQuad>> faceCache = new ConcurrentHashMap<>();
    /**
     * Holds the quads for the null side. It is volatile so a list stored by one thread is seen
     * whole by the others; two threads computing it at once only repeat the work.
     */
    private volatile List<BakedQuad> generalCache;

    public PocketHorizonBakedModel(BakedModel delegate) {
        // Without a separate supplier, the pocket delegate is the same model as delegate.
        this(delegate, () -> delegate);
    }

    public PocketHorizonBakedModel(BakedModel delegate, Supplier<BakedModel> pocketDelegate) {
        this.delegate = delegate;
        this.pocketDelegate = pocketDelegate;
    }

    private BakedModel activeDelegate() {
        BakedModel model = pocketDelegate.get();
        // A null from the supplier falls back to delegate.
        return model == null ? delegate : model;
    }

    @Override
    public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
        if (!PocketHorizonResourceState.isActive()) return delegate.m_213637_(state, side, random);
        if (side == null) {
            List<BakedQuad> cached = generalCache;
            // Each cache keeps the first list computed for its side. State and random are not part
            // of the key, so later calls with other values get the same list, and no method of
            // this class clears it.
            if (cached == null) {
                cached = remap(activeDelegate().m_213637_(state, null, random));
                generalCache = cached;
            }
            return cached;
        }
        return faceCache.computeIfAbsent(side, face ->
                remap(activeDelegate().m_213637_(state, face, random)));
    }

    private static List<BakedQuad> remap(List<BakedQuad> originalQuads) {
        // An empty list is returned unchanged, which skips the atlas lookup.
        if (originalQuads.isEmpty()) return originalQuads;
        TextureAtlas atlas = Minecraft.m_91087_().m_91304_().m_119428_(InventoryMenu.f_39692_);
        // Memoizes by sprite identity, so each distinct sprite is resolved only once per call.
        Map<TextureAtlasSprite, TextureAtlasSprite> resolved = new IdentityHashMap<>();
        List<BakedQuad> output = new ArrayList<>(originalQuads.size());
        for (BakedQuad quad : originalQuads) {
            TextureAtlasSprite oldSprite = quad.m_173410_();
            TextureAtlasSprite newSprite = resolved.computeIfAbsent(oldSprite, sprite -> {
                ResourceLocation target = PocketHorizonTextureManifest.remap(sprite.m_245424_().m_246162_());
                // A sprite keeps itself when the manifest gives no target, or when the atlas
                // answers with a sprite whose path is missingno.
                if (target == null) return sprite;
                TextureAtlasSprite candidate = atlas.m_118316_(target);
                return "missingno".equals(candidate.m_245424_().m_246162_().m_135815_()) ? sprite : candidate;
            });
            // Quads whose sprite is unchanged are reused as they are, and the returned list is an
            // unmodifiable copy.
            output.add(newSprite == oldSprite ? quad : rebake(quad, oldSprite, newSprite));
        }
        return List.copyOf(output);
    }

    private static BakedQuad rebake(BakedQuad original, TextureAtlasSprite oldSprite, TextureAtlasSprite newSprite) {
        float oldRangeU = oldSprite.m_118410_() - oldSprite.m_118409_();
        float oldRangeV = oldSprite.m_118412_() - oldSprite.m_118411_();
        // A zero-width or zero-height old sprite would cause a division by zero below, so such
        // quads are kept unchanged.
        if (oldRangeU == 0.0f || oldRangeV == 0.0f) return original;
        // Works on a copy, so the original quad's vertex data is left as it was.
        int[] vertices = original.m_111303_().clone();
        float newRangeU = newSprite.m_118410_() - newSprite.m_118409_();
        float newRangeV = newSprite.m_118412_() - newSprite.m_118411_();
        for (int vertex = 0; vertex < 4; vertex++) {
            int base = vertex * VERTEX_STRIDE;
            float oldU = Float.intBitsToFloat(vertices[base + UV_OFFSET]);
            float oldV = Float.intBitsToFloat(vertices[base + UV_OFFSET + 1]);
            // Maps each UV to 0..1 inside the old sprite, then into the new one. Example: an old U
            // range of 0.5 to 0.5625 with U = 0.53125 gives 0.5, and a new range of 0.25 to 0.375
            // then yields 0.3125.
            float localU = (oldU - oldSprite.m_118409_()) / oldRangeU;
            float localV = (oldV - oldSprite.m_118411_()) / oldRangeV;
            vertices[base + UV_OFFSET] = Float.floatToRawIntBits(
                    newSprite.m_118409_() + localU * newRangeU);
            vertices[base + UV_OFFSET + 1] = Float.floatToRawIntBits(
                    newSprite.m_118411_() + localV * newRangeV);
        }
        // The other constructor arguments are copied from original; only the vertex array and the
        // sprite change.
        return new BakedQuad(vertices, original.m_111305_(), original.m_111306_(), newSprite, original.m_111307_());
    }

    @Override public boolean m_7541_() {
        return PocketHorizonResourceState.isActive() ? activeDelegate().m_7541_() : delegate.m_7541_();
    }
    @Override public boolean m_7539_() {
        return PocketHorizonResourceState.isActive() ? activeDelegate().m_7539_() : delegate.m_7539_();
    }
    @Override public boolean m_7547_() {
        return PocketHorizonResourceState.isActive() ? activeDelegate().m_7547_() : delegate.m_7547_();
    }
    @Override public boolean m_7521_() {
        return PocketHorizonResourceState.isActive() ? activeDelegate().m_7521_() : delegate.m_7521_();
    }

    /**
     * Applies the same lookup as remap() to this single sprite, without caching, with the same
     * fallbacks when there is no target or the result is missingno.
     */
    @Override public TextureAtlasSprite m_6160_() {
        TextureAtlasSprite original = PocketHorizonResourceState.isActive()
                ? activeDelegate().m_6160_() : delegate.m_6160_();
        if (!PocketHorizonResourceState.isActive()) return original;
        ResourceLocation target = PocketHorizonTextureManifest.remap(original.m_245424_().m_246162_());
        if (target == null) return original;
        TextureAtlasSprite candidate = Minecraft.m_91087_().m_91304_()
                .m_119428_(InventoryMenu.f_39692_).m_118316_(target);
        return "missingno".equals(candidate.m_245424_().m_246162_().m_135815_()) ? original : candidate;
    }

    @Override public ItemTransforms m_7442_() {
        return PocketHorizonResourceState.isActive() ? activeDelegate().m_7442_() : delegate.m_7442_();
    }

    @Override public ItemOverrides m_7343_() {
        return PocketHorizonResourceState.isActive() ? activeDelegate().m_7343_() : delegate.m_7343_();
    }
}
