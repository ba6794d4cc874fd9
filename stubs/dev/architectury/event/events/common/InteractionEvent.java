// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/**
 * Interaction hooks; an interrupting result replaces the normal use of the block.
 */
public interface InteractionEvent {
    Event<RightClickBlock> RIGHT_CLICK_BLOCK = EventFactory.createEventResult();

    interface RightClickBlock {
        EventResult click(Player player, InteractionHand hand, BlockPos pos, Direction face);
    }
}
