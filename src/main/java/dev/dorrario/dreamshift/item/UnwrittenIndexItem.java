/*
 * When the item is used on the server outside any dreamspace dimension, it sends the player a
 * scripted book of UnwrittenIndexCatalogue pages under a fresh random UUID and then starts a
 * 200-tick cooldown. On the client, the use returns a result without sending anything. The tooltip
 * always gets one dark-gray lore line.
 */
package dev.dorrario.dreamshift.item;

import dev.dorrario.dreamshift.index.UnwrittenIndexCatalogue;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class UnwrittenIndexItem extends Item {
    /**
     * Ticks passed to the player's cooldown tracker after each opening; at 20 ticks per second
     * this is 10 seconds.
     */
    private static final int COOLDOWN_TICKS = 200;

    public UnwrittenIndexItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server-side player sends the book; on the client the call falls through to the
        // last return, which passes true as its second argument.
        if (player instanceof ServerPlayer serverPlayer) {
            // Inside a dreamspace dimension, or while the tracker still reports the cooldown set
            // below for this item, the stack is returned at once: no book is sent and the cooldown
            // is not restarted.
            if (DreamspaceDimensions.isDreamspaceDimension(level.m_46472_()) || player.m_36335_().m_41519_(this)) {
                return InteractionResultHolder.m_19100_(stack);
            }

            // The pages are built for this player at send time, and each opening gets its own new
            // UUID.
            DreamshiftNetwork.sendScriptedBook(
                    serverPlayer,
                    UUID.randomUUID(),
                    Component.m_237115_("item.dreamshift.unwritten_index"),
                    UnwrittenIndexCatalogue.createPages(serverPlayer),
                    false
            );
            // The cooldown starts only after the book has been sent, so a use turned away above
            // never extends it.
            player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
            return InteractionResultHolder.m_19090_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, true);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.dreamshift.unwritten_index.lore").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
