// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * An atlas: sprites by name. Sprites are placed by addSprite; an unknown name gets the missing
 * sprite ("minecraft:missingno").
 */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation MISSING_SPRITE = new ResourceLocation("minecraft", "missingno");

    private final ResourceLocation location;
    private final int width;
    private final int height;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();
    private final TextureAtlasSprite missing;

    public TextureAtlas(ResourceLocation location, int width, int height) {
        this.location = location;
        this.width = width;
        this.height = height;
        this.missing = addSprite(MISSING_SPRITE, 0, 0, 16, 16);
    }

    public ResourceLocation location() {
        return location;
    }

    /** Places a sprite of the given size at (x, y) in the atlas. */
    public TextureAtlasSprite addSprite(ResourceLocation name, int x, int y, int spriteWidth, int spriteHeight) {
        TextureAtlasSprite sprite = new TextureAtlasSprite(location, new SpriteContents(name, spriteWidth, spriteHeight),
                width, height, x, y);
        sprites.put(name, sprite);
        return sprite;
    }

    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        TextureAtlasSprite sprite = sprites.get(name);
        return sprite == null ? missing : sprite;
    }
}
