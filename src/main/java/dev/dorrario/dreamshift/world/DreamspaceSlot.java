/*
 * Fixes two dreamspace slots, each bundling a level key, a dimension id and a default spawn from
 * DreamspaceDimensions constants, with lookup by level key and a toggle between the two.
 */
package dev.dorrario.dreamshift.world;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public enum DreamspaceSlot {
    PRIMARY(
        DreamspaceDimensions.DREAMSPACE_LEVEL,
        DreamspaceDimensions.DREAMSPACE_ID,
        DreamspaceDimensions.DREAMSPACE_SPAWN
    ),
    DEEP(
        DreamspaceDimensions.DEEP_DREAMSPACE_LEVEL,
        DreamspaceDimensions.DEEP_DREAMSPACE_ID,
        DreamspaceDimensions.DEEP_DREAMSPACE_SPAWN
    );

    private final ResourceKey<Level> levelKey;
    private final ResourceLocation dimensionId;
    private final BlockPos defaultSpawn;

    DreamspaceSlot(ResourceKey<Level> levelKey, ResourceLocation dimensionId, BlockPos defaultSpawn) {
        this.levelKey = levelKey;
        this.dimensionId = dimensionId;
        this.defaultSpawn = defaultSpawn;
    }

    public ResourceKey<Level> levelKey() {
        return levelKey;
    }

    public ResourceLocation dimensionId() {
        return dimensionId;
    }

    public BlockPos defaultSpawn() {
        return defaultSpawn;
    }

    /**
     * Derived from dimensionId.m_135815_(), so two slots share a key only if their ids agree on
     * that part.
     */
    public String memoryKey() {
        return dimensionId.m_135815_();
    }

    /**
     * With exactly two constants this swaps them, and other().other() returns the original slot.
     */
    public DreamspaceSlot other() {
        return this == PRIMARY ? DEEP : PRIMARY;
    }

    /**
     * Linear scan over both constants. A key matching neither yields empty, and so does null,
     * since equals returns false for it.
     */
    public static Optional<DreamspaceSlot> fromDimension(ResourceKey<Level> dimension) {
        for (DreamspaceSlot slot : values()) {
            if (slot.levelKey.equals(dimension)) {
                return Optional.of(slot);
            }
        }

        return Optional.empty();
    }
}
