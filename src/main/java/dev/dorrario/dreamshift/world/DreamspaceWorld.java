/*
 * Holds the fixed description of one dreamspace world: where players spawn and arrive, its weight
 * and enabled flag, encounters, music, a required item, environment, portal view and authored
 * portals, still lifes and observers, an arrival tooltip and how the world is generated. Each
 * shorter constructor fills in defaults and delegates until the chain reaches the
 * twenty-one-argument constructor, which is the only one that assigns fields. That constructor
 * copies the lists and fills in a missing display name. After construction no field can be
 * reassigned and no list can be modified through the getters. The dimension key is not stored but
 * derived from the id through DreamspaceRegistry on each call.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.dreamspace.encounter.DreamspaceEncounter;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DreamspaceWorld {
	/**
	 * Default arrival tooltip duration in ticks, used by every constructor that takes no tick
	 * count; 100 ticks is five seconds at the standard 20 ticks per second.
	 */
	public static final int DEFAULT_ARRIVAL_TOOLTIP_TICKS = 100;

	/**
	 * Identifies the world; besides its getter it feeds dimensionKey() and, when no display name
	 * is given, defaultDisplayName.
	 */
	private final ResourceLocation id;
	private final String displayName;
	private final BlockPos spawnPos;
	private final Vec3 arrivalPos;
	private final Optional<Float> arrivalYaw;
	private final Optional<Float> arrivalPitch;
	private final int weight;
	private final boolean enabled;
	/**
	 * This and the three authored lists below hold unmodifiable copies made in the full
	 * constructor, so the getters can hand them out directly without callers being able to alter
	 * the world.
	 */
	private final List<DreamspaceEncounter> encounters;
	private final Optional<ResourceLocation> musicTrack;
	private final Optional<DreamspaceEncounter.BlockBounds> musicBounds;
	private final Optional<String> musicStopItemName;
	private final Optional<RequiredItem> requiredItem;
	private final DreamspaceEnvironment environment;
	private final Optional<Direction> portalViewFacing;
	private final List<DreamspacePortalPlane> authoredPortals;
	private final List<AuthoredStillLife> authoredStillLifes;
	private final List<AuthoredObserver> authoredObservers;
	private final Optional<String> arrivalTooltip;
	/**
	 * Set to DEFAULT_ARRIVAL_TOOLTIP_TICKS only when a shorter constructor is used; the
	 * constructors that take a tick count store it unchecked, including zero or a negative value.
	 */
	private final int arrivalTooltipTicks;
	/**
	 * Decides isGenerated(); constructors that take no type set PACKAGED.
	 */
	private final DreamspaceGenerationType generationType;

	/**
	 * Smallest form: the arrival position is a Vec3 built from spawnPos, with no yaw or pitch,
	 * encounters, music, required item, portals, still lifes, observers or tooltip, plus the
	 * default environment and the PACKAGED type.
	 */
	public DreamspaceWorld(ResourceLocation id, BlockPos spawnPos, int weight, boolean enabled) {
		this(id, spawnPos, Vec3.m_82539_(spawnPos), Optional.empty(), Optional.empty(), weight, enabled, List.of(),
			Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), DreamspaceEnvironment.defaults(),
			Optional.empty(), List.of(), List.of(), Optional.empty(), DEFAULT_ARRIVAL_TOOLTIP_TICKS,
			DreamspaceGenerationType.PACKAGED);
	}

	/**
	 * Same defaults as the four-argument form, but keeps the given encounters.
	 */
	public DreamspaceWorld(ResourceLocation id, BlockPos spawnPos, int weight, boolean enabled,
	                       List<DreamspaceEncounter> encounters) {
		this(id, spawnPos, Vec3.m_82539_(spawnPos), Optional.empty(), Optional.empty(), weight, enabled, encounters,
			Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), DreamspaceEnvironment.defaults(),
			Optional.empty(), List.of(), List.of(), Optional.empty(), DEFAULT_ARRIVAL_TOOLTIP_TICKS,
			DreamspaceGenerationType.PACKAGED);
	}

	/**
	 * Adds music and a required item; passes empty yaw and pitch on to the twelve-argument form,
	 * which supplies the remaining defaults.
	 */
	public DreamspaceWorld(ResourceLocation id, BlockPos spawnPos, Vec3 arrivalPos, int weight, boolean enabled,
	                       List<DreamspaceEncounter> encounters, Optional<ResourceLocation> musicTrack,
	                       Optional<DreamspaceEncounter.BlockBounds> musicBounds, Optional<String> musicStopItemName,
	                       Optional<RequiredItem> requiredItem) {
		this(id, spawnPos, arrivalPos, Optional.empty(), Optional.empty(), weight, enabled, encounters, musicTrack,
			musicBounds, musicStopItemName, requiredItem);
	}

	/**
	 * Supplies the default environment, no portal facing, no portals or still lifes, no tooltip,
	 * the default tick count and PACKAGED, then continues through the nineteen-argument form so
	 * the display name is derived from the id.
	 */
	public DreamspaceWorld(ResourceLocation id, BlockPos spawnPos, Vec3 arrivalPos, Optional<Float> arrivalYaw,
	                       Optional<Float> arrivalPitch, int weight, boolean enabled,
	                       List<DreamspaceEncounter> encounters, Optional<ResourceLocation> musicTrack,
	                       Optional<DreamspaceEncounter.BlockBounds> musicBounds, Optional<String> musicStopItemName,
	                       Optional<RequiredItem> requiredItem) {
		this(id, spawnPos, arrivalPos, arrivalYaw, arrivalPitch, weight, enabled, encounters, musicTrack,
			musicBounds, musicStopItemName, requiredItem, DreamspaceEnvironment.defaults(), Optional.empty(),
			List.of(), List.of(), Optional.empty(), DEFAULT_ARRIVAL_TOOLTIP_TICKS, DreamspaceGenerationType.PACKAGED);
	}

	/**
	 * Like the twelve-argument form but with a caller-supplied environment, facing and portals;
	 * still lifes stay empty.
	 */
	public DreamspaceWorld(ResourceLocation id, BlockPos spawnPos, Vec3 arrivalPos, Optional<Float> arrivalYaw,
	                       Optional<Float> arrivalPitch, int weight, boolean enabled,
	                       List<DreamspaceEncounter> encounters, Optional<ResourceLocation> musicTrack,
	                       Optional<DreamspaceEncounter.BlockBounds> musicBounds, Optional<String> musicStopItemName,
	                       Optional<RequiredItem> requiredItem, DreamspaceEnvironment environment,
	                       Optional<Direction> portalViewFacing, List<DreamspacePortalPlane> authoredPortals) {
		this(id, spawnPos, arrivalPos, arrivalYaw, arrivalPitch, weight, enabled, encounters, musicTrack,
			musicBounds, musicStopItemName, requiredItem, environment, portalViewFacing, authoredPortals, List.of(),
			Optional.empty(), DEFAULT_ARRIVAL_TOOLTIP_TICKS, DreamspaceGenerationType.PACKAGED);
	}

	/**
	 * Form without orientation: inserts empty yaw and pitch and defers to the form above, which
	 * also takes environment, facing and portals.
	 */
	public DreamspaceWorld(ResourceLocation id, BlockPos spawnPos, Vec3 arrivalPos, int weight, boolean enabled,
	                       List<DreamspaceEncounter> encounters, Optional<ResourceLocation> musicTrack,
	                       Optional<DreamspaceEncounter.BlockBounds> musicBounds, Optional<String> musicStopItemName,
	                       Optional<RequiredItem> requiredItem, DreamspaceEnvironment environment,
	                       Optional<Direction> portalViewFacing, List<DreamspacePortalPlane> authoredPortals) {
		this(id, spawnPos, arrivalPos, Optional.empty(), Optional.empty(), weight, enabled, encounters, musicTrack,
			musicBounds, musicStopItemName, requiredItem, environment, portalViewFacing, authoredPortals);
	}

	/**
	 * Derives the display name from the id with defaultDisplayName and continues to the form that
	 * takes an explicit name.
	 */
	public DreamspaceWorld(ResourceLocation id, BlockPos spawnPos, Vec3 arrivalPos, Optional<Float> arrivalYaw,
	                       Optional<Float> arrivalPitch, int weight, boolean enabled,
	                       List<DreamspaceEncounter> encounters, Optional<ResourceLocation> musicTrack,
	                       Optional<DreamspaceEncounter.BlockBounds> musicBounds, Optional<String> musicStopItemName,
	                       Optional<RequiredItem> requiredItem, DreamspaceEnvironment environment,
	                       Optional<Direction> portalViewFacing, List<DreamspacePortalPlane> authoredPortals,
	                       List<AuthoredStillLife> authoredStillLifes,
	                       Optional<String> arrivalTooltip,
	                       int arrivalTooltipTicks,
	                       DreamspaceGenerationType generationType) {
		this(id, defaultDisplayName(id), spawnPos, arrivalPos, arrivalYaw, arrivalPitch, weight, enabled,
			encounters, musicTrack, musicBounds, musicStopItemName, requiredItem, environment, portalViewFacing,
			authoredPortals, authoredStillLifes, arrivalTooltip, arrivalTooltipTicks, generationType);
	}

	/**
	 * Takes an explicit display name but no observers; passes an empty observer list to the full
	 * constructor.
	 */
	public DreamspaceWorld(ResourceLocation id, String displayName, BlockPos spawnPos, Vec3 arrivalPos,
	                       Optional<Float> arrivalYaw,
	                       Optional<Float> arrivalPitch, int weight, boolean enabled,
	                       List<DreamspaceEncounter> encounters, Optional<ResourceLocation> musicTrack,
	                       Optional<DreamspaceEncounter.BlockBounds> musicBounds, Optional<String> musicStopItemName,
	                       Optional<RequiredItem> requiredItem, DreamspaceEnvironment environment,
	                       Optional<Direction> portalViewFacing, List<DreamspacePortalPlane> authoredPortals,
	                       List<AuthoredStillLife> authoredStillLifes,
	                       Optional<String> arrivalTooltip,
	                       int arrivalTooltipTicks,
	                       DreamspaceGenerationType generationType) {
		this(id, displayName, spawnPos, arrivalPos, arrivalYaw, arrivalPitch, weight, enabled, encounters,
			musicTrack, musicBounds, musicStopItemName, requiredItem, environment, portalViewFacing, authoredPortals,
			authoredStillLifes, List.of(), arrivalTooltip, arrivalTooltipTicks, generationType);
	}

	/**
	 * End of every delegation chain and the only place where fields are assigned.
	 */
	public DreamspaceWorld(ResourceLocation id,
	                       String displayName,
	                       BlockPos spawnPos,
	                       Vec3 arrivalPos,
	                       Optional<Float> arrivalYaw,
	                       Optional<Float> arrivalPitch,
	                       int weight,
	                       boolean enabled,
	                       List<DreamspaceEncounter> encounters,
	                       Optional<ResourceLocation> musicTrack,
	                       Optional<DreamspaceEncounter.BlockBounds> musicBounds,
	                       Optional<String> musicStopItemName,
	                       Optional<RequiredItem> requiredItem,
	                       DreamspaceEnvironment environment,
	                       Optional<Direction> portalViewFacing,
	                       List<DreamspacePortalPlane> authoredPortals,
	                       List<AuthoredStillLife> authoredStillLifes,
	                       List<AuthoredObserver> authoredObservers,
	                       Optional<String> arrivalTooltip,
	                       int arrivalTooltipTicks,
	                       DreamspaceGenerationType generationType) {
		this.id = id;
		// A null or blank name falls back to the id-derived one, so displayName() never returns
		// null even when a caller passes null here.
		this.displayName = displayName == null || displayName.isBlank() ? defaultDisplayName(id) : displayName;
		this.spawnPos = spawnPos;
		this.arrivalPos = arrivalPos;
		this.arrivalYaw = arrivalYaw;
		this.arrivalPitch = arrivalPitch;
		this.weight = weight;
		this.enabled = enabled;
		// List.copyOf makes an unmodifiable snapshot, so later changes to the caller's list do not
		// reach this world; a null list or a null element throws NullPointerException here.
		this.encounters = List.copyOf(encounters);
		this.musicTrack = musicTrack;
		this.musicBounds = musicBounds;
		this.musicStopItemName = musicStopItemName;
		this.requiredItem = requiredItem;
		this.environment = environment;
		this.portalViewFacing = portalViewFacing;
		// The same copying rule as for encounters applies to each authored list.
		this.authoredPortals = List.copyOf(authoredPortals);
		this.authoredStillLifes = List.copyOf(authoredStillLifes);
		this.authoredObservers = List.copyOf(authoredObservers);
		this.arrivalTooltip = arrivalTooltip;
		this.arrivalTooltipTicks = arrivalTooltipTicks;
		this.generationType = generationType;
	}

	/**
	 * Form without orientation or tooltip but with still lifes and an explicit generation type;
	 * empty yaw, pitch and tooltip and the default tick count are filled in before the
	 * nineteen-argument form.
	 */
	public DreamspaceWorld(ResourceLocation id, BlockPos spawnPos, Vec3 arrivalPos, int weight, boolean enabled,
	                       List<DreamspaceEncounter> encounters, Optional<ResourceLocation> musicTrack,
	                       Optional<DreamspaceEncounter.BlockBounds> musicBounds, Optional<String> musicStopItemName,
	                       Optional<RequiredItem> requiredItem, DreamspaceEnvironment environment,
	                       Optional<Direction> portalViewFacing, List<DreamspacePortalPlane> authoredPortals,
	                       List<AuthoredStillLife> authoredStillLifes, DreamspaceGenerationType generationType) {
		this(id, spawnPos, arrivalPos, Optional.empty(), Optional.empty(), weight, enabled, encounters, musicTrack,
			musicBounds, musicStopItemName, requiredItem, environment, portalViewFacing, authoredPortals,
			authoredStillLifes, Optional.empty(), DEFAULT_ARRIVAL_TOOLTIP_TICKS, generationType);
	}

	public ResourceLocation id() {
		return this.id;
	}

	public String displayName() {
		return this.displayName;
	}

	/**
	 * Recomputed from the id through DreamspaceRegistry on each call rather than cached.
	 */
	public ResourceKey<Level> dimensionKey() {
		return DreamspaceRegistry.dimensionKeyFor(this.id);
	}

	public BlockPos spawnPos() {
		return this.spawnPos;
	}

	public Vec3 arrivalPos() {
		return this.arrivalPos;
	}

	public Optional<Float> arrivalYaw() {
		return this.arrivalYaw;
	}

	public Optional<Float> arrivalPitch() {
		return this.arrivalPitch;
	}

	public int weight() {
		return this.weight;
	}

	public boolean enabled() {
		return this.enabled;
	}

	public List<DreamspaceEncounter> encounters() {
		return this.encounters;
	}

	public Optional<ResourceLocation> musicTrack() {
		return this.musicTrack;
	}

	public Optional<DreamspaceEncounter.BlockBounds> musicBounds() {
		return this.musicBounds;
	}

	public Optional<String> musicStopItemName() {
		return this.musicStopItemName;
	}

	public Optional<RequiredItem> requiredItem() {
		return this.requiredItem;
	}

	public DreamspaceEnvironment environment() {
		return this.environment;
	}

	public Optional<Direction> portalViewFacing() {
		return this.portalViewFacing;
	}

	public List<DreamspacePortalPlane> authoredPortals() {
		return this.authoredPortals;
	}

	public List<AuthoredStillLife> authoredStillLifes() {
		return this.authoredStillLifes;
	}

	public List<AuthoredObserver> authoredObservers() {
		return this.authoredObservers;
	}

	public Optional<String> arrivalTooltip() {
		return this.arrivalTooltip;
	}

	public int arrivalTooltipTicks() {
		return this.arrivalTooltipTicks;
	}

	public DreamspaceGenerationType generationType() {
		return this.generationType;
	}

	/**
	 * Any type other than PACKAGED counts as generated, so worlds built without an explicit type
	 * report false.
	 */
	public boolean isGenerated() {
		return this.generationType != DreamspaceGenerationType.PACKAGED;
	}

	/**
	 * Builds a readable name from a string taken from the id: it splits on underscores and
	 * slashes, skips empty pieces left by repeated or edge separators, upper-cases each piece's
	 * first character and joins the pieces with single spaces. For example "dusty_halls/east"
	 * becomes "Dusty Halls East", and "__a" becomes "A".
	 */
	static String defaultDisplayName(ResourceLocation id) {
		String[] words = id.m_135815_().split("[_/]");
		StringBuilder result = new StringBuilder();
		for (String word : words) {
			if (word.isEmpty()) {
				continue;
			}
			if (!result.isEmpty()) {
				result.append(' ');
			}
			result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		// If every piece was empty, for example "_/_", the builder stays empty and the full id
		// string is used instead.
		return result.isEmpty() ? id.toString() : result.toString();
	}

	/**
	 * Value records carried by a world; the world copies the lists that hold them but stores each
	 * record as given.
	 */
	public record RequiredItem(ResourceLocation item, Optional<String> name) {
	}

	public record AuthoredObserver(String id, Vec3 position, float yaw, float pitch,
	                               DreamspaceObserverEntity.Appearance appearance, Optional<String> customName) {
	}

	public record AuthoredStillLife(String id, Vec3 position, float yaw, float pitch, ResourceLocation texture,
	                                String copiedName, Optional<String> customName, boolean customNameVisible,
	                                long corruptionSeed, String skinModel) {
	}
}
