// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.world.phys.Vec3;

/** The point the world is seen from: a position and the rotation's up and left vectors. */
public class Camera {
    /**
     * Never moves, unlike Minecraft's camera.
     */
    private Vec3 position = Vec3.f_82478_;
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    public Vec3 m_90583_() {
        return position;
    }

    public Vector3f m_252775_() {
        return left;
    }

    public Vector3f m_253028_() {
        return up;
    }
}
