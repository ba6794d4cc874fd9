/*
 * Lets a player who carries an Industrial Rebirth close a chest outside dreamspace and, after a
 * delay, pull themselves and nearby players into the dystopic ruins dreamspace. Closing a chest
 * schedules a pending slip keyed by dimension and chest position. The server post-tick counts it
 * down and cancels it if the opener disconnects, dies, changes dimension, enters dreamspace or
 * loses the item. When the slip fires, one item is held in PENDING_TRANSFER_ITEMS while the opener
 * travels, and other nearby players travel under a one-shot group authorization. The held item is
 * handed back when the player reaches the ruins or lands outside dreamspace. Drinking Stale Light
 * inside dreamspace sends the drinker back, or occasionally deeper, and leaves a new potion for
 * anyone still there.
 */
package dev.dorrario.dreamshift.dreamspace;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;
import dev.dorrario.dreamshift.world.DreamspaceChainManager;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;

public final class DystopicRuinsAccess {
    public static final ResourceLocation DYSTOPIC_RUINS_ID = Dreamshift.id("dystopic_ruins");

    /**
     * A slip fires 40 ticks after the last close, and closing the same chest again restarts the
     * count.
     */
    private static final int CHEST_CLOSE_SLIP_DELAY_TICKS = 40;
    private static final double GROUP_SLIP_RADIUS = 4.0;
    /**
     * Squared so range checks compare squared distances: a player counts as nearby at squared
     * distance 16 or less from the chest center.
     */
    private static final double GROUP_SLIP_RADIUS_SQR = GROUP_SLIP_RADIUS * GROUP_SLIP_RADIUS;
    /**
     * Each valid Stale Light drink has a 1% chance to try a fresh dive instead of a plain return.
     */
    private static final double DEEP_DREAMSPACE_CHANCE = 0.01;
    /**
     * Holds one pending slip per dimension and chest position; a later close by another player
     * replaces the opener.
     */
    private static final Map<ChestSlipKey, PendingChestSlip> PENDING_CHEST_SLIPS = new HashMap<>();
    /**
     * Holds the Industrial Rebirth taken from an opener while they are in transit. It is given
     * back on arrival, on failure, or on death.
     */
    private static final Map<UUID, ItemStack> PENDING_TRANSFER_ITEMS = new HashMap<>();
    /**
     * Players pulled in by someone else's slip, who may transfer without carrying the item.
     * prepareAccessItemForTransfer consumes each grant, so a grant covers one transfer.
     */
    private static final Set<UUID> GROUP_AUTHORIZED_PLAYERS = new HashSet<>();

    private DystopicRuinsAccess() {
    }

    public static void init() {
        PlayerEvent.CLOSE_MENU.register(DystopicRuinsAccess::onCloseMenu);
        PlayerEvent.PLAYER_JOIN.register(DystopicRuinsAccess::onPlayerJoin);
        PlayerEvent.CHANGE_DIMENSION.register(DystopicRuinsAccess::onChangeDimension);
        // Quitting drops scheduled slips and the group grant but keeps any held item, so
        // onPlayerJoin can settle it when the player returns.
        PlayerEvent.PLAYER_QUIT.register(player -> {
            removePendingChestSlipsForPlayer(player.m_20148_());
            GROUP_AUTHORIZED_PLAYERS.remove(player.m_20148_());
        });
        // Death cancels the player's scheduled slips and group grant, and gives back any held item
        // at once.
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) {
                removePendingChestSlipsForPlayer(player.m_20148_());
                GROUP_AUTHORIZED_PLAYERS.remove(player.m_20148_());
                restorePendingTransferItem(player);
            }
            return EventResult.pass();
        });
        TickEvent.SERVER_POST.register(DystopicRuinsAccess::tick);
        LifecycleEvent.SERVER_STOPPING.register(server -> clear());
    }

    public static boolean hasAccessItem(ServerPlayer player) {
        return DreamspaceSpecialItems.hasIndustrialRebirth(player.m_150109_());
    }

    /**
     * Passes on any one of three conditions: carrying the item, holding a group grant, or having
     * an item already held for this player in transit.
     */
    public static boolean hasAccessForTransfer(ServerPlayer player) {
        return hasAccessItem(player)
            || GROUP_AUTHORIZED_PLAYERS.contains(player.m_20148_())
            || PENDING_TRANSFER_ITEMS.containsKey(player.m_20148_());
    }

    /**
     * A group grant is used up first, and a player whose item is already held passes without
     * losing a second one. Only when neither applies is one item taken from the inventory; false
     * means the player has none to give.
     */
    public static boolean prepareAccessItemForTransfer(ServerPlayer player) {
        if (GROUP_AUTHORIZED_PLAYERS.remove(player.m_20148_())) {
            return true;
        }

        if (PENDING_TRANSFER_ITEMS.containsKey(player.m_20148_())) {
            return true;
        }

        ItemStack removed = DreamspaceSpecialItems.removeOneIndustrialRebirth(player.m_150109_());
        if (removed.m_41619_()) {
            return false;
        }

        PENDING_TRANSFER_ITEMS.put(player.m_20148_(), removed);
        // Both of the player's menus are told to push changes, so the client sees the item leave.
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
        return true;
    }

    public static void restorePendingTransferItem(ServerPlayer player) {
        GROUP_AUTHORIZED_PLAYERS.remove(player.m_20148_());
        ItemStack pending = PENDING_TRANSFER_ITEMS.remove(player.m_20148_());
        if (pending == null || pending.m_41619_()) {
            return;
        }

        giveOrDrop(player, pending);
    }

    public static void clearGroupAuthorization(ServerPlayer player) {
        GROUP_AUTHORIZED_PLAYERS.remove(player.m_20148_());
    }

    /**
     * Ignores stacks that are not the real Stale Light, and players outside dreamspace. The level,
     * dimension and position are captured first, because they change once the player leaves.
     */
    public static void onStaleLightConsumed(ServerPlayer player, ItemStack stack) {
        if (!DreamspaceSpecialItems.isStaleLightPotion(stack) || !RealitySlipManager.isInDreamspace(player)) {
            return;
        }

        ServerLevel originalLevel = player.m_284548_();
        ResourceKey<Level> originalDimension = originalLevel.m_46472_();
        Vec3 handoffPos = player.m_20182_();

        // A failed dive falls through to the ordinary return below, so the 1% roll never strands
        // the drinker.
        if (player.m_217043_().m_188500_() < DEEP_DREAMSPACE_CHANCE
            && DreamspaceChainManager.diveIntoFreshDreamspace(player, SlipReason.STRUCTURE_TRIGGER)) {
            // A replacement potion is left at the drinker's old spot only when another player
            // still occupies that dimension.
            spawnStaleLightIfPlayersRemain(player, originalLevel, originalDimension, handoffPos);
            return;
        }

        if (RealitySlipManager.returnFromDreamspace(player)) {
            spawnStaleLightIfPlayersRemain(player, originalLevel, originalDimension, handoffPos);
        }
    }

    /**
     * Only a server player who closes a chest menu outside dreamspace while holding the item
     * schedules a slip. The item is checked here but not taken.
     */
    private static void onCloseMenu(Player player, AbstractContainerMenu menu) {
        if (!(player instanceof ServerPlayer serverPlayer) || !(menu instanceof ChestMenu chestMenu)) {
            return;
        }

        if (RealitySlipManager.isInDreamspace(serverPlayer) || !DreamspaceSpecialItems.hasIndustrialRebirth(serverPlayer.m_150109_())) {
            return;
        }

        BlockPos chestPos = resolveChestPos(serverPlayer, chestMenu);
        if (chestPos == null) {
            return;
        }

        ChestSlipKey key = new ChestSlipKey(serverPlayer.m_284548_().m_46472_(), chestPos);
        // The fracture effect is sent only for a new schedule. A repeat close just restarts the
        // 40-tick count under the latest opener.
        boolean newlyScheduled = !PENDING_CHEST_SLIPS.containsKey(key);
        PENDING_CHEST_SLIPS.put(key, new PendingChestSlip(serverPlayer.m_20148_(), CHEST_CLOSE_SLIP_DELAY_TICKS));
        if (newlyScheduled) {
            sendRealityFractureToNearbyPlayers(serverPlayer.m_284548_(), chestPos);
        }
    }

    /**
     * Scans an 11x9x11 box around the player for a chest entity that is the menu's container
     * itself or is part of a compound container, and keeps the nearest one. For a double chest,
     * the half closer to the player wins. Returns null when nothing in the box matches.
     */
    private static BlockPos resolveChestPos(ServerPlayer player, ChestMenu menu) {
        Container container = menu.m_39261_();
        BlockPos center = player.m_20183_();
        BlockPos bestPos = null;
        double bestDistance = Double.MAX_VALUE;

        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-5, -4, -5), center.m_7918_(5, 4, 5))) {
            if (!(player.m_284548_().m_7702_(pos) instanceof ChestBlockEntity chest)) {
                continue;
            }

            boolean matches = container == chest
                || (container instanceof CompoundContainer compound && compound.m_18927_(chest));
            if (!matches) {
                continue;
            }

            double distance = pos.m_123331_(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                // Copies the position, because the range iteration may reuse a single mutable
                // position.
                bestPos = pos.m_7949_();
            }
        }

        return bestPos;
    }

    /**
     * Joining in the ruins hands back the held item, and joining anywhere outside dreamspace
     * restores it. Joining in any other dreamspace keeps the item held for a later arrival.
     */
    private static void onPlayerJoin(ServerPlayer player) {
        if (isDystopicRuinsLoadedInSlot(player, player.m_284548_().m_46472_())) {
            GROUP_AUTHORIZED_PLAYERS.remove(player.m_20148_());
            givePendingTransferItem(player);
        } else if (!DreamspaceRegistry.isDreamspaceDimension(player.m_284548_().m_46472_())) {
            GROUP_AUTHORIZED_PLAYERS.remove(player.m_20148_());
            restorePendingTransferItem(player);
        }
    }

    private static void onChangeDimension(ServerPlayer player, ResourceKey<Level> fromDimension, ResourceKey<Level> toDimension) {
        if (isDystopicRuinsLoadedInSlot(player, toDimension)) {
            GROUP_AUTHORIZED_PLAYERS.remove(player.m_20148_());
            givePendingTransferItem(player);
        } else if (!DreamspaceRegistry.isDreamspaceDimension(toDimension)) {
            GROUP_AUTHORIZED_PLAYERS.remove(player.m_20148_());
            restorePendingTransferItem(player);
        }
    }

    /**
     * True for the ruins dimension itself, or for a loaded dreamspace slot whose world id is the
     * ruins. An unloaded slot gives false.
     */
    private static boolean isDystopicRuinsLoadedInSlot(ServerPlayer player, ResourceKey<Level> dimension) {
        return DYSTOPIC_RUINS_ID.equals(dimension.m_135782_())
            || DreamspaceWorldManager.getLoadedWorld(player.m_20194_(), dimension)
                .map(world -> DYSTOPIC_RUINS_ID.equals(world.id()))
                .orElse(false);
    }

    private static void tick(MinecraftServer server) {
        if (PENDING_CHEST_SLIPS.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<ChestSlipKey, PendingChestSlip>> iterator = PENDING_CHEST_SLIPS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ChestSlipKey, PendingChestSlip> entry = iterator.next();
            ChestSlipKey key = entry.getKey();
            PendingChestSlip pending = entry.getValue();
            ServerPlayer opener = server.m_6846_().m_11259_(pending.openerId());
            ServerLevel level = server.m_129880_(key.originDimension());
            // Drops the slip when the opener is offline or not alive, or when the origin level is
            // not available.
            if (opener == null || level == null || !opener.m_6084_()) {
                iterator.remove();
                continue;
            }

            // Also drops the slip when the opener has changed dimension, is already in dreamspace,
            // or no longer carries the item.
            if (!key.originDimension().equals(opener.m_284548_().m_46472_())
                || RealitySlipManager.isInDreamspace(opener)
                || !DreamspaceSpecialItems.hasIndustrialRebirth(opener.m_150109_())) {
                iterator.remove();
                continue;
            }

            // Counts down once per tick: an entry scheduled at 40 reaches 0 and fires on the 40th
            // tick after the close.
            int ticksRemaining = pending.ticksRemaining() - 1;
            if (ticksRemaining > 0) {
                entry.setValue(pending.withTicksRemaining(ticksRemaining));
                continue;
            }

            // The entry is removed before the slip starts, so a failed slip is not retried.
            iterator.remove();
            startGroupSlip(level, key.chestPos(), opener);
        }
    }

    /**
     * Puts the opener at the front of the list, even if the eligibility filter left them out. The
     * item is taken before anyone moves. If the opener's own slip fails, the item is restored and
     * no one else is moved. Each other player gets a grant just before their slip and loses it if
     * that slip fails.
     */
    private static void startGroupSlip(ServerLevel level, BlockPos chestPos, ServerPlayer opener) {
        List<ServerPlayer> players = collectEligibleGroupPlayers(level, chestPos, opener);
        players.removeIf(player -> player.m_20148_().equals(opener.m_20148_()));
        players.add(0, opener);

        if (!prepareAccessItemForTransfer(opener)) {
            return;
        }

        List<UUID> playerIds = players.stream()
            .map(Entity::m_20148_)
            .toList();
        // Registers every id, opener first, as one grouped slip before any individual slip begins.
        DreamspaceSessionManager.beginGroupedSlip(playerIds);
        if (!SlipTransitionManager.startSlip(opener, SlipReason.STRUCTURE_TRIGGER, DYSTOPIC_RUINS_ID, true)) {
            restorePendingTransferItem(opener);
            return;
        }

        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(opener.m_20148_())) {
                continue;
            }

            GROUP_AUTHORIZED_PLAYERS.add(player.m_20148_());
            if (!SlipTransitionManager.startSlip(player, SlipReason.STRUCTURE_TRIGGER, DYSTOPIC_RUINS_ID, true)) {
                GROUP_AUTHORIZED_PLAYERS.remove(player.m_20148_());
            }
        }
    }

    /**
     * Keeps players within 4 blocks of the chest center who pass the entity state checks, are not
     * in dreamspace or shifting, and whom RealitySlipManager allows to slip.
     */
    private static List<ServerPlayer> collectEligibleGroupPlayers(ServerLevel level, BlockPos chestPos, ServerPlayer opener) {
        Vec3 center = Vec3.m_82512_(chestPos);
        List<ServerPlayer> players = new ArrayList<>();

        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20238_(center) > GROUP_SLIP_RADIUS_SQR) {
                continue;
            }

            if (!player.m_6084_() || player.m_5833_()) {
                continue;
            }

            if (RealitySlipManager.isInDreamspace(player) || SlipTransitionManager.isShifting(player)) {
                continue;
            }

            if (!RealitySlipManager.canSlip(player)) {
                continue;
            }

            players.add(player);
        }

        return players;
    }

    /**
     * Uses the same radius as collectEligibleGroupPlayers, so the warning reaches the players in
     * range to be taken along.
     */
    private static void sendRealityFractureToNearbyPlayers(ServerLevel level, BlockPos chestPos) {
        Vec3 center = Vec3.m_82512_(chestPos);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20238_(center) <= GROUP_SLIP_RADIUS_SQR) {
                DreamshiftNetwork.sendRealityFractureStart(player, chestPos);
            }
        }
    }

    private static void spawnStaleLightIfPlayersRemain(
        ServerPlayer consumer,
        ServerLevel originalLevel,
        ResourceKey<Level> originalDimension,
        Vec3 handoffPos
    ) {
        if (!hasOtherPlayerInDimension(consumer, originalDimension)) {
            return;
        }

        spawnStaleLightPotion(originalLevel, handoffPos);
    }

    /**
     * Scans the server's whole player list rather than one level, and skips the consumer by UUID.
     */
    private static boolean hasOtherPlayerInDimension(ServerPlayer consumer, ResourceKey<Level> dimension) {
        for (ServerPlayer player : consumer.m_20194_().m_6846_().m_11314_()) {
            if (!player.m_20148_().equals(consumer.m_20148_())
                && player.m_284548_().m_46472_().equals(dimension)) {
                return true;
            }
        }

        return false;
    }

    private static void spawnStaleLightPotion(ServerLevel level, Vec3 pos) {
        ItemEntity potion = new ItemEntity(level, pos.m_7096_(), pos.m_7098_(), pos.m_7094_(), DreamspaceSpecialItems.staleLightPotion());
        // Zero velocity keeps the potion where the drinker stood.
        potion.m_20256_(Vec3.f_82478_);
        level.m_7967_(potion);
    }

    private static void removePendingChestSlipsForPlayer(UUID playerId) {
        PENDING_CHEST_SLIPS.entrySet().removeIf(entry -> entry.getValue().openerId().equals(playerId));
    }

    private static void givePendingTransferItem(ServerPlayer player) {
        ItemStack pending = PENDING_TRANSFER_ITEMS.remove(player.m_20148_());
        if (pending != null && !pending.m_41619_()) {
            giveOrDrop(player, pending);
        }
    }

    /**
     * The stack goes into the inventory if it fits and is otherwise dropped at the player; both
     * menus are then told to push changes.
     */
    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        Inventory inventory = player.m_150109_();
        if (!inventory.m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
        inventory.m_6596_();
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
    }

    /**
     * Runs on server stop and wipes all three collections; held transfer items are not given back.
     */
    private static void clear() {
        PENDING_CHEST_SLIPS.clear();
        PENDING_TRANSFER_ITEMS.clear();
        GROUP_AUTHORIZED_PLAYERS.clear();
    }

    /**
     * Record equality on dimension and position is what limits each chest to one pending slip.
     */
    private record ChestSlipKey(ResourceKey<Level> originDimension, BlockPos chestPos) {
    }

    /**
     * Immutable, so the tick loop replaces each entry with a copy holding the lower count.
     */
    private record PendingChestSlip(UUID openerId, int ticksRemaining) {
        private PendingChestSlip withTicksRemaining(int ticksRemaining) {
            return new PendingChestSlip(openerId, ticksRemaining);
        }
    }
}
