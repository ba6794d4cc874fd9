/*
 * Accumulates per-player activity counters and per-item use counts, then turns them into 0–100
 * tendency scores, short trait phrases and a most-used tool and weapon. Record methods only
 * increment counters, and every read is computed fresh from the current totals. Most scores divide
 * an event count by a scale that grows with observationSamples, so a player must keep acting to
 * hold a high score as sampling goes on. save and load carry every counter and both preference
 * maps through NBT, and load drops negative values and invalid ids.
 */
package dev.dorrario.dreamshift.complex;

import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Bounded statistical model of player activity. It stores aggregates, not a replayable action log. */
public final class PlayerBehavioralProfile {
    public enum Tendency { BUILDER, EXPLORER, MINER, HUNTER, PASSIVE }
    /**
     * Counters only ever grow through the record methods, and load floors stored values at zero.
     */
    private long observationSamples, activeSamples, sprintSamples, jumpEvents, chunkVisits;
    private long blocksPlaced, blocksBroken, oresMined, combatEvents, damageTakenEvents;
    private long sleeps, craftingEvents, containerUses, interactions, lastObservedGameTime;
    /**
     * Use counts are keyed by the id's string form; addPreference evicts the lowest count once a
     * map grows past complexMaxPreferredItems, which keeps both maps bounded.
     */
    private final Map<String, Long> toolUses = new HashMap<>();
    private final Map<String, Long> weaponUses = new HashMap<>();

    public void recordSample(boolean active, boolean sprinting, long gameTime) {
        observationSamples++; if (active) activeSamples++; if (sprinting) sprintSamples++;
        // Keeps the largest game time seen, so an older sample arriving late never moves it
        // backwards.
        lastObservedGameTime = Math.max(lastObservedGameTime, gameTime);
    }
    public void recordJump() { jumpEvents++; }
    public void recordChunkVisit() { chunkVisits++; }
    public void recordBlockPlaced(ResourceLocation tool) { blocksPlaced++; interactions++; addPreference(toolUses, tool); }
    public void recordBlockBroken(ResourceLocation tool, boolean ore) { blocksBroken++; interactions++; if (ore) oresMined++; addPreference(toolUses, tool); }
    public void recordCombat(ResourceLocation weapon) { combatEvents++; interactions++; addPreference(weaponUses, weapon); }
    public void recordDamageTaken() { damageTakenEvents++; }
    public void recordSleep() { sleeps++; }
    public void recordCraft(ResourceLocation result) { craftingEvents++; interactions++; addPreference(toolUses, result); }
    public void recordContainerUse() { containerUses++; interactions++; }
    public void recordInteraction(ResourceLocation item) { interactions++; addPreference(toolUses, item); }

    public long observationSamples() { return observationSamples; }
    public long lastObservedGameTime() { return lastObservedGameTime; }
    public long chunkVisits() { return chunkVisits; }
    public long blocksPlaced() { return blocksPlaced; }
    public long blocksBroken() { return blocksBroken; }
    public long interactions() { return interactions; }
    /**
     * Both ratios floor the denominator at 1, so an unsampled profile reports 0 rather than
     * dividing by zero.
     */
    public double activityRatio() { return ratio(activeSamples, Math.max(1D, observationSamples)); }
    public double sprintRatio() { return ratio(sprintSamples, Math.max(1D, observationSamples)); }
    /**
     * Expected counts are 8% of samples for jumps and 30% for interactions, with floors of 8 and
     * 12 so early profiles are not inflated; e.g. 200 samples and 8 jumps give 8 / max(8, 16) =
     * 0.5.
     */
    public double jumpFrequency() { return ratio(jumpEvents, Math.max(8, observationSamples * 0.08D)); }
    public double interactionDensity() { return ratio(interactions, Math.max(12, observationSamples * 0.30D)); }

    /**
     * Each tendency divides a weighted event count by a scale of samples plus a constant, and the
     * constant keeps small totals from scoring high. For BUILDER with 100 samples, 10 placements,
     * 5 crafts and 5 container uses: (40 + 5 + 5) / (35 + 20) ≈ 0.909, reported as 91.
     */
    public int score(Tendency tendency) {
        double samples = Math.max(1D, observationSamples);
        double activity = Math.min(1D, activeSamples / samples);
        double score = switch (tendency) {
            case BUILDER -> ratio(blocksPlaced * 4D + craftingEvents + containerUses, samples * 0.35D + 20D);
            case EXPLORER -> ratio(chunkVisits * 5D + sprintSamples * 0.50D, samples * 0.50D + 20D);
            case MINER -> ratio(blocksBroken * 2D + oresMined * 6D, samples * 0.40D + 20D);
            case HUNTER -> ratio(combatEvents * 8D, samples * 0.20D + 12D);
            // PASSIVE starts at 0.35, rises with the active-sample share and with sleeps plus
            // container uses, and falls with combat; an empty profile scores 35 here while every
            // other tendency scores 0.
            case PASSIVE -> Mth.m_14008_(0.35D + activity * 0.25D + ratio(sleeps + containerUses, samples * 0.25D + 10D) * 0.25D - ratio(combatEvents, samples * 0.05D + 5D) * 0.45D, 0D, 1D);
        };
        return Mth.m_14045_((int) Math.round(score * 100D), 0, 100);
    }

    public Map<Tendency, Integer> scores() {
        Map<Tendency, Integer> result = new EnumMap<>(Tendency.class);
        for (Tendency tendency : Tendency.values()) result.put(tendency, score(tendency));
        return result;
    }

    /**
     * Tendency traits need a score of at least 55 and are added in enum order before the sprint
     * and sleep traits, so when more than four qualify the cut to four drops the last ones.
     */
    public List<String> traits() {
        List<String> out = new ArrayList<>();
        addTrait(out, Tendency.BUILDER, "frequently builds or rearranges spaces");
        addTrait(out, Tendency.EXPLORER, "travels through many regions");
        addTrait(out, Tendency.MINER, "often breaks blocks and searches underground");
        addTrait(out, Tendency.HUNTER, "regularly confronts living things");
        addTrait(out, Tendency.PASSIVE, "usually watches and avoids conflict");
        // Integer division sets the threshold: with 100 samples it is 33, so 34 sprint samples are
        // needed.
        if (sprintSamples > observationSamples / 3L) out.add("moves quickly through familiar ground");
        // Needs at least 120 samples so a new profile is not labelled as never sleeping.
        if (sleeps == 0L && observationSamples >= 120L) out.add("rarely sleeps");
        return List.copyOf(out.subList(0, Math.min(4, out.size())));
    }

    public String preferredTool() { return preferred(toolUses); }
    public String preferredWeapon() { return preferred(weaponUses); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Samples", observationSamples); tag.m_128356_("ActiveSamples", activeSamples);
        tag.m_128356_("SprintSamples", sprintSamples); tag.m_128356_("Jumps", jumpEvents);
        tag.m_128356_("ChunkVisits", chunkVisits); tag.m_128356_("BlocksPlaced", blocksPlaced);
        tag.m_128356_("BlocksBroken", blocksBroken); tag.m_128356_("OresMined", oresMined);
        tag.m_128356_("CombatEvents", combatEvents); tag.m_128356_("DamageTakenEvents", damageTakenEvents);
        tag.m_128356_("Sleeps", sleeps); tag.m_128356_("CraftingEvents", craftingEvents);
        tag.m_128356_("ContainerUses", containerUses); tag.m_128356_("Interactions", interactions);
        tag.m_128356_("LastObservedGameTime", lastObservedGameTime);
        tag.m_128365_("ToolUses", savePreferences(toolUses)); tag.m_128365_("WeaponUses", savePreferences(weaponUses));
        return tag;
    }

    /**
     * Rebuilds a profile from save output; each counter passes through nonNegative, so a negative
     * stored value becomes 0.
     */
    public static PlayerBehavioralProfile load(CompoundTag tag) {
        PlayerBehavioralProfile profile = new PlayerBehavioralProfile();
        profile.observationSamples = nonNegative(tag.m_128454_("Samples")); profile.activeSamples = nonNegative(tag.m_128454_("ActiveSamples"));
        profile.sprintSamples = nonNegative(tag.m_128454_("SprintSamples")); profile.jumpEvents = nonNegative(tag.m_128454_("Jumps"));
        profile.chunkVisits = nonNegative(tag.m_128454_("ChunkVisits")); profile.blocksPlaced = nonNegative(tag.m_128454_("BlocksPlaced"));
        profile.blocksBroken = nonNegative(tag.m_128454_("BlocksBroken")); profile.oresMined = nonNegative(tag.m_128454_("OresMined"));
        profile.combatEvents = nonNegative(tag.m_128454_("CombatEvents")); profile.damageTakenEvents = nonNegative(tag.m_128454_("DamageTakenEvents"));
        profile.sleeps = nonNegative(tag.m_128454_("Sleeps")); profile.craftingEvents = nonNegative(tag.m_128454_("CraftingEvents"));
        profile.containerUses = nonNegative(tag.m_128454_("ContainerUses")); profile.interactions = nonNegative(tag.m_128454_("Interactions"));
        profile.lastObservedGameTime = nonNegative(tag.m_128454_("LastObservedGameTime"));
        // 10 is the compound tag type id
        loadPreferences(tag.m_128437_("ToolUses", 10), profile.toolUses);
        loadPreferences(tag.m_128437_("WeaponUses", 10), profile.weaponUses);
        return profile;
    }

    private void addTrait(List<String> out, Tendency tendency, String text) { if (score(tendency) >= 55) out.add(text); }
    /**
     * The denominator is floored at 1 before dividing, and the quotient is passed to Mth.m_14008_
     * with bounds 0 and 1, so ratio-based scores stay fractions even when events outnumber the
     * scale.
     */
    private static double ratio(double value, double scale) { return Mth.m_14008_(value / Math.max(1D, scale), 0D, 1D); }

    /**
     * A null id is ignored. Each call adds at most one entry, so removing the single lowest-count
     * entry trims the map by one; that entry can be the id just added, since a new id starts at a
     * count of 1.
     */
    private static void addPreference(Map<String, Long> map, ResourceLocation id) {
        if (id == null) return;
        map.merge(id.toString(), 1L, Long::sum);
        int max = DreamshiftConfig.get().complexMaxPreferredItems;
        if (map.size() > max) {
            String weakest = map.entrySet().stream().min(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
            if (weakest != null) map.remove(weakest);
        }
    }

    private static String preferred(Map<String, Long> map) {
        return map.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("none");
    }

    /**
     * Writes entries in descending count order and keeps only the first complexMaxPreferredItems,
     * so if the map holds more than the limit, the most-used ids are the ones written.
     */
    private static ListTag savePreferences(Map<String, Long> map) {
        ListTag list = new ListTag();
        map.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue(Comparator.reverseOrder()))
            .limit(DreamshiftConfig.get().complexMaxPreferredItems).forEach(entry -> {
                CompoundTag tag = new CompoundTag(); tag.m_128359_("Id", entry.getKey()); tag.m_128356_("Count", entry.getValue()); list.add(tag);
            });
        return list;
    }

    /**
     * Reads at most complexMaxPreferredItems entries from the front of the list; because save
     * writes them highest count first, a lower limit drops the least-used ids.
     */
    private static void loadPreferences(ListTag list, Map<String, Long> target) {
        for (int i = 0; i < Math.min(DreamshiftConfig.get().complexMaxPreferredItems, list.size()); i++) {
            CompoundTag tag = list.m_128728_(i); String key = tag.m_128461_("Id"); long count = nonNegative(tag.m_128454_("Count"));
            // Entries whose id ResourceLocation.m_135820_ returns null for, or whose count is zero
            // or less, are skipped.
            if (ResourceLocation.m_135820_(key) != null && count > 0L) target.put(key, count);
        }
    }

    private static long nonNegative(long value) { return Math.max(0L, value); }
}
