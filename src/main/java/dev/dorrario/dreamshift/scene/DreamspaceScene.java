/*
 * Immutable holder for one scene definition as parsed from data: the structure to place, spawn and
 * exit positions, ambience, fog preset, selection weight and enabled flag. Instances are built by
 * the scene manager's parser and read only through the accessors.
 */
package dev.dorrario.dreamshift.scene;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class DreamspaceScene {
    private final ResourceLocation id;
    private final ResourceLocation structureId;
    private final BlockPos spawnPos;
    /**
     * Null when the scene's data has no exitPos entry.
     */
    private final BlockPos exitPos;
    /**
     * Null when neither ambience nor ambienceKey is given.
     */
    private final ResourceLocation ambience;
    private final String fogPreset;
    /**
     * Never negative for parsed scenes. Zero keeps a scene out of random selection but not out of
     * default selection.
     */
    private final int weight;
    private final boolean enabled;

    public DreamspaceScene(
            ResourceLocation id,
            ResourceLocation structureId,
            BlockPos spawnPos,
            BlockPos exitPos,
            ResourceLocation ambience,
            String fogPreset,
            int weight,
            boolean enabled
    ) {
        this.id = id;
        this.structureId = structureId;
        this.spawnPos = spawnPos;
        this.exitPos = exitPos;
        this.ambience = ambience;
        this.fogPreset = fogPreset;
        this.weight = weight;
        this.enabled = enabled;
    }

    public ResourceLocation id() {
        return id;
    }

    public ResourceLocation structureId() {
        return structureId;
    }

    public BlockPos spawnPos() {
        return spawnPos;
    }

    public BlockPos exitPos() {
        return exitPos;
    }

    public ResourceLocation ambience() {
        return ambience;
    }

    public String fogPreset() {
        return fogPreset;
    }

    public int weight() {
        return weight;
    }

    public boolean enabled() {
        return enabled;
    }
}
