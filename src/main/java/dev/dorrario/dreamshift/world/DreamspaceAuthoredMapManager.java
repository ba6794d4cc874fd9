/*
 * Swaps filled maps in item frames inside Dreamspace worlds for copies of map templates packaged
 * as resources. A frame's recorded source id, or its current map id, picks a template file
 * numbered in the world's dreamspaces data folder. DreamspaceAuthoredMapStorage hands out a
 * persistent runtime id for each world and source pair. The template data is registered under that
 * id once, and the stack is rewritten to point at it. Frames are checked when they are added,
 * every 20 ticks in each level that has templates, and when a world is installed. The static
 * caches are cleared when the resource manager changes or the server stops.
 */
package dev.dorrario.dreamshift.world;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class DreamspaceAuthoredMapManager {
	private static final String DREAMSPACES_DIRECTORY = "dreamspaces";
	private static final String MAP_DATA_DIRECTORY = "data";
	private static final String MAP_FILE_PREFIX = "map_";
	private static final String MAP_FILE_SUFFIX = ".dat";
	private static final String MAP_DATA_KEY = "data";
	private static final String SOURCE_ID_TAG = "dreamshift:authored_map_source_id";
	private static final int RESCAN_INTERVAL_TICKS = 20;

	/**
	 * Maps each world id to its source ids and template resources, filled lazily by templates.
	 */
	private static final Map<ResourceLocation, Map<Integer, ResourceLocation>> TEMPLATES_BY_WORLD = new HashMap<>();
	/**
	 * World and source pairs whose template data has already been registered under their runtime
	 * id since the last cache reset.
	 */
	private static final Set<MapKey> REGISTERED_MAPS = new HashSet<>();
	/**
	 * Pairs already warned about, so each failure is logged once. A source id of -1 stands for
	 * stacks with no map id.
	 */
	private static final Set<MapKey> WARNED_MAPS = new HashSet<>();
	/**
	 * Holds the last resource manager seen. A different instance means resources were reloaded,
	 * and all caches are dropped.
	 */
	private static ResourceManager cachedResourceManager;

	private record MapKey(ResourceLocation worldId, int sourceId) {
	}

	private DreamspaceAuthoredMapManager() {
	}

	public static void init() {
		EntityEvent.ADD.register((entity, level) -> {
			if (entity instanceof ItemFrame frame && level instanceof ServerLevel serverLevel) {
				remapFrame(serverLevel, frame, worldIdFor(serverLevel));
			}
			return EventResult.pass();
		});
		TickEvent.SERVER_POST.register(DreamspaceAuthoredMapManager::tick);
		LifecycleEvent.SERVER_STOPPING.register(server -> clearRuntimeState());
	}

	private static void tick(MinecraftServer server) {
		// Example: ticks 0, 20 and 40 rescan, while every other tick returns at once.
		if (server.m_129921_() % RESCAN_INTERVAL_TICKS != 0) {
			return;
		}
		for (ServerLevel level : server.m_129785_()) {
			Optional<ResourceLocation> worldId = worldIdFor(level);
			// Skips levels that are not Dreamspace worlds or that have no templates. This check is
			// cheap because templates caches its result.
			if (worldId.isEmpty() || templates(server, worldId.get()).isEmpty()) {
				continue;
			}
			remapLoadedFrames(level, worldId.get());
		}
	}

	public static void onWorldInstalled(MinecraftServer server, ResourceKey<Level> dimension, DreamspaceWorld world) {
		ServerLevel level = server.m_129880_(dimension);
		if (level != null) {
			remapLoadedFrames(level, world.id());
		}
	}

	private static void remapLoadedFrames(ServerLevel level, ResourceLocation worldId) {
		for (Entity entity : level.m_8583_()) {
			if (entity instanceof ItemFrame frame) {
				remapFrame(level, frame, Optional.of(worldId));
			}
		}
	}

	private static Optional<ResourceLocation> worldIdFor(ServerLevel level) {
		// Prefers the id of a loaded Dreamspace world for this dimension and falls back to the
		// registry's mapping from dimension to world id. Empty means the level is not handled.
		return DreamspaceWorldManager.getLoadedWorld(level.m_7654_(), level.m_46472_()).map(DreamspaceWorld::id)
				.or(() -> DreamspaceRegistry.worldIdFromDimension(level.m_46472_()));
	}

	private static void remapFrame(ServerLevel level, ItemFrame frame, Optional<ResourceLocation> optionalWorldId) {
		if (optionalWorldId.isEmpty()) {
			return;
		}
		ResourceLocation worldId = optionalWorldId.get();
		Map<Integer, ResourceLocation> templates = templates(level.m_7654_(), worldId);
		if (templates.isEmpty()) {
			return;
		}
		// Stacks that fail the item check are left untouched. Those that pass but have no tag or
		// no map id are cleared from the frame.
		ItemStack stack = frame.m_31822_();
		if (!stack.m_150930_(Items.f_42573_)) {
			return;
		}
		CompoundTag itemTag = stack.m_41783_();
		Integer currentMapId = MapItem.m_151131_(stack);
		if (itemTag == null || currentMapId == null) {
			clearBrokenMap(frame, worldId, -1, "the filled-map stack has no source map id");
			return;
		}
		// 3 = int tag
		boolean hasSourceId = itemTag.m_128425_(SOURCE_ID_TAG, 3);
		int sourceId = hasSourceId ? itemTag.m_128451_(SOURCE_ID_TAG) : currentMapId;
		ResourceLocation templateId = templates.get(sourceId);
		if (templateId == null) {
			clearBrokenMap(frame, worldId, sourceId, "the packaged map template is missing");
			return;
		}
		DreamspaceAuthoredMapStorage storage = DreamspaceAuthoredMapStorage.get(level.m_7654_());
		// The runtime id is allocated and saved before the template loads. A failed load therefore
		// keeps that id for the next attempt.
		int runtimeId = storage.getOrAllocate(level.m_7654_(), worldId, sourceId);
		if (!registerMap(level.m_7654_(), worldId, sourceId, runtimeId, templateId)) {
			clearBrokenMap(frame, worldId, sourceId, "the packaged map template could not be loaded");
			return;
		}
		// The stack is rewritten and handed back to the frame only when its map id differs from
		// the runtime id or no source id was recorded yet. Frames that are already remapped are
		// not touched again on each scan.
		if (currentMapId != runtimeId || !hasSourceId) {
			itemTag.m_128405_("map", runtimeId);
			itemTag.m_128405_(SOURCE_ID_TAG, sourceId);
			frame.m_31789_(stack, false);
		}
	}

	private static boolean registerMap(MinecraftServer server, ResourceLocation worldId, int sourceId, int runtimeId,
			ResourceLocation templateId) {
		// Returns true without reading resources for a pair already registered since the last
		// cache reset.
		MapKey key = new MapKey(worldId, sourceId);
		if (REGISTERED_MAPS.contains(key)) {
			return true;
		}
		Optional<Resource> resource = server.m_177941_().m_213713_(templateId);
		if (resource.isEmpty()) {
			warnOnce(key, "Packaged Dreamspace map template {} is unavailable.", templateId);
			return false;
		}
		try (InputStream input = resource.get().m_215507_()) {
			// The template must hold a compound under the data key. Its contents become map data
			// and are stored through the server level call under a name derived from the runtime
			// id.
			CompoundTag root = NbtIo.m_128939_(input);
			// 10 = compound tag
			if (!root.m_128425_(MAP_DATA_KEY, 10)) {
				warnOnce(key, "Packaged Dreamspace map template {} has no data compound.", templateId);
				return false;
			}
			MapItemSavedData mapData = MapItemSavedData.m_164807_(root.m_128469_(MAP_DATA_KEY));
			mapData.m_77762_();
			server.m_129783_().m_142325_(MapItem.m_42848_(runtimeId), mapData);
			REGISTERED_MAPS.add(key);
			Dreamshift.LOGGER.info("Registered authored Dreamspace map {} source id {} as runtime map id {}.",
					worldId, sourceId, runtimeId);
			return true;
		} catch (IOException | RuntimeException exception) {
			if (WARNED_MAPS.add(key)) {
				Dreamshift.LOGGER.warn("Could not load packaged Dreamspace map template {} for {} source id {}.",
						templateId, worldId, sourceId, exception);
			}
			return false;
		}
	}

	private static Map<Integer, ResourceLocation> templates(MinecraftServer server, ResourceLocation worldId) {
		// World ids whose m_135827_ part is dreamshiftcustom never get templates, so their frames
		// are never remapped or cleared.
		if ("dreamshiftcustom".equals(worldId.m_135827_())) {
			return Map.of();
		}
		ResourceManager resourceManager = server.m_177941_();
		if (resourceManager != cachedResourceManager) {
			cachedResourceManager = resourceManager;
			TEMPLATES_BY_WORLD.clear();
			REGISTERED_MAPS.clear();
			WARNED_MAPS.clear();
		}
		// Discovery runs once per world id per resource manager, and an empty result is cached
		// too.
		return TEMPLATES_BY_WORLD.computeIfAbsent(worldId, id -> discoverTemplates(resourceManager, id));
	}

	private static Map<Integer, ResourceLocation> discoverTemplates(ResourceManager resourceManager,
			ResourceLocation worldId) {
		// Lists resources under dreamspaces/<world id's m_135815_ part>/data whose m_135827_ part
		// matches the world id's. It keeps those whose file name parses as a source id and returns
		// an immutable copy.
		String directory = DREAMSPACES_DIRECTORY + "/" + worldId.m_135815_() + "/" + MAP_DATA_DIRECTORY;
		String prefix = directory + "/";
		Map<Integer, ResourceLocation> templates = new HashMap<>();
		resourceManager.m_214159_(directory, resourceId -> resourceId.m_135827_().equals(worldId.m_135827_())).keySet()
				.forEach(resourceId -> sourceIdFromResource(resourceId, prefix)
						.ifPresent(sourceId -> templates.put(sourceId, resourceId)));
		return Map.copyOf(templates);
	}

	/**
	 * Accepts only files directly inside the folder named map_<number>.dat with a non-negative
	 * number. Example: map_12.dat gives 12, while map_-3.dat, map_x.dat and sub/map_1.dat give
	 * empty.
	 */
	private static Optional<Integer> sourceIdFromResource(ResourceLocation resourceId, String prefix) {
		String path = resourceId.m_135815_();
		if (!path.startsWith(prefix)) {
			return Optional.empty();
		}
		String fileName = path.substring(prefix.length());
		if (fileName.contains("/") || !fileName.startsWith(MAP_FILE_PREFIX)
				|| !fileName.endsWith(MAP_FILE_SUFFIX)) {
			return Optional.empty();
		}
		String sourceId = fileName.substring(MAP_FILE_PREFIX.length(),
				fileName.length() - MAP_FILE_SUFFIX.length());
		try {
			int parsed = Integer.parseInt(sourceId);
			return parsed >= 0 ? Optional.of(parsed) : Optional.empty();
		} catch (NumberFormatException exception) {
			return Optional.empty();
		}
	}

	/**
	 * Empties the frame whatever the reason. The warning prints once per world and source pair, so
	 * later failures for the same pair are cleared silently.
	 */
	private static void clearBrokenMap(ItemFrame frame, ResourceLocation worldId, int sourceId, String reason) {
		MapKey key = new MapKey(worldId, sourceId);
		if (WARNED_MAPS.add(key)) {
			Dreamshift.LOGGER.warn("Clearing authored map from item frame {} in {} because {}.", frame.m_20183_(),
					worldId, reason);
		}
		frame.m_31789_(ItemStack.f_41583_, false);
	}

	private static void warnOnce(MapKey key, String message, Object argument) {
		if (WARNED_MAPS.add(key)) {
			Dreamshift.LOGGER.warn(message, argument);
		}
	}

	/**
	 * Dropping the cached resource manager makes the next templates call rebuild every cache, so
	 * no state carries from one server run into the next.
	 */
	private static void clearRuntimeState() {
		cachedResourceManager = null;
		TEMPLATES_BY_WORLD.clear();
		REGISTERED_MAPS.clear();
		WARNED_MAPS.clear();
	}
}
