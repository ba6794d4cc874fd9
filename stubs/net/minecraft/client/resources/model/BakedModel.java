// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** A model ready to draw: its quads per face and its drawing properties. */
public interface BakedModel {
    /** Quads facing the side (or the unculled ones for a null side). */
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);

    /** Ambient occlusion. */
    boolean m_7541_();

    /** Drawn in 3D in GUIs. */
    boolean m_7539_();

    /** Lit as a block (side lighting). */
    boolean m_7547_();

    /** Drawn by a custom renderer. */
    boolean m_7521_();

    TextureAtlasSprite m_6160_();

    ItemTransforms m_7442_();

    ItemOverrides m_7343_();
}
