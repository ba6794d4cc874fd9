// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR_SHADER = new ShaderInstance("position_color");

    /** The position + colour core shader. */
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR_SHADER;
    }
}
