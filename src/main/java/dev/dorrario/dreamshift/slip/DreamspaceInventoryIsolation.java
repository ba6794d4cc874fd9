/*
 * Keeps a player's normal inventory apart from what they carry in Dreamspace and Pocket Horizon
 * dimensions. On entry, capture copies the main, armor, offhand and carried stacks into
 * DreamspaceInventoryStorage under the player's UUID and clears the inventory; Pocket Horizon
 * entry also places a starter kit. On a move from a Dreamspace dimension to a non-Dreamspace one,
 * apply writes the snapshot back, inserts queued rewards, and the snapshot is then deleted. A
 * fresh capture never replaces an existing snapshot, so the first saved inventory survives
 * repeated entries.
 */
package dev.dorrario.dreamshift.slip;

import dev.architectury.event.events.common.PlayerEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.pockethorizon.PocketHorizon;
import dev.dorrario.dreamshift.registry.ModBlocks;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class DreamspaceInventoryIsolation {
    /**
     * Stack counts used by pocketHorizonStarterKit and, through it, by the exact-kit check.
     */
    public static final int POCKET_HORIZON_REACTOR_COBBLESTONE = 14;
    public static final int POCKET_HORIZON_REACTOR_GOLD_BLOCKS = 4;

    private DreamspaceInventoryIsolation() {
    }

    public static void init() {
        PlayerEvent.PLAYER_JOIN.register(DreamspaceInventoryIsolation::onPlayerJoin);
        PlayerEvent.PLAYER_CLONE.register(DreamspaceInventoryIsolation::onPlayerClone);
        PlayerEvent.CHANGE_DIMENSION.register(DreamspaceInventoryIsolation::onChangeDimension);
    }

    public static void prepareDreamspaceInventory(ServerPlayer player) {
        DreamspaceInventoryStorage storage = DreamspaceInventoryStorage.get(player.m_20194_());
        // If a snapshot already exists it is kept with a warning, but the inventory is still
        // cleared.
        if (!storage.has(player.m_20148_())) {
            storage.put(player.m_20148_(), capture(player));
        } else {
            Dreamshift.LOGGER.warn("Keeping existing normal inventory snapshot for {} instead of overwriting it.", player.m_36316_().getName());
        }
        clearCarriedInventory(player);
    }

    public static void preparePocketHorizonInventory(ServerPlayer player) {
        DreamspaceInventoryStorage storage = DreamspaceInventoryStorage.get(player.m_20194_());
        // On re-entry with a snapshot and an untouched kit nothing changes, so the kit is not
        // handed out again.
        if (storage.has(player.m_20148_()) && hasExactPocketHorizonStarterKit(player)) {
            return;
        }
        if (!storage.has(player.m_20148_())) {
            storage.put(player.m_20148_(), capture(player));
        }
        clearCarriedInventory(player);
        List<ItemStack> kit = pocketHorizonStarterKit();
        // First slot after the hotbar
        int firstBackpackSlot = 9;
        // The kit fills slots 9 to 12 in list order; the loop stops early if the main list is
        // shorter.
        for (int index = 0; index < kit.size() && (firstBackpackSlot + index) < player.m_150109_().f_35974_.size(); index++) {
            player.m_150109_().f_35974_.set(firstBackpackSlot + index, kit.get(index));
        }
        player.m_150109_().f_35977_ = 0;
        markChanged(player);
    }

    /**
     * True only if slots 9 to 12 match the kit by m_150942_ and by count, and every other main
     * slot, armor, offhand and the carried stack are empty; for example, 13 cobblestone in slot 9
     * fails the count check.
     */
    private static boolean hasExactPocketHorizonStarterKit(ServerPlayer player) {
        List<ItemStack> expected = pocketHorizonStarterKit();
        int firstBackpackSlot = 9;
        for (int slot = 0; slot < player.m_150109_().f_35974_.size(); slot++) {
            ItemStack actual = player.m_150109_().f_35974_.get(slot);
            int kitIndex = slot - firstBackpackSlot;
            if (kitIndex >= 0 && kitIndex < expected.size()) {
                ItemStack wanted = expected.get(kitIndex);
                if (!ItemStack.m_150942_(actual, wanted) || actual.m_41613_() != wanted.m_41613_()) {
                    return false;
                }
            } else if (!actual.m_41619_()) {
                return false;
            }
        }
        return player.m_150109_().f_35975_.stream().allMatch(ItemStack::m_41619_)
                && player.m_150109_().f_35976_.stream().allMatch(ItemStack::m_41619_)
                && player.f_36096_.m_142621_().m_41619_();
    }

    /**
     * Builds new stacks on each call; list order sets the slot layout.
     */
    public static List<ItemStack> pocketHorizonStarterKit() {
        return List.of(
                new ItemStack(Blocks.f_50652_, POCKET_HORIZON_REACTOR_COBBLESTONE),
                new ItemStack(Blocks.f_50074_, POCKET_HORIZON_REACTOR_GOLD_BLOCKS),
                new ItemStack((ItemLike) ModBlocks.NETHER_REACTOR_CORE_ITEM.get()),
                new ItemStack(Items.f_42390_)
        );
    }

    public static void restoreNormalInventory(ServerPlayer player) {
        DreamspaceInventoryStorage storage = DreamspaceInventoryStorage.get(player.m_20194_());
        Optional<DreamspaceInventoryStorage.InventorySnapshot> snapshot = storage.get(player.m_20148_());
        // With no snapshot the current inventory is left untouched.
        if (snapshot.isEmpty()) {
            Dreamshift.LOGGER.warn("No normal inventory snapshot was available when {} left Dreamspace; keeping their current inventory intact.", player.m_36316_().getName());
            return;
        }

        apply(player, snapshot.get());
        // The snapshot is removed only after apply has written it back.
        storage.remove(player.m_20148_());
    }

    public static boolean hasNormalInventorySnapshot(ServerPlayer player) {
        return DreamspaceInventoryStorage.get(player.m_20194_()).has(player.m_20148_());
    }

    /**
     * The reward is stored in the snapshot and inserted on restore; an empty reward or a missing
     * snapshot returns false.
     */
    public static boolean queuePersistentReward(ServerPlayer player, ItemStack reward) {
        if (reward.m_41619_()) {
            return false;
        }

        DreamspaceInventoryStorage storage = DreamspaceInventoryStorage.get(player.m_20194_());
        Optional<DreamspaceInventoryStorage.InventorySnapshot> snapshot = storage.get(player.m_20148_());
        if (snapshot.isEmpty()) {
            Dreamshift.LOGGER.warn("Could not queue persistent Dreamspace reward for {}: no normal inventory snapshot.", player.m_36316_().getName());
            return false;
        }

        storage.put(player.m_20148_(), snapshot.get().withPendingReward(reward));
        return true;
    }

    public static boolean givePersistentRewardNow(ServerPlayer player, ItemStack reward) {
        if (reward.m_41619_()) {
            return false;
        }
        // A copy is inserted, so this call leaves the caller's stack unchanged.
        insertOrDrop(player, reward.m_41777_());
        markChanged(player);
        return true;
    }

    /**
     * Only warns when a snapshot is missing; the inventory is not changed.
     */
    private static void onPlayerJoin(ServerPlayer player) {
        if (!DreamspaceDimensions.isDreamspaceDimension(player.m_284548_().m_46472_())) {
            return;
        }

        DreamspaceInventoryStorage storage = DreamspaceInventoryStorage.get(player.m_20194_());
        if (!storage.has(player.m_20148_())) {
            Dreamshift.LOGGER.warn("{} logged in inside Dreamspace without a normal inventory snapshot.", player.m_36316_().getName());
        }
    }

    private static void onPlayerClone(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean wonGame) {
        // Acts when the old player was in Dreamspace or the new player still has a snapshot.
        if (!RealitySlipManager.isInDreamspace(oldPlayer) && !hasNormalInventorySnapshot(newPlayer)) {
            return;
        }

        boolean returned = RealitySlipManager.returnAfterDreamspaceRespawn(newPlayer);
        if (returned) {
            Dreamshift.LOGGER.debug("Restored {} to their saved reality position after respawning from Dreamspace.", newPlayer.m_36316_().getName());
        } else {
            Dreamshift.LOGGER.warn("Restored normal inventory for {} after Dreamspace respawn, but their saved return position could not be used.", newPlayer.m_36316_().getName());
        }
    }

    private static void onChangeDimension(ServerPlayer player, ResourceKey<Level> fromDimension, ResourceKey<Level> toDimension) {
        // The Pocket Horizon check comes first and returns before the Dreamspace exit logic.
        if (shouldPreparePocketHorizonInventory(fromDimension, toDimension)) {
            preparePocketHorizonInventory(player);
            return;
        }

        // Only a move from a Dreamspace dimension to a non-Dreamspace one restores; a null origin
        // is ignored.
        if (fromDimension == null || !DreamspaceDimensions.isDreamspaceDimension(fromDimension) || DreamspaceDimensions.isDreamspaceDimension(toDimension)) {
            return;
        }

        if (hasNormalInventorySnapshot(player)) {
            restoreNormalInventory(player);
        }
    }

    /**
     * For example, a non-Pocket-Horizon origin to a Pocket Horizon target gives true, while Pocket
     * Horizon to Pocket Horizon or a null origin gives false.
     */
    static boolean shouldPreparePocketHorizonInventory(ResourceKey<Level> fromDimension, ResourceKey<Level> toDimension) {
        return fromDimension != null
                && !PocketHorizon.isDimension(fromDimension)
                && PocketHorizon.isDimension(toDimension);
    }

    private static DreamspaceInventoryStorage.InventorySnapshot capture(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        return new DreamspaceInventoryStorage.InventorySnapshot(
                copyIndexedStacks(inventory.f_35974_),
                copyIndexedStacks(inventory.f_35975_),
                copyIndexedStacks(inventory.f_35976_),
                player.f_36096_.m_142621_().m_41777_(),
                List.of()
        );
    }

    /**
     * Indices count empty stacks too, so the map stays sparse but positional: [empty, dirt, empty,
     * stone] becomes {1: dirt, 3: stone}.
     */
    private static Map<Integer, ItemStack> copyIndexedStacks(Iterable<ItemStack> stacks) {
        Map<Integer, ItemStack> copy = new HashMap<>();
        int slot = 0;
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) {
                copy.put(slot, stack.m_41777_());
            }
            slot++;
        }
        return copy;
    }

    private static void apply(ServerPlayer player, DreamspaceInventoryStorage.InventorySnapshot snapshot) {
        // Clearing first ensures that slots absent from the sparse maps end up empty.
        clearCarriedInventory(player);
        restoreIndexedStacks(player.m_150109_().f_35974_, snapshot.main());
        restoreIndexedStacks(player.m_150109_().f_35975_, snapshot.armor());
        restoreIndexedStacks(player.m_150109_().f_35976_, snapshot.offhand());
        player.f_36096_.m_142503_(snapshot.carried().m_41777_());
        // Queued rewards are added after the slots are restored, and any overflow is dropped at
        // the player.
        for (ItemStack pending : snapshot.pendingRewards()) {
            insertOrDrop(player, pending.m_41777_());
        }
        markChanged(player);
    }

    private static void insertOrDrop(ServerPlayer player, ItemStack reward) {
        player.m_150109_().m_36054_(reward);
        // Whatever remains in the stack after m_36054_ is passed to m_36176_.
        if (!reward.m_41619_()) {
            player.m_36176_(reward, false);
        }
    }

    private static void restoreIndexedStacks(List<ItemStack> target, Map<Integer, ItemStack> source) {
        for (Map.Entry<Integer, ItemStack> entry : source.entrySet()) {
            int slot = entry.getKey();
            // Indices outside the target list are skipped, for example entries saved from a longer
            // list.
            if (slot >= 0 && slot < target.size()) {
                target.set(slot, entry.getValue().m_41777_());
            }
        }
    }

    private static void clearCarriedInventory(ServerPlayer player) {
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        markChanged(player);
    }

    /**
     * Called after each inventory mutation in this class, on the inventory and on both f_36095_
     * and f_36096_.
     */
    private static void markChanged(ServerPlayer player) {
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
    }
}
