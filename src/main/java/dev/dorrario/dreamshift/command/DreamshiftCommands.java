/*
 * Defines the /dreamshift command tree and the handlers behind it. register builds the nodes on
 * Brigadier when Architectury fires its command registration event. The executes callbacks turn
 * parsed arguments into calls on the slip, slippage, Complex memory, Familiar Backrooms, fractured
 * tool, Still Life, session and config subsystems, then report the outcome as chat lines. The
 * class keeps no mutable state of its own; whatever a command changes lives in those managers.
 * Handlers that need a player get it through requirePlayer or a pattern match on the source
 * entity, send a message when they refuse, and return 0, while success returns 1 or a count.
 */
package dev.dorrario.dreamshift.command;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.platform.Mod;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.DreamshiftPortalCompat;
import dev.dorrario.dreamshift.compat.portal.PortalCompatManager;
import dev.dorrario.dreamshift.complex.ComplexHeatmapStorage;
import dev.dorrario.dreamshift.complex.ComplexProfileStorage;
import dev.dorrario.dreamshift.complex.MemoryFidelity;
import dev.dorrario.dreamshift.complex.MemoryHeatmap;
import dev.dorrario.dreamshift.complex.PlayerBehavioralProfile;
import dev.dorrario.dreamshift.complex.RememberedRegion;
import dev.dorrario.dreamshift.complex.reconstruction.FamiliarGenerationRequest;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.dreamspace.DreamspaceSpecialItems;
import dev.dorrario.dreamshift.dreamspace.JourneyAngelicStationFlow;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.fracturedtool.FracturedToolManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.scene.DreamspaceSceneManager;
import dev.dorrario.dreamshift.scene.DreamspaceScenePlacer;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;
import dev.dorrario.dreamshift.slip.trigger.FallSlipTrigger;
import dev.dorrario.dreamshift.slip.trigger.RandomSlipTrigger;
import dev.dorrario.dreamshift.slippage.FamiliarityTracker;
import dev.dorrario.dreamshift.slippage.SlippageCandidateScanner;
import dev.dorrario.dreamshift.slippage.SlippageClientCapabilities;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageManager;
import dev.dorrario.dreamshift.slippage.SlippageState;
import dev.dorrario.dreamshift.slippage.SlippageType;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.GlowItemFrame;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class DreamshiftCommands {
    /**
     * Target world id for every Familiar request run by executeFamiliar, on both the slip path and
     * the slippage path; its namespace is whatever Dreamshift.id supplies.
     */
    private static final net.minecraft.resources.ResourceLocation FAMILIAR_BACKROOMS_ID =
            Dreamshift.id("familiar_backrooms");

    /**
     * Private so the class cannot be instantiated; every member is static, including the nested
     * record and enum.
     */
    private DreamshiftCommands() {
    }

    /**
     * Must run once during mod setup. It only subscribes register to the event, so the tree is
     * built each time the event fires, not here.
     */
    public static void init() {
        CommandRegistrationEvent.EVENT.register(DreamshiftCommands::register);
    }

    /**
     * Builds the whole tree under one dreamshift literal. The bare root and the dialogue branch
     * carry no requires predicate, so any source may run them; every other top-level branch is
     * guarded by m_6761_(2), which its children inherit. slip, slippage create and scheduleSlip
     * are wrapped by withOptionalDreamspaceWorld, which adds a validated world argument next to
     * the plain executes.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                 CommandBuildContext registryAccess,
                                 Commands.CommandSelection selection) {
        // Under debug, the bare literal runs executeDebug. phase-status, give and itemframes also
        // check the debug-commands flag inside their handlers, and session-status does not.
        // stilllife spawn falls back to the source's m_81371_ for the position and to a long from
        // the source level's m_213780_().m_188505_() for the seed when those arguments are left
        // out. complex profile and fidelity default to the executing player through requirePlayer.
        // force-state suggests five fixed names, but its handler accepts any SlippageState name.
        dispatcher.register(Commands.m_82127_("dreamshift")
            .executes(c -> executeRoot(c.getSource()))
            .then(Commands.m_82127_("debug")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("phase-status")
                    .executes(c -> executePhaseStatus(c.getSource())))
                .then(Commands.m_82127_("give")
                    .then(Commands.m_82127_("industrial_rebirth")
                        .executes(c -> executeDebugGiveIndustrialRebirth(c.getSource())))
                    .then(Commands.m_82127_("stale_light")
                        .executes(c -> executeDebugGiveStaleLight(c.getSource()))))
                .then(Commands.m_82127_("itemframes")
                    .executes(c -> executeDebugItemFrames(c.getSource())))
                .then(Commands.m_82127_("session-status")
                    .executes(c -> executeSessionStatus(c.getSource())))
                .executes(c -> executeDebug(c.getSource())))
            .then(withOptionalDreamspaceWorld(Commands.m_82127_("slip")
                .requires(source -> source.m_6761_(2))
                .executes(c -> executeSlip(c.getSource())), DreamshiftCommands::executeSlip))
            .then(Commands.m_82127_("slippage")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("list")
                    .executes(c -> executeSlippageList(c.getSource())))
                .then(withOptionalDreamspaceWorld(Commands.m_82127_("create")
                    .executes(c -> executeSlippageCreate(c.getSource())), DreamshiftCommands::executeSlippageCreate))
                .then(Commands.m_82127_("remove")
                    .executes(c -> executeSlippageRemove(c.getSource())))
                .then(Commands.m_82127_("force-state")
                    .then(Commands.m_82129_("state", StringArgumentType.word())
                        .suggests((source, builder) -> SharedSuggestionProvider.m_82970_(List.of("DORMANT_PIXEL", "WATCHED_SLIT", "BREACHING", "PORTAL_OPEN", "DISABLED"), builder))
                        .executes(c -> executeSlippageForceState(c.getSource(), StringArgumentType.getString(c, "state")))))
                .then(Commands.m_82127_("validate")
                    .executes(c -> executeSlippageValidate(c.getSource())))
                .then(Commands.m_82127_("familiar")
                    .executes(c -> executeSlippageFamiliar(c.getSource())))
                .then(Commands.m_82127_("portal-status")
                    .executes(c -> executeSlippagePortalStatus(c.getSource())))
                .then(Commands.m_82127_("render-status")
                    .executes(c -> executeSlippageRenderStatus(c.getSource()))))
            .then(withOptionalDreamspaceWorld(Commands.m_82127_("scheduleSlip")
                .requires(source -> source.m_6761_(2))
                .executes(c -> executeScheduleSlip(c.getSource())), DreamshiftCommands::executeScheduleSlip))
            .then(Commands.m_82127_("return")
                .requires(source -> source.m_6761_(2))
                .executes(c -> executeReturn(c.getSource())))
            .then(Commands.m_82127_("reloadconfig")
                .requires(source -> source.m_6761_(2))
                .executes(c -> executeReloadConfig(c.getSource())))
            .then(Commands.m_82127_("stilllife")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("spawn")
                    .then(Commands.m_82129_("skinPlayer", EntityArgument.m_91466_())
                        .executes(c -> executeStillLifeSpawn(c,
                            c.getSource().m_81371_(),
                            c.getSource().m_81372_().m_213780_().m_188505_()))
                        .then(Commands.m_82129_("pos", Vec3Argument.m_120841_())
                            .executes(c -> executeStillLifeSpawn(c,
                                Vec3Argument.m_120844_(c, "pos"),
                                c.getSource().m_81372_().m_213780_().m_188505_()))
                            .then(Commands.m_82129_("corruptionSeed", LongArgumentType.longArg())
                                .executes(c -> executeStillLifeSpawn(c,
                                    Vec3Argument.m_120844_(c, "pos"),
                                    LongArgumentType.getLong(c, "corruptionSeed"))))))))
            .then(Commands.m_82127_("complex")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("profile")
                    .executes(c -> executeComplexProfile(c.getSource(), requirePlayer(c.getSource())))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(c -> executeComplexProfile(c.getSource(), EntityArgument.m_91474_(c, "player")))))
                .then(Commands.m_82127_("fidelity")
                    .executes(c -> executeComplexFidelity(c.getSource(), requirePlayer(c.getSource())))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(c -> executeComplexFidelity(c.getSource(), EntityArgument.m_91474_(c, "player")))))
                .then(Commands.m_82127_("heatmap")
                    .executes(c -> executeComplexHeatmap(c.getSource())))
            )
            .then(familiarCommands())
            .then(Commands.m_82127_("dialogue")
                .then(Commands.m_82127_("angelic")
                    .then(Commands.m_82129_("choice", StringArgumentType.word())
                        .executes(DreamshiftCommands::executeAngelicDialogueChoice))))
            .then(Commands.m_82127_("fracturedtool")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("nearest")
                    .then(Commands.m_82129_("dreamspace", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> {
                            // Suggests every id from DreamspaceWorldManager.getWorldIds for the
                            // greedy dreamspace argument. Ids in the dreamshift namespace are
                            // offered by path alone and others in full, e.g. dreamshift:attic
                            // becomes attic while other:attic stays as it is.
                            for (net.minecraft.resources.ResourceLocation worldId : DreamspaceWorldManager.getWorldIds(ctx.getSource().m_81377_())) {
                                String suggestion = "dreamshift".equals(worldId.m_135827_())
                                    ? worldId.m_135815_()
                                    : worldId.toString();
                                builder.suggest(suggestion);
                            }
                            return builder.buildFuture();
                        })
                        .executes(DreamshiftCommands::executeFracturedToolNearest))
                )
                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                    .then(Commands.m_82129_("dreamspace", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> {
                            // Same suggestion rule as the nearest branch, here after an explicit
                            // block position; because the argument is a greedy string, it consumes
                            // the rest of the input and must come last.
                            for (net.minecraft.resources.ResourceLocation worldId : DreamspaceWorldManager.getWorldIds(ctx.getSource().m_81377_())) {
                                String suggestion = "dreamshift".equals(worldId.m_135827_())
                                    ? worldId.m_135815_()
                                    : worldId.toString();
                                builder.suggest(suggestion);
                            }
                            return builder.buildFuture();
                        })
                        .executes(DreamshiftCommands::executeFracturedToolAt)))));
    }

    /**
     * Builds the familiar branch. The bare literal runs a Complex-mode request through a slip, the
     * three mode literals come from familiarModeCommand, and region takes a remembered region id
     * with the same bare, slip and slippage endings.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> familiarCommands() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.<CommandSourceStack>m_82127_("familiar")
                .requires(source -> source.m_6761_(2))
                .executes(context -> executeFamiliar(context.getSource(), FamiliarGenerationRequest.complex(), FamiliarPath.SLIP));
        root.then(familiarModeCommand("complex", FamiliarGenerationRequest.complex()))
                .then(familiarModeCommand("legacy_chunk", FamiliarGenerationRequest.legacyChunk()))
                .then(familiarModeCommand("random", FamiliarGenerationRequest.random()))
                .then(Commands.<CommandSourceStack>m_82127_("region")
                        .then(Commands.m_82129_("regionId", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    // Suggestions come from up to 64 of the hottest remembered
                                    // regions in the executing player's current level. When the
                                    // source is not a player nothing is suggested, yet any word is
                                    // still accepted and checked later by executeFamiliar.
                                    net.minecraft.server.level.ServerPlayer player =
                                            context.getSource().m_230896_();
                                    if (player != null) {
                                        ComplexHeatmapStorage.get(player.m_284548_())
                                                .getHottestRegions(64)
                                                .forEach(region -> builder.suggest(region.id()));
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(context -> executeFamiliar(context.getSource(),
                                        FamiliarGenerationRequest.region(
                                                StringArgumentType.getString(context, "regionId")), FamiliarPath.SLIP))
                                .then(Commands.<CommandSourceStack>m_82127_("slip")
                                        .executes(context -> executeFamiliar(context.getSource(),
                                                FamiliarGenerationRequest.region(
                                                        StringArgumentType.getString(context, "regionId")), FamiliarPath.SLIP)))
                                .then(Commands.<CommandSourceStack>m_82127_("slippage")
                                        .executes(context -> executeFamiliar(context.getSource(),
                                                FamiliarGenerationRequest.region(
                                                        StringArgumentType.getString(context, "regionId")), FamiliarPath.SLIPPAGE)))));
        return root;
    }

    /**
     * Adds one mode literal with three endings: bare and slip both send the request through a slip
     * into Familiar Backrooms, while slippage places a slippage face instead. Every run of these
     * nodes reuses the one captured request object.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> familiarModeCommand(String name,
                                                                               FamiliarGenerationRequest request) {
        return Commands.<CommandSourceStack>m_82127_(name)
                .executes(context -> executeFamiliar(context.getSource(), request, FamiliarPath.SLIP))
                .then(Commands.<CommandSourceStack>m_82127_("slip")
                        .executes(context -> executeFamiliar(context.getSource(), request, FamiliarPath.SLIP)))
                .then(Commands.<CommandSourceStack>m_82127_("slippage")
                        .executes(context -> executeFamiliar(context.getSource(), request, FamiliarPath.SLIPPAGE)));
    }

    /**
     * Runs a Familiar request after checks made in this order: a player is required; any mode
     * other than LEGACY_CHUNK needs enableComplexMemory; REGION needs the id to exist in the
     * player's level heatmap; RANDOM needs at least one region there. The heatmap checks read the
     * player's current level, so the same region id can pass in one dimension and fail in another.
     */
    private static int executeFamiliar(CommandSourceStack source,
                                        FamiliarGenerationRequest request,
                                        FamiliarPath path) {
        net.minecraft.server.level.ServerPlayer player = requirePlayer(source);
        if (player == null) return 0;
        // LEGACY_CHUNK is the only mode that skips this gate, which is why the message points to
        // it.
        if (request.mode() != FamiliarGenerationRequest.Mode.LEGACY_CHUNK
                && !DreamshiftConfig.get().enableComplexMemory) {
            source.m_81352_(Component.m_237113_("Complex Memory is disabled; use legacy_chunk or enable it."));
            return 0;
        }
        if (request.mode() == FamiliarGenerationRequest.Mode.REGION
                && ComplexHeatmapStorage.get(player.m_284548_())
                .getRegion(request.regionId()).isEmpty()) {
            source.m_81352_(Component.m_237113_("Unknown remembered region: " + request.regionId()));
            return 0;
        }
        // getHottestRegions(1) serves here only as a non-empty test for the level's remembered
        // regions.
        if (request.mode() == FamiliarGenerationRequest.Mode.RANDOM
                && ComplexHeatmapStorage.get(player.m_284548_())
                .getHottestRegions(1).isEmpty()) {
            source.m_81352_(Component.m_237113_("The Complex has no remembered regions in this dimension."));
            return 0;
        }
        // The slippage path hands the request to executeSlippageCreate, which stores it against
        // the targeted face only after that face passes validation, so none of the slip
        // bookkeeping below runs.
        if (path == FamiliarPath.SLIPPAGE) {
            return executeSlippageCreate(source, FAMILIAR_BACKROOMS_ID, request);
        }
        // The request is stored under the player's UUID before startSlip runs and is cleared again
        // when startSlip returns false, so a refused slip leaves no request behind for that
        // player.
        FamiliarBackroomsGenerator.setNextRequest(player.m_20148_(), request);
        boolean started = SlipTransitionManager.startSlip(player, SlipReason.COMMAND, FAMILIAR_BACKROOMS_ID);
        if (!started) {
            FamiliarBackroomsGenerator.clearNextRequest(player.m_20148_());
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Familiar Backrooms mode: "
                + request.mode().serializedName() + " via slip."), false);
        return 1;
    }

    /**
     * No requires predicate guards this branch, so any source can send a choice. m_81375_ may
     * throw CommandSyntaxException, which propagates out of the command. The result is whatever
     * JourneyAngelicStationFlow.handleDialogueChoice returns.
     */
    private static int executeAngelicDialogueChoice(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        String choice = StringArgumentType.getString(context, "choice");
        return JourneyAngelicStationFlow.handleDialogueChoice(player, choice);
    }

    /**
     * Reads the profile by UUID from the server-wide ComplexProfileStorage, unlike the heatmap
     * commands, which use the player's current level. A null player returns 0 at once, because
     * requirePlayer has already reported why. The output is a header with the sample count, one
     * line per tendency score, the trait lines, then the preferred tool and weapon.
     */
    private static int executeComplexProfile(CommandSourceStack source, ServerPlayer player) {
        if (player == null) return 0;
        ComplexProfileStorage data = ComplexProfileStorage.get(source.m_81377_());
        PlayerBehavioralProfile profile = data.find(player.m_20148_()).orElse(null);
        if (profile == null) {
            source.m_81352_(Component.m_237113_("The Complex has no memory of " + player.m_36316_().getName() + "."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Complex profile — " + player.m_36316_().getName()
                + " (" + profile.observationSamples() + " samples)"), false);
        // Each tendency name passes through titleCase, so a constant such as DEEP_DIGGER prints as
        // Deep_digger; the score is printed as stored with a percent sign after it.
        profile.scores().forEach((tendency, score) -> source.m_288197_(
                () -> Component.m_237113_("- " + titleCase(tendency.name()) + ": " + score + "%"), false));
        for (String trait : profile.traits()) {
            source.m_288197_(() -> Component.m_237113_("  " + trait), false);
        }
        source.m_288197_(() -> Component.m_237113_("Preferred tool: " + profile.preferredTool()
                + "; weapon: " + profile.preferredWeapon()), false);
        return 1;
    }

    /**
     * MemoryFidelity.forPlayer gives a fraction, printed as a percentage with its complement, e.g.
     * 0.92 prints 92.0% and current error 8.0%. The minimum shown is the constant 8.0 and is not
     * read from config. Locale.ROOT keeps a dot as the decimal separator. The result is 1 only
     * when fidelity is above zero.
     */
    private static int executeComplexFidelity(CommandSourceStack source, ServerPlayer player) {
        if (player == null) return 0;
        double fidelity = MemoryFidelity.forPlayer(source.m_81377_(), player.m_20148_());
        source.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "Complex fidelity — %s: %.1f%% (current error: %.1f%%; minimum: %.1f%%)",
                player.m_36316_().getName(), fidelity * 100.0, (1.0 - fidelity) * 100.0, 8.0d)), false);
        return fidelity > 0.0 ? 1 : 0;
    }

    /**
     * Reports the heatmap for the chunk the player stands in, then up to three of the hottest
     * regions of the same level, ranked from 1. The result reflects only the current chunk: it is
     * 0 when that chunk has no remembered heat, even if regions were listed.
     */
    private static int executeComplexHeatmap(CommandSourceStack source) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) return 0;
        ComplexHeatmapStorage heatmaps = ComplexHeatmapStorage.get(player.m_284548_());
        ChunkPos chunk = player.m_146902_();
        MemoryHeatmap memory = heatmaps.get(chunk);
        source.m_288197_(() -> Component.m_237113_("Complex heatmap — "
                + player.m_284548_().m_46472_().m_135782_()
                + " chunk " + chunk.f_45578_ + ", " + chunk.f_45579_), false);
        if (memory == null) {
            source.m_288197_(() -> Component.m_237113_("No remembered heat."), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("Heat=" + memory.heat()
                    + " visits=" + memory.visits()
                    + " presence=" + memory.presenceTicks()
                    + " modifications=" + memory.modifications()
                    + " construction=" + memory.placements()), false);
        }
        List<RememberedRegion> regions = heatmaps.getHottestRegions(3);
        for (int index = 0; index < regions.size(); index++) {
            // rank is copied into a final local because the supplier lambda cannot capture the
            // changing loop index.
            final int rank = index + 1;
            RememberedRegion region = regions.get(index);
            // Chunk bounds print as min..max pairs. A region with no dominant player shows none,
            // and contributors is the size of its contributing-player collection.
            source.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                    "#%d %s chunks (%d,%d)..(%d,%d), strength %.2f, confidence %.2f, heat %d, dominant %s, contributors %d",
                    rank, region.id(), region.minChunk().f_45578_, region.minChunk().f_45579_,
                    region.maxChunk().f_45578_, region.maxChunk().f_45579_, region.strength(),
                    region.confidence(), region.totalHeat(),
                    region.dominantPlayerId().map(UUID::toString).orElse("none"),
                    region.contributingPlayers().size())), false);
        }
        return memory == null ? 0 : 1;
    }

    /**
     * Lowercases with Locale.ROOT and capitalises only the first character, e.g. EXPLORER becomes
     * Explorer. The input must be non-empty because charAt(0) throws on an empty string; enum
     * names, the only input here, never are.
     */
    private static String titleCase(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * With no requires predicate, every source can see this summary. It sends the help lines in a
     * fixed order and returns 1 whatever happens. getModVersion supplies the version, or dev when
     * the mod is not found.
     */
    private static int executeRoot(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.status", "Dreamshift", getModVersion()), false);
        source.m_288197_(() -> Component.m_237115_("command.dreamshift.summary"), false);
        sendHelpLine(source, "command.dreamshift.help.debug");
        sendHelpLine(source, "command.dreamshift.help.phase_status");
        sendHelpLine(source, "command.dreamshift.help.slip");
        sendHelpLine(source, "command.dreamshift.help.return");
        sendHelpLine(source, "command.dreamshift.help.config");
        sendHelpLine(source, "command.dreamshift.help.slippage");
        sendHelpLine(source, "command.dreamshift.help.familiar");
        sendHelpLine(source, "command.dreamshift.help.slippage_render_status");
        sendHelpLine(source, "command.dreamshift.help.fracturedtool");
        sendHelpLine(source, "command.dreamshift.help.stilllife");
        return 1;
    }

    /**
     * Spawns a Still Life at miminicPosition that copies skinPlayer's profile and uses the given
     * corruption seed. Failures are checked in this order: the position fails m_46805_ or
     * m_6857_().m_61937_, entity creation returns null, m_45786_ rejects the entity, then m_7967_
     * refuses it. Each failure sends its own message and returns 0.
     */
    private static int executeStillLifeSpawn(CommandContext<CommandSourceStack> context,
                                              Vec3 miminicPosition, long corruptionSeed) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        net.minecraft.server.level.ServerPlayer skinPlayer = EntityArgument.m_91474_(context, "skinPlayer");
        ServerLevel level = source.m_81372_();
        BlockPos spawnPos = BlockPos.m_274446_(miminicPosition);
        if (!level.m_46805_(spawnPos) || !level.m_6857_().m_61937_(spawnPos)) {
            source.m_81352_(Component.m_237115_("command.dreamshift.stilllife.failure.unloaded"));
            return 0;
        }

        var entity = ModEntityTypes.STILL_LIFE.get().m_20615_(level);
        if (entity == null) {
            source.m_81352_(Component.m_237115_("command.dreamshift.stilllife.failure.create"));
            return 0;
        }

        StillLifeEntity.SkinModel model = resolveSkinModel(skinPlayer);
        entity.copyProfile(skinPlayer.m_36316_(), model, corruptionSeed);
        // Yaw is the f_82471_ rotation value of the source plus 180, e.g. 30 becomes 210. The same
        // yaw goes to m_7678_, to f_20883_ and through m_5616_, so all three start equal, with
        // pitch 0.
        float yaw = source.m_81376_().f_82471_ + 180.0F;
        entity.m_7678_(miminicPosition.f_82479_, miminicPosition.f_82480_, miminicPosition.f_82481_, yaw, 0.0F);
        entity.f_20883_ = yaw;
        entity.m_5616_(yaw);

        // m_45786_ is checked before m_7967_, so a blocked spot reports the collision message
        // rather than the generic creation failure.
        if (!level.m_45786_(entity)) {
            source.m_81352_(Component.m_237115_("command.dreamshift.stilllife.failure.collision"));
            return 0;
        }
        if (!level.m_7967_(entity)) {
            source.m_81352_(Component.m_237115_("command.dreamshift.stilllife.failure.create"));
            return 0;
        }

        // Logging is opt-in through enableDebugLogging; the feedback line below is sent either
        // way, with true as its second argument.
        if (DreamshiftConfig.get().enableDebugLogging) {
            Dreamshift.LOGGER.info("Spawned Still Life {} copying {} ({}, seed {}) at {} in {}",
                entity.m_20148_(), skinPlayer.m_36316_().getName(), model.serializedName(),
                corruptionSeed, miminicPosition, level.m_46472_().m_135782_());
        }
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.stilllife.success",
                skinPlayer.m_36316_().getName()), true);
        return 1;
    }

    /**
     * Prefers the model declared in the first textures property. If that value is at most 16,384
     * characters, it is Base64-decoded as UTF-8 JSON, and SLIM is returned only when
     * textures.SKIN.metadata.model equals slim. Every other outcome falls through to a parity
     * choice on the player's UUID hash, including a missing property, absent metadata or an
     * explicitly different model.
     */
    private static StillLifeEntity.SkinModel resolveSkinModel(net.minecraft.server.level.ServerPlayer player) {
        try {
            Property textures = player.m_36316_().getProperties().get("textures").stream()
                .findFirst().orElse(null);
            // The length cap limits how much text is decoded and parsed; a longer value goes
            // straight to the fallback.
            if (textures != null && textures.getValue().length() <= 16_384) {
                String json = new String(Base64.getDecoder().decode(textures.getValue()), StandardCharsets.UTF_8);
                JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                JsonObject textureRoot = root.getAsJsonObject("textures");
                JsonObject skin = textureRoot == null ? null : textureRoot.getAsJsonObject("SKIN");
                JsonObject metadata = skin == null ? null : skin.getAsJsonObject("metadata");
                if (metadata != null && metadata.has("model")
                    && "slim".equals(metadata.get("model").getAsString())) {
                    return StillLifeEntity.SkinModel.SLIM;
                }
            }
        } catch (RuntimeException error) {
            if (DreamshiftConfig.get().enableDebugLogging) {
                Dreamshift.LOGGER.debug("Could not decode skin model metadata for {}",
                    player.m_36316_().getName(), error);
            }
        }
        // The parity of UUID.hashCode picks the fallback. Java's % keeps the sign, so an odd
        // negative hash such as -3 gives -1, which is not 0 and yields SLIM, the same as an odd
        // positive hash. The choice is stable for a given player.
        return player.m_20148_().hashCode() % 2 == 0
            ? StillLifeEntity.SkinModel.CLASSIC
            : StillLifeEntity.SkinModel.SLIM;
    }

    private static void sendHelpLine(CommandSourceStack source, String key) {
        source.m_288197_(() -> Component.m_237115_(key), false);
    }

    /**
     * Player-only diagnostics for the current phase transition, gated by isDebugCommandsEnabled on
     * top of the m_6761_(2) requirement of the debug branch. Every reading is stored in a local
     * before any line is sent, so the printed values all come from the moment the command ran.
     */
    private static int executePhaseStatus(CommandSourceStack source) {
        DreamshiftConfig config = DreamshiftConfig.get();

        if (!config.isDebugCommandsEnabled()) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.disabled"));
            return 0;
        }

        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.players_only"));
            return 0;
        }

        boolean shifting = SlipTransitionManager.isShifting(player);
        boolean expectsClientPhasing = SlipTransitionManager.expectsClientPhasingSync(player);
        boolean blocksBypassed = DreamshiftPhasingState.shouldBypassBlockCollisions(player);
        boolean transferReady = SlipTransitionManager.wouldTransferNow(player);
        int phaseTicksElapsed = SlipTransitionManager.getPhaseTicksElapsed(player);
        double phaseStartY = SlipTransitionManager.getPhaseStartY(player);
        double currentY = player.m_20186_();
        double phaseFallDistance = SlipTransitionManager.getPhaseFallDistance(player);

        source.m_288197_(() -> Component.m_237115_("command.dreamshift.debug.phase_status.header"), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.phase_status.shifting", shifting), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.phase_status.expects_client", expectsClientPhasing), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.phase_status.block_collision_bypass", blocksBypassed), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.phase_status.transfer_ready", transferReady), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.phase_status.ticks", phaseTicksElapsed), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.phase_status.current_y", String.format("%.4f", currentY)), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.phase_status.start_y", String.format("%.4f", phaseStartY)), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.phase_status.fall_distance", String.format("%.4f", phaseFallDistance)), false);
        // Shows the two config thresholds, slipMinimumFallDistance and slipPhaseDurationTicks,
        // next to the fall distance and tick count read above so they can be compared.
        source.m_288197_(() -> Component.m_237110_(
            "command.dreamshift.debug.phase_status.transfer_thresholds",
            config.slipMinimumFallDistance,
            config.slipPhaseDurationTicks
        ), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.phase_status.packet_id", DreamshiftNetwork.PHASING_SYNC), false);
        // A null reason, meaning none is recorded, prints as none.
        SlipReason slipReason = SlipTransitionManager.getSlipReason(player);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.phase_status.slip_reason", slipReason == null ? "none" : slipReason.name()), false);
        return 1;
    }

    /**
     * Broader debug summary, gated like phase-status: the debug flag first, then a player source.
     * Most values are captured into locals first. The phase tick, start Y and fall distance
     * readings and the collision-bypass flag are instead read inside their own suppliers.
     */
    private static int executeDebug(CommandSourceStack source) {
        DreamshiftConfig config = DreamshiftConfig.get();

        if (!config.isDebugCommandsEnabled()) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.disabled"));
            return 0;
        }

        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.players_only"));
            return 0;
        }

        BlockPos pos = player.m_20183_();
        ResourceLocation dimensionId = player.m_284548_().m_46472_().m_135782_();
        boolean allowedDimension = config.isDimensionAllowed(dimensionId);
        boolean inDreamspace = RealitySlipManager.isInDreamspace(player);
        boolean hasReturnPosition = RealitySlipManager.hasStoredReturnPosition(player);
        // Trigger eligibility comes from each trigger class's own wouldTrigger, so the report
        // shows the same decision those triggers make.
        int cooldownTicks = FallSlipTrigger.getCooldownTicks(player);
        boolean fallTriggerAllowed = FallSlipTrigger.wouldTrigger(player);
        boolean randomTriggerAllowed = RandomSlipTrigger.wouldTrigger(player);
        boolean phasing = SlipTransitionManager.isShifting(player);
        SlipReason slipReason = SlipTransitionManager.getSlipReason(player);

        source.m_288197_(() -> Component.m_237115_("command.dreamshift.debug.header"), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.dimension", dimensionId), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.position", pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.dimension_allowed", allowedDimension), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.in_dreamspace", inDreamspace), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.has_return_position", hasReturnPosition), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.reality_slips_enabled", config.enableRealitySlips), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.slip_chance_multiplier", config.slipChanceMultiplier), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.slip_cooldown_ticks", cooldownTicks), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.fall_slip_allowed", fallTriggerAllowed), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.random_slip_allowed", randomTriggerAllowed), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.is_shifting", phasing), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.phase_ticks_elapsed", SlipTransitionManager.getPhaseTicksElapsed(player)), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.phase_start_y", SlipTransitionManager.getPhaseStartY(player)), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.debug.phase_fall_distance", SlipTransitionManager.getPhaseFallDistance(player)), false);
        source.m_288197_(() -> Component.m_237110_(
            "command.dreamshift.debug.collision_bypass_active",
            SlipTransitionManager.isCollisionBypassActive(player)
        ), false);
        source.m_288197_(() -> Component.m_237110_(
            "command.dreamshift.debug.slip_reason",
            slipReason == null ? "none" : slipReason.name()
        ), false);
        return 1;
    }

    /**
     * Starts a slip to the default target with reason COMMAND. The result is 1 only when startSlip
     * accepts it, and a refusal sends no message here.
     */
    private static int executeSlip(CommandSourceStack source) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.players_only"));
            return 0;
        }

        boolean started = SlipTransitionManager.startSlip(player, SlipReason.COMMAND);
        return started ? 1 : 0;
    }

    /**
     * Overload reached through withOptionalDreamspaceWorld, after executeWithDreamspaceWorld has
     * confirmed that the world id exists.
     */
    private static int executeSlip(CommandSourceStack source, net.minecraft.resources.ResourceLocation worldId) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.players_only"));
            return 0;
        }

        boolean started = SlipTransitionManager.startSlip(player, SlipReason.COMMAND, worldId);
        return started ? 1 : 0;
    }

    /**
     * Schedules the slip rather than starting it. A non-player source gets 0 with no message,
     * unlike executeSlip.
     */
    private static int executeScheduleSlip(CommandSourceStack source) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            return 0;
        }

        boolean scheduled = SlipTransitionManager.scheduleSlip(player, SlipReason.COMMAND);
        return scheduled ? 1 : 0;
    }

    /**
     * World-specific scheduling overload; executeWithDreamspaceWorld has already validated the
     * world id.
     */
    private static int executeScheduleSlip(CommandSourceStack source, net.minecraft.resources.ResourceLocation worldId) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            return 0;
        }

        boolean scheduled = SlipTransitionManager.scheduleSlip(player, SlipReason.COMMAND, worldId);
        return scheduled ? 1 : 0;
    }

    /**
     * Passes a null world to startImmediateSlip, which leaves the choice of target to
     * SlipTransitionManager.
     */
    private static int executeSlipNow(CommandSourceStack source) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.players_only"));
            return 0;
        }

        boolean started = SlipTransitionManager.startImmediateSlip(player, SlipReason.COMMAND, null);
        return started ? 1 : 0;
    }

    /**
     * Same as the overload above, but passes an explicit world id through unchanged.
     */
    private static int executeSlipNow(CommandSourceStack source, net.minecraft.resources.ResourceLocation worldId) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.players_only"));
            return 0;
        }

        boolean started = SlipTransitionManager.startImmediateSlip(player, SlipReason.COMMAND, worldId);
        return started ? 1 : 0;
    }

    /**
     * Reports success with true as the second argument when cancelSlip returns true, and otherwise
     * sends the none message and returns 0.
     */
    private static int executeCancelShift(CommandSourceStack source) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.players_only"));
            return 0;
        }

        if (SlipTransitionManager.cancelSlip(player)) {
            source.m_288197_(() -> Component.m_237115_("command.dreamshift.cancelshift.success"), true);
            return 1;
        }
        source.m_81352_(Component.m_237115_("command.dreamshift.cancelshift.none"));
        return 0;
    }

    /**
     * Delegates to returnFromDreamspace and turns its boolean into 1 or 0; this method sends no
     * message of its own on failure.
     */
    private static int executeReturn(CommandSourceStack source) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.players_only"));
            return 0;
        }

        boolean returned = RealitySlipManager.returnFromDreamspace(player);
        return returned ? 1 : 0;
    }

    /**
     * Lists the slippage faces from facesNear(level, player position, 4), nearest first by
     * m_123331_ from the player's block position. At most ten are printed, so with 13 faces the
     * last line reads ...and 3 more. The command result is the full face count, so an empty list
     * returns 0.
     */
    private static int executeSlippageList(CommandSourceStack source) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        List<SlippageFace> faces = SlippageManager.facesNear(player.m_284548_(), player.m_20183_(), 4).stream()
                .sorted(Comparator.comparingDouble(face -> face.pos().m_123331_(player.m_20183_())))
                .toList();
        source.m_288197_(() -> Component.m_237113_("Nearby slippage faces: " + faces.size()), false);
        for (int i = 0; i < Math.min(10, faces.size()); i++) {
            SlippageFace face = faces.get(i);
            // Ids are cut to the first eight characters of their UUID string, and a null
            // targetWorldId prints as default.
            source.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                    "- %s %s face=%s type=%s state=%s variant=%d intensity=%.2f world=%s",
                    face.id().toString().substring(0, 8), formatPos(face.pos()), face.face().m_122433_(),
                    face.type().name(), face.state().name(), face.variant(), face.intensity(),
                    face.targetWorldId() == null ? "default" : face.targetWorldId())), false);
        }
        if (faces.size() > 10) {
            source.m_288197_(() -> Component.m_237113_("...and " + (faces.size() - 10) + " more."), false);
        }
        return faces.isEmpty() ? 0 : faces.size();
    }

    /**
     * Creates a face with no world override and no Familiar request.
     */
    private static int executeSlippageCreate(CommandSourceStack source) {
        return executeSlippageCreate(source, null);
    }

    private static int executeSlippageCreate(CommandSourceStack source, net.minecraft.resources.ResourceLocation worldId) {
        return executeSlippageCreate(source, worldId, null);
    }

    /**
     * Places a PIXEL_SLIT face in state PORTAL_OPEN on the block face the player looks at within 8
     * blocks. The target is first moved to a ground-aligned column top, which is then validated
     * and checked for an existing face. A Familiar request, when given, is stored for that exact
     * dimension, position and face before addFace and removed again if addFace returns null.
     */
    private static int executeSlippageCreate(CommandSourceStack source,
                                              net.minecraft.resources.ResourceLocation worldId,
                                              FamiliarGenerationRequest familiarRequest) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        TargetFace target = getTargetFace(player, 8.0d);
        if (target == null) {
            source.m_81352_(Component.m_237113_("No targeted block face within 8 blocks."));
            return 0;
        }

        BlockPos columnTop = SlippageCandidateScanner.groundAlignedColumnTop(player.m_284548_(), target.pos(), target.face());
        if (columnTop == null) {
            // When no column top exists, the original target is diagnosed to explain why. If that
            // diagnosis passes anyway, the alignment failure is the only known reason, so
            // NOT_GROUND_ALIGNED is reported.
            SlippageCandidateScanner.CandidateDiagnostic diagnostic = SlippageCandidateScanner.diagnoseForPlayer(player.m_284548_(), target.pos(), target.face(), player);
            SlippageCandidateScanner.CandidateRejectReason reason = diagnostic.accepted()
                    ? SlippageCandidateScanner.CandidateRejectReason.NOT_GROUND_ALIGNED
                    : diagnostic.reason();
            source.m_81352_(Component.m_237113_("Invalid slippage face: " + reason.message()));
            return 0;
        }

        // The adjusted position is diagnosed again because it can differ from the block that was
        // targeted.
        SlippageCandidateScanner.CandidateDiagnostic diagnostic = SlippageCandidateScanner.diagnoseForPlayer(player.m_284548_(), columnTop, target.face(), player);
        if (!diagnostic.accepted()) {
            source.m_81352_(Component.m_237113_("Invalid slippage face: " + diagnostic.reason().message()));
            return 0;
        }
        // A second face at the same position and direction is refused, and the existing face's id
        // is shown.
        SlippageFace existing = SlippageManager.findFaceAt(player.m_284548_(), columnTop, target.face());
        if (existing != null) {
            source.m_81352_(Component.m_237113_("A slippage face already exists here: " + existing.id()));
            return 0;
        }

        // Stored before addFace, keyed by dimension, position and face, so the request is already
        // present when the face is created.
        if (familiarRequest != null) {
            FamiliarBackroomsGenerator.setNextSlippageRequest(
                    player.m_284548_().m_46472_(), columnTop, target.face(), familiarRequest);
        }
        // The arguments after the state are variant 0, intensity 1.0, the optional worldId and a
        // final flag of true. A null worldId leaves the face on the default target, shown as
        // default below.
        SlippageFace created = SlippageManager.addFace(player.m_284548_(), columnTop, target.face(),
                SlippageType.PIXEL_SLIT, SlippageState.PORTAL_OPEN, 0, 1.0f, worldId, true);
        // A null result is reported as faces being disabled in config. The stored Familiar request
        // is cleared so it cannot attach to a later face at the same spot.
        if (created == null) {
            if (familiarRequest != null) {
                FamiliarBackroomsGenerator.clearNextSlippageRequest(
                        player.m_284548_().m_46472_(), columnTop, target.face());
            }
            source.m_81352_(Component.m_237113_("Slippage faces are disabled in config."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Created slippage "
                + created.id().toString().substring(0, 8) + " at " + formatPos(created.pos())
                + " face=" + created.face().m_122433_()
                + " world=" + (created.targetWorldId() == null ? "default" : created.targetWorldId())
                + (familiarRequest == null ? "" : " familiarMode=" + familiarRequest.mode().serializedName())), true);
        return 1;
    }

    /**
     * Removes the face found on the targeted block face within 8 blocks. forceRemoveFace is given
     * the face's own dimension and id rather than the player's level.
     */
    private static int executeSlippageRemove(CommandSourceStack source) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        SlippageFace face = getTargetedSlippage(player);
        if (face == null) {
            source.m_81352_(Component.m_237113_("No slippage face on the targeted block face."));
            return 0;
        }
        if (SlippageManager.forceRemoveFace(player.m_20194_(), face.dimension(), face.id())) {
            source.m_288197_(() -> Component.m_237113_("Removed slippage "
                    + face.id().toString().substring(0, 8) + "."), true);
            return 1;
        }
        source.m_81352_(Component.m_237113_("Could not remove targeted slippage face."));
        return 0;
    }

    /**
     * Parses the state name case-insensitively through toUpperCase(Locale.ROOT) and valueOf, so
     * breaching works like BREACHING; an unknown name is reported before any raycast. The reply
     * includes whether the portal compat layer now sees the face's portal as open.
     */
    private static int executeSlippageForceState(CommandSourceStack source, String stateName) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        SlippageState state;
        try {
            state = SlippageState.valueOf(stateName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            source.m_81352_(Component.m_237113_("Unknown slippage state: " + stateName));
            return 0;
        }
        SlippageFace face = getTargetedSlippage(player);
        if (face == null) {
            source.m_81352_(Component.m_237113_("No slippage face on the targeted block face."));
            return 0;
        }
        SlippageFace updated = SlippageManager.updateState(player.m_284548_(), face.id(), state);
        if (updated == null) {
            source.m_81352_(Component.m_237113_("Could not update targeted slippage face."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Forced slippage "
                + updated.id().toString().substring(0, 8) + " to " + updated.state().name()
                + ". Portal open=" + PortalCompatManager.get().isPortalOpen(updated.id())), true);
        return 1;
    }

    /**
     * Prints compat availability, the implementation name and the suppression flag from
     * SlippageClientCapabilities whether or not a face is targeted. With no targeted face the
     * result mirrors compat availability; with one it is 1 only when that face's portal is open.
     */
    private static int executeSlippagePortalStatus(CommandSourceStack source) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        DreamshiftPortalCompat compat = PortalCompatManager.get();
        SlippageFace face = getTargetedSlippage(player);
        source.m_288197_(() -> Component.m_237113_("Portal compat available: " + compat.isAvailable()), false);
        source.m_288197_(() -> Component.m_237113_("Portal compat implementation: " + compat.implementationName()), false);
        source.m_288197_(() -> Component.m_237113_("Seamless slippage portals suppressed by client renderer: "
                + SlippageClientCapabilities.shouldSuppressSeamlessSlippagePortals(player.m_20194_())), false);
        if (face == null) {
            source.m_288197_(() -> Component.m_237113_("Targeted slippage portal open: false (no targeted face)"), false);
            return compat.isAvailable() ? 1 : 0;
        }
        boolean open = compat.isPortalOpen(face.id());
        source.m_288197_(() -> Component.m_237113_("Targeted slippage " + face.id().toString().substring(0, 8)
                + " state=" + face.state().name() + " portal open: " + open), false);
        return open ? 1 : 0;
    }

    /**
     * Sends a render-status request to the player through DreamshiftNetwork and confirms it; the
     * result is 1 once the request is sent.
     */
    private static int executeSlippageRenderStatus(CommandSourceStack source) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        DreamshiftNetwork.sendSlippageRenderStatus(player);
        source.m_288197_(() -> Component.m_237115_("command.dreamshift.slippage.render_status.sent"), false);
        return 1;
    }

    /**
     * Runs validateNow on the player's level and returns the number of markers removed, so a level
     * with nothing to remove yields 0.
     */
    private static int executeSlippageValidate(CommandSourceStack source) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        int removed = SlippageManager.validateNow(player.m_284548_());
        source.m_288197_(() -> Component.m_237113_("Slippage validation removed " + removed + " invalid marker(s)."), true);
        return removed;
    }

    /**
     * Shows familiarity for the chunk that contains the player, counting every field as zero when
     * there is no data. Familiar means score >= familiarityThreshold, e.g. a score of 40 against
     * 50 prints false and returns 0, while 50 against 50 returns 1.
     */
    private static int executeSlippageFamiliar(CommandSourceStack source) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        ChunkPos chunkPos = new ChunkPos(player.m_20183_());
        FamiliarityTracker.FamiliarityData data = FamiliarityTracker.get(player.m_284548_(), chunkPos);
        int visits = data == null ? 0 : data.visits();
        long presence = data == null ? 0L : data.totalPresenceTicks();
        int interactions = data == null ? 0 : data.interactionWeight();
        int score = data == null ? 0 : data.score();
        int threshold = DreamshiftConfig.get().familiarityThreshold;
        source.m_288197_(() -> Component.m_237113_("Current chunk: " + chunkPos.f_45578_ + ", " + chunkPos.f_45579_), false);
        source.m_288197_(() -> Component.m_237113_("Visits: " + visits), false);
        source.m_288197_(() -> Component.m_237113_("Total presence: " + presence + " ticks"), false);
        source.m_288197_(() -> Component.m_237113_("Interaction score: " + interactions), false);
        source.m_288197_(() -> Component.m_237113_("Score: " + score + " / " + threshold), false);
        source.m_288197_(() -> Component.m_237113_("Familiar: " + (score >= threshold)), false);
        return score >= threshold ? 1 : 0;
    }

    /**
     * The debug flag is checked before the arguments are read. The event is created in the
     * source's level at the given position with the resolved dreamspace id.
     */
    private static int executeFracturedToolAt(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (!DreamshiftConfig.get().isDebugCommandsEnabled()) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.disabled"));
            return 0;
        }
        ServerLevel level = source.m_81372_();
        BlockPos pos = BlockPosArgument.m_118242_(context, "pos");
        ResourceLocation dreamspaceId = FracturedToolManager.resolveDreamspaceId(StringArgumentType.getString(context, "dreamspace"));
        return finishFracturedToolCreate(source, level, pos, dreamspaceId);
    }

    /**
     * Here the manager chooses the position itself. After success, findActiveFracturedToolNear
     * recovers that position so the report can show it.
     */
    private static int executeFracturedToolNearest(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (!DreamshiftConfig.get().isDebugCommandsEnabled()) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.disabled"));
            return 0;
        }
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        ResourceLocation dreamspaceId = FracturedToolManager.resolveDreamspaceId(StringArgumentType.getString(context, "dreamspace"));
        FracturedToolManager.CreateResult result = FracturedToolManager.createDebugEventNearest(player, dreamspaceId);
        if (result != FracturedToolManager.CreateResult.SUCCESS) {
            return reportFracturedToolFailure(source, result);
        }
        BlockPos pos = findActiveFracturedToolNear(player);
        return reportFracturedToolSuccess(source, player.m_284548_(), pos, dreamspaceId);
    }

    /**
     * Shared tail of the explicit-position path: create the event, then report failure or success.
     */
    private static int finishFracturedToolCreate(CommandSourceStack source,
                                                  ServerLevel level,
                                                  BlockPos pos,
                                                  ResourceLocation dreamspaceId) {
        FracturedToolManager.CreateResult result = FracturedToolManager.createDebugEvent(level, pos, dreamspaceId);
        if (result != FracturedToolManager.CreateResult.SUCCESS) {
            return reportFracturedToolFailure(source, result);
        }
        return reportFracturedToolSuccess(source, level, pos, dreamspaceId);
    }

    /**
     * Only the header line passes true as its second argument; the workstation, dimension and
     * dreamspace lines pass false.
     */
    private static int reportFracturedToolSuccess(CommandSourceStack source,
                                                   ServerLevel level,
                                                   BlockPos pos,
                                                   ResourceLocation dreamspaceId) {
        source.m_288197_(() -> Component.m_237115_("command.dreamshift.fracturedtool.success.header"), true);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.fracturedtool.success.workstation",
            pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.fracturedtool.success.dimension",
            level.m_46472_().m_135782_()), false);
        source.m_288197_(() -> Component.m_237110_("command.dreamshift.fracturedtool.success.dreamspace", dreamspaceId), false);
        return 1;
    }

    /**
     * Maps each CreateResult to a failure message and returns 0. The switch expression has no
     * default, so a new CreateResult constant stops this from compiling until it is handled here.
     * SUCCESS maps to the unknown key.
     */
    private static int reportFracturedToolFailure(CommandSourceStack source, FracturedToolManager.CreateResult result) {
        String key = switch (result) {
            case UNSUPPORTED_BLOCK -> "command.dreamshift.fracturedtool.failure.unsupported_block";
            case ALREADY_ACTIVE -> "command.dreamshift.fracturedtool.failure.already_active";
            case UNKNOWN_DREAMSPACE -> "command.dreamshift.fracturedtool.failure.unknown_dreamspace";
            case PRELOAD_FAILED -> "command.dreamshift.fracturedtool.failure.preload_failed";
            case NO_WORKSTATION_FOUND -> "command.dreamshift.fracturedtool.failure.no_workstation";
            case SUCCESS -> "command.dreamshift.fracturedtool.failure.unknown";
        };
        source.m_81352_(Component.m_237115_(key));
        return 0;
    }

    /**
     * Scans the 65 by 65 by 65 cube centred on the player, 274,625 positions, for an active
     * fractured tool in the player's dimension, and keeps the one with the smallest m_123331_ to
     * the centre. When none is found, the player's own position is returned and the report shows
     * that.
     */
    private static BlockPos findActiveFracturedToolNear(ServerPlayer player) {
        BlockPos center = player.m_20183_();
        BlockPos bestPos = center;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-32, -32, -32), center.m_7918_(32, 32, 32))) {
            if (FracturedToolManager.isActiveAt(player.m_284548_().m_46472_(), pos)) {
                double dist = pos.m_123331_(center);
                if (dist < bestDist) {
                    bestDist = dist;
                    // The iterator reuses one mutable position, so keep a copy.
                    bestPos = pos.m_7949_();
                }
            }
        }
        return bestPos;
    }

    /**
     * Reloads the config and reports the config path either way; the result is 1 on success and 0
     * when reload returns false.
     */
    private static int executeReloadConfig(CommandSourceStack source) {
        boolean success = DreamshiftConfig.reload();
        if (success) {
            source.m_288197_(() -> Component.m_237110_(
                    "command.dreamshift.reload_config.success",
                    DreamshiftConfig.getPath().toString()), true);
            return 1;
        }

        source.m_81352_(Component.m_237110_(
                "command.dreamshift.reload_config.failure",
                DreamshiftConfig.getPath().toString()));
        return 0;
    }

    /**
     * For each known dreamspace world id, reports its dimension key, the m_7804_ check on the
     * LevelStem registry for the same id, whether the server resolves a ServerLevel for the key,
     * and the loaded template id when there is one. Returns the number of ids whose level
     * resolved.
     */
    private static int executeDimensionCheck(CommandSourceStack source) {
        Registry<LevelStem> registry = source.m_81377_().m_206579_().m_175515_(Registries.f_256862_);
        source.m_288197_(() -> Component.m_237115_("command.dreamshift.dimensioncheck.header"), false);
        int resolved = 0;

        for (ResourceLocation worldId : DreamspaceWorldManager.getWorldIds(source.m_81377_())) {
            ResourceKey<Level> key = DreamspaceRegistry.dimensionKeyFor(worldId);
            boolean hasStem = registry.m_7804_(worldId);
            ServerLevel level = source.m_81377_().m_129880_(key);
            boolean hasLevel = level != null;

            if (hasLevel) {
                resolved++;
            }

            source.m_288197_(() -> Component.m_237113_("Dreamspace " + worldId + " dimension key: " + key.m_135782_()), false);
            source.m_288197_(() -> Component.m_237113_("Dreamspace " + worldId + " level stem present: " + hasStem), false);
            source.m_288197_(() -> Component.m_237113_("Dreamspace " + worldId + " server level resolved: " + hasLevel), false);
            DreamspaceWorldManager.getLoadedWorld(source.m_81377_(), key).ifPresent(loaded -> source.m_288197_(
                    () -> Component.m_237113_("Dreamspace " + worldId + " loaded template: " + loaded.id()), false));
        }

        return resolved;
    }

    /**
     * The player check runs before the debug flag, so a non-player source gets the players-only
     * message even when debug commands are off. When m_36054_ returns false, the stack goes to
     * m_36176_ instead.
     */
    private static int executeDebugGiveIndustrialRebirth(CommandSourceStack source) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        if (!DreamshiftConfig.get().isDebugCommandsEnabled()) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.disabled"));
            return 0;
        }

        ItemStack industrialRebirth = DreamspaceSpecialItems.industrialRebirth();
        if (!player.m_150109_().m_36054_(industrialRebirth)) {
            player.m_36176_(industrialRebirth, false);
        }
        source.m_288197_(() -> Component.m_237113_("Gave Industrial Rebirth."), true);
        return 1;
    }

    /**
     * Same flow as the Industrial Rebirth command, here with the Stale Light potion.
     */
    private static int executeDebugGiveStaleLight(CommandSourceStack source) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        if (!DreamshiftConfig.get().isDebugCommandsEnabled()) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.disabled"));
            return 0;
        }

        ItemStack potion = DreamspaceSpecialItems.staleLightPotion();
        if (!player.m_150109_().m_36054_(potion)) {
            player.m_36176_(potion, false);
        }
        source.m_288197_(() -> Component.m_237113_("Gave Stale Light potion."), true);
        return 1;
    }

    /**
     * Lists every active session with a shortened id. It then adds a Familiar Backrooms line for
     * each session whose dimension has a Familiar context, and finally the caller's own session id
     * if there is one. Elapsed ticks come from the context's elapsedTicks, given m_46467_ of the
     * server's m_129783_ level. Returns the number of active sessions and does not check the debug
     * flag.
     */
    private static int executeSessionStatus(CommandSourceStack source) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Dreamspace sessions: " + DreamspaceSessionManager.activeSessions().size()), false);
        DreamspaceSessionManager.activeSessions().forEach(session -> source.m_288197_(() -> Component.m_237113_(String.format(
            Locale.ROOT,
            "- %s dimension=%s world=%s state=%s participants=%d slippage=%s",
            session.id().toString().substring(0, 8),
            session.dimension().m_135782_(),
            session.worldId(),
            session.state(),
            session.participants().size(),
            session.slippageId() == null ? "none" : session.slippageId().toString().substring(0, 8)
        )), false));
        DreamspaceSessionManager.activeSessions().forEach(session ->
            FamiliarBackroomsGenerator.contextForDimension(session.dimension()).ifPresent(familiar -> {
                long elapsed = familiar.elapsedTicks(source.m_81377_().m_129783_().m_46467_());
                source.m_288197_(() -> Component.m_237113_(String.format(
                    Locale.ROOT,
                    "  familiar phase=%s mode=%s blend=%s source=%s mappingChunk=%s captureChunk=%s region=%s blocks=%d/%d blockEntities=%d/%d elapsed=%dt",
                    familiar.phase(),
                    familiar.mode().serializedName(),
                    familiar.blend(),
                    familiar.sourceDimension().m_135782_(),
                    familiar.sourceCenterChunk(),
                    familiar.captureCenterChunk(),
                    familiar.rememberedRegionId().orElse("none"),
                    familiar.placedBlocks(),
                    familiar.totalBlocks(),
                    familiar.restoredBlockEntities(),
                    familiar.totalBlockEntities(),
                    elapsed
                )), false);
            }));
        DreamspaceSessionManager.sessionForPlayer(player.m_20148_()).ifPresent(session ->
            source.m_288197_(() -> Component.m_237113_("Your session: " + session.id()), false)
        );
        return DreamspaceSessionManager.activeSessions().size();
    }

    /**
     * Works only inside a dreamspace. It counts ItemFrame and GlowItemFrame entities in the
     * player's box inflated by 128 blocks, and the result is the sum of both counts.
     */
    private static int executeDebugItemFrames(CommandSourceStack source) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        if (!DreamshiftConfig.get().isDebugCommandsEnabled()) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.disabled"));
            return 0;
        }
        if (!RealitySlipManager.isInDreamspace(player)) {
            source.m_81352_(Component.m_237113_("You must be in a dreamspace dimension to inspect item frames."));
            return 0;
        }

        AABB box = player.m_20191_().m_82400_(128.0);
        int itemFrames = player.m_284548_().m_45976_(ItemFrame.class, box).size();
        int glowFrames = player.m_284548_().m_45976_(GlowItemFrame.class, box).size();
        source.m_288197_(() -> Component.m_237113_(
            "Loaded item frames within 128 blocks: " + itemFrames + " item_frame, "
                + glowFrames + " glow_item_frame"
        ), false);
        return itemFrames + glowFrames;
    }

    /**
     * Prints the scene count and one line per scene with its id, enabled flag and weight; returns
     * 1 even when there are no scenes.
     */
    private static int executeSceneList(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237110_(
                "command.dreamshift.scene.list.header",
                DreamspaceSceneManager.getScenes().size()), false);
        DreamspaceSceneManager.getScenes().forEach(scene -> source.m_288197_(
                () -> Component.m_237110_(
                        "command.dreamshift.scene.list.entry",
                        scene.id(),
                        scene.enabled(),
                        scene.weight()), false));
        return 1;
    }

    /**
     * Looks up a scene by id and prints its fields. The exit line appears only when exitPos is
     * set, and a null ambience prints none. An unknown id sends the missing message and returns 0.
     */
    private static int executeSceneInfo(CommandSourceStack source, ResourceLocation id) {
        return DreamspaceSceneManager.getScene(id).map(scene -> {
            source.m_288197_(() -> Component.m_237110_(
                    "command.dreamshift.scene.info.header",
                    scene.id()), false);
            source.m_288197_(() -> Component.m_237110_(
                    "command.dreamshift.scene.info.structure",
                    scene.structureId()), false);
            source.m_288197_(() -> Component.m_237110_(
                    "command.dreamshift.scene.info.spawn",
                    scene.spawnPos().m_123341_(),
                    scene.spawnPos().m_123342_(),
                    scene.spawnPos().m_123343_()), false);
            if (scene.exitPos() != null) {
                source.m_288197_(() -> Component.m_237110_(
                        "command.dreamshift.scene.info.exit",
                        scene.exitPos().m_123341_(),
                        scene.exitPos().m_123342_(),
                        scene.exitPos().m_123343_()), false);
            }
            source.m_288197_(() -> Component.m_237110_(
                    "command.dreamshift.scene.info.ambience",
                    scene.ambience() == null ? "none" : scene.ambience().toString()), false);
            source.m_288197_(() -> Component.m_237110_(
                    "command.dreamshift.scene.info.fog",
                    scene.fogPreset()), false);
            source.m_288197_(() -> Component.m_237110_(
                    "command.dreamshift.scene.info.weight",
                    scene.weight()), false);
            source.m_288197_(() -> Component.m_237110_(
                    "command.dreamshift.scene.info.enabled",
                    scene.enabled()), false);
            return 1;
        }).orElseGet(() -> {
            source.m_81352_(Component.m_237110_(
                    "command.dreamshift.scene.info.missing",
                    id));
            return 0;
        });
    }

    /**
     * Enters the dreamspace with the chosen scene through enterDreamspace; the result is 1 when
     * that starts and 0 for a non-player or an unknown scene.
     */
    private static int executeSceneEnter(CommandSourceStack source, ResourceLocation id) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.players_only"));
            return 0;
        }

        return DreamspaceSceneManager.getScene(id).map(scene -> {
            boolean started = RealitySlipManager.enterDreamspace(player, SlipReason.COMMAND, scene);
            return started ? 1 : 0;
        }).orElseGet(() -> {
            source.m_81352_(Component.m_237110_(
                    "command.dreamshift.scene.info.missing",
                    id));
            return 0;
        });
    }

    /**
     * Places a scene in the player's current dreamspace level. PLACED and ALREADY_PLACED both
     * return 1, ORIGIN_OCCUPIED returns 0 with its own message, and any other result reports a
     * general failure that names the structure.
     */
    private static int executeScenePlace(CommandSourceStack source, ResourceLocation id) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.players_only"));
            return 0;
        }

        if (!RealitySlipManager.isInDreamspace(player)) {
            source.m_81352_(Component.m_237115_("command.dreamshift.scene.place.not_in_dreamspace"));
            return 0;
        }

        return DreamspaceSceneManager.getScene(id).map(scene -> {
            DreamspaceScenePlacer.PlacementResult result =
                    DreamspaceScenePlacer.ensureScenePlaced(player.m_284548_(), scene);
            if (result == DreamspaceScenePlacer.PlacementResult.PLACED) {
                // The success message gives the coordinates of the fixed SCENE_ORIGIN alongside
                // the scene id.
                source.m_288197_(() -> Component.m_237110_(
                        "command.dreamshift.scene.place.success",
                        scene.id(),
                        DreamspaceScenePlacer.SCENE_ORIGIN.m_123341_(),
                        DreamspaceScenePlacer.SCENE_ORIGIN.m_123342_(),
                        DreamspaceScenePlacer.SCENE_ORIGIN.m_123343_()), true);
                return 1;
            }

            if (result == DreamspaceScenePlacer.PlacementResult.ALREADY_PLACED) {
                source.m_288197_(() -> Component.m_237110_(
                        "command.dreamshift.scene.place.already",
                        scene.id()), false);
                return 1;
            }

            if (result == DreamspaceScenePlacer.PlacementResult.ORIGIN_OCCUPIED) {
                source.m_81352_(Component.m_237110_(
                        "command.dreamshift.scene.place.origin_occupied",
                        scene.id()));
                return 0;
            }

            source.m_81352_(Component.m_237110_(
                    "command.dreamshift.scene.place.failure",
                    scene.id(),
                    scene.structureId()));
            return 0;
        }).orElseGet(() -> {
            source.m_81352_(Component.m_237110_(
                    "command.dreamshift.scene.info.missing",
                    id));
            return 0;
        });
    }

    /**
     * Returns the source entity when it is a ServerPlayer. Otherwise it sends the players-only
     * message and returns null, so callers must test for null and need not send a message of their
     * own.
     */
    private static ServerPlayer requirePlayer(CommandSourceStack source) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("command.dreamshift.debug.players_only"));
            return null;
        }
        return player;
    }

    /**
     * Adds a world child to command that suggests every id from getWorldIds and runs withWorld
     * after validation; the command's own executes still covers the case with no world.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> withOptionalDreamspaceWorld(
            LiteralArgumentBuilder<CommandSourceStack> command,
            BiFunction<CommandSourceStack, ResourceLocation, Integer> withWorld) {
        return command.then(Commands.m_82129_("world", ResourceLocationArgument.m_106984_())
            .suggests((context, builder) -> SharedSuggestionProvider.m_82926_(DreamspaceWorldManager.getWorldIds(context.getSource().m_81377_()), builder))
            .executes(context -> executeWithDreamspaceWorld(context, withWorld)));
    }

    /**
     * Rejects a world id that DreamspaceWorldManager.getWorld does not find, with the
     * unknown_world message and 0, so withWorld receives only ids known at that moment.
     */
    private static int executeWithDreamspaceWorld(CommandContext<CommandSourceStack> context,
                                                  BiFunction<CommandSourceStack, ResourceLocation, Integer> withWorld) {
        CommandSourceStack source = context.getSource();
        ResourceLocation worldId = ResourceLocationArgument.m_107011_(context, "world");
        if (DreamspaceWorldManager.getWorld(source.m_81377_(), worldId).isEmpty()) {
            source.m_81352_(Component.m_237110_("command.dreamshift.slip.unknown_world", worldId));
            return 0;
        }
        return withWorld.apply(source, worldId);
    }

    /**
     * Looks for a slippage face on exactly the targeted block position and direction, whereas
     * create first moves to a ground-aligned column top.
     */
    private static SlippageFace getTargetedSlippage(ServerPlayer player) {
        TargetFace target = getTargetFace(player, 8.0d);
        if (target == null) {
            return null;
        }
        return SlippageManager.findFaceAt(player.m_284548_(), target.pos(), target.face());
    }

    /**
     * Casts from the eye along the look vector scaled to distance, e.g. 8 blocks ahead, using
     * block outlines, ignoring fluids and passing the player as context. Any result other than a
     * block hit, including a miss, returns null.
     */
    private static TargetFace getTargetFace(ServerPlayer player, double distance) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(distance));
        BlockHitResult hit = player.m_284548_().m_45547_(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }
        return new TargetFace(hit.m_82425_(), hit.m_82434_());
    }

    /**
     * Formats as x,y,z with no spaces, e.g. 10,64,-3.
     */
    private static String formatPos(BlockPos pos) {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * Pairs the hit block position with the direction of the face that was struck.
     */
    private record TargetFace(BlockPos pos, Direction face) {
    }

    /**
     * Chooses how a Familiar request is delivered: SLIP starts a slip for the player, and SLIPPAGE
     * creates a slippage face on the targeted block.
     */
    private enum FamiliarPath {
        SLIP,
        SLIPPAGE
    }

    /**
     * Looks up the dreamshift mod through Architectury's Platform; when it is absent, the version
     * reads dev.
     */
    private static String getModVersion() {
        return Platform.getOptionalMod("dreamshift")
            .map(Mod::getVersion)
            .orElse("dev");
    }

}
