/*
 * Gives the dreamspace entity policy a veto over spawn-rule checks by hooking the start of
 * SpawnPlacements.checkSpawnRules. When the policy says to block for the given level and spawn
 * type, the check answers false before any registered placement rule is consulted; otherwise the
 * original method runs unchanged.
 */
package dev.dorrario.dreamshift.mixin;

import dev.dorrario.dreamshift.world.DreamspaceEntityPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SpawnPlacements.class)
public abstract class SpawnPlacementsDreamspaceMixin {
    @Inject(method = "checkSpawnRules", at = @At("HEAD"), cancellable = true)
    private static <T extends Entity> void dreamshift$blockNaturalDreamspaceNpcSpawns(
        EntityType<T> entityType,
        ServerLevelAccessor level,
        MobSpawnType spawnType,
        BlockPos pos,
        RandomSource random,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Only the level and spawn type reach the policy, and entity type, position and random
        // source are ignored, so one decision covers every entity type at that level.
        if (DreamspaceEntityPolicy.shouldBlockSpawnRules(level, spawnType)) {
            cir.setReturnValue(false);
        }
    }
}
