// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.lighting;

/**
 * Light updates; the stand-in computes no light, so there is never work pending.
 */
public class LevelLightEngine {
    public boolean m_75808_() {
        return false;
    }
}
