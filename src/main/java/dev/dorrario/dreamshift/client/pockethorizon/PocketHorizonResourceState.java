/*
 * Tracks whether the client's current level belongs to the pocket_horizon dream world, and calls
 * f_91060_.m_109818_ only when that state changes. tick is meant to run every client tick, and
 * isActive exposes the last result.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;

import net.minecraft.client.Minecraft;

public final class PocketHorizonResourceState {
    private static volatile boolean active;

    private PocketHorizonResourceState() {
    }

    public static void tick(Minecraft minecraft) {
        // A null level, or a dimension with no world id, counts as inactive.
        boolean next = minecraft.f_91073_ != null && DreamspaceRegistry
                .worldIdFromDimension(minecraft.f_91073_.m_46472_())
                .map(Dreamshift.id("pocket_horizon")::equals)
                .orElse(false);
        boolean changed = active != next;
        active = next;
        // Reload chunk rendering when entering or leaving the pocket horizon
        if (changed && minecraft.f_91060_ != null) minecraft.f_91060_.m_109818_();
    }

    public static boolean isActive() { return active; }

    static void resetForTests() { active = false; }
}
