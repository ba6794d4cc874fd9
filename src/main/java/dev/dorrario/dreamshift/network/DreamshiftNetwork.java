/*
 * Defines the mod's custom packet channels and the server end of them: send methods pack values
 * into a new FriendlyByteBuf and hand it to Architectury's NetworkManager for one ServerPlayer,
 * while registerServerReceivers installs handlers for the five client-to-server channels. Each
 * receiver reads its payload at once, then queues the real work and acts only when the sender is a
 * ServerPlayer, passing the values to encounter, slippage or pocket-horizon services. The only
 * state is a flag that makes registration happen once; client packets on those five channels are
 * handled only after registerServerReceivers has run. In every send method the order of writes is
 * the channel's byte layout.
 */
package dev.dorrario.dreamshift.network;

import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.dreamspace.encounter.DreamspaceEncounterManager;
import dev.dorrario.dreamshift.dreamspace.encounter.ParagraphAisleEncounterFlow;
import dev.dorrario.dreamshift.pockethorizon.PocketHorizonInventoryService;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionVisual;
import dev.dorrario.dreamshift.slippage.SlippageClientCapabilities;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageManager;
import dev.dorrario.dreamshift.world.DreamspaceWeather;

import io.netty.buffer.Unpooled;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DreamshiftNetwork {
    /**
     * Every id below is used in this class in exactly one direction, either written by a send
     * method or handled by one of the receivers in registerServerReceivers.
     */
    public static final ResourceLocation PHASING_SYNC = Dreamshift.id("phasing_sync");
    public static final ResourceLocation TRANSITION_MASK_START = Dreamshift.id("transition_mask_start");
    public static final ResourceLocation TRANSITION_MASK_END = Dreamshift.id("transition_mask_end");
    public static final ResourceLocation DREAMSPACE_MUSIC_PLAY = Dreamshift.id("dreamspace_music_play");
    public static final ResourceLocation DREAMSPACE_MUSIC_STOP = Dreamshift.id("dreamspace_music_stop");
    public static final ResourceLocation SCRIPTED_SOUNDTRACK_PLAY = Dreamshift.id("scripted_soundtrack_play");
    public static final ResourceLocation SCRIPTED_SOUNDTRACK_STOP = Dreamshift.id("scripted_soundtrack_stop");
    public static final ResourceLocation INSTANT_LN_JUMPSCARE_START =
            Dreamshift.id("instant_ln_jumpscare_start");
    public static final ResourceLocation INSTANT_LN_JUMPSCARE_STOP =
            Dreamshift.id("instant_ln_jumpscare_stop");
    public static final ResourceLocation DREAMSPACE_ENVIRONMENT_SYNC = Dreamshift.id("dreamspace_environment_sync");
    public static final ResourceLocation REALITY_FRACTURE_START = Dreamshift.id("reality_fracture_start");
    public static final ResourceLocation FRACTURED_TOOL_START = Dreamshift.id("fractured_tool_start");
    public static final ResourceLocation FRACTURED_TOOL_STOP = Dreamshift.id("fractured_tool_stop");
    public static final ResourceLocation SLIPPAGE_SYNC = Dreamshift.id("slippage_sync");
    public static final ResourceLocation SLIPPAGE_ADD_OR_UPDATE = Dreamshift.id("slippage_add_or_update");
    public static final ResourceLocation SLIPPAGE_REMOVE = Dreamshift.id("slippage_remove");
    /**
     * Client-to-server, like both UNAUTHORIZED_CHURCH ids, SCRIPTED_BOOK_CLOSED and
     * POCKET_HORIZON_SELECT_ITEM; the other ids are sent from server to client.
     */
    public static final ResourceLocation SLIPPAGE_CLIENT_CAPABILITIES = Dreamshift.id("slippage_client_capabilities");
    public static final ResourceLocation UNAUTHORIZED_CHURCH_LECTERN_OPENED =
            Dreamshift.id("unauthorized_church_lectern_opened");
    public static final ResourceLocation UNAUTHORIZED_CHURCH_BOOK_CLOSED =
            Dreamshift.id("unauthorized_church_book_closed");
    public static final ResourceLocation SLIPPAGE_RENDER_STATUS = Dreamshift.id("slippage_render_status");
    public static final ResourceLocation LOST_HOMES_DRAG_START = Dreamshift.id("lost_homes_drag_start");
    public static final ResourceLocation LOST_HOMES_DRAG_STOP = Dreamshift.id("lost_homes_drag_stop");
    public static final ResourceLocation BONZE_LADDER_SNATCH_START = Dreamshift.id("bonze_ladder_snatch_start");
    public static final ResourceLocation BONZE_LADDER_SNATCH_STOP = Dreamshift.id("bonze_ladder_snatch_stop");
    public static final ResourceLocation DYSTOPIC_UPBRING_CHARGE_START = Dreamshift.id("dystopic_upbring_charge_start");
    public static final ResourceLocation DYSTOPIC_UPBRING_CHARGE_STOP = Dreamshift.id("dystopic_upbring_charge_stop");
    public static final ResourceLocation DYSTOPIC_UPBRING_ZAP = Dreamshift.id("dystopic_upbring_zap");
    public static final ResourceLocation SCRIPTED_BOOK_OPEN = Dreamshift.id("scripted_book_open");
    public static final ResourceLocation SCRIPTED_BOOK_CLOSED = Dreamshift.id("scripted_book_closed");
    public static final ResourceLocation POCKET_HORIZON_SELECT_ITEM =
            Dreamshift.id("pocket_horizon_select_item");
    public static final ResourceLocation POCKET_HORIZON_REACTOR_PULSE =
            Dreamshift.id("pocket_horizon_reactor_pulse");

    /**
     * Set on the first registerServerReceivers call and never cleared, so the receivers are
     * installed at most once per class load.
     */
    private static boolean serverReceiversRegistered;

    private DreamshiftNetwork() {
    }

    /**
     * Guarded by serverReceiversRegistered: a second call returns before touching NetworkManager,
     * so handlers are not registered again for the same channel ids.
     */
    public static void registerServerReceivers() {
        if (serverReceiversRegistered) {
            return;
        }
        serverReceiversRegistered = true;
        // Payload is a single boolean, the client's request to suppress seamless slippage portals,
        // stored per player in SlippageClientCapabilities.
        NetworkManager.registerReceiver(NetworkManager.c2s(), SLIPPAGE_CLIENT_CAPABILITIES, (buf, context) -> {
            boolean suppressSeamlessPortals = buf.readBoolean();
            // The value is read from buf before queueing, so the queued task captures a plain
            // boolean and does not read the buffer later.
            context.queue(() -> {
                Player player = context.getPlayer();
                // The instanceof test also rejects a null player, so a packet with no server-side
                // player is dropped without effect.
                if (player instanceof ServerPlayer serverPlayer) {
                    SlippageClientCapabilities.setSuppressSeamlessSlippagePortals(serverPlayer, suppressSeamlessPortals);
                }
            });
        });

        // Carries no payload; arrival of the packet alone arms the lectern encounter for the
        // sending player.
        NetworkManager.registerReceiver(NetworkManager.c2s(), UNAUTHORIZED_CHURCH_LECTERN_OPENED, (buf, context) -> {
            context.queue(() -> {
                Player player = context.getPlayer();
                if (player instanceof ServerPlayer serverPlayer) {
                    DreamspaceEncounterManager.armUnauthorizedChurchLectern(serverPlayer);
                }
            });
        });

        // Also empty; the packet itself is the signal that the book was closed.
        NetworkManager.registerReceiver(NetworkManager.c2s(), UNAUTHORIZED_CHURCH_BOOK_CLOSED, (buf, context) -> {
            context.queue(() -> {
                Player player = context.getPlayer();
                if (player instanceof ServerPlayer serverPlayer) {
                    DreamspaceEncounterManager.onUnauthorizedChurchBookClosed(serverPlayer);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.c2s(), SCRIPTED_BOOK_CLOSED, (buf, context) -> {
            // Reads the UUID token that sendScriptedBook wrote first, letting
            // ParagraphAisleEncounterFlow match this close to the book it opened.
            UUID token = buf.m_130259_();
            context.queue(() -> {
                Player player = context.getPlayer();
                if (player instanceof ServerPlayer serverPlayer) {
                    ParagraphAisleEncounterFlow.onScriptedBookClosed(serverPlayer, token);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.c2s(), POCKET_HORIZON_SELECT_ITEM, (buf, context) -> {
            // Both values are read in wire order, index then slot, before the task is queued.
            int catalogueIndex = buf.m_130242_();
            // An unsigned byte gives a slot from 0 to 255, which is passed to
            // PocketHorizonInventoryService.select as read.
            int hotbarSlot = buf.readUnsignedByte();
            context.queue(() -> {
                Player player = context.getPlayer();
                if (player instanceof ServerPlayer serverPlayer) {
                    PocketHorizonInventoryService.select(serverPlayer, catalogueIndex, hotbarSlot);
                }
            });
        });
    }

    /**
     * Layout is one boolean; each call builds its own buffer.
     */
    public static void sendPhasing(ServerPlayer player, boolean phasing) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeBoolean(phasing);
        NetworkManager.sendToPlayer(player, PHASING_SYNC, buf);
    }

    /**
     * Shortcut for sendTransitionStart with the MASK visual.
     */
    public static void sendTransitionMaskStart(ServerPlayer player) {
        sendTransitionStart(player, DreamshiftTransitionVisual.MASK);
    }

    /**
     * Every visual goes out on TRANSITION_MASK_START, and the visual in the payload is what tells
     * the variants apart.
     */
    public static void sendTransitionStart(ServerPlayer player, DreamshiftTransitionVisual visual) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130068_(visual);
        NetworkManager.sendToPlayer(player, TRANSITION_MASK_START, buf);
    }

    /**
     * Empty payload: the channel id alone ends the transition.
     */
    public static void sendTransitionMaskEnd(ServerPlayer player) {
        NetworkManager.sendToPlayer(player, TRANSITION_MASK_END, emptyBuffer());
    }

    /**
     * Layout is just the sound event id; the stop message carries no id, so it does not name which
     * track to stop.
     */
    public static void sendDreamspaceMusicPlay(ServerPlayer player, ResourceLocation soundEventId) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130085_(soundEventId);
        NetworkManager.sendToPlayer(player, DREAMSPACE_MUSIC_PLAY, buf);
    }

    public static void sendDreamspaceMusicStop(ServerPlayer player) {
        NetworkManager.sendToPlayer(player, DREAMSPACE_MUSIC_STOP, emptyBuffer());
    }

    /**
     * Layout: session id, dimension id, sound event id, start game time as a long, then duration
     * in ticks; the matching stop message sends only the session id.
     */
    public static void sendScriptedSoundtrackPlay(
            ServerPlayer player,
            UUID sessionId,
            ResourceKey<Level> dimension,
            ResourceLocation soundEventId,
            long startGameTime,
            int durationTicks
    ) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130077_(sessionId);
        buf.m_130085_(dimension.m_135782_());
        buf.m_130085_(soundEventId);
        buf.writeLong(startGameTime);
        buf.m_130130_(durationTicks);
        NetworkManager.sendToPlayer(player, SCRIPTED_SOUNDTRACK_PLAY, buf);
    }

    public static void sendScriptedSoundtrackStop(ServerPlayer player, UUID sessionId) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130077_(sessionId);
        NetworkManager.sendToPlayer(player, SCRIPTED_SOUNDTRACK_STOP, buf);
    }

    /**
     * Same opening as the soundtrack play message (session id, dimension id, long start time)
     * followed by two tick counts, duration first, then the impact offset.
     */
    public static void sendInstantLnJumpscareStart(
            ServerPlayer player,
            UUID sessionId,
            ResourceKey<Level> dimension,
            long startGameTime,
            int durationTicks,
            int impactOffsetTicks
    ) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130077_(sessionId);
        buf.m_130085_(dimension.m_135782_());
        buf.writeLong(startGameTime);
        buf.m_130130_(durationTicks);
        buf.m_130130_(impactOffsetTicks);
        NetworkManager.sendToPlayer(player, INSTANT_LN_JUMPSCARE_START, buf);
    }

    public static void sendInstantLnJumpscareStop(ServerPlayer player, UUID sessionId) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130077_(sessionId);
        NetworkManager.sendToPlayer(player, INSTANT_LN_JUMPSCARE_STOP, buf);
    }

    /**
     * Layout: dimension id, day time as a long, then the weather value.
     */
    public static void sendDreamspaceEnvironment(
            ServerPlayer player,
            ResourceKey<Level> dimension,
            long dayTime,
            DreamspaceWeather weather
    ) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130085_(dimension.m_135782_());
        buf.writeLong(dayTime);
        buf.m_130068_(weather);
        NetworkManager.sendToPlayer(player, DREAMSPACE_ENVIRONMENT_SYNC, buf);
    }

    /**
     * Writes three doubles per vector, start before target, in the same order writeVec3 uses, so
     * 48 bytes of coordinates come before durationTicks.
     */
    public static void sendLostHomesDragStart(ServerPlayer player, Vec3 start, Vec3 target, int durationTicks) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeDouble(start.m_7096_());
        buf.writeDouble(start.m_7098_());
        buf.writeDouble(start.m_7094_());
        buf.writeDouble(target.m_7096_());
        buf.writeDouble(target.m_7098_());
        buf.writeDouble(target.m_7094_());
        buf.m_130130_(durationTicks);
        NetworkManager.sendToPlayer(player, LOST_HOMES_DRAG_START, buf);
    }

    public static void sendLostHomesDragStop(ServerPlayer player) {
        NetworkManager.sendToPlayer(player, LOST_HOMES_DRAG_STOP, emptyBuffer());
    }

    /**
     * Field order interleaves vectors and tick counts: start and yank target, grip and yank ticks,
     * snatch target, snatch ticks, the still-life entity id, then contactRange as a trailing
     * double.
     */
    public static void sendBonzeLadderSnatchStart(
            ServerPlayer player,
            Vec3 start,
            Vec3 yankTarget,
            int gripTicks,
            int yankTicks,
            Vec3 snatchTarget,
            int snatchTicks,
            int stillLifeEntityId,
            double contactRange
    ) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        writeVec3(buf, start);
        writeVec3(buf, yankTarget);
        buf.m_130130_(gripTicks);
        buf.m_130130_(yankTicks);
        writeVec3(buf, snatchTarget);
        buf.m_130130_(snatchTicks);
        buf.m_130130_(stillLifeEntityId);
        buf.writeDouble(contactRange);
        NetworkManager.sendToPlayer(player, BONZE_LADDER_SNATCH_START, buf);
    }

    public static void sendBonzeLadderSnatchStop(ServerPlayer player) {
        NetworkManager.sendToPlayer(player, BONZE_LADDER_SNATCH_STOP, emptyBuffer());
    }

    /**
     * Layout: id of the charging player, dimension id, rose block position, duration in ticks; the
     * stop message repeats only the charging player's id.
     */
    public static void sendDystopicUpbringChargeStart(
            ServerPlayer player,
            UUID chargingPlayerId,
            ResourceKey<Level> dimension,
            BlockPos rosePos,
            int durationTicks
    ) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130077_(chargingPlayerId);
        buf.m_130085_(dimension.m_135782_());
        buf.m_130064_(rosePos);
        buf.m_130130_(durationTicks);
        NetworkManager.sendToPlayer(player, DYSTOPIC_UPBRING_CHARGE_START, buf);
    }

    public static void sendDystopicUpbringChargeStop(ServerPlayer player, UUID chargingPlayerId) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130077_(chargingPlayerId);
        NetworkManager.sendToPlayer(player, DYSTOPIC_UPBRING_CHARGE_STOP, buf);
    }

    /**
     * Unlike the charge messages this carries no player id: dimension, rose center, target, a long
     * seed, then duration in ticks.
     */
    public static void sendDystopicUpbringZap(
            ServerPlayer player,
            ResourceKey<Level> dimension,
            Vec3 roseCenter,
            Vec3 target,
            long seed,
            int durationTicks
    ) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130085_(dimension.m_135782_());
        writeVec3(buf, roseCenter);
        writeVec3(buf, target);
        buf.writeLong(seed);
        buf.m_130130_(durationTicks);
        NetworkManager.sendToPlayer(player, DYSTOPIC_UPBRING_ZAP, buf);
    }

    /**
     * Layout: token, title, acknowledgeClose flag, page count, then each page. The token is a
     * UUID, the same type the SCRIPTED_BOOK_CLOSED receiver reads back.
     */
    public static void sendScriptedBook(ServerPlayer player, UUID token, Component title, List<Component> pages,
                                        boolean acknowledgeClose) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130077_(token);
        buf.m_130083_(title);
        buf.writeBoolean(acknowledgeClose);
        // The count goes before the pages so a reader knows how many to consume; an empty list
        // writes 0 and no pages.
        buf.m_130130_(pages.size());
        for (Component page : pages) {
            buf.m_130083_(page);
        }
        NetworkManager.sendToPlayer(player, SCRIPTED_BOOK_OPEN, buf);
    }

    /**
     * Layout is only the block position, with no dimension id.
     */
    public static void sendRealityFractureStart(ServerPlayer player, BlockPos chestPos) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130064_(chestPos);
        NetworkManager.sendToPlayer(player, REALITY_FRACTURE_START, buf);
    }

    /**
     * Start and stop share one layout, dimension id then block position, and differ only by
     * channel.
     */
    public static void sendFracturedToolStart(ServerPlayer player, ResourceKey<Level> dimension, BlockPos pos) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130085_(dimension.m_135782_());
        buf.m_130064_(pos);
        NetworkManager.sendToPlayer(player, FRACTURED_TOOL_START, buf);
    }

    public static void sendFracturedToolStop(ServerPlayer player, ResourceKey<Level> dimension, BlockPos pos) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130085_(dimension.m_135782_());
        buf.m_130064_(pos);
        NetworkManager.sendToPlayer(player, FRACTURED_TOOL_STOP, buf);
    }

    /**
     * Layout: core position, intensity as a float, then duration and kind as two ints in that
     * order.
     */
    public static void sendPocketHorizonReactorPulse(
            ServerPlayer player,
            BlockPos corePos,
            float intensity,
            int durationTicks,
            int kind
    ) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130064_(corePos);
        buf.writeFloat(intensity);
        buf.m_130130_(durationTicks);
        buf.m_130130_(kind);
        NetworkManager.sendToPlayer(player, POCKET_HORIZON_REACTOR_PULSE, buf);
    }

    /**
     * Full snapshot for one dimension: dimension id, face count, then each face in its own
     * encoding. With an empty collection only the id and a count of 0 are written.
     */
    public static void sendSlippageSync(ServerPlayer player, ResourceKey<Level> dimension, Collection<SlippageFace> faces) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130085_(dimension.m_135782_());
        buf.m_130130_(faces.size());
        for (SlippageFace face : faces) {
            face.write(buf);
        }
        NetworkManager.sendToPlayer(player, SLIPPAGE_SYNC, buf);
    }

    /**
     * Single-face message with no dimension id or count in front, unlike sendSlippageSync.
     */
    public static void sendSlippageAddOrUpdate(ServerPlayer player, SlippageFace face) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        face.write(buf);
        NetworkManager.sendToPlayer(player, SLIPPAGE_ADD_OR_UPDATE, buf);
    }

    /**
     * Removal names the slippage only by UUID.
     */
    public static void sendSlippageRemove(ServerPlayer player, UUID slippageId) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130077_(slippageId);
        NetworkManager.sendToPlayer(player, SLIPPAGE_REMOVE, buf);
    }

    /**
     * Three booleans in fixed order: whether SlippageManager chooses seamless portals, whether
     * SlippageClientCapabilities suppresses them, both computed from player.m_20194_(), then this
     * player's own request, which SlippageClientCapabilities answers for the player.
     */
    public static void sendSlippageRenderStatus(ServerPlayer player) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeBoolean(SlippageManager.shouldUseSeamlessSlippagePortals(player.m_20194_()));
        buf.writeBoolean(SlippageClientCapabilities.shouldSuppressSeamlessSlippagePortals(player.m_20194_()));
        buf.writeBoolean(SlippageClientCapabilities.playerRequestedSeamlessSuppress(player));
        NetworkManager.sendToPlayer(player, SLIPPAGE_RENDER_STATUS, buf);
    }

    /**
     * Gives a new zero-length buffer for channels whose message is only their id.
     */
    private static FriendlyByteBuf emptyBuffer() {
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    /**
     * Writes three doubles in the same order as the inline writes in sendLostHomesDragStart, 24
     * bytes per vector.
     */
    private static void writeVec3(FriendlyByteBuf buf, Vec3 value) {
        buf.writeDouble(value.m_7096_());
        buf.writeDouble(value.m_7098_());
        buf.writeDouble(value.m_7094_());
    }
}
