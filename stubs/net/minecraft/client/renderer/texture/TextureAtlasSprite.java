// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite placed in an atlas: its UV range inside the atlas. */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight,
            int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public SpriteContents m_245424_() {
        return contents;
    }

    public float m_118409_() {
        return u0;
    }

    public float m_118410_() {
        return u1;
    }

    public float m_118411_() {
        return v0;
    }

    public float m_118412_() {
        return v1;
    }

    /** U in the atlas for a sprite-local u of 0..16. */
    public float m_118367_(double u) {
        float range = u1 - u0;
        return u0 + range * (float) u / 16.0F;
    }

    /** V in the atlas for a sprite-local v of 0..16. */
    public float m_118393_(double v) {
        float range = v1 - v0;
        return v0 + range * (float) v / 16.0F;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{name=" + contents.m_246162_() + ", u0=" + u0 + ", u1=" + u1 + ", v0=" + v0 + ", v1=" + v1 + "}";
    }
}
