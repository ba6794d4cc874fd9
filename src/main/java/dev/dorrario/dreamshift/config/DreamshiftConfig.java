/*
 * Holds every tunable setting for the mod as public fields, loaded from and saved to a
 * pretty-printed JSON file through AutoConfig's Gson serializer. Callers read the live settings
 * through get(), which returns defaults until load() first registers the holder and swaps in the
 * loaded instance. Each later load() or reload() re-reads the file and, on success, writes the
 * current values back. After each load, AutoConfig's validatePostLoad hook runs sanitize, which
 * clamps numbers into working ranges, repairs null lists and normalizes the transition-mask
 * string. The dimension checks and the mask-mode parser read these fields.
 */
package dev.dorrario.dreamshift.config;

import com.google.gson.GsonBuilder;

import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.Dreamshift;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.ConfigHolder;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * AutoConfig uses the name "dreamshift" as the config identity, and the Gson serializer derives
 * the file name from it; the categories group fields into screens of the config GUI.
 */
@Config(name = "dreamshift")
public final class DreamshiftConfig implements ConfigData {
    /**
     * Used only in log messages and returned by getPath; the file AutoConfig actually reads is
     * chosen by its serializer, not by this field.
     */
    @ConfigEntry.Gui.Excluded
    private static final Path CONFIG_PATH = Platform.getConfigFolder().resolve("dreamshift.json");

    /**
     * Null until the first load() call; save() and load() use this null check to tell whether
     * registration has happened.
     */
    @ConfigEntry.Gui.Excluded
    private static ConfigHolder<DreamshiftConfig> holder;

    /**
     * Starts as a plain default instance so get() never returns null, even when called before
     * load().
     */
    @ConfigEntry.Gui.Excluded
    private static DreamshiftConfig instance = defaults();

    @ConfigEntry.Category("default")
    @ConfigEntry.Gui.Tooltip
    public boolean enableRealitySlips = true;

    @ConfigEntry.Category("default")
    @ConfigEntry.Gui.Tooltip
    public boolean enableDreamspaceTransitions = true;

    @ConfigEntry.Category("default")
    @ConfigEntry.Gui.Tooltip
    public boolean enableDebugCommands = true;

    @ConfigEntry.Category("default")
    @ConfigEntry.Gui.Tooltip
    public boolean enableDebugLogging = false;

    @ConfigEntry.Category("default")
    @ConfigEntry.Gui.Tooltip
    public boolean enableMainMenuTheme = true;

    // --- Reality slip controls ---

    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public double slipChanceMultiplier = 1.0D;

    /**
     * Negative values are raised to 0 by sanitize.
     */
    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public int minimumDaysBeforeSlip = 1;

    /**
     * Compared by exact string match against a dimension's "namespace:path" form, so entries must
     * be written in that form; an empty list means no dimension passes isDimensionAllowed.
     */
    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public List<String> allowedSlipDimensions = new ArrayList<>(List.of("minecraft:overworld"));

    /**
     * Takes precedence over the allowed list in isDimensionAllowed.
     */
    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public List<String> blacklistedSlipDimensions = new ArrayList<>();

    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public boolean allowSlipFromVoid = true;

    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public boolean allowSlipFromRandom = true;

    /**
     * Raised to 0 by sanitize if negative.
     */
    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public int voidSlipYMargin = 8;

    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public boolean preventVoidDeathDuringSlip = true;

    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public int slipCooldownTicks = 400;

    /**
     * Sanitize enforces a floor of 20 ticks, so a value of 5 becomes 20.
     */
    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public int randomSlipRollIntervalTicks = 200;

    /**
     * Kept in the range 0 to 1 by sanitize, which makes it usable directly as a probability.
     */
    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public double randomSlipBaseChance = 0.0025D;

    /**
     * Sanitize raises anything below 1 to 1 tick.
     */
    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public int slipPhaseDurationTicks = 80;

    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public double slipMinimumFallDistance = 6.0D;

    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public double slipMaxHorizontalSpeed = 0.05D;

    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public boolean slipDisableHorizontalControl = true;

    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public boolean slipCancelOnDamage = false;

    @ConfigEntry.Category("02_slips")
    @ConfigEntry.Gui.Tooltip
    public boolean slipQuietMode = true;

    // --- Dreamspace control flags ---

    @ConfigEntry.Category("03_dreamspace")
    @ConfigEntry.Gui.Tooltip
    public int preTransferMaskDelayTicks = 3;

    /**
     * Sanitize keeps this between 0 and 5000 milliseconds.
     */
    @ConfigEntry.Category("03_dreamspace")
    @ConfigEntry.Gui.Tooltip
    public int transitionMaskExitSlideDurationMillis = 500;

    /**
     * Sanitize keeps this between 20 ticks and the 24-hour cap, and the maximum below is then
     * forced to be at least this value.
     */
    @ConfigEntry.Category("03_dreamspace")
    @ConfigEntry.Gui.Tooltip
    public int unscriptedDreamspaceMinDurationTicks = 1200;

    /**
     * Raised to the minimum if smaller, then capped at the 24-hour limit.
     */
    @ConfigEntry.Category("03_dreamspace")
    @ConfigEntry.Gui.Tooltip
    public int unscriptedDreamspaceMaxDurationTicks = 6000;

    @ConfigEntry.Category("03_dreamspace")
    @ConfigEntry.Gui.Tooltip
    public boolean preventDreamspacesFromResetting = false;

    @ConfigEntry.Category("03_dreamspace")
    @ConfigEntry.Gui.Tooltip
    public boolean preventDreamspaceReturnTimer = false;

    @ConfigEntry.Category("03_dreamspace")
    @ConfigEntry.Gui.Tooltip
    public boolean allowDreamspaceNpcSpawning = false;

    @ConfigEntry.Category("04_complex_memory")
    @ConfigEntry.Gui.Tooltip
    public boolean enableComplexMemory = true;

    @ConfigEntry.Category("04_complex_memory")
    @ConfigEntry.Gui.Tooltip
    public int complexSampleIntervalTicks = 100;

    /**
     * Sanitize keeps this between 64 and 65536.
     */
    @ConfigEntry.Category("04_complex_memory")
    @ConfigEntry.Gui.Tooltip
    public int complexMaxRememberedChunks = 2048;

    @ConfigEntry.Category("04_complex_memory")
    @ConfigEntry.Gui.Tooltip
    public int complexMaxPreferredItems = 16;

    @ConfigEntry.Category("05_still_life")
    @ConfigEntry.Gui.Tooltip
    public boolean stillLifeEnabled = true;

    @ConfigEntry.Category("05_still_life")
    @ConfigEntry.Gui.Tooltip
    public double stillLifeObservationDistance = 32.0D;

    /**
     * Sanitize keeps this between 1 and 179.
     */
    @ConfigEntry.Category("05_still_life")
    @ConfigEntry.Gui.Tooltip
    public double stillLifeViewCone = 70.0D;

    @ConfigEntry.Category("05_still_life")
    @ConfigEntry.Gui.Tooltip
    public int stillLifeRepositionDelay = 160;

    @ConfigEntry.Category("05_still_life")
    @ConfigEntry.Gui.Tooltip
    public double stillLifeRepositionRadius = 6.0D;

    @ConfigEntry.Category("05_still_life")
    @ConfigEntry.Gui.Tooltip
    public boolean stillLifeCanBecomeAggressive = false;

    @ConfigEntry.Category("05_still_life")
    @ConfigEntry.Gui.Tooltip
    public double stillLifeAggressionBuildRate = 0.00035D;

    @ConfigEntry.Category("05_still_life")
    @ConfigEntry.Gui.Tooltip
    public double stillLifeAggressionDecayRate = 0.0005D;

    @ConfigEntry.Category("05_still_life")
    @ConfigEntry.Gui.Tooltip
    public double stillLifeAggressionThreshold = 0.72D;

    /**
     * Clamped to 0 to 1 by sanitize, which widens it to double for the shared clamp helper and
     * casts it back.
     */
    @ConfigEntry.Category("05_still_life")
    @ConfigEntry.Gui.Tooltip
    public float stillLifeSkinCorruptionStrength = 0.65f;

    @ConfigEntry.Category("05_still_life")
    @ConfigEntry.Gui.Tooltip
    public int stillLifeGeneratedTextureCacheLimit = 32;

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public boolean enableFamiliarityTracking = true;

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public boolean enableSlippageFaces = true;

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public boolean enableSlippageOverlayRenderer = true;

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public boolean debugSlippageForceOverlayFallback = false;

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public boolean debugSlippageOverlayDepthHack = false;

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public boolean enableImmersivePortalsCompat = true;

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public boolean legacyMode = false;

    /**
     * Stored as text so the JSON stays readable; sanitize reduces it to "auto", "always" or
     * "never", and legacyTransitionMaskMode turns it into the enum.
     */
    @ConfigEntry.Category("03_dreamspace")
    @ConfigEntry.Gui.Tooltip
    public String useLegacyTransitionMask = "auto";

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public int familiaritySampleIntervalTicks = 100;

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public int familiarityThreshold = 12;

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public double slippageSpawnChance = 0.25D;

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public int slippageSpawnCheckIntervalTicks = 400;

    /**
     * Raised to 0 if negative; the maximum below is then kept at or above it.
     */
    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public int slippageSpawnMinimumEligibleTicks = 2400;

    /**
     * Has no upper cap; sanitize only lifts it to the minimum, so a minimum of 3000 with a maximum
     * of 1000 leaves both at 3000.
     */
    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public int slippageSpawnMaximumEligibleTicks = 6000;

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public int maxSlippageFacesPerChunk = 1;

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public int maxSlippageFacesPerPlayerArea = 4;

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public float slippageAmbienceVolume = 0.8f;

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public double slippageAmbienceRadius = 16.0D;

    @ConfigEntry.Category("06_slippage")
    @ConfigEntry.Gui.Tooltip
    public int slippageOverlayRenderDistance = 32;

    @ConfigEntry.Category("07_fractured_tool")
    @ConfigEntry.Gui.Tooltip
    public boolean enableFracturedTool = true;

    @ConfigEntry.Category("07_fractured_tool")
    @ConfigEntry.Gui.Tooltip
    public int fracturedToolUsageThreshold = 15;

    @ConfigEntry.Category("07_fractured_tool")
    @ConfigEntry.Gui.Tooltip
    public int fracturedToolMaxActiveEvents = 2;

    @ConfigEntry.Category("07_fractured_tool")
    @ConfigEntry.Gui.Tooltip
    public int fracturedToolSelectionIntervalTicks = 200;

    @ConfigEntry.Category("07_fractured_tool")
    @ConfigEntry.Gui.Tooltip
    public double fracturedToolSelectionBaseChance = 0.06D;

    /**
     * Returns whichever instance the last load() stored; callers that hold a returned reference
     * across a reload keep the old object.
     */
    public static DreamshiftConfig get() {
        return instance;
    }

    public static Path getPath() {
        return CONFIG_PATH;
    }

    /**
     * Returns true on first registration without checking the file, and on later calls returns the
     * holder's own load result.
     */
    public static boolean load() {
        if (holder == null) {
            // Registration creates the holder and has it read the file through a Gson serializer
            // with pretty printing, so saved files are indented and readable.
            holder = AutoConfig.register(DreamshiftConfig.class, (definition, configClass) -> new GsonConfigSerializer<>(
                    definition,
                    configClass,
                    new GsonBuilder().setPrettyPrinting().create()
            ));
            instance = holder.getConfig();
            Dreamshift.LOGGER.info("Loaded Dreamshift config from {}", CONFIG_PATH);
            return true;
        }

        // A second or later call re-reads the existing holder instead of registering again, since
        // the class is registered only once.
        boolean loaded = holder.load();
        // Instance is refreshed from the holder whether or not the load succeeded, so get()
        // reflects what the holder now contains.
        instance = holder.getConfig();
        if (loaded) {
            // Writes the freshly loaded values straight back to disk, so the file holds the
            // holder's current values after each successful reload.
            save();
            Dreamshift.LOGGER.info("Reloaded Dreamshift config from {}", CONFIG_PATH);
        } else {
            Dreamshift.LOGGER.error("Failed to reload Dreamshift config from {}. Using defaults.", CONFIG_PATH);
        }

        return loaded;
    }

    /**
     * Alias for load(); after registration both take the same re-read path.
     */
    public static boolean reload() {
        return load();
    }

    /**
     * Returns false without touching disk until load() has registered the holder.
     */
    public static boolean save() {
        if (holder == null) {
            return false;
        }

        try {
            holder.save();
            return true;
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.error("Failed to save Dreamshift config to {}", CONFIG_PATH, exception);
            return false;
        }
    }

    /**
     * Delegates to the ResourceLocation overload with the value from m_135782_, so both overloads
     * share the same list rules.
     */
    public boolean isDimensionAllowed(ResourceKey<Level> dimensionKey) {
        return isDimensionAllowed(dimensionKey.m_135782_());
    }

    public boolean isDimensionAllowed(ResourceLocation dimensionId) {
        // The lists store plain strings, so the id is compared in its "namespace:path" text form.
        String id = dimensionId.toString();
        // Blacklist is checked first: with "minecraft:overworld" in both lists, this returns
        // false.
        if (blacklistedSlipDimensions.contains(id)) {
            return false;
        }

        // Anything not listed is rejected, so a dimension like "minecraft:the_nether" fails unless
        // it is added to the allowed list.
        return allowedSlipDimensions.contains(id);
    }

    public boolean isDebugCommandsEnabled() {
        return enableDebugCommands;
    }

    /**
     * A fresh object carries the field initializers as defaults; sanitize uses it when handed
     * null.
     */
    private static DreamshiftConfig defaults() {
        return new DreamshiftConfig();
    }

    // 24 hours at 20 ticks per second
    private static int maxUnscriptedDreamspaceDurationTicks() {
        return 1728000;
    }

    /**
     * AutoConfig calls this hook after deserializing, so every loaded instance is sanitized in
     * place before the holder hands it out.
     */
    @Override
    public void validatePostLoad() throws ValidationException {
        sanitize(this);
    }

    /**
     * Mutates the given object and returns the same object; from validatePostLoad it is always
     * called with this, so the null branch applies only to other callers.
     */
    private static DreamshiftConfig sanitize(DreamshiftConfig config) {
        DreamshiftConfig sanitized = config == null ? defaults() : config;
        // A null list, as happens when the JSON sets the key to null, is replaced by the same
        // default the field initializer uses.
        if (sanitized.allowedSlipDimensions == null) {
            sanitized.allowedSlipDimensions = new ArrayList<>(List.of("minecraft:overworld"));
        } else {
            // Copies into a new ArrayList so the config always holds a resizable list of its own,
            // whatever list type deserialization produced.
            sanitized.allowedSlipDimensions = new ArrayList<>(sanitized.allowedSlipDimensions);
        }

        if (sanitized.blacklistedSlipDimensions == null) {
            sanitized.blacklistedSlipDimensions = new ArrayList<>();
        } else {
            sanitized.blacklistedSlipDimensions = new ArrayList<>(sanitized.blacklistedSlipDimensions);
        }

        if (sanitized.minimumDaysBeforeSlip < 0) {
            sanitized.minimumDaysBeforeSlip = 0;
        }

        if (sanitized.slipChanceMultiplier < 0.0D) {
            sanitized.slipChanceMultiplier = 0.0D;
        }

        if (sanitized.voidSlipYMargin < 0) {
            sanitized.voidSlipYMargin = 0;
        }

        if (sanitized.slipCooldownTicks < 0) {
            sanitized.slipCooldownTicks = 0;
        }

        if (sanitized.randomSlipRollIntervalTicks < 20) {
            sanitized.randomSlipRollIntervalTicks = 20;
        }

        if (sanitized.randomSlipBaseChance < 0.0D) {
            sanitized.randomSlipBaseChance = 0.0D;
        }

        if (sanitized.randomSlipBaseChance > 1.0D) {
            sanitized.randomSlipBaseChance = 1.0D;
        }

        if (sanitized.slipPhaseDurationTicks < 1) {
            sanitized.slipPhaseDurationTicks = 1;
        }

        if (sanitized.slipMinimumFallDistance < 0.0D) {
            sanitized.slipMinimumFallDistance = 0.0D;
        }

        if (sanitized.slipMaxHorizontalSpeed < 0.0D) {
            sanitized.slipMaxHorizontalSpeed = 0.0D;
        }

        if (sanitized.preTransferMaskDelayTicks < 0) {
            sanitized.preTransferMaskDelayTicks = 0;
        }

        if (sanitized.preTransferMaskDelayTicks > 100) {
            sanitized.preTransferMaskDelayTicks = 100;
        }

        if (sanitized.transitionMaskExitSlideDurationMillis < 0) {
            sanitized.transitionMaskExitSlideDurationMillis = 0;
        }

        if (sanitized.transitionMaskExitSlideDurationMillis > 5000) {
            sanitized.transitionMaskExitSlideDurationMillis = 5000;
        }

        // The minimum is bounded first so the maximum can be compared against a settled value; for
        // example min 10 and max 5 end as 20 and 20.
        if (sanitized.unscriptedDreamspaceMinDurationTicks < 20) {
            sanitized.unscriptedDreamspaceMinDurationTicks = 20;
        }

        // With min 2,000,000 and max 100, the min is capped to 1,728,000, the max is lifted to it,
        // and both end at 1,728,000.
        if (sanitized.unscriptedDreamspaceMinDurationTicks > maxUnscriptedDreamspaceDurationTicks()) {
            sanitized.unscriptedDreamspaceMinDurationTicks = maxUnscriptedDreamspaceDurationTicks();
        }

        if (sanitized.unscriptedDreamspaceMaxDurationTicks < sanitized.unscriptedDreamspaceMinDurationTicks) {
            sanitized.unscriptedDreamspaceMaxDurationTicks = sanitized.unscriptedDreamspaceMinDurationTicks;
        }

        // Capping the max runs after the lift to the minimum, and the minimum is already at or
        // below the cap, so max never ends below min.
        if (sanitized.unscriptedDreamspaceMaxDurationTicks > maxUnscriptedDreamspaceDurationTicks()) {
            sanitized.unscriptedDreamspaceMaxDurationTicks = maxUnscriptedDreamspaceDurationTicks();
        }

        // Floor only: intervals shorter than 20 ticks become 20, with no upper bound.
        sanitized.complexSampleIntervalTicks = Math.max(20, sanitized.complexSampleIntervalTicks);
        sanitized.complexMaxRememberedChunks = Math.max(64, Math.min(65536, sanitized.complexMaxRememberedChunks));
        sanitized.complexMaxPreferredItems = Math.max(1, Math.min(64, sanitized.complexMaxPreferredItems));
        // Each clamp call sets a value below the lower bound to the lower bound and above the
        // upper bound to the upper bound; 200.0 here becomes 128.0.
        sanitized.stillLifeObservationDistance = clamp(sanitized.stillLifeObservationDistance, 4.0D, 128.0D);
        sanitized.stillLifeViewCone = clamp(sanitized.stillLifeViewCone, 1.0D, 179.0D);
        sanitized.stillLifeRepositionDelay = Math.max(20, sanitized.stillLifeRepositionDelay);
        sanitized.stillLifeRepositionRadius = clamp(sanitized.stillLifeRepositionRadius, 0.0D, 32.0D);
        sanitized.stillLifeAggressionBuildRate = clamp(sanitized.stillLifeAggressionBuildRate, 0.0D, 0.05D);
        sanitized.stillLifeAggressionDecayRate = clamp(sanitized.stillLifeAggressionDecayRate, 0.0D, 0.05D);
        sanitized.stillLifeAggressionThreshold = clamp(sanitized.stillLifeAggressionThreshold, 0.05D, 1.0D);
        // The cast back to float is exact for the bounds 0 and 1 and keeps any in-range value as
        // the float it was.
        sanitized.stillLifeSkinCorruptionStrength = (float) clamp(sanitized.stillLifeSkinCorruptionStrength, 0.0D, 1.0D);
        sanitized.stillLifeGeneratedTextureCacheLimit = Math.max(1, Math.min(256, sanitized.stillLifeGeneratedTextureCacheLimit));

        if (sanitized.familiaritySampleIntervalTicks < 20) {
            sanitized.familiaritySampleIntervalTicks = 20;
        }

        if (sanitized.familiarityThreshold < 1) {
            sanitized.familiarityThreshold = 1;
        }

        if (sanitized.slippageSpawnChance < 0.0D) {
            sanitized.slippageSpawnChance = 0.0D;
        }

        if (sanitized.slippageSpawnChance > 1.0D) {
            sanitized.slippageSpawnChance = 1.0D;
        }

        if (sanitized.slippageSpawnCheckIntervalTicks < 20) {
            sanitized.slippageSpawnCheckIntervalTicks = 20;
        }

        if (sanitized.slippageSpawnMinimumEligibleTicks < 0) {
            sanitized.slippageSpawnMinimumEligibleTicks = 0;
        }

        // Only the pair relation is enforced here; no upper limit is placed on either value.
        if (sanitized.slippageSpawnMaximumEligibleTicks < sanitized.slippageSpawnMinimumEligibleTicks) {
            sanitized.slippageSpawnMaximumEligibleTicks = sanitized.slippageSpawnMinimumEligibleTicks;
        }

        if (sanitized.maxSlippageFacesPerChunk < 0) {
            sanitized.maxSlippageFacesPerChunk = 0;
        }

        if (sanitized.maxSlippageFacesPerPlayerArea < 0) {
            sanitized.maxSlippageFacesPerPlayerArea = 0;
        }

        if (sanitized.slippageAmbienceVolume < 0.0f) {
            sanitized.slippageAmbienceVolume = 0.0f;
        }

        if (sanitized.slippageAmbienceVolume > 1.0f) {
            sanitized.slippageAmbienceVolume = 1.0f;
        }

        if (sanitized.slippageAmbienceRadius < 1.0D) {
            sanitized.slippageAmbienceRadius = 1.0D;
        }

        if (sanitized.slippageAmbienceRadius > 64.0D) {
            sanitized.slippageAmbienceRadius = 64.0D;
        }

        if (sanitized.slippageOverlayRenderDistance < 4) {
            sanitized.slippageOverlayRenderDistance = 4;
        }

        if (sanitized.fracturedToolUsageThreshold < 1) {
            sanitized.fracturedToolUsageThreshold = 1;
        }

        if (sanitized.fracturedToolMaxActiveEvents < 1) {
            sanitized.fracturedToolMaxActiveEvents = 1;
        }

        if (sanitized.fracturedToolSelectionIntervalTicks < 20) {
            sanitized.fracturedToolSelectionIntervalTicks = 20;
        }

        if (sanitized.fracturedToolSelectionBaseChance < 0.0D) {
            sanitized.fracturedToolSelectionBaseChance = 0.0D;
        }

        if (sanitized.fracturedToolSelectionBaseChance > 1.0D) {
            sanitized.fracturedToolSelectionBaseChance = 1.0D;
        }

        // A missing value falls back to "auto", matching the field's initializer.
        if (sanitized.useLegacyTransitionMask == null) {
            sanitized.useLegacyTransitionMask = "auto";
        } else {
            // Trims and lowercases before matching, so "  Always " is stored as "always"; any
            // other word, such as "sometimes", is stored as "auto".
            String mode = sanitized.useLegacyTransitionMask.trim().toLowerCase();
            if (!mode.equals("auto") && !mode.equals("always") && !mode.equals("never")) {
                mode = "auto";
            }
            sanitized.useLegacyTransitionMask = mode;
        }

        return sanitized;
    }

    /**
     * Applies the upper bound first and then the lower bound, so the result lies between minimum
     * and maximum when minimum is at most maximum.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * The three modes named by useLegacyTransitionMask.
     */
    public enum LegacyTransitionMaskMode {
        AUTO,
        ALWAYS,
        NEVER;

        /**
         * Repeats sanitize's normalization and treats null or any unknown text as AUTO, so the
         * mode is usable even if the string field was changed after sanitize ran.
         */
        public static LegacyTransitionMaskMode parse(String value) {
            if (value == null) {
                return AUTO;
            }
            return switch (value.trim().toLowerCase()) {
                case "always" -> ALWAYS;
                case "never" -> NEVER;
                default -> AUTO;
            };
        }
    }

    /**
     * Parses on every call instead of caching, so a change to useLegacyTransitionMask is picked up
     * at once.
     */
    public LegacyTransitionMaskMode legacyTransitionMaskMode() {
        return LegacyTransitionMaskMode.parse(useLegacyTransitionMask);
    }
}
