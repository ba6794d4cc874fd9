/*
 * Runs a server-side scripted encounter in which players of a shared dreamspace session fetch
 * seven books from shelves and bring them back to a lectern while their alert level feeds a
 * threat. Per-session state lives in RuntimeState objects keyed by session and encounter id. Each
 * state is created lazily when a player in the matching world ticks or clicks a block, is advanced
 * every server tick, and is dropped once its session no longer owns the dimension or the server
 * stops. Shelf clicks hand out one book at a time under a random token, and the book-closed
 * callback redeems that token to advance progress.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.BlockEvent;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.music.DreamspaceMusicManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModItems;
import dev.dorrario.dreamshift.slip.DreamspaceInventoryIsolation;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceReturnPolicy;
import dev.dorrario.dreamshift.world.DreamspaceReturnPolicyRegistry;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class ParagraphAisleEncounterFlow {
    /**
     * Compared against the loaded world id in stateForPlayer, and used as the key when the return
     * policy is registered.
     */
    public static final ResourceLocation PARAGRAPH_AISLE_ID = Dreamshift.id("paragraph_aisle");

    private static final DreamspaceReturnPolicy RETURN_POLICY = new ParagraphAisleReturnPolicy();
    /**
     * 20 ticks times 120 gives 2400 ticks; a reservation still unredeemed after that is released
     * by RuntimeState.tick.
     */
    private static final int RESERVATION_TIMEOUT_TICKS = 20 * 120;
    /**
     * 20 times 45 gives 900 ticks without a new book, after book six, before the assist sound in
     * RuntimeState.tick fires.
     */
    private static final int NO_PROGRESS_ASSIST_TICKS = 20 * 45;
    private static final Component RETURN_BOOKS_TASK = Component.m_237113_("0/1 Return your books to the lecturn.");
    /**
     * SESSIONS holds one state per session and encounter. TOKENS maps each outstanding reservation
     * token back to its key so the book-closed callback can find the state; entries leave on
     * redeem, on release, or in clearAll.
     */
    private static final Map<SessionEncounterKey, RuntimeState> SESSIONS = new HashMap<>();
    private static final Map<UUID, SessionEncounterKey> TOKENS = new HashMap<>();
    /**
     * Guards init so the event handlers are registered only once even if init is called
     * repeatedly.
     */
    private static boolean initialized;

    private ParagraphAisleEncounterFlow() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        DreamspaceReturnPolicyRegistry.register(PARAGRAPH_AISLE_ID, RETURN_POLICY);

        TickEvent.SERVER_POST.register(ParagraphAisleEncounterFlow::tick);
        // Only main-hand clicks by server players are routed; when handleBlockInteraction consumes
        // the click, interruptFalse stops the normal block use.
        InteractionEvent.RIGHT_CLICK_BLOCK.register((player, hand, pos, face) -> {
            if (!(player instanceof ServerPlayer serverPlayer)) return EventResult.pass();
            if (hand == InteractionHand.MAIN_HAND && handleBlockInteraction(serverPlayer, pos)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        // Looks up existing state only, without creating it. Protected blocks cannot be broken
        // while the encounter runs, and a contributor who breaks any other block gains 30 alert.
        BlockEvent.BREAK.register((level, pos, state, player, xp) -> {
            RuntimeState runtime = stateForPlayer(player, false);
            if (runtime != null && runtime.isRunning()) {
                if (runtime.isProtected(pos)) return EventResult.interruptFalse();
                if (runtime.contributors.contains(player.m_20148_())) runtime.addNoise(player.m_20148_(), 30D);
            }
            return EventResult.pass();
        });
        PlayerEvent.PLAYER_QUIT.register(ParagraphAisleEncounterFlow::onPlayerLeft);
        PlayerEvent.CHANGE_DIMENSION.register(ParagraphAisleEncounterFlow::onPlayerDimensionChanged);
        LifecycleEvent.SERVER_STOPPING.register(server -> clearAll());
    }

    /**
     * The token is removed from TOKENS first, so a repeated packet carrying the same token finds
     * no key and does nothing. A token whose player, level or current session no longer matches
     * the reservation drops the reservation without granting progress.
     */
    public static void onScriptedBookClosed(ServerPlayer player, UUID token) {
        SessionEncounterKey key = TOKENS.remove(token);
        RuntimeState state = key == null ? null : SESSIONS.get(key);
        if (state == null || state.reservation == null || !state.reservation.token().equals(token)) return;
        BookReservation reservation = state.reservation;
        if (!reservation.playerId().equals(player.m_20148_())
                || player.m_284548_() != state.level
                || DreamspaceSessionManager.sessionForPlayer(player.m_20148_())
                .map(session -> !session.id().equals(state.sessionId)).orElse(true)) {
            state.releaseReservation();
            return;
        }
        // The shelf may have been consumed in the meantime, for example after a restore; in that
        // case the reservation is dropped and no book is counted.
        if (!state.remainingReal.contains(reservation.shelf())) {
            state.releaseReservation();
            return;
        }
        // Keep reading immunity through the server grace following the client's book-closed packet.
        state.readingPlayers.remove(player.m_20148_());
        PlayerNoise noise = state.players.computeIfAbsent(player.m_20148_(), ignored -> new PlayerNoise());
        // Twenty ticks of grace from now, checked through readingGraceUntil in canCatch.
        noise.readingGraceUntil = state.level.m_46467_() + 20L;
        state.addNoise(player.m_20148_(), 12D);
        // Returning any book makes the player a contributor, which is what tickNoise, tickSeams
        // and canCatch act on.
        state.contributors.add(player.m_20148_());
        state.hadContributors = true;
        noise.contributionCount++;
        state.remainingReal.remove(reservation.shelf());
        state.environment.consumeRealShelf(reservation.shelf());
        // Progress takes the number chosen by ParagraphAisleRules.nextBookNumber when the shelf
        // was reserved, rather than being incremented here.
        state.progress = reservation.bookNumber();
        // Resets the no-progress timer used by the assist in tick.
        state.lastProgressAge = state.ageTicks;
        state.environment.playBookAccepted(state.progress, player.m_20183_());
        state.releaseReservation();
        // Milestones: book three lets the threat notice the player, book five forces a threat
        // event, and book six makes the environment place decoys among the shelves still unread.
        if (state.progress == 3) state.threat.noticeAfterBookThree(player);
        if (state.progress == 5) state.threat.forceBookFive(player);
        if (state.progress == 6) state.environment.createDecoys(state.remainingReal);
        // The first redeemed book also moves DORMANT to SEARCHING; the seventh moves the encounter
        // to FINALE.
        if (state.progress >= 7) {
            state.phase = Phase.FINALE;
        }
        else {
            state.phase = Phase.SEARCHING;
        }
        // After the fourth book, for example, each contributor in the level sees "[4 / 7]".
        Component progress = Component.m_237113_("[" + state.progress + " / 7]").m_130940_(ChatFormatting.DARK_GRAY);
        for (ServerPlayer contributor : state.liveContributorPlayers()) contributor.m_5661_(progress, true);
        // The message is cleared 50 ticks later (20 × 2 + 10) by tick, which then shows either
        // nothing or the return task in FINALE.
        state.progressMessageClearAt = state.level.m_46467_() + 20L * 2L + 10L;
    }

    /**
     * True when any running state belonging to the player's current session lists the player as a
     * contributor; false if the player has no session.
     */
    public static boolean isActiveContributor(ServerPlayer player) {
        Optional<DreamspaceSessionManager.DreamspaceSession> session = DreamspaceSessionManager.sessionForPlayer(player.m_20148_());
        if (session.isEmpty()) return false;
        return SESSIONS.entrySet().stream()
                .anyMatch(entry -> entry.getKey().sessionId().equals(session.get().id())
                        && entry.getValue().isRunning()
                        && entry.getValue().contributors.contains(player.m_20148_()));
    }

    static DreamspaceReturnPolicy returnPolicy() {
        return RETURN_POLICY;
    }

    /**
     * Keeps session-participant order while filtering by presence: participants A, B, C with C and
     * A in the level yield A then C.
     */
    static Set<UUID> finaleRecipientIds(Set<UUID> sessionParticipants, Set<UUID> playersInEncounterLevel) {
        Set<UUID> recipients = new LinkedHashSet<>();
        for (UUID playerId : sessionParticipants) {
            if (playersInEncounterLevel.contains(playerId)) recipients.add(playerId);
        }
        return recipients;
    }

    /**
     * Does nothing for non-contributors, so a player is only caught once. A caught player is moved
     * to failedParticipants, and if the return home fails they are retried each tick by
     * retryFailedReturns. Catching the last contributor can fail the encounter.
     */
    static void catchParticipant(RuntimeState state, ServerPlayer player) {
        UUID playerId = player.m_20148_();
        if (!state.contributors.remove(playerId)) return;
        state.readingPlayers.remove(playerId);
        state.failedParticipants.add(playerId);
        state.threat.onParticipantLost(playerId);
        player.m_5661_(Component.m_237113_("OVERDUE").m_130940_(ChatFormatting.DARK_GRAY), true);
        if (!RealitySlipManager.returnFromDreamspace(player)) {
            state.failedReturnRetries.add(playerId);
        }
        state.failIfNobodyRemains();
    }

    /**
     * The first pass creates state for any player standing in the aisle world and suppresses their
     * music once, since Set.add is true only the first time. The second pass removes states whose
     * session no longer owns the dimension, using the iterator so removal is safe mid-loop.
     */
    private static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            RuntimeState state = stateForPlayer(player, true);
            if (state != null && state.isRunning()
                    && state.musicSuppressedPlayers.add(player.m_20148_())) {
                DreamspaceMusicManager.setScriptedMusicSuppressed(player, true);
            }
        }
        Iterator<Map.Entry<SessionEncounterKey, RuntimeState>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            RuntimeState state = iterator.next().getValue();
            Optional<DreamspaceSessionManager.DreamspaceSession> active = DreamspaceSessionManager.sessionForDimension(state.dimension);
            if (active.isEmpty() || !active.get().id().equals(state.sessionId)) {
                state.cleanup();
                iterator.remove();
                continue;
            }
            state.tick();
        }
    }

    /**
     * Returns true when the click is consumed. Lectern clicks by a contributor during FINALE start
     * the resolution; other lectern clicks are still consumed while the encounter runs.
     */
    private static boolean handleBlockInteraction(ServerPlayer player, net.minecraft.core.BlockPos pos) {
        RuntimeState state = stateForPlayer(player, true);
        if (state == null) return false;
        if (pos.equals(state.config.returnLectern())) {
            if (state.phase == Phase.FINALE && state.contributors.contains(player.m_20148_())) {
                state.beginResolution();
                return true;
            }
            return state.isRunning();
        }
        if (!state.isRunning()) return false;
        // A decoy shows one of two randomly chosen titles and pages under a fresh token that is
        // never put in TOKENS, so closing it redeems nothing; the click still adds shelf noise.
        if (state.environment.decoys().contains(pos)) {
            state.recordShelfInteraction(player);
            DreamshiftNetwork.sendScriptedBook(player, UUID.randomUUID(),
                    Component.m_237113_(player.m_217043_().m_188499_() ? "The Eighth Book" : "A Book Already Returned"),
                    List.of(Component.m_237113_(player.m_217043_().m_188499_()
                            ? "This shelf has already been read by the copy holding it."
                            : "[3 / 7]\n\nThis count is current.")), false);
            return true;
        }
        // Positions that are not unread real shelves are consumed only if they were one of the
        // selected shelves, such as an emptied one.
        if (!state.remainingReal.contains(pos)) return state.environment.selectedShelves().contains(pos);

        state.recordShelfInteraction(player);
        // Once seven books are in, real shelves swallow the click without giving a book.
        if (state.progress >= 7) return true;
        // Only one reservation exists across all players at a time, so a second reader is turned
        // away until it is redeemed, expires or is released.
        if (state.reservation != null) {
            player.m_5661_(Component.m_237113_("The shelf does not open."), true);
            return true;
        }
        int bookNumber = ParagraphAisleRules.nextBookNumber(state.progress);
        UUID token = UUID.randomUUID();
        // The reservation expires 2400 ticks from now.
        state.reservation = new BookReservation(token, player.m_20148_(), pos.m_7949_(), bookNumber,
                state.level.m_46467_() + RESERVATION_TIMEOUT_TICKS);
        // Marks the player as reading, which canCatch passes to ParagraphAisleRules.canCatch.
        state.readingPlayers.add(player.m_20148_());
        TOKENS.put(token, state.key);
        // Opening a book adds 8 alert on top of the 5, or 11 for rapid clicks, from
        // recordShelfInteraction.
        state.addNoise(player.m_20148_(), 8D);
        ParagraphAisleBookPool.ScriptedBook book = state.bookPool.personalize(bookNumber, player);
        DreamshiftNetwork.sendScriptedBook(player, token, book.title(), book.pages(), true);
        return true;
    }

    /**
     * Returns null unless the player's loaded world is the aisle, the player has a session, and
     * the world has a scripted aisle encounter with a config; the first such encounter is used.
     * With create set, a failed construction is logged and null is returned, so the next tick
     * tries again.
     */
    private static RuntimeState stateForPlayer(ServerPlayer player, boolean create) {
        Optional<DreamspaceWorld> loadedWorld = DreamspaceWorldManager.getLoadedWorldForPlayer(player);
        if (loadedWorld.isEmpty() || !loadedWorld.get().id().equals(PARAGRAPH_AISLE_ID)) return null;
        Optional<DreamspaceSessionManager.DreamspaceSession> session = DreamspaceSessionManager.sessionForPlayer(player.m_20148_());
        if (session.isEmpty()) return null;
        DreamspaceEncounter encounter = loadedWorld.get().encounters().stream()
                .filter(DreamspaceEncounter::isParagraphAisleScripted)
                .filter(value -> value.paragraphAisle().isPresent())
                .findFirst().orElse(null);
        if (encounter == null) return null;
        SessionEncounterKey key = new SessionEncounterKey(session.get().id(), encounter.id());
        RuntimeState existing = SESSIONS.get(key);
        if (existing == null && create) {
            try {
                RuntimeState created = new RuntimeState(key, session.get(), player.m_284548_(),
                        encounter.paragraphAisle().orElseThrow());
                SESSIONS.put(key, created);
                return created;
            } catch (RuntimeException exception) {
                Dreamshift.LOGGER.error("Could not initialize Paragraph Aisle OVERDUE session {}.",
                        session.get().id(), exception);
                return null;
            }
        }
        return existing;
    }

    private static void onPlayerLeft(ServerPlayer player) {
        abandonPlayer(player.m_20148_());
        DreamspaceMusicManager.setScriptedMusicSuppressed(player, false);
    }

    private static void onPlayerDimensionChanged(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to) {
        // A null source or a move within the same dimension is ignored.
        if (from == null || from.equals(to)) return;
        abandonPlayer(player.m_20148_());
        DreamspaceMusicManager.setScriptedMusicSuppressed(player, false);
    }

    /**
     * Applies to every state, whatever its session. During RESOLVING the player loses their
     * survivor and pending-return slots, so they get no reward; otherwise removing a contributor
     * notifies the threat and may fail the encounter.
     */
    private static void abandonPlayer(UUID playerId) {
        for (RuntimeState state : SESSIONS.values()) {
            if (state.reservation != null && state.reservation.playerId().equals(playerId)) state.releaseReservation();
            state.readingPlayers.remove(playerId);
            if (state.phase == Phase.RESOLVING) {
                state.finaleSurvivors.remove(playerId);
                state.pendingFinalReturns.remove(playerId);
            } else if (state.contributors.remove(playerId)) {
                state.threat.onParticipantLost(playerId);
                state.failIfNobodyRemains();
            }
        }
    }

    /**
     * Restores every state's effects before the maps are emptied, so no shelf changes, threat or
     * music suppression outlive the server.
     */
    private static void clearAll() {
        for (RuntimeState state : SESSIONS.values()) state.cleanup();
        SESSIONS.clear();
        TOKENS.clear();
    }

    /**
     * isRunning covers DORMANT, SEARCHING and FINALE; RESOLVING is handled separately by
     * tickResolution, and COMPLETE and FAILED see no further ticking work.
     */
    enum Phase { DORMANT, SEARCHING, FINALE, RESOLVING, COMPLETE, FAILED }

    /**
     * State for one session's run of the encounter. It is reached only through SESSIONS and the
     * static handlers, and it is mutated on the server thread.
     */
    static final class RuntimeState {
        final SessionEncounterKey key;
        final UUID sessionId;
        final net.minecraft.resources.ResourceKey<Level> dimension;
        final ServerLevel level;
        final DreamspaceEncounter.ParagraphAisleEncounterConfig config;
        final ParagraphAisleBookPool bookPool;
        final ParagraphAisleEnvironmentController environment;
        final ParagraphAisleThreatController threat;
        /**
         * Shelves not yet redeemed, kept in the environment's selection order; the first one is
         * the target of the assist sound.
         */
        final Set<net.minecraft.core.BlockPos> remainingReal;
        /**
         * Players who returned at least one book and were neither caught nor left; insertion order
         * sets message order.
         */
        final Set<UUID> contributors = new LinkedHashSet<>();
        final Set<UUID> failedParticipants = new HashSet<>();
        final Set<UUID> readingPlayers = new HashSet<>();
        final Set<UUID> musicSuppressedPlayers = new HashSet<>();
        final Set<UUID> failedReturnRetries = new HashSet<>();
        /**
         * Both sets are filled at beginResolution. finaleSurvivors is the eligible list, while
         * pendingFinalReturns shrinks as players are sent home.
         */
        final Set<UUID> finaleSurvivors = new LinkedHashSet<>();
        final Set<UUID> pendingFinalReturns = new LinkedHashSet<>();
        /**
         * queuedFinaleRewards stops a reward from being queued twice across retries, and
         * rewardedFinalePlayers stops the advancement and message from repeating.
         */
        final Set<UUID> queuedFinaleRewards = new HashSet<>();
        final Set<UUID> rewardedFinalePlayers = new HashSet<>();
        final Map<UUID, PlayerNoise> players = new HashMap<>();
        Phase phase = Phase.DORMANT;
        int progress;
        int ageTicks;
        int lastProgressAge;
        int resolutionTicks;
        /**
         * -1 means no progress message is waiting to be cleared.
         */
        long progressMessageClearAt = -1L;
        /**
         * Seams stay disabled until this game time; the assist sets it.
         */
        long loopSuspendedUntil;
        /**
         * Set on the first redeemed book, so an encounter nobody has joined yet cannot fail for
         * lack of contributors.
         */
        boolean hadContributors;
        BookReservation reservation;

        RuntimeState(SessionEncounterKey key, DreamspaceSessionManager.DreamspaceSession session, ServerLevel level,
                DreamspaceEncounter.ParagraphAisleEncounterConfig config) {
            this.key = key;
            this.sessionId = session.id();
            this.dimension = session.dimension();
            this.level = level;
            this.config = config;
            // XORing the two halves of the session UUID with the encounter id hash gives the same
            // seed for the same session and encounter; the environment and the threat share it.
            long seed = session.id().getMostSignificantBits() ^ session.id().getLeastSignificantBits()
                    ^ key.encounterId().hashCode();
            this.bookPool = ParagraphAisleBookPool.load(level.m_7654_(), config.bookPool());
            this.environment = new ParagraphAisleEnvironmentController(level, config, seed);
            // A separate copy, so removing redeemed shelves leaves the environment's selection
            // untouched.
            this.remainingReal = new LinkedHashSet<>(environment.selectedShelves());
            this.threat = new ParagraphAisleThreatController(level, config.threatAnchors(), seed);
        }

        /**
         * The order matters: failed returns are retried, then a reservation is expired on timeout
         * or when its player goes offline, then pending messages are cleared. Only after that does
         * RESOLVING take over or the running-phase work proceed.
         */
        void tick() {
            ageTicks++;
            retryFailedReturns();
            if (reservation != null && (level.m_46467_() >= reservation.expiresAt()
                    || level.m_7654_().m_6846_().m_11259_(reservation.playerId()) == null)) {
                releaseReservation();
            }
            if (progressMessageClearAt >= 0L && level.m_46467_() >= progressMessageClearAt) {
                for (ServerPlayer player : liveContributorPlayers()) {
                    player.m_5661_(phase == Phase.FINALE ? RETURN_BOOKS_TASK : Component.m_237119_(), true);
                }
                progressMessageClearAt = -1L;
            }
            if (phase == Phase.RESOLVING) {
                tickResolution();
                return;
            }
            if (!isRunning()) return;
            tickNoise();
            tickSeams();
            environment.tick(progress, ageTicks, remainingReal);
            // After book six, 900 ticks without progress make the first remaining real shelf sound
            // and pause seams for 200 ticks. Setting lastProgressAge to ageTicks − 800 lets the
            // assist repeat every 100 ticks until a book is returned.
            if (progress >= 6 && ageTicks - lastProgressAge >= NO_PROGRESS_ASSIST_TICKS
                    && !remainingReal.isEmpty()) {
                net.minecraft.core.BlockPos real = remainingReal.iterator().next();
                level.m_5594_(null, real, net.minecraft.sounds.SoundEvents.f_11713_,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.55F, 0.82F);
                loopSuspendedUntil = level.m_46467_() + 200L;
                lastProgressAge = ageTicks - NO_PROGRESS_ASSIST_TICKS + 100;
            }
            threat.tick(this);
            // In FINALE, while no progress message is pending, the return task is shown again
            // every 80 ticks.
            if (phase == Phase.FINALE && progressMessageClearAt < 0L && ageTicks % 80 == 0) {
                for (ServerPlayer player : liveContributorPlayers()) {
                    player.m_5661_(RETURN_BOOKS_TASK, true);
                }
            }
            failIfNobodyRemains();
        }

        void tickNoise() {
            for (ServerPlayer player : liveContributorPlayers()) {
                PlayerNoise noise = players.computeIfAbsent(player.m_20148_(), ignored -> new PlayerNoise());
                // A velocity measure above 0.0008 counts as moving; movementDelta combines this
                // with the second flag, and applyAlert scales the result by progress.
                boolean moving = player.m_20184_().m_165925_() > 0.0008D;
                noise.alert = ParagraphAisleRules.applyAlert(noise.alert,
                        ParagraphAisleRules.movementDelta(moving, player.m_20142_()), progress);
            }
        }

        void tickSeams() {
            // Seams work from book two onward unless the assist has suspended them.
            if (progress < 2 || level.m_46467_() < loopSuspendedUntil) return;
            for (ServerPlayer player : liveContributorPlayers()) {
                PlayerNoise noise = players.computeIfAbsent(player.m_20148_(), ignored -> new PlayerNoise());
                // A used seam costs 80 ticks of cooldown, counted down one per tick; each player
                // gets at most two uses, and none when the measure to the return lectern is under
                // 64.
                if (noise.seamCooldown > 0) {
                    noise.seamCooldown--;
                    continue;
                }
                if (noise.seamUses >= 2 || player.m_20183_().m_123331_(config.returnLectern()) < 64D) continue;
                for (DreamspaceEncounter.ParagraphAisleSeam seam : config.seams()) {
                    if (progress < seam.minProgress()) continue;
                    net.minecraft.world.phys.Vec3 destination = null;
                    // Standing within 1.35 blocks of either end sends the player to the other end;
                    // squared distances are compared, so no square root is needed. Only the first
                    // usable seam fires.
                    if (player.m_20182_().m_82557_(seam.first()) <= 1.35D * 1.35D) {
                        destination = seam.second();
                    } else if (player.m_20182_().m_82557_(seam.second()) <= 1.35D * 1.35D) {
                        destination = seam.first();
                    }
                    if (destination == null || !safeDestination(destination)) continue;
                    player.m_8999_(level, destination.m_7096_(), destination.m_7098_(), destination.m_7094_(),
                            player.m_146908_(), player.m_146909_());
                    noise.seamUses++;
                    noise.seamCooldown = 80;
                    addNoise(player.m_20148_(), progress >= 6 ? 3D : 1D);
                    break;
                }
            }
        }

        /**
         * The feet and head blocks must pass the same shape test that the block below must fail,
         * so the player arrives with room to stand on something.
         */
        boolean safeDestination(net.minecraft.world.phys.Vec3 destination) {
            net.minecraft.core.BlockPos feet = net.minecraft.core.BlockPos.m_274446_(destination);
            return level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                    && !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_();
        }

        void recordShelfInteraction(ServerPlayer player) {
            PlayerNoise noise = players.computeIfAbsent(player.m_20148_(), ignored -> new PlayerNoise());
            long now = level.m_46467_();
            addNoise(player.m_20148_(), 5D);
            // A second click within 12 ticks adds 6 more alert. The initial value of
            // Long.MIN_VALUE / 2 makes the first click never count as rapid, without overflowing
            // the subtraction.
            if (now - noise.lastShelfInteraction <= 12L) addNoise(player.m_20148_(), 6D);
            noise.lastShelfInteraction = now;
        }

        void addNoise(UUID playerId, double amount) {
            PlayerNoise noise = players.computeIfAbsent(playerId, ignored -> new PlayerNoise());
            // Negative amounts are clamped to zero, so addNoise never lowers alert; reduceAlert is
            // the only way down and floors at zero.
            noise.alert = ParagraphAisleRules.applyAlert(noise.alert, Math.max(0D, amount), progress);
        }

        void reduceAlert(UUID playerId, double amount) {
            PlayerNoise noise = players.get(playerId);
            if (noise != null) noise.alert = Math.max(0D, noise.alert - amount);
        }

        double alert(UUID playerId) {
            PlayerNoise noise = players.get(playerId);
            return noise == null ? 0D : noise.alert;
        }

        /**
         * Only contributors can be caught; the rules decide using the reading flag and the grace
         * time, which is 0 for players without noise data.
         */
        boolean canCatch(ServerPlayer player) {
            PlayerNoise noise = players.get(player.m_20148_());
            return contributors.contains(player.m_20148_())
                    && ParagraphAisleRules.canCatch(readingPlayers.contains(player.m_20148_()), level.m_46467_(),
                    noise == null ? 0L : noise.readingGraceUntil);
        }

        /**
         * Skips contributors who are offline or in another level.
         */
        List<ServerPlayer> liveContributorPlayers() {
            List<ServerPlayer> result = new ArrayList<>();
            for (UUID playerId : contributors) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
                if (player != null && player.m_284548_() == level) result.add(player);
            }
            return result;
        }

        /**
         * Returns an empty list if the session has ended. Otherwise it returns every session
         * participant currently in this level, including those who never returned a book.
         */
        List<ServerPlayer> liveSessionPlayers() {
            Optional<DreamspaceSessionManager.DreamspaceSession> active = DreamspaceSessionManager.sessionForDimension(dimension);
            if (active.isEmpty() || !active.get().id().equals(sessionId)) return List.of();
            Set<UUID> playersInEncounterLevel = new LinkedHashSet<>();
            for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
                if (player.m_284548_() == level) playersInEncounterLevel.add(player.m_20148_());
            }
            List<ServerPlayer> result = new ArrayList<>();
            for (UUID playerId : finaleRecipientIds(active.get().participants(), playersInEncounterLevel)) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
                if (player != null) result.add(player);
            }
            return result;
        }

        boolean isProtected(net.minecraft.core.BlockPos pos) {
            return pos.equals(config.returnLectern()) || remainingReal.contains(pos)
                    || environment.selectedShelves().contains(pos) || environment.decoys().contains(pos);
        }

        boolean isRunning() {
            return phase == Phase.DORMANT || phase == Phase.SEARCHING || phase == Phase.FINALE;
        }

        /**
         * Survivors come from liveSessionPlayers, so any participant present at the lectern click
         * is returned and rewarded, not just contributors. Repeated clicks after the first do
         * nothing because the phase has already changed.
         */
        void beginResolution() {
            if (phase != Phase.FINALE) return;
            phase = Phase.RESOLVING;
            finaleSurvivors.clear();
            pendingFinalReturns.clear();
            queuedFinaleRewards.clear();
            rewardedFinalePlayers.clear();
            for (ServerPlayer player : liveSessionPlayers()) {
                finaleSurvivors.add(player.m_20148_());
            }
            pendingFinalReturns.addAll(finaleSurvivors);
            threat.stop();
            environment.restore();
            resolutionTicks = 0;
        }

        /**
         * Every 6 ticks up to tick 42, return step resolutionTicks / 6 − 1 plays (tick 6 plays
         * step 0, tick 42 plays step 6). From tick 60 on, each tick tries to send every pending
         * player home.
         */
        void tickResolution() {
            resolutionTicks++;
            if (resolutionTicks <= 42 && resolutionTicks % 6 == 0) {
                environment.playFinalReturn(resolutionTicks / 6 - 1);
            }
            if (resolutionTicks < 60) return;
            // A copy is iterated because players are removed from the set inside the loop.
            for (UUID playerId : List.copyOf(pendingFinalReturns)) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
                if (player == null || player.m_284548_() != level || !finaleSurvivors.contains(playerId)) {
                    pendingFinalReturns.remove(playerId);
                    continue;
                }
                // With a saved normal inventory, the reward is queued first, and a failed queue is
                // retried next tick. The player then stays pending until their return succeeds.
                if (DreamspaceInventoryIsolation.hasNormalInventorySnapshot(player)) {
                    if (!queuedFinaleRewards.contains(playerId)) {
                        if (!DreamspaceInventoryIsolation.queuePersistentReward(player,
                                new ItemStack(ModItems.UNWRITTEN_INDEX.get()))) {
                            continue;
                        }
                        queuedFinaleRewards.add(playerId);
                    }
                    awardAndNotify(player);
                    if (RealitySlipManager.returnFromDreamspace(player)) pendingFinalReturns.remove(playerId);
                    continue;
                }
                // Without a saved inventory, the return must succeed before the reward is handed
                // over directly.
                if (!RealitySlipManager.returnFromDreamspace(player)) continue;
                DreamspaceInventoryIsolation.givePersistentRewardNow(player,
                        new ItemStack(ModItems.UNWRITTEN_INDEX.get()));
                awardAndNotify(player);
                pendingFinalReturns.remove(playerId);
            }
            // COMPLETE only after every pending player was returned or dropped.
            if (pendingFinalReturns.isEmpty()) {
                phase = Phase.COMPLETE;
                contributors.clear();
                unsuppressMusic();
            }
        }

        /**
         * Awards the advancement and message at most once per player, even though resolution can
         * call it on several ticks.
         */
        void awardAndNotify(ServerPlayer player) {
            if (!rewardedFinalePlayers.add(player.m_20148_())) return;
            ParagraphAisleAdvancements.awardOverdue(player);
            player.m_5661_(Component.m_237113_("ACCOUNT CLOSED — The library no longer recognizes you as a visitor.")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
        }

        /**
         * A player is dropped from retries once they are offline, out of this level, or
         * successfully returned.
         */
        void retryFailedReturns() {
            for (UUID playerId : List.copyOf(failedReturnRetries)) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
                if (player == null || player.m_284548_() != level
                        || RealitySlipManager.returnFromDreamspace(player)) {
                    failedReturnRetries.remove(playerId);
                }
            }
        }

        /**
         * Fails only after someone has contributed and nobody remains, and never during or after
         * resolution, so it cannot overwrite COMPLETE or FAILED.
         */
        void failIfNobodyRemains() {
            if (!hadContributors || !contributors.isEmpty() || phase == Phase.RESOLVING
                    || phase == Phase.COMPLETE || phase == Phase.FAILED) return;
            phase = Phase.FAILED;
            cleanupRuntimeEffects();
        }

        /**
         * Also removes the token from TOKENS, so a late book-closed packet finds nothing.
         */
        void releaseReservation() {
            if (reservation == null) return;
            TOKENS.remove(reservation.token());
            readingPlayers.remove(reservation.playerId());
            reservation = null;
        }

        /**
         * Undoes world and player effects but keeps the bookkeeping sets; cleanup additionally
         * empties contributors and readers.
         */
        void cleanupRuntimeEffects() {
            releaseReservation();
            threat.stop();
            environment.restore();
            unsuppressMusic();
        }

        void cleanup() {
            cleanupRuntimeEffects();
            contributors.clear();
            readingPlayers.clear();
        }

        /**
         * Offline players are simply forgotten; the quit handler already unsuppressed them.
         */
        void unsuppressMusic() {
            for (UUID playerId : List.copyOf(musicSuppressedPlayers)) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
                if (player != null) DreamspaceMusicManager.setScriptedMusicSuppressed(player, false);
            }
            musicSuppressedPlayers.clear();
        }
    }

    private static final class PlayerNoise {
        double alert;
        long readingGraceUntil;
        /**
         * Starts far in the past so the first shelf click is never rapid.
         */
        long lastShelfInteraction = Long.MIN_VALUE / 2L;
        int seamUses;
        int seamCooldown;
        int contributionCount;
    }

    /**
     * Binds a shelf and a book number to one player and token until expiresAt in game time.
     */
    private record BookReservation(UUID token, UUID playerId, net.minecraft.core.BlockPos shelf,
                                   int bookNumber, long expiresAt) {}

    private record SessionEncounterKey(UUID sessionId, ResourceLocation encounterId) {}

    /**
     * Marks the aisle's return handling as scripted while still allowing login.
     */
    private static final class ParagraphAisleReturnPolicy implements DreamspaceReturnPolicy {
        @Override
        public boolean isScripted() {
            return true;
        }

        @Override
        public ScriptedAction onLogin(ServerPlayer player) {
            return ScriptedAction.ALLOW;
        }
    }
}
