/*
 * Replaces the collision result for any entity that DreamshiftPhasingState says should bypass
 * block collisions. Because the return value is set at the head, the original method never runs
 * and no block shapes are gathered. Only the entity collision shapes passed in are kept, plus the
 * world border shape when the border check passes. The movement is then resolved against just that
 * list, so blocks never stop a phasing entity while entities and the border still can.
 */
package dev.dorrario.dreamshift.mixin;

import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 900 applies this hook before mixins at the default priority of 1000.
 */
@Mixin(value = Entity.class, priority = 900)
public abstract class EntityCollisionMixin {
    @Inject(method = "collideBoundingBox", at = @At("HEAD"), cancellable = true)
    private static void dreamshift$bypassBlockCollisionsWhenPhasing(
            Entity entity,
            Vec3 movement,
            AABB box,
            Level level,
            List<VoxelShape> entityCollisions,
            CallbackInfoReturnable<Vec3> cir
    ) {
        if (!DreamshiftPhasingState.shouldBypassBlockCollisions(entity)) {
            return;
        }

        // Sized for one extra entry, and copied so the border shape can be added without changing
        // the caller's list.
        List<VoxelShape> retainedCollisions = new ArrayList<>(entityCollisions.size() + 1);
        retainedCollisions.addAll(entityCollisions);

        WorldBorder worldBorder = level.m_6857_();
        // The border is tested against the box moved by the full requested movement; with a null
        // entity the border shape is never added.
        if (entity != null && worldBorder.m_187566_(entity, box.m_82369_(movement))) {
            retainedCollisions.add(worldBorder.m_61946_());
        }

        cir.setReturnValue(dreamshift$collideWithShapes(movement, box, retainedCollisions));
    }

    /**
     * Clips the movement one axis at a time: Y first, then the larger of X and Z, then the
     * smaller. The box is shifted after each clipped axis so later axes test from the new
     * position. For example, with (0.2, -0.5, 0.6), Y is clipped first, then Z because |0.2| <
     * |0.6|, and X last.
     */
    private static Vec3 dreamshift$collideWithShapes(Vec3 movement, AABB box, List<VoxelShape> shapes) {
        if (shapes.isEmpty()) {
            // With no shapes at all, the movement is returned unchanged.
            return movement;
        }

        double x = movement.f_82479_;
        double y = movement.f_82480_;
        double z = movement.f_82481_;

        if (y != 0.0D) {
            y = Shapes.m_193135_(Direction.Axis.Y, box, shapes, y);
            if (y != 0.0D) {
                box = box.m_82386_(0.0D, y, 0.0D);
            }
        }

        // Ties go to X first: when |x| equals |z|, zFirst is false.
        boolean zFirst = Math.abs(x) < Math.abs(z);

        if (zFirst && z != 0.0D) {
            z = Shapes.m_193135_(Direction.Axis.Z, box, shapes, z);
            if (z != 0.0D) {
                box = box.m_82386_(0.0D, 0.0D, z);
            }
        }

        if (x != 0.0D) {
            x = Shapes.m_193135_(Direction.Axis.X, box, shapes, x);
            // The box is shifted after X only when Z is still to be tested; if Z went first,
            // nothing is tested after X.
            if (!zFirst && x != 0.0D) {
                box = box.m_82386_(x, 0.0D, 0.0D);
            }
        }

        if (!zFirst && z != 0.0D) {
            // The box is not shifted after the last axis because nothing is tested after it.
            z = Shapes.m_193135_(Direction.Axis.Z, box, shapes, z);
        }

        return new Vec3(x, y, z);
    }
}
