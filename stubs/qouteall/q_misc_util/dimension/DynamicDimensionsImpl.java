// Stand-in for Immersive Portals (qouteall): only what Dreamshift uses.
package qouteall.q_misc_util.dimension;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;

import qouteall.q_misc_util.MiscHelper;
import qouteall.q_misc_util.my_util.SignalArged;

/**
 * Adds and removes levels of the running server while it runs.
 */
public final class DynamicDimensionsImpl {
    /** True while a level is being removed. */
    public static boolean isRemovingDimension = false;

    /** Emitted with the dimension just before its level is removed. */
    public static final SignalArged<ResourceKey<Level>> beforeRemovingDimensionSignal = new SignalArged<>();

    private DynamicDimensionsImpl() {
    }

    public static void addDimensionDynamically(ResourceLocation dimensionId, LevelStem levelStem) {
        MinecraftServer server = MiscHelper.getServer();
        if (server == null) {
            throw new IllegalStateException("No server is running");
        }
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
        if (server.m_129880_(key) != null) {
            throw new IllegalArgumentException("Dimension " + dimensionId + " already exists");
        }
        server.addDynamicLevel(key, levelStem);
    }

    /**
     * Moves the level's players to the overworld spawn, signals the removal, then saves and
     * closes the level and drops it from the server.
     */
    public static void removeDimensionDynamically(ServerLevel level) {
        ResourceKey<Level> key = level.m_46472_();
        if (key.equals(Level.f_46428_)) {
            throw new IllegalArgumentException("The overworld cannot be removed");
        }
        MinecraftServer server = level.m_7654_();
        ServerLevel overworld = server.m_129783_();
        BlockPos spawn = overworld.m_220360_();
        List<ServerPlayer> players = new ArrayList<>(level.m_6907_());
        for (ServerPlayer player : players) {
            player.m_8999_(overworld, spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D,
                    player.m_146908_(), player.m_146909_());
        }
        isRemovingDimension = true;
        try {
            beforeRemovingDimensionSignal.emit(key);
            server.removeLevel(key);
        } finally {
            isRemovingDimension = false;
        }
    }
}
