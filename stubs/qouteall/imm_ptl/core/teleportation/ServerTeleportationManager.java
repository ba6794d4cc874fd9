// Stand-in for Immersive Portals (qouteall): only what Dreamshift uses.
package qouteall.imm_ptl.core.teleportation;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Moves players between levels for Immersive Portals.
 */
public final class ServerTeleportationManager {
    public void forceTeleportPlayer(ServerPlayer player, ResourceKey<Level> dimensionTo, Vec3 newPos) {
        ServerLevel target = player.m_20194_().m_129880_(dimensionTo);
        if (target == null) {
            throw new IllegalArgumentException("Dimension " + dimensionTo.m_135782_() + " is not loaded");
        }
        player.m_8999_(target, newPos.f_82479_, newPos.f_82480_, newPos.f_82481_, player.m_146908_(), player.m_146909_());
    }
}
