/*
 * Creates and removes per-world dreamspace dimensions at runtime through the active
 * DimensionProvider. Three concurrent key sets hold the shared state: dimensions this class
 * created, exposures queued on the server thread, and removals handed to the provider but not yet
 * confirmed gone. Creation waits while the provider reports busy or while any pending removal
 * still resolves on the server. Removal is skipped whenever any player is connected. A new stem is
 * built from the world's generation type: pocket horizon worlds get their own biome source and
 * generator, and everything else gets a single-layer flat stem.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.dimension.DimensionProvider;
import dev.dorrario.dreamshift.compat.dimension.DimensionProviderManager;
import dev.dorrario.dreamshift.world.pockethorizon.PocketHorizonBiomeSource;
import dev.dorrario.dreamshift.world.pockethorizon.PocketHorizonChunkGenerator;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

final class DreamspaceDynamicDimensions {
    /**
     * Lets removeIfCreated limit removal to dimensions this class added itself.
     */
    private static final Set<ResourceKey<Level>> CREATED_DYNAMIC_DIMENSIONS = ConcurrentHashMap.newKeySet();
    /**
     * Deduplicates exposure requests for a dimension until its queued task has run.
     */
    private static final Set<ResourceKey<Level>> EXPOSURE_SCHEDULED = ConcurrentHashMap.newKeySet();
    /**
     * Removals the provider accepted. Creation of any dimension is held back until every key here
     * no longer resolves from the server.
     */
    private static final Set<ResourceKey<Level>> REMOVAL_PENDING = ConcurrentHashMap.newKeySet();

    private DreamspaceDynamicDimensions() {}

    static void reset() {
        CREATED_DYNAMIC_DIMENSIONS.clear();
        EXPOSURE_SCHEDULED.clear();
        REMOVAL_PENDING.clear();
    }

    /**
     * Returns at once when the level already exists or is a shared legacy dimension. Otherwise it
     * defers ensureCreated to the server executor and ignores its result, so a creation refused
     * there is not retried by this method.
     */
    static void requestExposure(MinecraftServer server, ResourceKey<Level> dimension) {
        if (server.m_129880_(dimension) != null) {
            return;
        }
        if (DreamspaceDimensions.isLegacySharedDimension(dimension.m_135782_())) {
            return;
        }
        if (!EXPOSURE_SCHEDULED.add(dimension)) {
            return;
        }
        Dreamshift.LOGGER.info("Dreamspace {} install phase: scheduling deferred dynamic dimension exposure", dimension.m_135782_());
        server.execute(() -> {
            // Cleared before creating, so a later request can queue the dimension again if this
            // attempt returns false.
            EXPOSURE_SCHEDULED.remove(dimension);
            ensureCreated(server, dimension);
        });
    }

    /**
     * Returns true only when the level resolves from the server, either already or after creation.
     * It returns false while the provider is busy, while removals are unsettled, when the stem
     * cannot be built, or when the provider rejects the dimension.
     */
    static boolean ensureCreated(MinecraftServer server, ResourceKey<Level> dimension) {
        if (server.m_129880_(dimension) != null) {
            return true;
        }
        if (DreamspaceDimensions.isLegacySharedDimension(dimension.m_135782_())) {
            return false;
        }

        DimensionProvider provider = DimensionProviderManager.get();
        if (provider.isBusy()) {
            Dreamshift.LOGGER.debug("Dreamspace {} install phase: waiting for dimension provider to finish a removal", dimension.m_135782_());
            return false;
        }
        // Example: pending is {A} and A still resolves, so creation returns false. A later call,
        // made after A is gone, clears the set and proceeds.
        if (!REMOVAL_PENDING.isEmpty()) {
            boolean removalsSettled = REMOVAL_PENDING.stream().allMatch(removing -> server.m_129880_(removing) == null);
            if (!removalsSettled) {
                Dreamshift.LOGGER.debug("Dreamspace {} install phase: waiting for dynamic dimension removal to settle", dimension.m_135782_());
                return false;
            }
            REMOVAL_PENDING.clear();
        }

        Dreamshift.LOGGER.info("Dreamspace {} install phase: creating dynamic dimension via {}",
                dimension.m_135782_(), provider.implementationName());
        LevelStem stem = createDreamspaceStem(server, dimension);
        if (stem == null) {
            Dreamshift.LOGGER.warn("Cannot create Dreamspace {} dynamically because the base dreamspace stem is missing.",
                    dimension.m_135782_());
            return false;
        }
        if (!provider.createDimension(server, dimension, stem)) {
            Dreamshift.LOGGER.warn("Dreamspace {} install phase: provider {} rejected dynamic dimension creation",
                    dimension.m_135782_(), provider.implementationName());
            return false;
        }
        // Recorded even when the level does not resolve afterwards, so removeIfCreated can still
        // find and remove it later.
        CREATED_DYNAMIC_DIMENSIONS.add(dimension);
        boolean created = provider.isDimensionAvailable(server, dimension);
        if (created) {
            Dreamshift.LOGGER.info("Created dynamic Dreamspace dimension {}.", dimension.m_135782_());
        } else {
            Dreamshift.LOGGER.warn("Provider {} accepted {}, but the level is not resolvable from MinecraftServer.",
                    provider.implementationName(), dimension.m_135782_());
        }
        return created;
    }

    /**
     * Removes only dimensions recorded by ensureCreated; levels this class did not create are left
     * alone.
     */
    static void removeIfCreated(ServerLevel level) {
        if (level == null || !CREATED_DYNAMIC_DIMENSIONS.contains(level.m_46472_())) {
            return;
        }
        removeIfLoaded(level);
    }

    /**
     * Unlike removeIfCreated, this accepts any registry dreamspace dimension except the two shared
     * ones, whether or not this class created it.
     */
    static void removeIfLoaded(ServerLevel level) {
        if (level == null
                || DreamspaceDimensions.isLegacySharedDimension(level.m_46472_().m_135782_())
                || !DreamspaceRegistry.isDreamspaceDimension(level.m_46472_())) {
            return;
        }

        MinecraftServer server = level.m_7654_();
        // Any connected player, even one in another dimension, keeps the level loaded, and the
        // level stays in the created set for a later attempt.
        if (server.m_6846_().m_11309_() > 0) {
            Dreamshift.LOGGER.debug("Keeping Dreamspace {} loaded because dynamic dimension removal is unsafe with connected players.",
                    level.m_46472_().m_135782_());
            return;
        }

        ResourceKey<Level> dimension = level.m_46472_();
        // Dropped from the created set before the provider call. On failure only the pending mark
        // is undone, so the key does not return to the created set.
        CREATED_DYNAMIC_DIMENSIONS.remove(dimension);
        REMOVAL_PENDING.add(dimension);
        DimensionProvider provider = DimensionProviderManager.get();
        if (provider.removeDimension(server, dimension)) {
            Dreamshift.LOGGER.info("Removed dynamic Dreamspace dimension {} via {}.", dimension.m_135782_(), provider.implementationName());
        } else {
            REMOVAL_PENDING.remove(dimension);
            Dreamshift.LOGGER.warn("Failed to remove dynamic Dreamspace dimension {} via {}.", dimension.m_135782_(), provider.implementationName());
        }
    }

    /**
     * Returns null instead of throwing when any runtime exception occurs while looking up registry
     * entries or building the stem; ensureCreated treats null as a failed install.
     */
    static LevelStem createDreamspaceStem(MinecraftServer server, ResourceKey<Level> dimension) {
        try {
            var dimensionTypes = server.m_206579_().m_175515_(Registries.f_256787_);

            // The generation type comes from the world's manifest entry;
            // unknown worlds fall back to the packaged flat stem.
            Optional<DreamspaceWorld> world = DreamspaceRegistry.worldIdFromDimension(dimension)
                    .flatMap(id -> DreamspaceWorldManager.getWorld(server, id));
            DreamspaceGenerationType generationType = world.map(DreamspaceWorld::generationType)
                    .orElse(DreamspaceGenerationType.PACKAGED);

            if (requiresPocketHorizonStem(generationType)) {
                Holder<DimensionType> dimensionType = dimensionTypes.m_246971_(DreamspaceDimensions.POCKET_HORIZON_TYPE);
                var biomes = server.m_206579_().m_175515_(Registries.f_256952_);
                Holder<Biome> forest = biomes.m_246971_(PocketHorizonBiomes.FOREST);
                Holder<Biome> desert = biomes.m_246971_(PocketHorizonBiomes.DESERT);
                Holder<Biome> snowy = biomes.m_246971_(PocketHorizonBiomes.SNOWY);
                // The same seed feeds both the biome source and the chunk generator, so biome
                // placement and terrain agree.
                long seed = PocketHorizonGenerator.seedFor(server.m_129783_().m_7328_(), dimension);

                BiomeSource biomeSource = new PocketHorizonBiomeSource(
                        HolderSet.m_205809_(forest, desert, snowy), seed);
                return new LevelStem(dimensionType,
                        new PocketHorizonChunkGenerator(biomeSource, seed));
            }

            Holder<DimensionType> dimensionType = dimensionTypes.m_246971_(DreamspaceDimensions.DREAMSPACE_TYPE);
            var biomes = server.m_206579_().m_175515_(Registries.f_256952_);
            Holder<Biome> biome = biomes.m_246971_(Biomes.f_48173_);
            // One layer, one block thick, of a single block type, with one biome and no structure
            // overrides.
            FlatLevelGeneratorSettings settings = new FlatLevelGeneratorSettings(Optional.empty(), biome, List.of());
            settings = settings.m_254853_(List.of(new FlatLayerInfo(1, Blocks.f_50016_)), Optional.empty(), biome);
            return new LevelStem(dimensionType, new FlatLevelSource(settings));
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.warn("Failed to build the base dreamspace level stem.", exception);
            return null;
        }
    }

    /**
     * Only POCKET_HORIZON gets the pocket horizon stem. PACKAGED, and unknown worlds that default
     * to it, get the flat stem.
     */
    static boolean requiresPocketHorizonStem(DreamspaceGenerationType generationType) {
        return generationType == DreamspaceGenerationType.POCKET_HORIZON;
    }
}
