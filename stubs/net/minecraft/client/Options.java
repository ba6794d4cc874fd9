// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

/** The game options the mod reads: two key bindings, the HUD flags and the point of view. */
public class Options {
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public boolean f_92062_;
    public boolean f_92063_;
    /**
     * Always first person in this stub, since nothing can change it; the game's point of view can
     * change.
     */
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType m_92176_() {
        return cameraType;
    }
}
