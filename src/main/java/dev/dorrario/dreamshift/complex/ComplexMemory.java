/*
 * Routes gameplay observations into two persisted stores: a behavioral profile per player and a
 * heatmap per chunk. init registers Architectury listeners once. Each listener narrows its actor
 * to a ServerPlayer and calls a record method. That method checks the config flag, resolves
 * registry ids for the block or item involved, and hands a mutation to profile or mutate. Block
 * placing and breaking update both the profile and the heatmap of the block's chunk, while combat,
 * damage, crafting, menus and right-clicks touch only the profile. snapshot exposes a read-only
 * copy of a profile for consumers.
 */
package dev.dorrario.dreamshift.complex;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.BlockEvent;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Single entry point for complex-world observations. Hooks call these methods and do not know
 * which metrics are stored. Profile is keyed by player UUID; heatmap is keyed by player UUID in
 * each chunk's data structure.
 */
public final class ComplexMemory {
    /**
     * Guards init so a second call returns before registering anything, which would otherwise
     * attach every listener twice and double-count each event.
     */
    private static boolean initialized;

    private ComplexMemory() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        // The sampler is initialized inside the same guard, so its tick hooks are also registered
        // only once.
        ObservationSampler.init();

        // Every listener returns EventResult.pass, so recording never cancels or changes the
        // underlying event.
        BlockEvent.BREAK.register((level, pos, state, player, xp) -> {
            recordBlockBroken(player, pos, state, player.m_21205_());
            return EventResult.pass();
        });
        BlockEvent.PLACE.register((level, pos, state, placer) -> {
            if (placer instanceof ServerPlayer player) recordBlockPlaced(player, pos, state);
            return EventResult.pass();
        });
        PlayerEvent.ATTACK_ENTITY.register((player, level, target, hand, hit) -> {
            if (player instanceof ServerPlayer sp) recordCombat(sp, sp.m_21120_(hand));
            return EventResult.pass();
        });
        EntityEvent.LIVING_HURT.register((entity, source, amount) -> {
            if (entity instanceof ServerPlayer player) recordDamageTaken(player);
            return EventResult.pass();
        });
        PlayerEvent.CRAFT_ITEM.register((player, crafted, inventory) -> {
            if (player instanceof ServerPlayer sp) recordCraft(sp, crafted);
        });
        // Smelting goes through recordCraft too, so smelted outputs count as crafts in the
        // profile.
        PlayerEvent.SMELT_ITEM.register((player, smelted) -> {
            if (player instanceof ServerPlayer sp) recordCraft(sp, smelted);
        });
        PlayerEvent.OPEN_MENU.register((player, menu) -> {
            if (player instanceof ServerPlayer sp) recordContainerUse(sp);
        });
        InteractionEvent.RIGHT_CLICK_BLOCK.register((player, hand, pos, face) -> {
            if (player instanceof ServerPlayer sp) recordInteraction(sp, sp.m_21120_(hand));
            return EventResult.pass();
        });
    }

    public static void recordBlockPlaced(ServerPlayer player, BlockPos pos, BlockState state) {
        if (!enabled()) return;
        ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        mutate(player, pos, p -> p.recordBlockPlaced(blockId), true);
    }

    public static void recordBlockBroken(ServerPlayer player, BlockPos pos, BlockState state, ItemStack tool) {
        if (!enabled()) return;
        // An empty held stack yields a null tool id, so bare-hand breaks reach the profile as
        // null; recordCombat, recordCraft and recordInteraction follow the same pattern.
        ResourceLocation toolId = tool.m_41619_() ? null : BuiltInRegistries.f_257033_.m_7981_(tool.m_41720_());
        ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // Ore detection is a plain substring test on the id path, so any path containing "ore",
        // such as "iron_ore", sets the flag.
        boolean ore = blockId != null && blockId.m_135815_().contains("ore");
        mutate(player, pos, p -> p.recordBlockBroken(toolId, ore), false);
    }

    public static void recordCombat(ServerPlayer player, ItemStack weapon) {
        if (!enabled()) return;
        ResourceLocation weaponId = weapon.m_41619_() ? null : BuiltInRegistries.f_257033_.m_7981_(weapon.m_41720_());
        profile(player, p -> p.recordCombat(weaponId));
    }

    public static void recordDamageTaken(ServerPlayer player) {
        if (enabled()) profile(player, PlayerBehavioralProfile::recordDamageTaken);
    }

    public static void recordSleep(ServerPlayer player) {
        if (enabled()) profile(player, PlayerBehavioralProfile::recordSleep);
    }

    public static void recordContainerUse(ServerPlayer player) {
        if (enabled()) profile(player, PlayerBehavioralProfile::recordContainerUse);
    }

    public static void recordCraft(ServerPlayer player, ItemStack stack) {
        if (!enabled()) return;
        ResourceLocation itemId = stack.m_41619_() ? null : BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        profile(player, p -> p.recordCraft(itemId));
    }

    public static void recordInteraction(ServerPlayer player, ItemStack stack) {
        if (!enabled()) return;
        ResourceLocation itemId = stack.m_41619_() ? null : BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        profile(player, p -> p.recordInteraction(itemId));
    }

    /**
     * Creates the profile on first access and, unlike snapshot, ignores the enabled flag.
     */
    public static PlayerBehavioralProfile profile(ServerPlayer player) {
        return ComplexProfileStorage.get(player.m_20194_()).getOrCreate(player.m_20148_());
    }

    /**
     * Uses find rather than getOrCreate, so asking for a snapshot never creates a profile; the
     * result is empty when the feature is off or the player has no profile yet.
     */
    public static Optional<ProfileSnapshot> snapshot(ServerPlayer player) {
        if (!enabled()) return Optional.empty();
        return ComplexProfileStorage.get(player.m_20194_()).find(player.m_20148_())
                .map(profile -> new ProfileSnapshot(
                        profile.observationSamples(), profile.sprintRatio(), profile.activityRatio(),
                        profile.interactionDensity(), profile.chunkVisits(), profile.blocksPlaced(),
                        profile.blocksBroken(), java.util.Map.copyOf(profile.scores())));
    }

    public record ProfileSnapshot(long observationSamples, double sprintRatio, double activityRatio,
                                  double interactionDensity, long chunkVisits, long blocksPlaced, long blocksBroken,
                                  java.util.Map<PlayerBehavioralProfile.Tendency, Integer> tendencies) {
        /**
         * Twenty samples means twenty sampler passes for this player, regardless of how long the
         * configured interval is.
         */
        public boolean hasUsefulHistory() {
            return observationSamples >= 20;
        }
    }

    /**
     * The heatmap chunk comes from the block position, not from where the player stands, so a
     * block across a chunk border is credited to its own chunk.
     */
    private static void mutate(ServerPlayer player, BlockPos pos,
                               Consumer<PlayerBehavioralProfile> profileMutation, boolean placement) {
        profile(player, profileMutation);
        ComplexHeatmapStorage heatmap = ComplexHeatmapStorage.get(player.m_284548_());
        heatmap.getOrCreate(new ChunkPos(pos)).recordModification(
                player.m_20148_(), placement, player.m_284548_().m_46467_(), pos.m_123342_());
        // trimToLimit runs after every getOrCreate here, so a chunk entry created by this call is
        // subject to the same limit.
        heatmap.trimToLimit();
        heatmap.m_77762_();
    }

    /**
     * Profiles are always fetched through the server overload, which resolves to one overworld
     * store, so a player's profile is shared across dimensions while heatmaps stay per level.
     */
    private static void profile(ServerPlayer player, Consumer<PlayerBehavioralProfile> mutation) {
        ComplexProfileStorage storage = ComplexProfileStorage.get(player.m_20194_());
        mutation.accept(storage.getOrCreate(player.m_20148_()));
        storage.m_77762_();
    }

    private static boolean enabled() {
        // The config is read on every call rather than cached in this class.
        return DreamshiftConfig.get().enableComplexMemory;
    }
}
