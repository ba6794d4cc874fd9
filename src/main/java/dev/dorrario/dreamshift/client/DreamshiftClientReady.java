/*
 * Answers whether the Minecraft instance exists with its player, its level and the m_91403_ object
 * all present. canUseImmersivePortalsClientWorlds additionally requires the transition mask to be
 * inactive.
 */
package dev.dorrario.dreamshift.client;

import net.minecraft.client.Minecraft;

public final class DreamshiftClientReady {
    private DreamshiftClientReady() {
    }

    public static boolean isMinecraftReady() {
        return isMinecraftReady(Minecraft.m_91087_());
    }

    public static boolean isMinecraftReady(Minecraft minecraft) {
        return minecraft != null
                && minecraft.f_91074_ != null
                && minecraft.f_91073_ != null
                && minecraft.m_91403_() != null;
    }

    public static boolean canUseImmersivePortalsClientWorlds() {
        return isMinecraftReady() && !DreamshiftTransitionMaskState.isMaskActive();
    }
}
