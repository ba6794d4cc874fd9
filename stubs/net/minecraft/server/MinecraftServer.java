// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.registry.ReloadListenerRegistry;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListenerFactory;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;

/**
 * A server without network: its levels by key, its players, its commands, its data (resources
 * from the classpath or given pack folders) and its world folder (gameDirectory/world).
 *
 * <p>Use: construct, add levels with createLevel (an overworld at least), then start(); call
 * tick() for every tick (20 per second in the game) and stop() at the end. start fires
 * CommandRegistrationEvent, LifecycleEvent.SERVER_STARTING and SERVER_STARTED; tick fires
 * TickEvent.SERVER_PRE and SERVER_POST around the level ticks; stop fires SERVER_STOPPING, takes
 * every player off (PLAYER_QUIT), saves, and fires SERVER_STOPPED.
 */
public class MinecraftServer extends BlockableEventLoop implements CommandSource, AutoCloseable {
    private final LevelStorageSource.LevelStorageAccess storageSource;
    private final ChunkProgressListenerFactory progressListenerFactory = new ChunkProgressListenerFactory() {
    };
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    private final Path gameDirectory;
    private final long worldSeed;
    private final MultiPackResourceManager resourceManager;
    private final RegistryAccess.Frozen registryAccess;
    private final MappedRegistry<DimensionType> dimensionTypes = new MappedRegistry<>(Registries.f_256787_);
    private final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.f_256952_);
    private final MappedRegistry<LevelStem> levelStems = new MappedRegistry<>(Registries.f_256862_);
    private final GameRules gameRules = new GameRules();
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final StructureTemplateManager structureManager;
    private final LootDataManager lootData = new LootDataManager();
    private final CommandBuildContext commandBuildContext = new CommandBuildContext() {
    };
    private Commands commands;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean commandBlockEnabled;
    private int tickCount;
    private volatile boolean running;
    private volatile boolean stopped;

    /** A server whose data comes from the classpath (every data/ folder on it). */
    public MinecraftServer(Path gameDirectory, long worldSeed) {
        this(gameDirectory, worldSeed, MultiPackResourceManager.fromClasspath(PackType.SERVER_DATA));
    }

    public MinecraftServer(Path gameDirectory, long worldSeed, MultiPackResourceManager resourceManager) {
        this.gameDirectory = gameDirectory;
        this.worldSeed = worldSeed;
        this.resourceManager = resourceManager;
        this.storageSource = new LevelStorageSource(gameDirectory).createAccess("world");
        this.playerList = new PlayerList(this);
        this.structureManager = new StructureTemplateManager(resourceManager);
        loadWorldgenRegistries();
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(allRegistries());
    }

    // ---- levels ----

    /**
     * Creates a level of the world from a stem (its dimension type and generator), records the
     * stem in the dimension registry and posts Forge's LevelEvent.Load.
     */
    public ServerLevel createLevel(ResourceKey<Level> key, LevelStem stem) {
        ResourceKey<LevelStem> stemKey = ResourceKey.m_135785_(Registries.f_256862_, key.m_135782_());
        if (!levelStems.m_142003_(stemKey)) {
            Registry.m_194579_(levelStems, stemKey, stem);
        }
        ServerLevel level = addDynamicLevel(key, stem);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        return level;
    }

    /**
     * Creates a flat level of the given dimension type: the layers (bottom first) from the
     * minimum build height up, biome the_void.
     */
    public ServerLevel createFlatLevel(ResourceKey<Level> key, ResourceKey<DimensionType> type, List<FlatLayerInfo> layers) {
        Holder<Biome> biome = biomes.m_246971_(Biomes.f_48173_);
        FlatLevelGeneratorSettings settings = new FlatLevelGeneratorSettings(Optional.empty(), biome, List.of())
                .m_254853_(layers, Optional.empty(), biome);
        return createLevel(key, new LevelStem(dimensionTypes.m_246971_(type), new FlatLevelSource(settings)));
    }

    /** Adds a level at run time (dynamic dimensions); no registry entry and no event. */
    public synchronized ServerLevel addDynamicLevel(ResourceKey<Level> key, LevelStem stem) {
        if (levels.containsKey(key)) {
            throw new IllegalStateException("Level " + key.m_135782_() + " already exists");
        }
        ServerLevel level = new ServerLevel(this, key, stem);
        levels.put(key, level);
        return level;
    }

    /** Removes a level at run time: it is saved and closed; players in it are not moved. */
    public synchronized ServerLevel removeLevel(ResourceKey<Level> key) {
        ServerLevel level = levels.remove(key);
        if (level != null) {
            level.m_8643_(null, true, false);
            level.close();
        }
        return level;
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /**
     * This returns a copy, so levels may be added or removed while a caller iterates. The game
     * returns the live view of its level map.
     */
    public synchronized Iterable<ServerLevel> m_129785_() {
        return new ArrayList<>(levels.values());
    }

    /** The folder a level saves into: the world folder for the overworld, else dimensions/ns/path. */
    public Path getDimensionPath(ResourceKey<Level> key) {
        Path root = m_129843_(LevelResource.f_78182_);
        if (key.equals(Level.f_46428_)) {
            return root;
        }
        if (key.equals(Level.NETHER)) {
            return root.resolve("DIM-1");
        }
        if (key.equals(Level.END)) {
            return root.resolve("DIM1");
        }
        return root.resolve("dimensions").resolve(key.m_135782_().m_135827_()).resolve(key.m_135782_().m_135815_());
    }

    // ---- server state ----

    public PlayerList m_6846_() {
        return playerList;
    }

    public ResourceManager m_177941_() {
        return resourceManager;
    }

    public RegistryAccess.Frozen m_206579_() {
        return registryAccess;
    }

    public Path m_129843_(LevelResource resource) {
        return storageSource.getLevelPath(resource);
    }

    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    /** The loot tables by id; a table's getRandomItems(LootContext) rolls it. */
    public LootDataManager getLootData() {
        return lootData;
    }

    public int m_129921_() {
        return tickCount;
    }

    /**
     * This is never set here, so it is always false. The game's dedicated server reads
     * enable-command-block from its properties.
     */
    public boolean m_6993_() {
        return commandBlockEnabled;
    }

    public long getWorldSeed() {
        return worldSeed;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public boolean isRunning() {
        return running;
    }

    /** Permission level of a player: 4 for operators, 0 otherwise. */
    public int getProfilePermissions(GameProfile profile) {
        // Every operator gets 4 here. The game uses the level stored in the operator's entry,
        // which defaults to the configured op permission level.
        return playerList.isOp(profile) ? 4 : 0;
    }

    // ---- commands ----

    /** The console: permission 4, at the overworld spawn, output printed. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = m_129783_();
        Vec3 position = overworld == null ? new Vec3(0.0D, 0.0D, 0.0D) : Vec3.m_82539_(overworld.m_220360_());
        return new CommandSourceStack(this, position, Vec2.f_82462_, overworld, 4, "Server",
                Component.m_237113_("Server"), this, null);
    }

    /** Runs a command line (leading '/' optional) as the source; failures go to the source. */
    public int runCommand(CommandSourceStack source, String command) {
        if (commands == null) {
            throw new IllegalStateException("The server has not started");
        }
        return commands.performPrefixedCommand(source, command);
    }

    @Override
    public void m_213846_(Component message) {
        // This prints to standard output; the game writes it to the server log.
        System.out.println(message.getString());
    }

    // ---- lifecycle ----

    /**
     * Loads the data (advancements, structures, Forge's loot modifiers, mods' reload listeners),
     * builds the command dispatcher (CommandRegistrationEvent), then fires SERVER_STARTING and
     * SERVER_STARTED.
     */
    public void start() {
        if (running) {
            return;
        }
        if (m_129783_() == null) {
            throw new IllegalStateException("Create the overworld level (Level.f_46428_) before starting the server");
        }
        createDataLevels();
        reloadResources();
        commands = new Commands(Commands.CommandSelection.DEDICATED, commandBuildContext);
        CommandRegistrationEvent.EVENT.invoker().register(commands.getDispatcher(), commandBuildContext,
                commands.getSelection());
        running = true;
        LifecycleEvent.SERVER_STARTING.invoker().stateChanged(this);
        LifecycleEvent.SERVER_STARTED.invoker().stateChanged(this);
    }

    /**
     * Creates a level for each data/<ns>/dimension/*.json that is not a level yet, as the game does
     * when it loads a world. Only the flat generator is read: its biome and layers.
     */
    private void createDataLevels() {
        forEachJson("dimension", (id, json) -> {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, id);
            if (levels.containsKey(key)) {
                return;
            }
            JsonObject generator = json.getAsJsonObject("generator");
            if (generator == null || !"minecraft:flat".equals(generator.get("type").getAsString())) {
                System.err.println("Dimension " + id + ": only minecraft:flat generators are read here");
                return;
            }
            JsonObject settings = generator.getAsJsonObject("settings");
            List<FlatLayerInfo> layers = new ArrayList<>();
            for (JsonElement layer : settings.getAsJsonArray("layers")) {
                JsonObject object = layer.getAsJsonObject();
                layers.add(new FlatLayerInfo(object.get("height").getAsInt(),
                        BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(object.get("block").getAsString()))));
            }
            Holder<Biome> biome = biomes.m_246971_(ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation(settings.get("biome").getAsString())));
            FlatLevelGeneratorSettings flat = new FlatLevelGeneratorSettings(Optional.empty(), biome, List.of())
                    .m_254853_(layers, Optional.empty(), biome);
            ResourceKey<DimensionType> type = ResourceKey.m_135785_(Registries.f_256787_,
                    new ResourceLocation(json.get("type").getAsString()));
            createLevel(key, new LevelStem(dimensionTypes.m_246971_(type), new FlatLevelSource(flat)));
        });
    }

    /** Reloads the server data from the resource manager. */
    public void reloadResources() {
        // Only these parts reload here, and synchronously. The game's reload rebuilds the whole
        // set of server data, including recipes, tags, functions and loot tables, and completes
        // asynchronously.
        advancements.reload(resourceManager);
        structureManager.onResourceManagerReload(resourceManager);
        ForgeHooks.getLootModifierManager().reload(resourceManager);
        for (PreparableReloadListener listener : ReloadListenerRegistry.listeners(PackType.SERVER_DATA)) {
            listener.reload(resourceManager);
        }
    }

    /** One server tick: queued tasks, SERVER_PRE, every level's tick, SERVER_POST. */
    public void tick() {
        if (!running) {
            throw new IllegalStateException("The server is not running");
        }
        runAllTasks();
        TickEvent.SERVER_PRE.invoker().tick(this);
        // There is no autosave here; the game saves every level every 6000 ticks.
        tickCount++;
        for (ServerLevel level : m_129785_()) {
            level.tick(() -> true);
        }
        TickEvent.SERVER_POST.invoker().tick(this);
    }

    /** Saves every level's data. */
    public void saveAll() {
        for (ServerLevel level : m_129785_()) {
            level.m_8643_(null, true, false);
        }
    }

    /**
     * Stops the server: SERVER_STOPPING, players leave (PLAYER_QUIT), levels save, LevelEvent.Unload
     * for each level, SERVER_STOPPED.
     */
    public void stop() {
        if (!running) {
            return;
        }
        LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(this);
        playerList.removeAll();
        runAllTasks();
        saveAll();
        for (ServerLevel level : m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            level.close();
        }
        running = false;
        stopped = true;
        LifecycleEvent.SERVER_STOPPED.invoker().stateChanged(this);
    }

    @Override
    public void close() {
        stop();
    }

    // ---- registries ----

    /**
     * Built-in dimension types (overworld, the_nether, the_end) and biomes (the_void, plains),
     * then every data/<ns>/dimension_type/*.json (min_y, height, has_skylight) and
     * data/<ns>/worldgen/biome/*.json of the data.
     */
    private void loadWorldgenRegistries() {
        registerDimensionType(new ResourceLocation("overworld"), new DimensionType(-64, 384, true));
        registerDimensionType(new ResourceLocation("the_nether"), new DimensionType(0, 256, false));
        registerDimensionType(new ResourceLocation("the_end"), new DimensionType(0, 256, false));
        registerBiome(new ResourceLocation("the_void"));
        registerBiome(new ResourceLocation("plains"));
        forEachJson("dimension_type", (id, json) -> registerDimensionType(id, new DimensionType(
                intOr(json, "min_y", 0), intOr(json, "height", 256),
                !json.has("has_skylight") || json.get("has_skylight").getAsBoolean())));
        forEachJson("worldgen/biome", (id, json) -> registerBiome(id));
    }

    private void registerDimensionType(ResourceLocation id, DimensionType type) {
        ResourceKey<DimensionType> key = ResourceKey.m_135785_(Registries.f_256787_, id);
        if (!dimensionTypes.m_142003_(key)) {
            Registry.m_194579_(dimensionTypes, key, type);
        }
    }

    private void registerBiome(ResourceLocation id) {
        ResourceKey<Biome> key = ResourceKey.m_135785_(Registries.f_256952_, id);
        if (!biomes.m_142003_(key)) {
            Registry.m_194579_(biomes, key, new Biome());
        }
    }

    private static int intOr(JsonObject json, String name, int fallback) {
        return json.has(name) ? json.get(name).getAsInt() : fallback;
    }

    private void forEachJson(String directory, java.util.function.BiConsumer<ResourceLocation, JsonObject> action) {
        for (Map.Entry<ResourceLocation, Resource> entry
                : resourceManager.m_214159_(directory, id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = entry.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(entry.getKey().m_135827_(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = entry.getValue().m_215508_()) {
                JsonElement element = JsonParser.parseReader(reader);
                if (element.isJsonObject()) {
                    action.accept(id, element.getAsJsonObject());
                }
            } catch (IOException | RuntimeException exception) {
                System.err.println("Couldn't load " + directory + " " + id + ": " + exception);
            }
        }
    }

    private List<Registry<?>> allRegistries() {
        List<Registry<?>> all = new ArrayList<>();
        for (Registry<?> registry : BuiltInRegistries.f_257047_) {
            all.add(registry);
        }
        all.add(dimensionTypes);
        all.add(biomes);
        all.add(levelStems);
        return all;
    }
}
