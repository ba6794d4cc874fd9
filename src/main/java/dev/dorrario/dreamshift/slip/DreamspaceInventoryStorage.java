/*
 * Persists one inventory snapshot per player in world saved data, held in a HashMap keyed by
 * player UUID. get(server) returns the shared instance, load rebuilds it from an entries list, and
 * m_7176_ writes it back. Each snapshot keeps main, armor and offhand stacks keyed by slot index,
 * one carried stack and an ordered list of pending reward stacks. The outer list entry and the
 * snapshot share one compound tag, so the player UUID sits beside the snapshot's own keys. put
 * always calls m_77762_ after changing the map; remove calls it only when it actually removed an
 * entry.
 */
package dev.dorrario.dreamshift.slip;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

final class DreamspaceInventoryStorage extends SavedData {
    private static final String SAVE_ID = "dreamshift_normal_inventory_snapshots";
    private static final String ENTRIES_KEY = "entries";
    private static final String UUID_KEY = "player_uuid";
    private static final String MAIN_KEY = "main";
    private static final String ARMOR_KEY = "armor";
    private static final String OFFHAND_KEY = "offhand";
    private static final String CARRIED_KEY = "carried";
    private static final String SLOT_KEY = "slot";
    private static final String STACK_KEY = "stack";
    private static final String REWARDS_KEY = "pending_rewards";

    /**
     * Holds one snapshot per player, so a second put for the same UUID replaces the first.
     */
    private final Map<UUID, InventorySnapshot> snapshots = new HashMap<>();

    /**
     * Returns the instance registered under SAVE_ID in the data store of the level from m_129783_,
     * passing load and the no-argument constructor as the two ways to build it.
     */
    static DreamspaceInventoryStorage get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(
                DreamspaceInventoryStorage::load,
                DreamspaceInventoryStorage::new,
                SAVE_ID
        );
    }

    static DreamspaceInventoryStorage load(CompoundTag tag) {
        DreamspaceInventoryStorage storage = new DreamspaceInventoryStorage();
        ListTag entries = tag.m_128437_(ENTRIES_KEY, 10);
        for (Tag entryTag : entries) {
            if (!(entryTag instanceof CompoundTag entry)) {
                continue;
            }

            // A malformed UUID string makes UUID.fromString throw IllegalArgumentException.
            // Catching it per entry means one bad entry is logged and skipped while the rest still
            // load. If two entries share a UUID, the later one wins.
            try {
                UUID playerId = UUID.fromString(entry.m_128461_(UUID_KEY));
                storage.snapshots.put(playerId, InventorySnapshot.load(entry));
            } catch (IllegalArgumentException exception) {
                Dreamshift.LOGGER.warn("Skipping invalid Dreamshift inventory snapshot in saved data.", exception);
            }
        }

        return storage;
    }

    Optional<InventorySnapshot> get(UUID playerId) {
        return Optional.ofNullable(snapshots.get(playerId));
    }

    boolean has(UUID playerId) {
        return snapshots.containsKey(playerId);
    }

    /**
     * withPendingReward returns a new snapshot rather than altering the stored one, so its result
     * has to be passed back here to replace the entry.
     */
    void put(UUID playerId, InventorySnapshot snapshot) {
        snapshots.put(playerId, snapshot);
        m_77762_();
    }

    /**
     * An unknown player id removes nothing and skips m_77762_.
     */
    void remove(UUID playerId) {
        if (snapshots.remove(playerId) != null) {
            m_77762_();
        }
    }

    /**
     * Writes one compound per player: the snapshot's own tag with the UUID string added under
     * UUID_KEY, which is the layout load reads back.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        for (Map.Entry<UUID, InventorySnapshot> mapEntry : snapshots.entrySet()) {
            CompoundTag entry = mapEntry.getValue().save();
            entry.m_128359_(UUID_KEY, mapEntry.getKey().toString());
            entries.add(entry);
        }
        tag.m_128365_(ENTRIES_KEY, entries);
        return tag;
    }

    /**
     * After a load, the slot maps hold only stacks for which m_41619_ is false, keyed by their
     * saved slot index. carried falls back to ItemStack.f_41583_ when its key is absent, and
     * pendingRewards keeps insertion order.
     */
    record InventorySnapshot(Map<Integer, ItemStack> main,
                             Map<Integer, ItemStack> armor,
                             Map<Integer, ItemStack> offhand,
                             ItemStack carried,
                             List<ItemStack> pendingRewards) {
        static InventorySnapshot load(CompoundTag tag) {
            // carried is read only when m_128425_ reports CARRIED_KEY. This matches save, which
            // leaves that key out when m_41619_ is true for carried.
            return new InventorySnapshot(
                    loadStacks(tag.m_128437_(MAIN_KEY, 10)),
                    loadStacks(tag.m_128437_(ARMOR_KEY, 10)),
                    loadStacks(tag.m_128437_(OFFHAND_KEY, 10)),
                    tag.m_128425_(CARRIED_KEY, 10) ? ItemStack.m_41712_(tag.m_128469_(CARRIED_KEY)) : ItemStack.f_41583_,
                    loadRewardStacks(tag.m_128437_(REWARDS_KEY, 10))
            );
        }

        /**
         * Copies the reward list, appends the m_41777_ result of the reward and returns a new
         * snapshot holding an unmodifiable list. The original snapshot's list is left as it was,
         * while the three slot maps and carried are shared by reference with it.
         */
        InventorySnapshot withPendingReward(ItemStack reward) {
            List<ItemStack> rewards = new ArrayList<>(pendingRewards);
            rewards.add(reward.m_41777_());
            return new InventorySnapshot(main, armor, offhand, carried, List.copyOf(rewards));
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128365_(MAIN_KEY, saveStacks(main));
            tag.m_128365_(ARMOR_KEY, saveStacks(armor));
            tag.m_128365_(OFFHAND_KEY, saveStacks(offhand));
            if (!carried.m_41619_()) {
                tag.m_128365_(CARRIED_KEY, carried.m_41739_(new CompoundTag()));
            }
            ListTag rewards = new ListTag();
            // Rewards for which m_41619_ is true are dropped; for example, a list of three with
            // one such stack saves two entries.
            for (ItemStack reward : pendingRewards) {
                if (!reward.m_41619_()) {
                    rewards.add(reward.m_41739_(new CompoundTag()));
                }
            }
            tag.m_128365_(REWARDS_KEY, rewards);
            return tag;
        }

        private static List<ItemStack> loadRewardStacks(ListTag list) {
            List<ItemStack> rewards = new ArrayList<>();
            for (Tag raw : list) {
                if (!(raw instanceof CompoundTag stackTag)) {
                    continue;
                }

                ItemStack stack = ItemStack.m_41712_(stackTag);
                if (!stack.m_41619_()) {
                    rewards.add(stack);
                }
            }
            // List.copyOf makes the loaded list unmodifiable, the same as the list
            // withPendingReward produces.
            return List.copyOf(rewards);
        }

        private static Map<Integer, ItemStack> loadStacks(ListTag list) {
            Map<Integer, ItemStack> stacks = new HashMap<>();
            for (Tag entryTag : list) {
                if (!(entryTag instanceof CompoundTag entry)) {
                    continue;
                }

                // Each entry carries its slot under SLOT_KEY and the stack under STACK_KEY. If two
                // entries name the same slot, the later one replaces the earlier one in the map.
                ItemStack stack = ItemStack.m_41712_(entry.m_128469_(STACK_KEY));
                if (!stack.m_41619_()) {
                    stacks.put(entry.m_128451_(SLOT_KEY), stack);
                }
            }
            return stacks;
        }

        /**
         * Example: {0 -> A, 5 -> a stack with m_41619_ true} yields a list with one entry, slot 0
         * and A's tag, so a skipped slot simply has no entry.
         */
        private static ListTag saveStacks(Map<Integer, ItemStack> stacks) {
            ListTag list = new ListTag();
            for (Map.Entry<Integer, ItemStack> mapEntry : stacks.entrySet()) {
                ItemStack stack = mapEntry.getValue();
                if (stack.m_41619_()) {
                    continue;
                }

                CompoundTag entry = new CompoundTag();
                entry.m_128405_(SLOT_KEY, mapEntry.getKey());
                entry.m_128365_(STACK_KEY, stack.m_41739_(new CompoundTag()));
                list.add(entry);
            }
            return list;
        }
    }
}
