/*
 * Immutable configuration for one encounter. A string `type` says which kind it is: the observer
 * stalker, which uses the generic trigger, reveal and step fields, or one of the scripted kinds,
 * each of which carries its settings in its own Optional payload. The static factories are the
 * usual way to build one. Each factory sets the type literal, fills the generic fields and puts
 * its payload into the matching slot, and the is* predicates test that same literal. The nested
 * records only hold settings. Some of them copy their lists on construction, and BlockBounds
 * reorders its corners.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * The canonical constructor does no checks. Only the factories keep `type` and the present payload
 * in step, so code that builds a record directly must set both to match, because a predicate can
 * return true while the matching Optional is empty.
 */
public record DreamspaceEncounter(ResourceLocation id,
		String type,
		Optional<InitialObserver> initialObserver,
		Vec3 triggerPos,
		double triggerRadius,
		FacingRequirement facingRequirement,
		Vec3 revealPos,
		float revealYaw,
		int revealDelayTicks,
		Vec3 stepToPos,
		int stepTicks,
		Vec3 knockback,
		float damage,
		double sightDotThreshold,
		Optional<TimezonesEncounter> timezones,
		Optional<DystopicRuinsEncounter> dystopicRuins,
		Optional<OfficesUndergroundEncounter> officesUnderground,
		Optional<Route66HitchhikerEncounter> route66Hitchhiker,
		Optional<UnauthorizedChurchEncounter> unauthorizedChurch,
		Optional<WhirlGapEncounter> whirlGap,
		Optional<LostHomesEncounter> lostHomes,
		Optional<DystopianStudioEncounter> dystopianStudio,
		Optional<StillLifeEscapeEncounter> stillLifeEscape,
		Optional<InstantLnEncounter> instantLn,
		Optional<DystopicUpbringEncounter> dystopicUpbring,
		Optional<UnifiedOblivionEncounter> unifiedOblivion,
		Optional<ParagraphAisleEncounterConfig> paragraphAisle) {

	/**
	 * Takes every component except paragraphAisle and passes Optional.empty() for it. Every
	 * factory except paragraphAisleScripted goes through here, so the arguments after
	 * sightDotThreshold are matched to the 12 payload slots by position alone.
	 */
	public DreamspaceEncounter(ResourceLocation id, String type, Optional<InitialObserver> initialObserver, Vec3 triggerPos, double triggerRadius, FacingRequirement facingRequirement, Vec3 revealPos, float revealYaw, int revealDelayTicks, Vec3 stepToPos, int stepTicks, Vec3 knockback, float damage, double sightDotThreshold, Optional<TimezonesEncounter> timezones, Optional<DystopicRuinsEncounter> dystopicRuins, Optional<OfficesUndergroundEncounter> officesUnderground,
			Optional<Route66HitchhikerEncounter> route66Hitchhiker, Optional<UnauthorizedChurchEncounter> unauthorizedChurch, Optional<WhirlGapEncounter> whirlGap, Optional<LostHomesEncounter> lostHomes, Optional<DystopianStudioEncounter> dystopianStudio, Optional<StillLifeEscapeEncounter> stillLifeEscape, Optional<InstantLnEncounter> instantLn, Optional<DystopicUpbringEncounter> dystopicUpbring, Optional<UnifiedOblivionEncounter> unifiedOblivion) {
		// Delegating keeps the canonical constructor as the single place where the fields are
		// assigned.
		this(id, type, initialObserver, triggerPos, triggerRadius, facingRequirement, revealPos, revealYaw, revealDelayTicks, stepToPos, stepTicks, knockback, damage, sightDotThreshold, timezones, dystopicRuins, officesUnderground, route66Hitchhiker, unauthorizedChurch, whirlGap, lostHomes, dystopianStudio, stillLifeEscape, instantLn, dystopicUpbring, unifiedOblivion, Optional.empty());
	}

	/**
	 * Each predicate compares the literal to `type`, with the literal on the left, so a null type
	 * returns false instead of throwing. Each literal must stay identical to the one its factory
	 * writes, or the factory's records stop matching.
	 */
	public boolean isObserverStalker() {
		return "observer_stalker".equals(type);
	}

	public boolean isTimezonesScripted() {
		return "timezones_scripted".equals(type);
	}

	public boolean isDystopicRuinsScripted() {
		return "dystopic_ruins_scripted".equals(type);
	}

	public boolean isOfficesUndergroundScripted() {
		return "offices_underground_scripted".equals(type);
	}

	public boolean isRoute66HitchhikerScripted() {
		return "route_66_hitchhiker_scripted".equals(type);
	}

	public boolean isUnauthorizedChurchScripted() {
		return "unauthorized_church_scripted".equals(type);
	}

	public boolean isWhirlGapScripted() {
		return "whirl_gap_scripted".equals(type);
	}

	public boolean isLostHomesScripted() {
		return "lost_homes_scripted".equals(type);
	}

	public boolean isDystopianStudioScripted() {
		return "dystopian_studio_scripted".equals(type);
	}

	/**
	 * This literal and predicate name have no "_scripted" suffix, matching the stillLifeEscape
	 * factory.
	 */
	public boolean isStillLifeEscape() {
		return "still_life_escape".equals(type);
	}

	public boolean isInstantLnScripted() {
		return "instant_ln_scripted".equals(type);
	}

	public boolean isDystopicUpbringScripted() {
		return "dystopic_upbring_scripted".equals(type);
	}

	public boolean isUnifiedOblivionScripted() {
		return "unified_oblivion_scripted".equals(type);
	}

	public boolean isParagraphAisleScripted() {
		return "paragraph_aisle_scripted".equals(type);
	}

	/**
	 * The only factory that takes the generic trigger, facing, reveal, step, knockback, damage and
	 * sight fields from its caller. All 12 payload slots it fills are empty, and paragraphAisle is
	 * left empty by the delegating constructor.
	 */
	public static DreamspaceEncounter observerStalker(ResourceLocation id,
			Optional<InitialObserver> initialObserver,
			Vec3 triggerPos,
			double triggerRadius,
			FacingRequirement facingRequirement,
			Vec3 revealPos,
			float revealYaw,
			int revealDelayTicks,
			Vec3 stepToPos,
			int stepTicks,
			Vec3 knockback,
			float damage,
			double sightDotThreshold) {
		// The arguments follow the component order exactly, and the type literal must equal the
		// one tested by isObserverStalker.
		return new DreamspaceEncounter(id, "observer_stalker", initialObserver, triggerPos, triggerRadius, facingRequirement, revealPos, revealYaw, revealDelayTicks, stepToPos, stepTicks, knockback, damage, sightDotThreshold, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
	}

	/**
	 * The scripted factories all write the same fixed generic values. Positions and knockback are
	 * Vec3.f_82478_, the trigger radius is 1.0, the facing is direction (0, 0, 1) with minDot 0.0,
	 * yaw, delay, damage and sight threshold are zero, and stepTicks is 1. Here the payload goes
	 * in the first slot, timezones.
	 */
	public static DreamspaceEncounter timezonesScripted(ResourceLocation id, TimezonesEncounter timezones) {
		return new DreamspaceEncounter(id, "timezones_scripted", Optional.empty(), Vec3.f_82478_, 1.0D, new FacingRequirement(new Vec3(0.0D, 0.0D, 1.0D), 0.0D), Vec3.f_82478_, 0.0F, 0, Vec3.f_82478_, 1, Vec3.f_82478_, 0.0F, 0.0D, Optional.of(timezones), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
	}

	/**
	 * The payload goes in the second slot. Moving the Optional.of one place left or right would
	 * fill a different field than the predicate expects.
	 */
	public static DreamspaceEncounter dystopicRuinsScripted(ResourceLocation id, DystopicRuinsEncounter dystopicRuins) {
		return new DreamspaceEncounter(id, "dystopic_ruins_scripted", Optional.empty(), Vec3.f_82478_, 1.0D, new FacingRequirement(new Vec3(0.0D, 0.0D, 1.0D), 0.0D), Vec3.f_82478_, 0.0F, 0, Vec3.f_82478_, 1, Vec3.f_82478_, 0.0F, 0.0D, Optional.empty(), Optional.of(dystopicRuins), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
	}

	/**
	 * The payload goes in the third slot, officesUnderground.
	 */
	public static DreamspaceEncounter officesUndergroundScripted(ResourceLocation id, OfficesUndergroundEncounter officesUnderground) {
		return new DreamspaceEncounter(id, "offices_underground_scripted", Optional.empty(), Vec3.f_82478_, 1.0D, new FacingRequirement(new Vec3(0.0D, 0.0D, 1.0D), 0.0D), Vec3.f_82478_, 0.0F, 0, Vec3.f_82478_, 1, Vec3.f_82478_, 0.0F, 0.0D, Optional.empty(), Optional.empty(), Optional.of(officesUnderground), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
	}

	/**
	 * The payload goes in the fourth slot, route66Hitchhiker.
	 */
	public static DreamspaceEncounter route66HitchhikerScripted(ResourceLocation id, Route66HitchhikerEncounter route66Hitchhiker) {
		return new DreamspaceEncounter(id, "route_66_hitchhiker_scripted", Optional.empty(), Vec3.f_82478_, 1.0D, new FacingRequirement(new Vec3(0.0D, 0.0D, 1.0D), 0.0D), Vec3.f_82478_, 0.0F, 0, Vec3.f_82478_, 1, Vec3.f_82478_, 0.0F, 0.0D, Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(route66Hitchhiker), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
	}

	/**
	 * The payload goes in the fifth slot, unauthorizedChurch.
	 */
	public static DreamspaceEncounter unauthorizedChurchScripted(ResourceLocation id, UnauthorizedChurchEncounter unauthorizedChurch) {
		return new DreamspaceEncounter(id, "unauthorized_church_scripted", Optional.empty(), Vec3.f_82478_, 1.0D, new FacingRequirement(new Vec3(0.0D, 0.0D, 1.0D), 0.0D), Vec3.f_82478_, 0.0F, 0, Vec3.f_82478_, 1, Vec3.f_82478_, 0.0F, 0.0D, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(unauthorizedChurch), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
	}

	/**
	 * The payload goes in the sixth slot, whirlGap.
	 */
	public static DreamspaceEncounter whirlGapScripted(ResourceLocation id, WhirlGapEncounter whirlGap) {
		return new DreamspaceEncounter(id, "whirl_gap_scripted", Optional.empty(), Vec3.f_82478_, 1.0D, new FacingRequirement(new Vec3(0.0D, 0.0D, 1.0D), 0.0D), Vec3.f_82478_, 0.0F, 0, Vec3.f_82478_, 1, Vec3.f_82478_, 0.0F, 0.0D, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(whirlGap), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
	}

	/**
	 * The payload goes in the seventh slot, lostHomes.
	 */
	public static DreamspaceEncounter lostHomesScripted(ResourceLocation id, LostHomesEncounter lostHomes) {
		return new DreamspaceEncounter(id, "lost_homes_scripted", Optional.empty(), Vec3.f_82478_, 1.0D, new FacingRequirement(new Vec3(0.0D, 0.0D, 1.0D), 0.0D), Vec3.f_82478_, 0.0F, 0, Vec3.f_82478_, 1, Vec3.f_82478_, 0.0F, 0.0D, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(lostHomes), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
	}

	/**
	 * The payload goes in the eighth slot, dystopianStudio.
	 */
	public static DreamspaceEncounter dystopianStudioScripted(ResourceLocation id, DystopianStudioEncounter dystopianStudio) {
		return new DreamspaceEncounter(id, "dystopian_studio_scripted", Optional.empty(), Vec3.f_82478_, 1.0D, new FacingRequirement(new Vec3(0.0D, 0.0D, 1.0D), 0.0D), Vec3.f_82478_, 0.0F, 0, Vec3.f_82478_, 1, Vec3.f_82478_, 0.0F, 0.0D, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(dystopianStudio), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
	}

	/**
	 * The payload goes in the ninth slot, stillLifeEscape.
	 */
	public static DreamspaceEncounter stillLifeEscape(ResourceLocation id, StillLifeEscapeEncounter stillLifeEscape) {
		return new DreamspaceEncounter(id, "still_life_escape", Optional.empty(), Vec3.f_82478_, 1.0D, new FacingRequirement(new Vec3(0.0D, 0.0D, 1.0D), 0.0D), Vec3.f_82478_, 0.0F, 0, Vec3.f_82478_, 1, Vec3.f_82478_, 0.0F, 0.0D, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(stillLifeEscape), Optional.empty(), Optional.empty(), Optional.empty());
	}

	/**
	 * The payload goes in the tenth slot, instantLn.
	 */
	public static DreamspaceEncounter instantLnScripted(ResourceLocation id, InstantLnEncounter instantLn) {
		return new DreamspaceEncounter(id, "instant_ln_scripted", Optional.empty(), Vec3.f_82478_, 1.0D, new FacingRequirement(new Vec3(0.0D, 0.0D, 1.0D), 0.0D), Vec3.f_82478_, 0.0F, 0, Vec3.f_82478_, 1, Vec3.f_82478_, 0.0F, 0.0D, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(instantLn), Optional.empty(), Optional.empty());
	}

	/**
	 * The payload goes in the eleventh slot, dystopicUpbring.
	 */
	public static DreamspaceEncounter dystopicUpbringScripted(ResourceLocation id, DystopicUpbringEncounter dystopicUpbring) {
		return new DreamspaceEncounter(id, "dystopic_upbring_scripted", Optional.empty(), Vec3.f_82478_, 1.0D, new FacingRequirement(new Vec3(0.0D, 0.0D, 1.0D), 0.0D), Vec3.f_82478_, 0.0F, 0, Vec3.f_82478_, 1, Vec3.f_82478_, 0.0F, 0.0D, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(dystopicUpbring), Optional.empty());
	}

	/**
	 * The payload goes in the twelfth and last slot that the shorter constructor accepts.
	 */
	public static DreamspaceEncounter unifiedOblivionScripted(ResourceLocation id, UnifiedOblivionEncounter unifiedOblivion) {
		return new DreamspaceEncounter(id, "unified_oblivion_scripted", Optional.empty(), Vec3.f_82478_, 1.0D, new FacingRequirement(new Vec3(0.0D, 0.0D, 1.0D), 0.0D), Vec3.f_82478_, 0.0F, 0, Vec3.f_82478_, 1, Vec3.f_82478_, 0.0F, 0.0D, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(unifiedOblivion));
	}

	/**
	 * Calls the canonical constructor with 27 arguments, because the shorter constructor always
	 * leaves paragraphAisle empty. The twelve other payloads are written out as empty.
	 */
	public static DreamspaceEncounter paragraphAisleScripted(ResourceLocation id, ParagraphAisleEncounterConfig paragraphAisle) {
		return new DreamspaceEncounter(id, "paragraph_aisle_scripted", Optional.empty(), Vec3.f_82478_, 1.0D, new FacingRequirement(new Vec3(0.0D, 0.0D, 1.0D), 0.0D), Vec3.f_82478_, 0.0F, 0, Vec3.f_82478_, 1, Vec3.f_82478_, 0.0F, 0.0D, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(paragraphAisle));
	}

	/**
	 * Holds a direction and a minimum dot value. Nothing here normalizes the direction or limits
	 * minDot to any range.
	 */
	public record FacingRequirement(Vec3 direction, double minDot) {
	}

	/**
	 * Used only as the optional initialObserver of an encounter. Every scripted factory leaves it
	 * empty.
	 */
	public record InitialObserver(Vec3 pos, float yaw, float pitch, double despawnRadius) {
	}

	/**
	 * Settings for the timezones kind. Tick counts, radii and thresholds are stored as given with
	 * no range checks, and endRodBounds arrives with its corners already ordered by BlockBounds.
	 */
	public record TimezonesEncounter(Vec3 observerPos,
			float observerYaw,
			float observerPitch,
			String clockInItemName,
			ResourceLocation clockInSound,
			double observerLookRadius,
			double observerSightDotThreshold,
			int countdownTicks,
			BlockBounds endRodBounds,
			ResourceLocation endRodBreakSound,
			Vec3 dreamcatcherPos,
			float dreamcatcherYaw,
			float dreamcatcherPitch,
			double dreamcatcherSightDotThreshold,
			double dreamcatcherChargeSpeed,
			double dreamcatcherAttackRange,
			int dreamcatcherHitDelayTicks,
			float dreamcatcherDamage) {
	}

	/**
	 * Settings for the dystopic ruins kind. Holds the observer's placement, a pickup radius, a
	 * throw delay in ticks and a landing position.
	 */
	public record DystopicRuinsEncounter(Vec3 observerPos,
			float observerYaw,
			float observerPitch,
			double dropPickupRadius,
			int potionThrowDelayTicks,
			Vec3 potionLandingPos) {
	}

	/**
	 * legCount and the tick fields are plain ints. Nothing here rejects zero or negative values.
	 */
	public record OfficesUndergroundEncounter(Vec3 paperPos,
			String paperName,
			Vec3 observerPos,
			float observerYaw,
			float observerPitch,
			double observerLookRadius,
			double observerSightDotThreshold,
			int preAttackDelayTicks,
			int legCount,
			int legGrowTicks,
			double legReach,
			float damage) {
	}

	/**
	 * captureRerouteWorld may be empty. Nothing here ties it to captureRerouteChance or limits
	 * that chance to any range.
	 */
	public record Route66HitchhikerEncounter(Vec3 pointA,
			float pointAYaw,
			float pointAPitch,
			Vec3 pointB,
			float pointBYaw,
			float pointBPitch,
			double walkSpeed,
			int escalationTicks,
			int messageIntervalTicks,
			int countdownTicks,
			double chaseStartDistance,
			double chaseSpeed,
			Optional<ResourceLocation> captureRerouteWorld,
			double captureRerouteChance) {
	}

	/**
	 * patrolPoints is stored exactly as passed, with no copy, unlike the lists in the records that
	 * have compact constructors.
	 */
	public record WhirlGapEncounter(List<Vec3> patrolPoints,
			double walkSpeed,
			double messageRadius,
			int noticePauseTicks,
			BlockPos doorPos,
			int tooltipTicks) {
	}

	/**
	 * The lists here are kept without copying. balconySafeYawMin and balconySafeYawMax are not
	 * checked for order, while the three BlockBounds fields reorder their own corners.
	 */
	public record LostHomesEncounter(int openingTooltipTicks,
			int safetyCompletionTicks,
			ResourceLocation suspenseSound,
			BlockBounds apartmentBounds,
			List<BlockPos> exteriorDoorPositions,
			BlockBounds topFloorBounds,
			List<ObserverSpawn> observerSpawns,
			Vec3 stillLifeSpawnPos,
			double stillLifeChaseSpeed,
			double stillLifeContactRange,
			List<Vec3> stillLifeSoundPositions,
			BlockBounds balconyBounds,
			int balconyGraceTicks,
			float balconySafeYawMin,
			float balconySafeYawMax,
			Vec3 balconyPullOffset,
			int balconyPullTicks) {
	}

	/**
	 * Each min/max tick pair is stored without checking that min is not above max.
	 * finaleObserverIndex is not checked against the size of any list here.
	 */
	public record DystopianStudioEncounter(BlockBounds partyBounds,
			int partyCount,
			double walkSpeed,
			int roamMinTicks,
			int roamMaxTicks,
			int sitMinTicks,
			int sitMaxTicks,
			int poolMinTicks,
			int poolMaxTicks,
			int stuckTicks,
			List<ObserverSpawn> poolAnchors,
			List<ObserverSpawn> counterSpawns,
			Vec3 counterGlanceTarget,
			double counterGlanceRadius,
			int counterGlanceTurnTicks,
			int counterGlanceHoldTicks,
			int counterGlanceReturnTicks,
			int finaleObserverIndex,
			BlockBounds treeBounds,
			String presenceMessage,
			Vec3 revealPos,
			float revealYaw,
			float revealPitch,
			double sightDotThreshold,
			int windupTicks,
			int nauseaTicks,
			int retryTicks) {
	}

	/**
	 * Settings for the dystopic upbring kind. The glance phase is set by three tick counts: turn,
	 * hold and return.
	 */
	public record DystopicUpbringEncounter(ObserverSpawn observerSpawn,
			float glanceYaw,
			float glancePitch,
			double glanceRange,
			double sightDotThreshold,
			int glanceTurnTicks,
			int glanceHoldTicks,
			int glanceReturnTicks,
			BlockBounds finaleBounds,
			BlockPos rosePos,
			int finaleHoldTicks) {
	}

	/**
	 * The only list, regionTooltips, is copied by the compact constructor. The other fields are
	 * stored as given.
	 */
	public record UnifiedOblivionEncounter(BlockPos noteChestPos,
			String noteItemName,
			double notePickupRadius,
			Vec3 observerSpawnPos,
			double observerRiseY,
			double observerRiseSpeed,
			double observerChaseSpeed,
			double observerContactRange,
			String summonTooltip,
			int summonTooltipTicks,
			String chaseTooltip,
			List<RegionTooltip> regionTooltips) {

		/**
		 * List.copyOf makes an unmodifiable copy, so changes to the caller's list later do not
		 * show through. It throws NullPointerException if the list or any of its elements is null.
		 */
		public UnifiedOblivionEncounter {
			regionTooltips = List.copyOf(regionTooltips);
		}
	}

	/**
	 * One tooltip tied to a region. The id is a free string, and nothing checks it for uniqueness
	 * within regionTooltips.
	 */
	public record RegionTooltip(String id,
			BlockBounds bounds,
			String text,
			int durationTicks) {
	}

	/**
	 * The whole payload for the paragraph aisle kind. It can only reach an encounter through
	 * paragraphAisleScripted.
	 */
	public record ParagraphAisleEncounterConfig(ResourceLocation bookPool,
			BlockPos returnLectern,
			List<BlockPos> centralShelves,
			List<BlockPos> westShelves,
			List<BlockPos> eastShelves,
			List<Vec3> threatAnchors,
			List<ParagraphAisleSeam> seams,
			List<BlockBounds> lightZones) {

		/**
		 * Each of the six lists is replaced by an unmodifiable copy. A null list or a null element
		 * throws NullPointerException at construction, before the record exists.
		 */
		public ParagraphAisleEncounterConfig {
			centralShelves = List.copyOf(centralShelves);
			westShelves = List.copyOf(westShelves);
			eastShelves = List.copyOf(eastShelves);
			threatAnchors = List.copyOf(threatAnchors);
			seams = List.copyOf(seams);
			lightZones = List.copyOf(lightZones);
		}
	}

	/**
	 * Two points and a minProgress int. Nothing here checks the sign of minProgress.
	 */
	public record ParagraphAisleSeam(Vec3 first, Vec3 second, int minProgress) {
	}

	/**
	 * requireLineOfSight is a plain flag. The radii, speeds and tick counts are stored without
	 * checks, and escapeLadderBounds arrives already normalized by BlockBounds.
	 */
	public record StillLifeEscapeEncounter(String stillLifeId,
			double rumbleRadius,
			double transformationRadius,
			boolean requireLineOfSight,
			ResourceLocation eyesTexture,
			ResourceLocation rumbleSound,
			ResourceLocation transformationSound,
			double chaseSpeed,
			double contactRange,
			String taskText,
			BlockBounds escapeLadderBounds,
			int gripTicks,
			int yankTicks,
			Vec3 initialYankVector,
			Vec3 snatchVector,
			int snatchTicks) {
	}

	/**
	 * The many *Tick fields are separate ints. Nothing here requires them to rise in order, for
	 * example firstNightTick before firstRevealTick, or the cluster and ambient minimum sizes to
	 * be no larger than their maximums.
	 */
	public record InstantLnEncounter(ResourceLocation soundtrack,
			ResourceLocation revealSound,
			ResourceLocation jumpscareSound,
			ResourceLocation impactSound,
			int gatherTicks,
			int soundtrackTicks,
			List<InstantLnTimeCue> timeCues,
			int firstNightTick,
			int firstRevealTick,
			int firstDawnTick,
			int secondNightTick,
			int secondRevealTick,
			int secondDawnTick,
			int attackTick,
			int intrusionTick,
			int finaleTick,
			int impactTick,
			int returnTick,
			List<ObserverSpawn> streetlightObservers,
			int clusterMinSize,
			int clusterMaxSize,
			int ambientMinSize,
			int ambientMaxSize,
			double smileyMinFraction,
			double smileyMaxFraction,
			double clusterRadius,
			double roamSpeed,
			double patrolMinRadius,
			double patrolMaxRadius,
			double windowSearchRadius,
			double chaseSpeed,
			double contactRange,
			float hitDamage) {

		/**
		 * Only timeCues and streetlightObservers are copied. Both become unmodifiable, and a null
		 * list or element throws NullPointerException.
		 */
		public InstantLnEncounter {
			timeCues = List.copyOf(timeCues);
			streetlightObservers = List.copyOf(streetlightObservers);
		}
	}

	/**
	 * Pairs an int tick with a long dayTime value.
	 */
	public record InstantLnTimeCue(int tick, long dayTime) {
	}

	/**
	 * observerHoldRegionMin and observerHoldRegionMax are raw Vec3 values. Unlike BlockBounds,
	 * they are not reordered, so their order depends on the caller.
	 */
	public record UnauthorizedChurchEncounter(Vec3 lecternPos,
			double lecternCloseRadius,
			List<ObserverSpawn> observerSpawns,
			double observerSightDotThreshold,
			Vec3 observerHoldRegionMin,
			Vec3 observerHoldRegionMax,
			Vec3 dreamcatcherPos,
			float dreamcatcherYaw,
			float dreamcatcherPitch,
			double dreamcatcherSightDotThreshold,
			int dreamcatcherLookDelayTicks,
			double dreamcatcherChargeSpeed,
			double dreamcatcherAttackRange,
			float dreamcatcherDamage,
			double returnChance,
			Vec3 alternatePlayerPos,
			float alternatePlayerYaw,
			float alternatePlayerPitch,
			Vec3 alternateDreamcatcherPos,
			float alternateDreamcatcherYaw,
			float alternateDreamcatcherPitch,
			List<ObserverSpawn> audienceObserverSpawns,
			int alternateDurationTicks) {
	}

	/**
	 * A position with yaw and pitch, shared by several payloads as their spawn or anchor entries.
	 */
	public record ObserverSpawn(Vec3 pos, float yaw, float pitch) {
	}

	/**
	 * The two corners may be passed in any order. The compact constructor rewrites them so that
	 * min holds the smaller value from each coordinate accessor and max holds the larger one.
	 */
	public record BlockBounds(BlockPos min, BlockPos max) {

		/**
		 * For example, if m_123341_ gives 5 on the first corner and 1 on the second, the new min
		 * gets 1 and the new max gets 5. Equal values stay as they are on both corners.
		 */
		public BlockBounds {
			int minX = Math.min(min.m_123341_(), max.m_123341_());
			int minY = Math.min(min.m_123342_(), max.m_123342_());
			int minZ = Math.min(min.m_123343_(), max.m_123343_());
			int maxX = Math.max(min.m_123341_(), max.m_123341_());
			int maxY = Math.max(min.m_123342_(), max.m_123342_());
			int maxZ = Math.max(min.m_123343_(), max.m_123343_());
			// New BlockPos objects are built and assigned before the record fields are set, so the
			// stored corners are always the reordered ones.
			min = new BlockPos(minX, minY, minZ);
			max = new BlockPos(maxX, maxY, maxZ);
		}
	}
}
