package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.dreamspace.DreamspaceSpecialItems;
import dev.dorrario.dreamshift.dreamspace.FloatingBarnHouseExtensionFlow;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

public final class DreamspaceEncounterManager {
    private static final List<BlockPos> WHIRL_GAP_TRACE_OFFSETS = createWhirlGapTraceOffsets();

    private static final ResourceLocation PINK_LONE_HOUSE_ENCOUNTER_ID =
        new ResourceLocation("dreamshift", "pink_lone_house_observer_reveal");

    private static final Map<UUID, PendingDreamspaceExitDoor> PENDING_DREAMSPACE_EXIT_DOORS =
        new HashMap<>();
    private static final Map<UUID, Integer> UNSCRIPTED_GUIDANCE_REMAINING = new HashMap<>();
    private static final Map<UUID, String> ACTIVE_TASK_GUIDANCE = new HashMap<>();
    private static final DreamspaceArrivalTooltipTracker ARRIVAL_TOOLTIPS =
        new DreamspaceArrivalTooltipTracker();

    private record PendingDreamspaceExitDoor(
        ResourceKey<Level> dimension,
        BlockPos doorPos,
        Block doorBlock
    ) {}

    private static final class StillLifeEscapePlayerState {
        private double lastY;
        private boolean snatching;
        private int ticksElapsed;
        private Vec3 start;
        private Vec3 yankTarget;
        private Vec3 snatchTarget;
        private Vec3 safePosition;
        private boolean originalNoGravity;

        private StillLifeEscapePlayerState(double lastY) {
            this.lastY = lastY;
        }
    }

    private static final class StillLifeEscapeSession {
        private final ResourceLocation worldId;
        private final String stillLifeId;
        private final Map<UUID, StillLifeEscapePlayerState> players = new HashMap<>();
        private StillLifeEscapePhase phase = StillLifeEscapePhase.DORMANT;
        private UUID targetPlayerId;
        private int retargetTicksRemaining;
        private long lastSharedTick = Long.MIN_VALUE;
        private boolean initialized;

        private StillLifeEscapeSession(ResourceLocation worldId, String stillLifeId) {
            this.worldId = worldId;
            this.stillLifeId = stillLifeId;
        }
    }

    /** Remembers a closed exit door the player clicked so that opening it later returns them. */
    private static void armDreamspaceExitDoor(ServerPlayer player, BlockPos clickedPos) {
        if (!DreamspaceDimensions.isDreamspaceDimension(player.m_284548_().m_46472_())) {
            return;
        }

        BlockState clickedState = player.m_284548_().m_8055_(clickedPos);
        if (!clickedState.m_60713_(Blocks.f_50672_) && !clickedState.m_60713_(Blocks.f_220853_)) {
            return;
        }

        // Pending doors are always keyed by the lower half, so clicking either half arms the same
        // position.
        BlockPos lowerPos =
            clickedState.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER
                ? clickedPos.m_7495_()
                : clickedPos;
        BlockState lowerState = player.m_284548_().m_8055_(lowerPos);
        // Only a closed door whose lower half matches the clicked block is armed. Opening it,
        // detected on a later tick, is what completes the exit.
        if (lowerState.m_60734_() != clickedState.m_60734_()
            || lowerState.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER
            || lowerState.m_61143_(DoorBlock.f_52727_)) {
            return;
        }

        Optional<DreamspaceWorld> loadedWorld = DreamspaceWorldManager.getLoadedWorldForPlayer(player);
        if (loadedWorld.isEmpty()) {
            return;
        }
        // In the Mosaic Meters world any closed copper door of this type arms an exit. Elsewhere
        // only an oak-style door matching a scripted whirl gap does so.
        if (
            lowerState.m_60713_(Blocks.f_220853_)
                && FloatingBarnHouseExtensionFlow.MOSAIC_METERS_ID.equals(loadedWorld.get().id())
        ) {
            PENDING_DREAMSPACE_EXIT_DOORS.put(
                player.m_20148_(),
                new PendingDreamspaceExitDoor(
                    player.m_284548_().m_46472_(),
                    lowerPos,
                    Blocks.f_220853_
                )
            );
            return;
        }
        if (!lowerState.m_60713_(Blocks.f_50672_)) {
            return;
        }
        for (DreamspaceEncounter encounter : loadedWorld.get().encounters()) {
            if (
                !encounter.isWhirlGapScripted()
                    || encounter.whirlGap().isEmpty()
                    || !encounter.whirlGap().get().doorPos().equals(lowerPos)
            ) {
                continue;
            }

            PENDING_DREAMSPACE_EXIT_DOORS.put(
                player.m_20148_(),
                new PendingDreamspaceExitDoor(
                    player.m_284548_().m_46472_(),
                    lowerPos,
                    Blocks.f_50672_
                )
            );
            return;
        }
    }

    private static void tickPendingDreamspaceExitDoors(MinecraftServer server) {
        Iterator<Map.Entry<UUID, PendingDreamspaceExitDoor>> iterator =
            PENDING_DREAMSPACE_EXIT_DOORS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingDreamspaceExitDoor> entry = iterator.next();
            PendingDreamspaceExitDoor pending = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // Pending doors are discarded when the player logs out or changes dimension, so an
            // exit is never completed from a different world.
            if (player == null
                || !player.m_284548_().m_46472_().equals(pending.dimension())
                || !DreamspaceDimensions.isDreamspaceDimension(player.m_284548_().m_46472_())) {
                iterator.remove();
                continue;
            }

            BlockState lowerState = player.m_284548_().m_8055_(pending.doorPos());
            if (
                !lowerState.m_60713_(pending.doorBlock())
                    || lowerState.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER
                    || !lowerState.m_61143_(DoorBlock.f_52727_)
            ) {
                iterator.remove();
                continue;
            }

            // The entry is removed before completing the exit, so a door that stays open triggers
            // the return only once. Closed or changed doors drop the entry without any effect.
            iterator.remove();
            completeDreamspaceDoorExit(player, pending, lowerState);
        }
    }

    private static void completeDreamspaceDoorExit(
        ServerPlayer player,
        PendingDreamspaceExitDoor pending,
        BlockState lowerState
    ) {
        BlockState upperState = player.m_284548_().m_8055_(pending.doorPos().m_7494_());
        if (!upperState.m_60713_(pending.doorBlock())
            || upperState.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.UPPER) {
            Dreamshift.LOGGER.warn(
                "Dreamspace exit door {} is missing its upper half; leaving {} in Dreamspace.",
                pending.doorPos(),
                player.m_36316_().getName()
            );
            return;
        }

        BlockPos dreamPlayerPos = player.m_20183_();
        // The door's offset from the player is taken in the dream dimension before returning. It
        // is reapplied to the player's position after return, so the trace door lands in the same
        // relative spot. For example, a door at (10, 64, 5) with the player at (8, 64, 5) gives an
        // offset of (2, 0, 0).
        BlockPos relativeDoorPos =
            new BlockPos(
                pending.doorPos().m_123341_() - dreamPlayerPos.m_123341_(),
                pending.doorPos().m_123342_() - dreamPlayerPos.m_123342_(),
                pending.doorPos().m_123343_() - dreamPlayerPos.m_123343_()
            );

        // Once this succeeds the player has already left, so later failures below only log and
        // never undo the return.
        if (!RealitySlipManager.returnFromDreamspace(player)) {
            Dreamshift.LOGGER.warn(
                "Dreamspace door exit failed for {}; no reality trace was placed.",
                player.m_36316_().getName()
            );
            return;
        }

        ServerLevel returnLevel = player.m_284548_();
        BlockPos exactTracePos = player.m_20183_().m_121955_(relativeDoorPos);
        Optional<BlockPos> tracePos = findDreamspaceDoorTracePosition(returnLevel, exactTracePos);
        if (tracePos.isEmpty()) {
            Dreamshift.LOGGER.info(
                "Dreamspace door returned {} but found no safe reality-trace position near {}.",
                player.m_36316_().getName(),
                exactTracePos
            );
            return;
        }

        if (!placeDreamspaceDoorTrace(
            returnLevel,
            tracePos.get(),
            lowerState,
            upperState
        )) {
            Dreamshift.LOGGER.warn(
                "Dreamspace door returned {} but failed to place the reality-trace door at {}.",
                player.m_36316_().getName(),
                tracePos.get()
            );
        }
    }

    private static Optional<BlockPos> findDreamspaceDoorTracePosition(
        ServerLevel level,
        BlockPos exactPos
    ) {
        for (BlockPos offset : WHIRL_GAP_TRACE_OFFSETS) {
            BlockPos lowerPos = exactPos.m_121955_(offset);
            BlockPos upperPos = lowerPos.m_7494_();
            // Cells holding block entities are skipped, so placing the trace never overwrites a
            // container or similar block.
            if (level.m_7702_(lowerPos) != null || level.m_7702_(upperPos) != null) {
                continue;
            }

            BlockState lowerState = level.m_8055_(lowerPos);
            BlockState upperState = level.m_8055_(upperPos);
            if (!isReplaceableForDreamspaceDoorTrace(lowerState)
                || !isReplaceableForDreamspaceDoorTrace(upperState)) {
                continue;
            }

            BlockPos supportPos = lowerPos.m_7495_();
            // The door needs a sturdy top face below the lower half, otherwise it would have no
            // support.
            if (!level.m_8055_(supportPos).m_60783_(level, supportPos, Direction.UP)) {
                continue;
            }

            // An immutable copy is returned because lowerPos may be a mutable position from the
            // offset arithmetic.
            return Optional.of(lowerPos.m_7949_());
        }
        return Optional.empty();
    }

    private static boolean isReplaceableForDreamspaceDoorTrace(BlockState state) {
        return state.m_60795_() || state.m_247087_();
    }

    private static void updatePinkLoneHouseGuidance(
        ServerPlayer player,
        DreamspaceEncounter encounter,
        EncounterSession session
    ) {
        if (!PINK_LONE_HOUSE_ENCOUNTER_ID.equals(encounter.id())) {
            return;
        }

        switch (session.phase) {
            case IDLE, QUEUED_REVEAL ->
                showTaskGuidance(player, "0/2 Carefully examine backyard");
            case REVEALED_WAITING_FOR_LOOK ->
                showTaskGuidance(player, "1/2 Slowly turn around");
            default -> clearTaskGuidance(player);
        }
    }

    private static void updateTimezonesGuidance(ServerPlayer player, EncounterSession session) {
        // The flash text overrides the phase guidance until the given game tick.
        if (player.m_284548_().m_46467_() < session.guidanceFlashUntilTick) {
            showTaskGuidance(player, "did you see that?");
            return;
        }
        switch (session.phase) {
            case IDLE, TIMEZONES_OBSERVER_IDLE ->
                showTaskGuidance(player, "0/2 Collect your Employee Card");
            case TIMEZONES_OBSERVER_WAITING, TIMEZONES_COUNTDOWN_STARTED ->
                showTaskGuidance(player, "1/2 Check in at the front desk");
            default -> clearTaskGuidance(player);
        }
    }

    private static void updateUnauthorizedChurchGuidance(ServerPlayer player, EncounterSession session) {
        switch (session.phase) {
            case IDLE -> showTaskGuidance(player, "0/2 Begin your sermon");
            case UNAUTHORIZED_OBSERVERS_VISIBLE ->
                showTaskGuidance(player, "1/2 Gather your audience");
            default -> clearTaskGuidance(player);
        }
    }

    private static void updateDystopicRuinsGuidance(ServerPlayer player, EncounterSession session) {
        if (session.phase == EncounterPhase.IDLE || session.phase == EncounterPhase.DYSTOPIC_OBSERVER_IDLE) {
            if (DreamspaceSpecialItems.hasIndustrialRebirth(player.m_150109_())) {
                showTaskGuidance(player, "0/1 Complete the exchange");
            } else if (anyPlayerHasIndustrialRebirth(player.m_284548_())) {
                clearTaskGuidance(player);
            } else {
                showTaskGuidance(player, "Come back later");
            }
        } else if (session.phase == EncounterPhase.DYSTOPIC_POTION_THROWN && hasStaleLightPotion(player)) {
            showTaskGuidance(player, "0/1 Take a sip");
        } else {
            clearTaskGuidance(player);
        }
    }

    private static void updateDystopicUpbringGuidance(ServerPlayer player, DreamspaceEncounter encounter) {
        if (DystopicUpbringEncounterFlow.shouldShowRoseGuidance(player, encounter)) {
            showTaskGuidance(player, "Stay with the rose.");
        } else {
            clearTaskGuidance(player);
        }
    }

    private static void updateUnifiedOblivionGuidance(ServerPlayer player, DreamspaceEncounter encounter) {
        Optional<String> guidance = UnifiedOblivionEncounterFlow.guidanceFor(player, encounter);
        if (guidance.isPresent()) {
            showTaskGuidance(player, guidance.get());
        } else {
            clearTaskGuidance(player);
        }
    }

    private static boolean anyPlayerHasIndustrialRebirth(ServerLevel level) {
        for (ServerPlayer player : level.m_6907_()) {
            if (DreamspaceSpecialItems.hasIndustrialRebirth(player.m_150109_())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasStaleLightPotion(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (DreamspaceSpecialItems.isStaleLightPotion(player.m_150109_().m_8020_(slot))) {
                return true;
            }
        }
        return false;
    }

    private static void tickUnscriptedGuidance(ServerPlayer player) {
        // A player with no entry starts with 100 ticks of the hint. At 0 the bar is cleared once
        // and the count is parked at -1, so the hint is not shown again until the entry is
        // removed.
        int ticksRemaining = UNSCRIPTED_GUIDANCE_REMAINING.getOrDefault(player.m_20148_(), 100);
        if (ticksRemaining > 0) {
            sendActionBar(player, "Take fall damage to wake up");
            UNSCRIPTED_GUIDANCE_REMAINING.put(player.m_20148_(), ticksRemaining - 1);
        } else if (ticksRemaining == 0) {
            sendActionBar(player, "");
            UNSCRIPTED_GUIDANCE_REMAINING.put(player.m_20148_(), -1);
        }
    }

    private static void clearUnscriptedGuidance(ServerPlayer player) {
        Integer ticksRemaining = UNSCRIPTED_GUIDANCE_REMAINING.remove(player.m_20148_());
        // The bar is only blanked if the hint was still counting down or had just hit 0. After
        // expiry (-1) the bar is no longer ours to clear.
        if (ticksRemaining != null && ticksRemaining >= 0) {
            sendActionBar(player, "");
        }
    }

    private static void tickArrivalTooltip(ServerPlayer player, DreamspaceWorld world) {
        Optional<String> tooltip = world.arrivalTooltip();
        if (tooltip.isEmpty()) {
            return;
        }
        DreamspaceArrivalTooltipTracker.TickResult result = ARRIVAL_TOOLTIPS.tick(
            player.m_20148_(),
            world.id(),
            tooltip.get(),
            world.arrivalTooltipTicks()
        );
        if (result.text().isPresent()) {
            sendActionBar(player, result.text().get());
        } else if (result.justExpired()) {
            // When the arrival tooltip expires, the bar falls back to the current task guidance,
            // or blank if there is none, instead of leaving stale text showing.
            sendActionBar(player, ACTIVE_TASK_GUIDANCE.getOrDefault(player.m_20148_(), ""));
        }
    }

    private static void clearArrivalTooltip(ServerPlayer player) {
        if (ARRIVAL_TOOLTIPS.clear(player.m_20148_())) {
            sendActionBar(player, "");
        }
    }

    private static void showTaskGuidance(ServerPlayer player, String text) {
        ACTIVE_TASK_GUIDANCE.put(player.m_20148_(), text);
        sendActionBar(player, text);
    }

    private static void clearTaskGuidance(ServerPlayer player) {
        // The bar is blanked only if guidance had been shown, so repeated clears send no extra
        // packets.
        if (ACTIVE_TASK_GUIDANCE.remove(player.m_20148_()) != null) {
            sendActionBar(player, "");
        }
    }

    private static void sendActionBar(ServerPlayer player, String text) {
        player.f_8906_.m_9829_(new ClientboundSystemChatPacket(Component.m_237113_(DreamspaceTooltipText.unwrapOuterParentheses(text)), true));
    }

    private static List<BlockPos> createWhirlGapTraceOffsets() {
        List<BlockPos> offsets = new ArrayList<>();
        for (int z = -2; z <= 2; z++) {
            for (int x = -2; x <= 2; x++) {
                offsets.add(new BlockPos(x, 0, z));
            }
        }

        // Offsets are tried nearest first by squared horizontal distance, then by z, then by x, so
        // the search order is deterministic. The exact position (0,0) is always tried first, and
        // the 25 offsets stay on one y level.
        offsets.sort(
            Comparator
                .comparingInt((BlockPos offset) -> offset.m_123341_() * offset.m_123341_()
                    + offset.m_123343_() * offset.m_123343_())
                .thenComparingInt(Vec3i::m_123343_)
                .thenComparingInt(Vec3i::m_123341_)
        );
        return List.copyOf(offsets);
    }

    /** Advances one player's drag and ends it early once the path touches the Still Life. */
    private static void tickStillLifeEscapeDrag(
        ServerPlayer player,
        DreamspaceEncounter.StillLifeEscapeEncounter script,
        StillLifeEscapeSession session,
        StillLifeEscapePlayerState state
    ) {
        state.ticksElapsed++;
        Vec3 position;
        // The grip phase runs for gripTicks but is interpolated over yankTicks, clamped to 1. If
        // yankTicks is shorter, the player rests on yankTarget for the remaining grip ticks; if it
        // is longer, the yank never reaches yankTarget before the snatch phase starts.
        if (state.ticksElapsed <= script.gripTicks()) {
            double progress = Mth.m_14008_(
                (double) state.ticksElapsed / script.yankTicks(),
                0.0,
                1.0
            );
            position = state.start.m_165921_(state.yankTarget, smoothStep(progress));
        } else {
            double progress = Mth.m_14008_(
                (double) (state.ticksElapsed - script.gripTicks()) / script.snatchTicks(),
                0.0,
                1.0
            );
            // The coefficients sum to 1, so the curve runs from 0 to 1 but starts slowly and
            // speeds up. At progress 0.5 it gives 0.175 + 0.1625 = 0.3375, at 1.0 it gives exactly
            // 1.0.
            double accelerated = 0.35 * progress + 0.65 * progress * progress;
            position = state.yankTarget.m_165921_(state.snatchTarget, accelerated);
        }

        StillLifeEntity stillLife = findAuthoredStillLife(
            player.m_284548_(),
            session.worldId,
            session.stillLifeId
        );
        if (stillLife != null) {
            // A contact is tested along the segment from the current position to this tick's
            // target. When one is found, the player stops at the first touching point rather than
            // passing through the Still Life. NaN means no contact within contactRange.
            double contactProgress = StillLifeEscapeFlow.firstContactProgress(
                player.m_20182_(),
                position,
                stillLife.m_20182_(),
                script.contactRange()
            );
            if (!Double.isNaN(contactProgress)) {
                Vec3 touchedPosition = player.m_20182_().m_165921_(position, contactProgress);
                applyStillLifeEscapeDragPosition(player, touchedPosition);
                finishStillLifeEscapeDrag(player, state, "BonzeP drag contact");
                return;
            }
        }

        applyStillLifeEscapeDragPosition(player, position);
        // The drag ends on the tick where ticksElapsed reaches gripTicks + snatchTicks, when the
        // snatch progress is clamped to 1 and the player sits on snatchTarget.
        if (state.ticksElapsed < script.gripTicks() + script.snatchTicks()) {
            return;
        }
        finishStillLifeEscapeDrag(player, state, "BonzeP ladder snatch");
    }

    private static void finishStillLifeEscapeDrag(
        ServerPlayer player,
        StillLifeEscapePlayerState state,
        String reason
    ) {
        // The drag state is always torn down before the return attempt. If the return fails, the
        // player is put back at the saved safe position and normal tracking resumes from their
        // current Y.
        stopStillLifeEscapeDrag(player, state);
        if (returnStillLifeEscapePlayer(player, reason)) {
            return;
        }
        restoreStillLifeEscapePosition(player, state);
        state.snatching = false;
        state.lastY = player.m_20186_();
    }

    private static void applyStillLifeEscapeDragPosition(ServerPlayer player, Vec3 position) {
        player.m_6034_(position.m_7096_(), position.m_7098_(), position.m_7094_());
        // Velocity and fall distance are zeroed each tick, so the forced movement never builds up
        // fall damage or momentum. The hurt-marked flag pushes the position to the client.
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
    }

    private static void stopStillLifeEscapeDrag(
        ServerPlayer player,
        StillLifeEscapePlayerState state
    ) {
        DreamshiftNetwork.sendBonzeLadderSnatchStop(player);
        DreamshiftPhasingState.setServerScriptedDrag(player.m_20148_(), false);
        // This restores the gravity flag that was saved when the drag began.
        player.m_20242_(state.originalNoGravity);
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
    }

    private static void cancelStillLifeEscapeDrag(
        ServerPlayer player,
        StillLifeEscapePlayerState state,
        boolean restorePosition
    ) {
        // This does nothing unless a drag is active, so it is safe to call repeatedly.
        if (!state.snatching) {
            return;
        }
        stopStillLifeEscapeDrag(player, state);
        // A dead player is not teleported back, even when a restore is requested.
        if (restorePosition && player.m_6084_()) {
            restoreStillLifeEscapePosition(player, state);
        }
        state.snatching = false;
    }

    private static void restoreStillLifeEscapePosition(
        ServerPlayer player,
        StillLifeEscapePlayerState state
    ) {
        // A null safePosition leaves the player wherever the drag put them.
        if (state.safePosition == null) {
            return;
        }
        player.m_8999_(
            player.m_284548_(),
            state.safePosition.m_7096_(),
            state.safePosition.m_7098_(),
            state.safePosition.m_7094_(),
            player.m_146908_(),
            player.m_146909_()
        );
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
    }

    private static boolean returnStillLifeEscapePlayer(ServerPlayer player, String reason) {
        // Momentum and fall distance are cleared before the return so they do not carry into the
        // destination.
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
        boolean returned = RealitySlipManager.returnFromDreamspace(player);
        if (!returned) {
            Dreamshift.LOGGER.warn(
                "Still Life escape failed to return {} after {}; stored origin may be missing.",
                player.m_36316_().getName(),
                reason
            );
        }
        return returned;
    }

}
