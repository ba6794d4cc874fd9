// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import dev.architectury.utils.value.IntValue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block break and place hooks; an interrupting false result cancels the action.
 */
public interface BlockEvent {
    Event<Break> BREAK = EventFactory.createEventResult();
    Event<Place> PLACE = EventFactory.createEventResult();

    interface Break {
        EventResult breakBlock(Level level, BlockPos pos, BlockState state, ServerPlayer player, IntValue xp);
    }

    interface Place {
        EventResult placeBlock(Level level, BlockPos pos, BlockState state, Entity placer);
    }
}
