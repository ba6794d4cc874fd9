package dev.dorrario.dreamshift.index;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * A source that can point the player towards an Index entry.  The highest-priority signal
 * among all sources is shown on the first page.
 */
@FunctionalInterface
public interface IndexSignalSource {
    /**
     * The kind selects the wording used when the signal is described.
     */
    enum Kind {
        SLIPPAGE,
        FRACTURED_TOOL,
        FAMILIAR_PLACE
    }

    /**
     * Higher priority wins; targetWorldId may be null when the signal points at no specific world.
     */
    record Signal(BlockPos pos, int priority, Kind kind, ResourceLocation targetWorldId) {
    }

    Optional<Signal> find(ServerPlayer player, int radiusBlocks);
}
