package dev.dorrario.dreamshift.dreamspace.encounter;
import dev.dorrario.dreamshift.entity.DreamspaceCeilingLegEntity;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.RealitySlipManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class DreamspaceEncounterManager {
    private static final ResourceLocation PINK_LONE_HOUSE_ENCOUNTER_ID =
        new ResourceLocation("dreamshift", "pink_lone_house_observer_reveal");

    private static void tickOfficesIdle(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        session.phase = EncounterPhase.OFFICES_IDLE;
        if (!(player.f_36096_ instanceof ChestMenu)) {
            return;
        }

        spawnNamedPaper(player.m_284548_(), officesUnderground.paperPos(), officesUnderground.paperName());
        session.phase = EncounterPhase.OFFICES_PAPER_SPAWNED;
    }

    private static void tickOfficesPaperSpawned(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        if (!hasNamedPaper(player, officesUnderground.paperName())) {
            return;
        }

        DreamspaceObserverEntity observer = ensureOfficesObserver(player.m_284548_(), officesUnderground, session);
        if (observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.phase = EncounterPhase.OFFICES_OBSERVER_WAITING_FOR_LOOK;
    }

    private static void tickOfficesObserverWaiting(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        // The extra 0.125 block of slack on the look radius keeps a player standing exactly at the
        // configured radius from missing the trigger to rounding; comparing squared distances
        // avoids a square root each tick.
        double maxDistance = officesUnderground.observerLookRadius() + 0.125D;
        if (player.m_20182_().m_82557_(observer.m_20182_()) > maxDistance * maxDistance) {
            return;
        }
        if (!isInPlayerSight(player, observer, officesUnderground.observerSightDotThreshold())) {
            return;
        }

        session.startOfficesPreAttackDelay(officesUnderground.preAttackDelayTicks());
    }

    private static void tickOfficesPreAttackDelay(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        if (session.observer == null || session.observer.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        // Decrement then re-check so a delay of 0 or 1 fires on this same tick, and a delay that
        // is already zero never goes negative.
        if (session.preAttackDelayTicksRemaining > 0) {
            session.preAttackDelayTicksRemaining--;
        }
        if (session.preAttackDelayTicksRemaining > 0) {
            return;
        }

        spawnOfficesLegs(player, officesUnderground, session);
        session.startOfficesLegExtension(officesUnderground.legGrowTicks());
    }

    private static void tickOfficesLegsExtending(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        if (session.legChains.isEmpty()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.legGrowTicksElapsed++;
        // Progress is clamped at 1 so the legs reach full length on the final tick even if elapsed
        // overshoots; with legGrowTicksTotal 10, tick 5 gives 0.5, which easeOutCubic turns into
        // 0.875.
        float progress = Math.min(1.0F, (float)session.legGrowTicksElapsed / (float)session.legGrowTicksTotal);
        float easedProgress = easeOutCubic(progress);
        // The target is re-read every tick, so the legs keep tracking the player's eyes while the
        // player moves.
        Vec3 target = player.m_146892_();
        updateOfficesLegChains(player.m_284548_(), session, target, easedProgress);

        if (progress < 1.0F) {
            return;
        }

        startOfficesLegRetraction(player, officesUnderground, session);
    }

    private static void tickOfficesLegRetracting(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        if (session.observer == null || session.observer.m_213877_() || session.legChains.isEmpty()) {
            session.discardObserver();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.legRetractTicksElapsed++;
        float progress = Math.min(1.0F, (float)session.legRetractTicksElapsed / (float)session.legRetractTicksTotal);
        double easedProgress = smoothStep(progress);
        // The player is teleported along the pull path every tick instead of being moved by
        // velocity, so collisions and gravity cannot divert the pull.
        Vec3 nextFeetPos = session.playerPullStart.m_165921_(session.playerPullTarget, easedProgress);
        player.m_8999_(player.m_284548_(), nextFeetPos.m_7096_(), nextFeetPos.m_7098_(), nextFeetPos.m_7094_(), player.m_146908_(), player.m_146909_());
        // Velocity and fall distance are cleared each tick so the teleports do not build up fall
        // damage or leftover motion; the hurt-mark flag forces the new position and motion to be
        // sent to the client.
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;

        Vec3 target = player.m_146892_();
        updateOfficesLegChains(player.m_284548_(), session, target, 1.0F);

        // The pull ends early once the player's box centre comes within 1.35 blocks of the
        // observer's box centre, or otherwise when progress reaches 1.
        if (progress < 1.0F && player.m_20191_().m_82399_().m_82554_(session.observer.m_20191_().m_82399_()) > 1.35D) {
            return;
        }

        // The return runs before the observer is discarded, and the phase becomes COMPLETE on both
        // the early and the normal finish, so this branch runs only once.
        performOfficesLegReturn(player, officesUnderground);
        session.discardObserver();
        session.phase = EncounterPhase.COMPLETE;
    }

    private static DreamspaceObserverEntity ensureOfficesObserver(
        ServerLevel level,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        // This reuses a still-live observer, so calling it again for the same session never spawns
        // a second one.
        if (session.observer != null && !session.observer.m_213877_()) {
            return session.observer;
        }

        session.observer = spawnOfficesObserver(level, officesUnderground);
        return session.observer;
    }

    private static DreamspaceObserverEntity spawnOfficesObserver(
        ServerLevel level,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground
    ) {
        DreamspaceObserverEntity observer = spawnScriptedEntity(
            level,
            officesUnderground.observerPos(),
            officesUnderground.observerYaw(),
            officesUnderground.observerPitch(),
            DreamspaceObserverEntity.Appearance.BLACK,
            null
        );
        if (observer != null) {
            observer.setCeilingPose(true);
        }
        return observer;
    }

    private static void spawnNamedPaper(ServerLevel level, Vec3 pos, String paperName) {
        ItemStack paper = new ItemStack(Items.f_42516_);
        paper.m_41714_(Component.m_237113_(paperName).m_130938_(style -> style.m_131155_(false)));

        ItemEntity itemEntity = new ItemEntity(level, pos.m_7096_(), pos.m_7098_(), pos.m_7094_(), paper);
        // Zeroing the motion keeps the paper at the exact configured spot instead of letting it
        // scatter with the default random toss.
        itemEntity.m_20256_(Vec3.f_82478_);
        level.m_7967_(itemEntity);
    }

    private static void spawnOfficesLegs(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.m_213877_()) {
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 anchor = observer.m_20191_().m_82399_();
        Vec3 target = player.m_146892_();
        int legCount = officesUnderground.legCount();

        // Old segments are discarded before the lists are rebuilt, so legChains and legAnchors
        // always stay index-aligned with legCount entries.
        session.discardLegs();
        for (int index = 0; index < legCount; index++) {
            session.legChains.add(new ArrayList<>());
            session.legAnchors.add(anchor.m_82549_(legAnchorOffset(index, legCount)));
        }

        updateOfficesLegChains(level, session, target, 0.0F);
    }

    /**
     * Anchors are spread evenly on a 0.35-block circle; with 4 legs, index 1 sits at angle pi/2,
     * an offset of (0, 0, 0.35). One leg or fewer stays on the centre.
     */
    private static Vec3 legAnchorOffset(int index, int legCount) {
        if (legCount <= 1) {
            return Vec3.f_82478_;
        }

        double angle = (Math.PI * 2.0D * (double)index) / (double)legCount;
        double radius = 0.35D;
        return new Vec3(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
    }

    private static void updateOfficesLegChains(ServerLevel level, EncounterSession session, Vec3 target, float progress) {
        for (int index = 0; index < session.legChains.size(); index++) {
            Vec3 startAnchor = session.legAnchors.get(index);
            double fullPathLength = target.m_82554_(startAnchor);
            // Legs stop short of the target point
            double maxLength = Math.max(0.0D, fullPathLength - 0.85D);
            double activeLength = (double)progress * maxLength;
            updateLegChain(
                session.legChains.get(index),
                level,
                startAnchor,
                target,
                activeLength,
                0.125F,
                0.03125F
            );
        }
    }

    private static void updateLegChain(
        List<DreamspaceCeilingLegEntity> chain,
        ServerLevel level,
        Vec3 startAnchor,
        Vec3 target,
        double activeLength,
        float baseWidth,
        float tipWidth
    ) {
        Vec3 toTarget = target.m_82546_(startAnchor);
        double fullPathLength = toTarget.m_82553_();
        // A degenerate direction or a near-zero length would divide by zero or make empty
        // segments, so in that case every existing segment is removed instead.
        if (fullPathLength <= 0.0001D || activeLength <= 0.01D) {
            discardSurplusLegSegments(chain, 0);
            return;
        }

        Vec3 direction = toTarget.m_82490_(1.0D / fullPathLength);
        activeLength = Math.min(activeLength, fullPathLength);

        // Each leg is split into segments of at most 14 blocks
        int segmentCount = (int)Math.ceil(activeLength / 14.0D);
        int placedIndex = 0;
        for (int index = 0; index < segmentCount; index++) {
            double segmentStartDist = index * 14.0D;
            double segmentEndDist = Math.min((index + 1) * 14.0D, activeLength);
            double segmentLength = segmentEndDist - segmentStartDist;
            if (segmentLength <= 0.01D) {
                continue;
            }

            Vec3 segmentOrigin = startAnchor.m_82549_(direction.m_82490_(segmentStartDist));
            Vec3 segmentEndOffset = direction.m_82490_(segmentLength);
            // Width tapers by fraction of the full path rather than the active length, so a
            // half-grown leg ends at its mid-path width and not at the tip width.
            float startFraction = (float)(segmentStartDist / fullPathLength);
            float endFraction = (float)(segmentEndDist / fullPathLength);
            float startWidth = Mth.m_14179_(startFraction, baseWidth, tipWidth);
            float endWidth = Mth.m_14179_(endFraction, baseWidth, tipWidth);

            DreamspaceCeilingLegEntity segment;
            // Existing entities are moved in place and new ones are spawned only when the chain
            // must grow, so a growing leg does not respawn its segments every tick.
            if (placedIndex < chain.size()) {
                segment = chain.get(placedIndex);
            } else {
                segment = new DreamspaceCeilingLegEntity(ModEntityTypes.DREAMSPACE_CEILING_LEG.get(), level);
                chain.add(segment);
                level.m_7967_(segment);
            }

            segment.m_7678_(segmentOrigin.f_82479_, segmentOrigin.f_82480_, segmentOrigin.f_82481_, 0.0F, 0.0F);
            segment.setEndOffset(segmentEndOffset);
            segment.setStartWidth(startWidth);
            segment.setEndWidth(endWidth);
            placedIndex++;
        }

        // Anything beyond the segments placed this tick is removed, which shrinks the chain when
        // the leg gets shorter.
        discardSurplusLegSegments(chain, placedIndex);
    }

    private static void discardSurplusLegSegments(List<DreamspaceCeilingLegEntity> chain, int keepCount) {
        // Segments are removed from the tail, and ones that are already removed are only dropped
        // from the list.
        while (chain.size() > keepCount) {
            DreamspaceCeilingLegEntity segment = chain.remove(chain.size() - 1);
            if (segment != null && !segment.m_213877_()) {
                segment.m_146870_();
            }
        }
    }

    private static void startOfficesLegRetraction(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        // Rare one-in-a-thousand outcome: an anvil drops instead of the pull
        if (session.observer != null && player.m_217043_().m_188503_(1000) == 0) {
            dropOfficesAnvil(player.m_284548_(), session.observer.m_20182_());
            player.f_19864_ = true;
            session.discardObserver();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (officesUnderground.damage() > 0.0F && session.observer != null) {
            player.m_6469_(player.m_269291_().m_269333_(session.observer), officesUnderground.damage());
        }

        // The pull target puts the player's head 0.1 block below the observer's centre, since the
        // target is the player's feet position.
        Vec3 observerCenter = session.observer.m_20191_().m_82399_();
        Vec3 pullTarget = observerCenter.m_82492_(0.0D, player.m_20206_() + 0.1D, 0.0D);
        // The retraction always lasts 6 ticks, whatever the encounter settings are.
        session.startOfficesLegRetraction(6, player.m_20182_(), pullTarget);
    }

    private static float easeOutCubic(float progress) {
        float remaining = 1.0F - Mth.m_14036_(progress, 0.0F, 1.0F);
        return 1.0F - remaining * remaining * remaining;
    }

    private static double smoothStep(double progress) {
        progress = Mth.m_14008_(progress, 0.0D, 1.0D);
        return progress * progress * (3.0D - 2.0D * progress);
    }

    private static void performOfficesLegReturn(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground
    ) {
        // Level, dimension and position are captured before returning, because afterwards the
        // player may be in another level.
        ServerLevel originalLevel = player.m_284548_();
        ResourceKey<Level> originalDimension = originalLevel.m_46472_();
        Vec3 paperDropPos = player.m_20182_();

        player.f_19864_ = true;
        // The paper is dropped back in the dreamspace only if the return succeeded and another
        // player is still in that dimension to find it.
        if (RealitySlipManager.returnFromDreamspace(player) && hasPlayerInDimension(player.m_20194_(), originalDimension)) {
            spawnNamedPaper(originalLevel, paperDropPos, officesUnderground.paperName());
        }
    }

    private static void dropOfficesAnvil(ServerLevel level, Vec3 dropPos) {
        BlockPos anvilPos = BlockPos.m_274446_(dropPos);
        FallingBlockEntity anvil = FallingBlockEntity.m_201971_(level, anvilPos, Blocks.f_50322_.m_49966_());
        anvil.m_7678_(dropPos.m_7096_(), dropPos.m_7098_(), dropPos.m_7094_(), 0.0F, 0.0F);
        // The falling anvil hurts 10 per block fallen, capped at 200.
        anvil.m_149656_(10.0F, 200);
        anvil.m_272001_();
    }

    private static boolean hasNamedPaper(ServerPlayer player, String paperName) {
        // The main inventory and the offhand are searched; armor slots are not.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (isNamedPaper(stack, paperName)) {
                return true;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (isNamedPaper(stack, paperName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The paper has to carry a custom name that matches exactly, so unnamed paper, or paper given
     * a different name, does not count.
     */
    private static boolean isNamedPaper(ItemStack stack, String paperName) {
        return stack.m_150930_(Items.f_42516_)
            && stack.m_41788_()
            && stack.m_41786_().getString().equals(paperName);
    }

    private static DreamspaceObserverEntity ensureTimezonesObserver(
        ServerLevel level,
        DreamspaceEncounter.TimezonesEncounter timezones,
        EncounterSession session
    ) {
        if (session.observer != null && !session.observer.m_213877_()) {
            return session.observer;
        }

        session.observer = spawnScriptedEntity(
            level,
            timezones.observerPos(),
            timezones.observerYaw(),
            timezones.observerPitch(),
            DreamspaceObserverEntity.Appearance.TIMEZONES_OBSERVER,
            "TIMEZONES Observer"
        );
        return session.observer;
    }

    private static boolean hasClockInPaper(ServerPlayer player, String clockInItemName) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (isClockInPaper(stack, clockInItemName)) {
                return true;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (isClockInPaper(stack, clockInItemName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isClockInPaper(ItemStack stack, String clockInItemName) {
        return stack.m_150930_(Items.f_42516_)
            && stack.m_41788_()
            && stack.m_41786_().getString().equals(clockInItemName);
    }

    private static void playClockInSound(ServerPlayer player, DreamspaceEncounter.TimezonesEncounter timezones) {
        BuiltInRegistries.f_256894_.m_6612_(timezones.clockInSound()).ifPresent(sound -> {
            player.m_284548_().m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                sound,
                SoundSource.AMBIENT,
                1.0F,
                1.0F
            );
        });
    }

    private static void playTimezonesShatterSound(ServerPlayer player, DreamspaceEncounter.TimezonesEncounter timezones) {
        BuiltInRegistries.f_256894_.m_6612_(timezones.endRodBreakSound()).ifPresent(sound -> {
            player.m_284548_().m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                sound,
                SoundSource.AMBIENT,
                1.0F,
                1.0F
            );
        });
    }

    private static void breakEndRods(ServerLevel level, DreamspaceEncounter.BlockBounds bounds) {
        for (BlockPos pos : BlockPos.m_121940_(bounds.min(), bounds.max())) {
            // The iterated position is mutable and reused, so an immutable copy is taken before
            // the block is read or broken.
            BlockPos immutablePos = pos.m_7949_();
            if (level.m_8055_(immutablePos).m_60713_(Blocks.f_50489_)) {
                // End rods are broken with no drops, and only end-rod blocks inside the bounds are
                // touched.
                level.m_46961_(immutablePos, false);
            }
        }
    }

    private static void moveDreamcatcherTowardPlayer(
        DreamspaceObserverEntity dreamcatcher,
        ServerPlayer player,
        double speed
    ) {
        Vec3 delta = player.m_20182_().m_82546_(dreamcatcher.m_20182_());
        Vec3 horizontalDelta = horizontal(delta);
        double distance = horizontalDelta.m_82553_();
        if (distance <= 0.001D) {
            dreamcatcher.m_20256_(Vec3.f_82478_);
            return;
        }

        // The dreamcatcher stops 0.9 blocks short horizontally; for example at distance 1.5 with
        // speed 1.0 it moves only 0.6. Vertical difference is ignored.
        double stepDistance = Math.min(speed, Math.max(0.0D, distance - 0.9D));
        if (stepDistance <= 0.0D) {
            dreamcatcher.m_20256_(Vec3.f_82478_);
            return;
        }

        Vec3 movement = horizontalDelta.m_82541_().m_82490_(stepDistance);
        dreamcatcher.m_20256_(movement);
        dreamcatcher.m_6478_(MoverType.SELF, movement);
    }

    private static boolean isWithinAttackRange(DreamspaceObserverEntity dreamcatcher, ServerPlayer player, double attackRange) {
        return dreamcatcher.m_20182_().m_82557_(player.m_20182_()) <= attackRange * attackRange;
    }

    private static void performDreamcatcherHit(ServerPlayer player, DreamspaceObserverEntity dreamcatcher, DreamspaceEncounter.TimezonesEncounter timezones) {
        // Damage is capped so the hit always leaves the player with at least one health point
        float nonLethalDamage = Math.min(timezones.dreamcatcherDamage(), Math.max(0.0F, player.m_21223_() - 1.0F));
        if (nonLethalDamage > 0.0F) {
            player.m_6469_(player.m_269291_().m_269333_(dreamcatcher), nonLethalDamage);
        }

        player.f_19864_ = true;
        // The player is returned even when no damage was dealt.
        RealitySlipManager.returnFromDreamspace(player);
    }

    private static void stepObserver(
        ServerPlayer player,
        DreamspaceEncounter encounter,
        EncounterSession session
    ) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.stepTicksElapsed++;
        double progress = Math.min(1.0D, (double)session.stepTicksElapsed / (double)session.stepTicksTotal);
        // This is the same smoothstep curve as smoothStep; progress 0.5 maps to 0.5 and 0.25 maps
        // to about 0.156.
        double easedProgress = progress * progress * (3.0D - 2.0D * progress);
        Vec3 nextPos = session.stepStart.m_165921_(session.stepTarget, easedProgress);
        // Moving by the delta to the eased point (instead of setting the position) lets collisions
        // apply, so the observer may end short of stepTarget.
        Vec3 delta = nextPos.m_82546_(observer.m_20182_());
        observer.m_20256_(delta);
        observer.m_6478_(MoverType.SELF, delta);

        if (progress < 1.0D) {
            return;
        }

        observer.m_20256_(Vec3.f_82478_);
        // Once the step finishes, gravity is turned off so the observer stays where it stopped.
        observer.m_20242_(true);

        if (PINK_LONE_HOUSE_ENCOUNTER_ID.equals(encounter.id())) {
            session.startPinkLoneHouseFallGrace();
        } else {
            session.phase = EncounterPhase.COMPLETE;
        }
    }

    private static void tickPinkLoneHouseFallGrace(
        ServerPlayer player,
        DreamspaceEncounter encounter,
        EncounterSession session
    ) {
        // Falling more than one block below the trigger height during the grace period ends the
        // encounter without the dreamcatcher.
        if (player.m_20186_() < encounter.triggerPos().m_7098_() - 1.0D) {
            session.discardMainObserver();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (session.countdownTicksRemaining > 0) {
            session.countdownTicksRemaining--;
            return;
        }

        // The dreamcatcher takes over the observer's current position if it is still alive, and
        // otherwise the configured step destination.
        Vec3 fallbackPos = session.observer != null && !session.observer.m_213877_()
            ? session.observer.m_20182_()
            : encounter.stepToPos();

        session.discardMainObserver();
        DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(
            player.m_284548_(),
            fallbackPos,
            encounter.revealYaw(),
            0.0F,
            DreamspaceObserverEntity.Appearance.DREAMCATCHER,
            "Dreamcatcher"
        );
        if (dreamcatcher == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.dreamcatcher = dreamcatcher;
        dreamcatcher.m_21011_(InteractionHand.MAIN_HAND, true);
        session.phase = EncounterPhase.PINK_LONE_HOUSE_DREAMCATCHER_ATTACKING;
    }
}
