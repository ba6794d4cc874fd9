/*
 * Handles a request to put a catalogue item into a player's hotbar. isValidRequest checks the
 * dimension flag, the catalogue index and the slot. select applies the request only after an extra
 * player-state check and a successful stack lookup, and writes nothing to the inventory when any
 * step fails.
 */
package dev.dorrario.dreamshift.pockethorizon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class PocketHorizonInventoryService {
    public static final int HOTBAR_SIZE = 9;

    private PocketHorizonInventoryService() {
    }

    /**
     * The slot must be 0 to 8 and the index must lie inside the catalogue, so slot 9 or index -1
     * is refused. The dimension is passed in as a flag, which keeps this check free of any player
     * or level.
     */
    public static boolean isValidRequest(boolean inPocketHorizon, int catalogueIndex, int hotbarSlot) {
        return inPocketHorizon
                && Pocket061CreativeCatalogue.isValidIndex(catalogueIndex)
                && hotbarSlot >= 0
                && hotbarSlot < HOTBAR_SIZE;
    }

    public static boolean select(ServerPlayer player, int catalogueIndex, int hotbarSlot) {
        if (!player.m_7500_()
                || !isValidRequest(PocketHorizon.isDimension(player.m_284548_().m_46472_()), catalogueIndex, hotbarSlot)) {
            return false;
        }

        // A missing or filtered-out item falls back to a stack that the next check rejects, so the
        // call returns false with the inventory untouched.
        ItemStack stack = Pocket061CreativeCatalogue.stackAt(catalogueIndex).orElse(ItemStack.f_41583_);
        if (stack.m_41619_()) {
            return false;
        }

        // Select the slot, fill it with a full stack and sync both menus to the client
        player.m_150109_().f_35977_ = hotbarSlot;
        player.m_150109_().m_6836_(hotbarSlot, stack);
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
        return true;
    }
}
