// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * What GUI code draws with: the gui size and a pose stack. The draw calls do nothing (there is no
 * GPU).
 */
public class GuiGraphics {
    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft) {
        this(minecraft.m_91268_().width(), minecraft.m_91268_().height());
    }

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int m_280182_() {
        return width;
    }

    public int m_280206_() {
        return height;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280262_() {
    }

    /**
     * Empty in this stub, so no clip area is kept. In Minecraft this call limits later drawing to
     * the given rectangle until clipping is turned off.
     */
    public void m_280588_(int minX, int minY, int maxX, int maxY) {
    }

    public void m_280618_() {
    }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void m_280024_(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void m_280480_(ItemStack stack, int x, int y) {
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
    }
}
