package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceAuthoredStillLifeManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class DreamspaceEncounterManager {
    /**
     * Keyed by dimension and encounter id, so each authored encounter per dimension has one
     * session shared by every player in it.
     */
    private static final Map<DystopicEncounterKey, StillLifeEscapeSession> STILL_LIFE_ESCAPE_SESSIONS = new HashMap<>();

    private enum StillLifeEscapePhase {
        DORMANT,
        RUMBLING,
        CHASING,
        COMPLETE
    }

    private record DystopicEncounterKey(ResourceKey<Level> dimension, ResourceLocation encounterId) {
    }

    private static final class LostHomesPlayerState {
        private LostHomesPhase phase = LostHomesPhase.OPENING_THOUGHT;
        private int ticksRemaining;
        private boolean introMusicSuppressed;
        private boolean reachedTopFloor;
        private int stillLifeSoundStep;
        private StillLifeEntity stillLife;
        private int balconyTicks;
        private Vec3 balconyPullStart;
        private Vec3 balconyPullTarget;
        private Vec3 balconyReturnPos;
        private float balconyReturnYaw;
        private float balconyReturnPitch;
        private Boolean balconyOriginalNoGravity;
        private int balconyPullTicksElapsed;

        private LostHomesPlayerState(int openingTooltipTicks) {
            // Negative tooltip durations are clamped to zero.
            this.ticksRemaining = Math.max(0, openingTooltipTicks);
        }

        /**
         * A Still Life that has already been removed is not discarded again; the reference is
         * always cleared so the next tick spawns a fresh one.
         */
        private void discardStillLife() {
            if (this.stillLife != null && !this.stillLife.m_213877_()) {
                this.stillLife.m_146870_();
            }
            this.stillLife = null;
        }
    }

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

    private static ServerPlayer nearestPlayer(ServerLevel level, Vec3 pos) {
        ServerPlayer nearest = null;
        double nearestDistanceSqr = Double.MAX_VALUE;
        for (ServerPlayer player : level.m_6907_()) {
            double distanceSqr = player.m_20182_().m_82557_(pos);
            if (distanceSqr < nearestDistanceSqr) {
                nearest = player;
                nearestDistanceSqr = distanceSqr;
            }
        }
        return nearest;
    }

    private static void playLostHomesStillLifeSound(ServerLevel level, DreamspaceEncounter.LostHomesEncounter lostHomes, int soundIndex) {
        // floorMod wraps any index, negatives included, into the list; the pitch is not wrapped,
        // so with index 3 it is 0.78 + 0.24 = 1.02. An empty position list throws here.
        Vec3 pos = lostHomes.stillLifeSoundPositions().get(Math.floorMod(soundIndex, lostHomes.stillLifeSoundPositions().size()));
        level.m_6263_(null, pos.m_7096_(), pos.m_7098_(), pos.m_7094_(), ModSoundEvents.STILL_LIFE_AMBIENT.get(), SoundSource.HOSTILE, 0.9F, 0.78F + soundIndex * 0.08F);
    }

    private static void tickLostHomesStillLife(ServerPlayer player, DreamspaceEncounter.LostHomesEncounter lostHomes, LostHomesPlayerState state) {
        if (state.stillLife == null || state.stillLife.m_213877_()) {
            state.stillLife = spawnLostHomesStillLife(player.m_284548_(), resolveLostHomesStillLifeSpawnPos(player, lostHomes));
            if (state.stillLife == null) {
                return;
            }
        }

        StillLifeEntity stillLife = state.stillLife;
        // Squared range avoids a square root: a range of 1.5 compares against 2.25.
        double contactRangeSqr = lostHomes.stillLifeContactRange() * lostHomes.stillLifeContactRange();
        if (stillLife.m_20182_().m_82557_(player.m_20182_()) <= contactRangeSqr) {
            state.discardStillLife();
            returnLostHomesPlayerToOrigin(player, "Still Life contact");
            return;
        }

        // Only horizontal distance drives the chase; vertical velocity is carried over from the
        // entity so gravity still applies.
        Vec3 delta = horizontal(player.m_20182_().m_82546_(stillLife.m_20182_()));
        double distance = delta.m_82553_();
        // When the two are almost on top of each other there is no direction to normalize, so the
        // step is skipped.
        if (distance <= 0.001D) {
            return;
        }

        // The step is capped at the remaining distance so the Still Life never overshoots the
        // player.
        Vec3 step = delta.m_82541_().m_82490_(Math.min(lostHomes.stillLifeChaseSpeed(), distance));
        stillLife.m_20256_(new Vec3(step.m_7096_(), stillLife.m_20184_().m_7098_(), step.m_7094_()));
        stillLife.m_6478_(net.minecraft.world.entity.MoverType.SELF, step);
        // atan2(-x, z) turns the movement vector into Minecraft yaw, where 0 faces +Z; a step
        // along +X gives -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-step.f_82479_, step.f_82481_));
        stillLife.m_146922_(yaw);
        stillLife.m_5616_(yaw);
        stillLife.m_5618_(yaw);
    }

    // Keeps the spawn point at least 16 blocks away horizontally from the player.
    private static Vec3 resolveLostHomesStillLifeSpawnPos(ServerPlayer player, DreamspaceEncounter.LostHomesEncounter lostHomes) {
        Vec3 configuredPos = lostHomes.stillLifeSpawnPos();
        Vec3 horizontalOffset = horizontal(configuredPos.m_82546_(player.m_20182_()));
        double distance = horizontalOffset.m_82553_();
        if (distance >= 16.0D) {
            return configuredPos;
        }

        // When the configured point is level with the player, the spawn is placed behind the
        // player's look direction instead. If that is vertical too, -X is used.
        Vec3 direction = distance > 0.001D
                ? horizontalOffset.m_82541_()
                : horizontal(player.m_20154_()).m_82490_(-1.0D);
        if (direction.m_82556_() <= 0.001D) {
            direction = new Vec3(-1.0D, 0.0D, 0.0D);
        } else {
            direction = direction.m_82541_();
        }

        Vec3 adjusted = player.m_20182_().m_82549_(direction.m_82490_(16.0D));
        // Only X and Z move to the 16-block ring; Y stays at the configured height. Example:
        // configured point 4 blocks east of the player moves to 16 blocks east.
        return new Vec3(adjusted.m_7096_(), configuredPos.m_7098_(), adjusted.m_7094_());
    }

    private static StillLifeEntity spawnLostHomesStillLife(ServerLevel level, Vec3 pos) {
        StillLifeEntity stillLife = ModEntityTypes.STILL_LIFE.get().m_20615_(level);
        if (stillLife == null) {
            return null;
        }

        stillLife.configureBundledSkin(
                "Forgoted",
                Dreamshift.id("textures/entity/forgoted.png"),
                StillLifeEntity.SkinModel.CLASSIC,
                112944618509503L
        );
        stillLife.m_7678_(pos.m_7096_(), pos.m_7098_(), pos.m_7094_(), 90.0F, 0.0F);
        stillLife.m_5616_(90.0F);
        stillLife.m_5618_(90.0F);
        stillLife.setFixedInitialFacing(true);
        stillLife.setScriptedEncounterEntity(true);
        stillLife.m_20331_(true);
        // Returns null when the level refuses the entity, so the caller tries to spawn again next
        // tick.
        return level.m_7967_(stillLife) ? stillLife : null;
    }

    private static boolean returnLostHomesPlayerToOrigin(ServerPlayer player, String reason) {
        // Motion and fall distance are cleared, and a velocity update is flagged, before leaving
        // Dreamspace, so momentum and fall damage do not carry over.
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
        boolean returned = RealitySlipManager.returnFromDreamspace(player);
        if (!returned) {
            Dreamshift.LOGGER.warn("Lost Homes failed to return {} after {}; stored origin may be missing.", player.m_36316_().getName(), reason);
        }
        return returned;
    }

    private static void stopLostHomesBalconyDrag(ServerPlayer player, LostHomesPlayerState state) {
        DreamshiftNetwork.sendLostHomesDragStop(player);
        DreamshiftPhasingState.setServerScriptedDrag(player.m_20148_(), false);
        // Null means no gravity override was recorded, so the player's current setting is left as
        // is; it is cleared after restoring so a second stop does nothing.
        if (state.balconyOriginalNoGravity != null) {
            player.m_20242_(state.balconyOriginalNoGravity);
            state.balconyOriginalNoGravity = null;
        }
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
    }

    private static void restoreLostHomesBalconyPosition(ServerPlayer player, LostHomesPlayerState state) {
        if (state.balconyReturnPos != null) {
            player.m_8999_(player.m_284548_(), state.balconyReturnPos.m_7096_(), state.balconyReturnPos.m_7098_(), state.balconyReturnPos.m_7094_(), state.balconyReturnYaw, state.balconyReturnPitch);
        }
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
    }

    private static void tickStillLifeEscapeEncounter(ServerPlayer player, DreamspaceWorld world, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.StillLifeEscapeEncounter> configured = encounter.stillLifeEscape();
        if (configured.isEmpty()) {
            clearTaskGuidance(player);
            return;
        }

        DreamspaceEncounter.StillLifeEscapeEncounter script = configured.get();
        DystopicEncounterKey key = new DystopicEncounterKey(player.m_284548_().m_46472_(), encounter.id());
        StillLifeEscapeSession session = STILL_LIFE_ESCAPE_SESSIONS.computeIfAbsent(key,
                ignored -> new StillLifeEscapeSession(world.id(), script.stillLifeId()));

        // The shared session logic runs once per game tick, whichever player ticks first.
        long gameTime = player.m_284548_().m_46467_();
        // Several players in the same dimension call this each tick; comparing game time keeps the
        // shared Still Life update from running more than once per tick. The starting value
        // Long.MIN_VALUE ensures the first call always runs it.
        if (session.lastSharedTick != gameTime) {
            session.lastSharedTick = gameTime;
            tickStillLifeEscapeShared(player.m_284548_(), world, script, session);
        }
        if (session.phase != StillLifeEscapePhase.CHASING) {
            clearTaskGuidance(player);
            return;
        }

        showTaskGuidance(player, script.taskText());
        StillLifeEscapePlayerState state = session.players.computeIfAbsent(player.m_20148_(),
                ignored -> new StillLifeEscapePlayerState(player.m_20186_()));
        // A dead or spectating player is removed from the session; any drag in progress is
        // cancelled without moving them back.
        if (!player.m_6084_() || player.m_5833_()) {
            cancelStillLifeEscapeDrag(player, state, false);
            session.players.remove(player.m_20148_());
            clearTaskGuidance(player);
            return;
        }

        if (state.snatching) {
            tickStillLifeEscapeDrag(player, script, session, state);
            return;
        }

        // Comparing against last tick's Y catches climbing even when vertical velocity reads zero
        // on the server. lastY is updated after this check, also on the tick the drag starts.
        if (isAscendingEscapeLadder(player, script.escapeLadderBounds(), state.lastY)) {
            startStillLifeEscapeDrag(player, script, session, state);
        }
        state.lastY = player.m_20186_();
    }

    private static void tickStillLifeEscapeShared(ServerLevel level, DreamspaceWorld world, DreamspaceEncounter.StillLifeEscapeEncounter script, StillLifeEscapeSession session) {
        StillLifeEntity stillLife = findAuthoredStillLife(level, world.id(), script.stillLifeId());
        if (stillLife == null) {
            return;
        }

        stillLife.setAuthoredEncounterControlled(true);
        stillLife.setEmissiveEyesTexture(script.eyesTexture());
        stillLife.setEscapeRumbleSound(script.rumbleSound());
        stillLife.setEscapeRumbleRadius(script.rumbleRadius());
        // Pose reset and the DORMANT phase are applied only the first time an authored Still Life
        // is found for this session, not when the session is created, so a session made while the
        // entity was absent still gets reset once it appears.
        if (!session.initialized) {
            session.initialized = true;
            session.phase = StillLifeEscapePhase.DORMANT;
            resetAuthoredStillLifePose(stillLife, findAuthoredStillLifeMetadata(world, script.stillLifeId()));
        }

        List<ServerPlayer> candidates = level.m_6907_().stream()
                .filter(LivingEntity::m_6084_)
                .filter(candidate -> !candidate.m_5833_())
                .toList();

        // DORMANT and RUMBLING are re-evaluated every tick, so leaving rumble range drops back to
        // DORMANT; once CHASING is reached nothing here leaves it, and COMPLETE is never set in
        // this file.
        if (session.phase == StillLifeEscapePhase.DORMANT || session.phase == StillLifeEscapePhase.RUMBLING) {
            boolean inRumbleRange = candidates.stream()
                    .anyMatch(candidate -> candidate.m_20182_().m_82557_(stillLife.m_20182_()) <= script.rumbleRadius() * script.rumbleRadius());
            if (!inRumbleRange) {
                session.phase = StillLifeEscapePhase.DORMANT;
                stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.OFF);
                return;
            }

            session.phase = StillLifeEscapePhase.RUMBLING;
            stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.RUMBLING);
            // Reveal needs a player inside the transformation radius and, when the script demands
            // it, in line of sight; the first such player in list order triggers the chase on this
            // same tick.
            ServerPlayer revealingPlayer = candidates.stream()
                    .filter(candidate -> candidate.m_20182_()
                            .m_82557_(stillLife.m_20182_()) <= script.transformationRadius() * script.transformationRadius())
                    .filter(candidate -> !script.requireLineOfSight() || stillLife.m_142582_(candidate))
                    .findFirst()
                    .orElse(null);
            if (revealingPlayer == null) {
                return;
            }

            session.phase = StillLifeEscapePhase.CHASING;
            stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.GLOWING);
            stillLife.setScriptedChaseActive(true);
            stillLife.m_20331_(true);
            BuiltInRegistries.f_256894_.m_6612_(script.transformationSound())
                    .ifPresent(sound -> level.m_6263_(null, stillLife.m_20185_(), stillLife.m_20186_(), stillLife.m_20189_(), sound, SoundSource.HOSTILE, 1.0F, 1.0F));
            for (ServerPlayer participant : candidates) {
                showTaskGuidance(participant, script.taskText());
            }
        }

        if (session.phase != StillLifeEscapePhase.CHASING) {
            return;
        }

        stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.GLOWING);
        stillLife.setScriptedChaseActive(true);
        stillLife.m_20331_(true);
        // Post-decrement: the counter is tested before it drops, so a value of 20 lets the current
        // target stand for about 20 more shared ticks before a forced retarget; an invalid target
        // (gone, dead, spectating, snatched) forces one at once.
        if (session.retargetTicksRemaining-- <= 0 || !isValidStillLifeEscapeTarget(level, session)) {
            ServerPlayer nearest = nearestStillLifeEscapeTarget(level, stillLife.m_20182_(), session);
            session.targetPlayerId = nearest == null ? null : nearest.m_20148_();
            session.retargetTicksRemaining = 20;
        }

        ServerPlayer target = session.targetPlayerId == null ? null
                : level.m_7654_().m_6846_().m_11259_(session.targetPlayerId);
        if (target != null) {
            Vec3 delta = horizontal(target.m_20182_().m_82546_(stillLife.m_20182_()));
            double distance = delta.m_82553_();
            if (distance > 0.001D) {
                Vec3 step = delta.m_82541_().m_82490_(Math.min(script.chaseSpeed(), distance));
                stillLife.m_20256_(new Vec3(step.m_7096_(), stillLife.m_20184_().m_7098_(), step.m_7094_()));
                stillLife.m_6478_(net.minecraft.world.entity.MoverType.SELF, step);
                float yaw = (float) Math.toDegrees(Math.atan2(-step.m_7096_(), step.m_7094_()));
                stillLife.m_146922_(yaw);
                stillLife.m_5616_(yaw);
                stillLife.m_5618_(yaw);
            }
        }

        double contactRangeSqr = script.contactRange() * script.contactRange();
        // Players mid-snatch are skipped so the ladder drag is not cut short by contact. A player
        // whose return fails stays in the session and is tried again next tick.
        for (ServerPlayer candidate : List.copyOf(candidates)) {
            StillLifeEscapePlayerState state = session.players.get(candidate.m_20148_());
            if (state != null && state.snatching) {
                continue;
            }
            if (candidate.m_20182_().m_82557_(stillLife.m_20182_()) > contactRangeSqr) {
                continue;
            }
            if (!returnStillLifeEscapePlayer(candidate, "BonzeP contact")) {
                continue;
            }
            clearTaskGuidance(candidate);
            session.players.remove(candidate.m_20148_());
            // Clearing the target and zeroing the countdown makes the next shared tick pick a new
            // nearest player at once.
            if (candidate.m_20148_().equals(session.targetPlayerId)) {
                session.targetPlayerId = null;
                session.retargetTicksRemaining = 0;
            }
        }
    }

    private static StillLifeEntity findAuthoredStillLife(ServerLevel level, ResourceLocation worldId, String stillLifeId) {
        Entity entity = level.m_8791_(DreamspaceAuthoredStillLifeManager.entityId(worldId, stillLifeId));
        return entity instanceof StillLifeEntity stillLife ? stillLife : null;
    }

    private static boolean isValidStillLifeEscapeTarget(ServerLevel level, StillLifeEscapeSession session) {
        if (session.targetPlayerId == null) {
            return false;
        }
        ServerPlayer target = level.m_7654_().m_6846_().m_11259_(session.targetPlayerId);
        StillLifeEscapePlayerState state = session.players.get(session.targetPlayerId);
        return target != null
                && target.m_284548_() == level
                && target.m_6084_()
                && !target.m_5833_()
                && (state == null || !state.snatching);
    }

    private static ServerPlayer nearestStillLifeEscapeTarget(ServerLevel level, Vec3 position, StillLifeEscapeSession session) {
        return level.m_6907_().stream()
                .filter(LivingEntity::m_6084_)
                .filter(candidate -> !candidate.m_5833_())
                .filter(candidate -> {
                    StillLifeEscapePlayerState state = session.players.get(candidate.m_20148_());
                    return state == null || !state.snatching;
                })
                .min(Comparator.comparingDouble(candidate -> candidate.m_20182_().m_82557_(position)))
                .orElse(null);
    }

    private static boolean isAscendingEscapeLadder(ServerPlayer player, DreamspaceEncounter.BlockBounds bounds, double previousY) {
        BlockPos feet = player.m_20183_();
        BlockPos ladderPos = null;
        // Checks the feet block, the blocks above and below, and the four horizontal neighbours,
        // so a ladder on an adjacent wall counts. The first ladder found inside the bounds is
        // used.
        for (BlockPos candidate : List.of(feet, feet.m_7494_(), feet.m_7495_(), feet.m_122012_(), feet.m_122019_(), feet.m_122029_(), feet.m_122024_())) {
            if (isInsideBounds(candidate, bounds) && player.m_284548_().m_8055_(candidate).m_60713_(Blocks.f_50155_)) {
                ladderPos = candidate;
                break;
            }
        }
        if (ladderPos == null || !player.m_6147_()) {
            return false;
        }
        // Either upward velocity or a height gain of more than 0.01 counts as ascending, so
        // sliding down or standing still on the ladder does not trigger the snatch.
        return player.m_20184_().m_7098_() > 0.01D || player.m_20186_() > previousY + 0.01D;
    }

    private static void startStillLifeEscapeDrag(ServerPlayer player, DreamspaceEncounter.StillLifeEscapeEncounter script, StillLifeEscapeSession session, StillLifeEscapePlayerState state) {
        state.snatching = true;
        state.ticksElapsed = 0;
        state.start = player.m_20182_();
        state.yankTarget = state.start.m_82549_(script.initialYankVector());
        state.snatchTarget = state.start.m_82549_(script.snatchVector());
        state.safePosition = player.m_20182_();
        // The original no-gravity flag is saved before it is forced on, so the drag can restore it
        // afterwards.
        state.originalNoGravity = player.m_20068_();
        StillLifeEntity stillLife = findAuthoredStillLife(player.m_284548_(), session.worldId, session.stillLifeId);
        DreamshiftPhasingState.setServerScriptedDrag(player.m_20148_(), true);
        // An entity id of -1 is sent when the authored Still Life cannot be found, so the client
        // can run the drag without an entity.
        DreamshiftNetwork.sendBonzeLadderSnatchStart(player, state.start, state.yankTarget, script.gripTicks(), script.yankTicks(), state.snatchTarget, script.snatchTicks(), stillLife == null ? -1 : stillLife.m_19879_(), script.contactRange());
        player.m_20242_(true);
        applyStillLifeEscapeDragPosition(player, state.start);
    }
}
