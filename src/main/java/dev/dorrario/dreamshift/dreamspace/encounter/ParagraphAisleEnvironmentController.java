/*
 * Changes the authored shelves and lights of an encounter area in a ServerLevel as the encounter's
 * progress rises. Construction picks seven spaced real shelves (one central, three west, three
 * east) with a seeded Random and marks them occupied. consumeRealShelf clears a shelf when its
 * book is taken, and createDecoys marks up to three further shelves. tick, called with a rising
 * age, plays ambient and shelf sounds, flickers lights from progress 4 and darkens some
 * permanently from progress 5. Every changed block is first recorded in originals, so restore can
 * put back the states seen before the first change.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.state.BlockState;

/// Applies disposable shelf decoys, book sounds, lighting, and completion feedback.
final class ParagraphAisleEnvironmentController {
    private final ServerLevel level;
    private final DreamspaceEncounter.ParagraphAisleEncounterConfig config;
    private final Random random;
    /**
     * Holds only the first state seen per position, keyed by the same pos.m_7949_() form used in
     * the other sets.
     */
    private final Map<BlockPos, BlockState> originals = new HashMap<>();
    private final Set<BlockPos> selectedShelves;
    /**
     * Insertion-ordered; being empty also serves as the "decoys not yet created" flag.
     */
    private final Set<BlockPos> decoys = new LinkedHashSet<>();
    /**
     * Built lazily once, one list per light zone that contains at least one light block.
     */
    private final List<List<BlockPos>> lightGroups = new ArrayList<>();
    /**
     * Lights darkened by the current flicker; they are put back by restoreTemporaryDark.
     */
    private final Set<BlockPos> temporaryDark = new HashSet<>();
    /**
     * Lights darkened for good from progress 5; flicker and restore both skip these.
     */
    private final Set<BlockPos> fixedDark = new HashSet<>();
    /**
     * -1 means no flicker is waiting to be undone.
     */
    private int flickerRestoreTick = -1;

    ParagraphAisleEnvironmentController(ServerLevel level,
                                        DreamspaceEncounter.ParagraphAisleEncounterConfig config,
                                        long seed) {
        this.level = level;
        this.config = config;
        // Seeding makes shelf choice, decoys, sounds and flicker repeatable for the same seed,
        // world and call sequence.
        this.random = new Random(seed);
        // Throws IllegalStateException when seven shelf blocks cannot be found, so construction
        // fails rather than running with fewer books.
        this.selectedShelves = selectShelves();
        // Mark every chosen shelf as holding a book.
        selectedShelves.forEach(pos -> setShelfOccupied(pos, true));
    }

    Set<BlockPos> selectedShelves() {
        // Returns a copy so callers cannot alter the internal selection.
        return Set.copyOf(selectedShelves);
    }

    Set<BlockPos> decoys() {
        return Set.copyOf(decoys);
    }

    /**
     * Only empties the slot; the shelf's first state stays in originals for restore.
     */
    void consumeRealShelf(BlockPos pos) {
        setShelfOccupied(pos, false);
    }

    /// Marks up to three other authored shelves as occupied decoys, only once.
    /// Decoys are never part of the seven real slots.
    void createDecoys(Set<BlockPos> remainingReal) {
        // Runs once until restore clears decoys.
        if (!decoys.isEmpty()) return;
        List<BlockPos> candidates = allShelfCandidates();
        candidates.removeAll(selectedShelves);
        candidates.removeAll(remainingReal);
        Collections.shuffle(candidates, random);
        for (BlockPos pos : candidates) {
            if (decoys.size() >= 3) break;
            // Positions that no longer hold the shelf block are skipped, so fewer than three
            // decoys are possible.
            if (level.m_8055_(pos).m_60713_(Blocks.f_244299_)) {
                decoys.add(pos.m_7949_());
                setShelfOccupied(pos, true);
            }
        }
    }

    void tick(int progress, int age, Set<BlockPos> remainingReal) {
        // Every 180 ticks once a book is returned; at progress 4 or more the sound is a coin flip
        // between two events, for example at age 360.
        if (progress >= 1 && age % 180 == 0) {
            playDistantLibrarySound(progress >= 4 && random.nextBoolean()
                    ? SoundEvents.f_11713_ : SoundEvents.f_12634_);
        }
        if (progress >= 4 && age % 120 == 0) reactShelf(remainingReal);
        if (progress >= 4) {
            ensureLightGroups();
            // Flicker starts every 100 ticks and is undone on the first tick with age at least six
            // later; for example, a flicker at age 400 is reversed at 406.
            if (age % 100 == 0) beginFlicker(age);
            if (flickerRestoreTick >= 0 && age >= flickerRestoreTick) restoreTemporaryDark();
        }
        // Progress of at least 5 also passes the block above, so light groups already exist when
        // this runs.
        if (progress >= 5) darkenFixedLights();
    }

    void playBookAccepted(int progress, BlockPos readerPos) {
        if (progress == 1) {
            // For the first book the sound comes from the configured shelf farthest from the
            // reader, with a second sound one block above it.
            BlockPos sound = farthestConfiguredShelf(readerPos);
            level.m_5594_(null, sound, SoundEvents.f_256717_, SoundSource.BLOCKS, 1.2F, 0.65F);
            level.m_5594_(null, sound.m_7494_(), SoundEvents.f_11713_, SoundSource.BLOCKS, 0.9F, 0.7F);
        } else {
            level.m_5594_(null, readerPos, SoundEvents.f_11714_, SoundSource.BLOCKS, 0.55F, 0.85F);
        }
    }

    void playFinalReturn(int progress) {
        // Progress 6 gets a different, louder sound; pitch rises by 0.035 per step, so progress 6
        // gives 0.86.
        level.m_5594_(null, config.returnLectern(), progress == 6
                ? SoundEvents.f_256863_ : SoundEvents.f_11714_, SoundSource.BLOCKS,
                progress == 6 ? 1.0F : 0.5F, 0.65F + progress * 0.035F);
    }

    void restore() {
        // Temporary darkness is cleared first so its bookkeeping and pending tick are reset before
        // originals overwrite every changed block.
        restoreTemporaryDark();
        for (var entry : List.copyOf(originals.entrySet())) {
            level.m_7731_(entry.getKey(), entry.getValue(), 3);
        }
        // Clearing lets later changes record fresh originals; selectedShelves and lightGroups are
        // kept.
        originals.clear();
        decoys.clear();
        fixedDark.clear();
    }

    private Set<BlockPos> selectShelves() {
        LinkedHashSet<BlockPos> picked = new LinkedHashSet<>();
        // The groups share picked, so the spacing rule also applies across central, west and east.
        pickFromGroup(config.centralShelves(), 1, picked);
        pickFromGroup(config.westShelves(), 3, picked);
        pickFromGroup(config.eastShelves(), 3, picked);
        // Fewer than seven means the groups lacked enough shelf blocks; a position listed in two
        // groups counts only once because picked is a set.
        if (picked.size() != 7) {
            throw new IllegalStateException("Paragraph Aisle could not select seven valid authored shelves");
        }
        return picked;
    }

    private void pickFromGroup(List<BlockPos> candidates, int count, Set<BlockPos> picked) {
        List<BlockPos> group = new ArrayList<>(candidates);
        Collections.shuffle(group, random);
        // needed is the target size after this group, for example 1 already picked plus 3 gives 4.
        int needed = picked.size() + count;
        for (BlockPos pos : group) {
            if (picked.size() >= needed) break;
            if (!level.m_8055_(pos).m_60713_(Blocks.f_244299_)) continue;
            // A candidate must be at least 144.0 by m_123331_ from every shelf already picked,
            // including those from earlier groups.
            boolean separated = picked.stream().allMatch(existing -> existing.m_123331_(pos) >= 144.0D);
            if (separated) picked.add(pos.m_7949_());
        }
        // Without enough spaced shelves, fill the rest ignoring the spacing rule.
        if (picked.size() < needed) {
            // The second pass walks the same shuffled order, and the set prevents re-adding
            // shelves picked in the first pass.
            for (BlockPos pos : group) {
                if (picked.size() >= needed) break;
                if (level.m_8055_(pos).m_60713_(Blocks.f_244299_)) picked.add(pos.m_7949_());
            }
        }
    }

    private void setShelfOccupied(BlockPos pos, boolean occupied) {
        BlockState state = level.m_8055_(pos);
        // Positions that are not the shelf block are neither changed nor recorded.
        if (!state.m_60713_(Blocks.f_244299_)) return;
        remember(pos, state);
        // Only the first book slot is toggled; the other properties are kept.
        level.m_7731_(pos, state.m_61124_(ChiseledBookShelfBlock.f_260698_.get(0), occupied), 3);
    }

    private void remember(BlockPos pos, BlockState state) {
        // putIfAbsent keeps the first state, so a shelf toggled several times still restores to
        // how it started.
        originals.putIfAbsent(pos.m_7949_(), state);
    }

    private void ensureLightGroups() {
        if (!lightGroups.isEmpty()) return;
        for (DreamspaceEncounter.BlockBounds zone : config.lightZones()) {
            List<BlockPos> lights = new ArrayList<>();
            // The box is scanned corner to corner; this order fixes the runs used by flicker and
            // the indices used for fixed darkening.
            for (BlockPos pos : BlockPos.m_121940_(zone.min(), zone.max())) {
                if (level.m_8055_(pos).m_60713_(Blocks.f_50386_)) lights.add(pos.m_7949_());
            }
            if (!lights.isEmpty()) lightGroups.add(List.copyOf(lights));
        }
    }

    private void beginFlicker(int age) {
        if (lightGroups.isEmpty()) return;
        List<BlockPos> group = lightGroups.get(random.nextInt(lightGroups.size()));
        // Darken a run of up to eight consecutive lights, wrapping around the group.
        int start = random.nextInt(group.size());
        // With a group of 5 and start 3, the run covers indices 3, 4, 0, 1, 2.
        int count = Math.min(8, group.size());
        for (int offset = 0; offset < count; offset++) {
            BlockPos pos = group.get((start + offset) % group.size());
            if (fixedDark.contains(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (!state.m_60713_(Blocks.f_50386_)) continue;
            remember(pos, state);
            temporaryDark.add(pos);
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        flickerRestoreTick = age + 6;
    }

    private void restoreTemporaryDark() {
        for (BlockPos pos : List.copyOf(temporaryDark)) {
            // A light that became fixed dark while flickered stays dark.
            if (fixedDark.contains(pos)) continue;
            BlockState original = originals.get(pos);
            if (original != null) level.m_7731_(pos, original, 3);
        }
        temporaryDark.clear();
        flickerRestoreTick = -1;
    }

    private void darkenFixedLights() {
        // Runs once; if no lights were found, fixedDark stays empty and the loop simply finds
        // nothing again on later ticks.
        if (!fixedDark.isEmpty()) return;
        for (List<BlockPos> group : lightGroups) {
            // Permanently darken every twelfth light of each group, starting at the fourth.
            for (int index = 3; index < group.size(); index += 12) {
                // For a group of 30 lights this visits indices 3, 15 and 27.
                BlockPos pos = group.get(index);
                BlockState state = level.m_8055_(pos);
                if (!state.m_60713_(Blocks.f_50386_)) continue;
                remember(pos, state);
                fixedDark.add(pos);
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    private void reactShelf(Set<BlockPos> remainingReal) {
        // Usually sound from a shelf that still holds a real book.
        BlockPos pos = null;
        // With a 65% chance the sound comes from a shelf still holding a real book; otherwise any
        // configured shelf is used.
        if (!remainingReal.isEmpty() && random.nextFloat() < 0.65F) {
            pos = new ArrayList<>(remainingReal).get(random.nextInt(remainingReal.size()));
        }
        if (pos == null) {
            List<BlockPos> all = allShelfCandidates();
            // The list is non-empty because construction required seven picks from these same
            // lists.
            pos = all.get(random.nextInt(all.size()));
        }
        level.m_5594_(null, pos, SoundEvents.f_256717_, SoundSource.BLOCKS, 0.35F,
                0.75F + random.nextFloat() * 0.25F);
    }

    private void playDistantLibrarySound(SoundEvent sound) {
        List<BlockPos> all = allShelfCandidates();
        BlockPos pos = all.get(random.nextInt(all.size()));
        level.m_5594_(null, pos, sound, SoundSource.BLOCKS, 0.5F,
                0.55F + random.nextFloat() * 0.3F);
    }

    private BlockPos farthestConfiguredShelf(BlockPos from) {
        return allShelfCandidates().stream()
                .max(Comparator.comparingDouble(pos -> pos.m_123331_(from)))
                .orElse(from);
    }

    private List<BlockPos> allShelfCandidates() {
        // A new list on each call, so createDecoys can remove entries from it without touching
        // config.
        List<BlockPos> all = new ArrayList<>();
        all.addAll(config.centralShelves());
        all.addAll(config.westShelves());
        all.addAll(config.eastShelves());
        return all;
    }
}
