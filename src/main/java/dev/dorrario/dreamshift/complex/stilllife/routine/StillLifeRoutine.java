/*
 * Declares the contract for a unit of entity behaviour: a routine has a type name, is begun and
 * ticked with a shared Context, reports a Result from each tick, and saves its state to a
 * CompoundTag.
 */
package dev.dorrario.dreamshift.complex.stilllife.routine;

import dev.dorrario.dreamshift.complex.stilllife.AwarenessSystem;
import dev.dorrario.dreamshift.complex.stilllife.StillLifePersonality;
import dev.dorrario.dreamshift.entity.StillLifeEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

public interface StillLifeRoutine {

    String type();

    void begin(Context context);

    Result tick(Context context);

    CompoundTag save();

    final record Context(
            StillLifeEntity entity,
            ServerLevel level,
            StillLifePersonality personality,
            double fidelity,
            boolean aggressive,
            String preferredItem,
            AwarenessSystem awareness
    ) {
        /**
         * Speed runs from 0.68 when fidelity and restlessness are both 0 up to 1.12 when both are
         * 1.
         */
        public double movementSpeed() {
            return 0.68 + (fidelity * 0.28) + personality.restlessness() * 0.16;
        }
    }

    public static enum Result {
        RUNNING, COMPLETE, FAILED
    }
}
