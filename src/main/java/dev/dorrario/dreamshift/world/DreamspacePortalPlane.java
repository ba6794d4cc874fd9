/*
 * Holds one portal surface: an id, a center point, the facing direction, the width and height, a
 * chance and an optional target world id.
 */
package dev.dorrario.dreamshift.world;

import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record DreamspacePortalPlane(
        String id,
        Vec3 center,
        Direction face,
        double width,
        double height,
        double chance,
        Optional<ResourceLocation> targetWorldId
) {
}
