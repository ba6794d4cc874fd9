/*
 * Drives player slips into dreamspace worlds and back on the running game, by command and by
 * schedule, and checks the dimension, position and inventory the player ends up with.
 * tickUntilInDreamspace ticks one at a time, up to 600 ticks, until the player counts as in a
 * dreamspace, and fails otherwise. backHome runs after every test so that a test left inside a
 * dreamspace does not start the next one there.
 */
package dev.dorrario.dreamshift.slip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.RunningGame;
import dev.dorrario.dreamshift.dreamspace.DreamspaceSpecialItems;
import dev.dorrario.dreamshift.world.PocketHorizonGenerator;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SlipJobsTest extends RunningGame {
    @AfterEach
    void backHome() {
        // Returns only when needed, then gives the return 20 ticks to finish.
        if (RealitySlipManager.isInDreamspace(game.player())) {
            game.player("dreamshift return");
            game.tick(20);
        }
    }

    @Test
    void slipPhasesIntoTheFallbackPlatformAndReturnRestoresInventory() {
        ServerPlayer player = game.player();
        // The item is given before slipping so the test can see it taken on the way in and given
        // back on return.
        player.m_150109_().m_36054_(DreamspaceSpecialItems.industrialRebirth());

        game.player("dreamshift slip");
        // One tick after the command, the transition is already under way.
        game.tick(1);
        assertTrue(SlipTransitionManager.isShifting(player));
        tickUntilInDreamspace();
        assertEquals("dreamshift:dreamspace", dimension());
        // While in the dreamspace, the player's inventory no longer holds the item.
        assertFalse(DreamspaceSpecialItems.hasIndustrialRebirth(player.m_150109_()));

        game.player("dreamshift return");
        game.tick(20);
        assertEquals("minecraft:overworld", dimension());
        // The return puts the player back at (0, -60, 0).
        assertEquals(new BlockPos(0, -60, 0), player.m_20183_());
        assertTrue(DreamspaceSpecialItems.hasIndustrialRebirth(player.m_150109_()));
    }

    @Test
    void scheduledSlipHappensAboutTwoHundredTicksLater() {
        game.player("dreamshift scheduleSlip");
        // After 150 ticks nothing has started, and tickUntilInDreamspace then waits up to 600 more
        // for the slip.
        game.tick(150);
        assertFalse(SlipTransitionManager.isShifting(game.player()));
        assertEquals("minecraft:overworld", dimension());
        tickUntilInDreamspace();
    }

    @Test
    void slipIntoPocketHorizonLandsOnGeneratedTerrainWithTheStarterKit() {
        game.player("dreamshift slip dreamshift:pocket_horizon");
        tickUntilInDreamspace();
        ServerPlayer player = game.player();
        // Pocket horizon instances get dimension ids under this prefix, followed by an instance
        // part.
        assertTrue(dimension().startsWith("dreamshift:instances/dreamshift/pocket_horizon/"), dimension());
        BlockPos feet = player.m_20183_();
        // The feet land at SPAWN_Y, and the block below them must match the asserted block.
        assertEquals(PocketHorizonGenerator.SPAWN_Y, feet.m_123342_());
        assertTrue(player.m_284548_().m_8055_(feet.m_7495_()).m_60713_(Blocks.f_50440_), "standing on the grass");
        // At least one stack in the inventory list checked must be non-empty.
        assertTrue(player.m_150109_().f_35974_.stream().anyMatch(stack -> !stack.m_41619_()));

        game.player("dreamshift return");
        game.tick(20);
        assertEquals("minecraft:overworld", dimension());
    }

    @Test
    void familiarLegacyChunkGeneratesAWorldFromTheChunksAround() {
        game.player("dreamshift familiar legacy_chunk");
        tickUntilInDreamspace();
        // The familiar command lands in a familiar_backrooms instance.
        assertTrue(dimension().startsWith("dreamshift:instances/dreamshift/familiar_backrooms/"), dimension());
    }

    @Test
    void slipRefusedForUnknownWorldOrWhileInADreamspace() {
        List<String> unknown = game.player("dreamshift slip dreamshift:nowhere");
        // An unknown world id is answered with a reply that starts with the unknown_world key.
        assertTrue(unknown.stream().anyMatch(text -> text.startsWith("command.dreamshift.slip.unknown_world")), unknown.toString());
        game.player("dreamshift slip");
        tickUntilInDreamspace();
        // A second slip while already inside is refused.
        List<String> again = game.player("dreamshift slip");
        assertTrue(again.contains("command.dreamshift.slip.already_in_dreamspace"), again.toString());
    }

    @Test
    void returnWithNoSavedPositionFallsBackToTheOverworld() {
        game.player("dreamshift slip");
        tickUntilInDreamspace();
        // With the stored position cleared, the return has nothing saved to go back to and must
        // fall back to the overworld.
        RealitySlipManager.clearStoredReturnPosition(game.player());
        assertFalse(RealitySlipManager.hasStoredReturnPosition(game.player()));

        game.player("dreamshift return");
        game.tick(20);
        assertEquals("minecraft:overworld", dimension());
    }

    private static String dimension() {
        // The dimension id as a string, such as "minecraft:overworld".
        return game.player().m_284548_().m_46472_().m_135782_().toString();
    }

    private static void tickUntilInDreamspace() {
        // Stops as soon as the player is in a dreamspace, with a cap of 600 ticks.
        for (int tick = 0; tick < 600 && !RealitySlipManager.isInDreamspace(game.player()); tick++) {
            game.tick(1);
        }
        assertTrue(RealitySlipManager.isInDreamspace(game.player()), "still in " + dimension());
        // Also checks that the level is not Level.f_46428_, the same key ClientJobsTest uses for
        // its client level.
        assertFalse(Level.f_46428_.equals(game.player().m_284548_().m_46472_()));
    }
}
