/*
 * Runs dreamshift subcommands as the player or from the console on the shared running game, and
 * checks both the lines sent back and what they change. The changes checked are config values
 * reloaded from disk, the Complex's record of the player after sampling ticks, a spawned still
 * life that ticks, a custom world that installs over several ticks, and items handed to the
 * player. game.player returns the lines the player was sent, with translatable messages arriving
 * as the key followed by bracketed arguments. Config fields set here stay set in the shared game
 * for later tests.
 */
package dev.dorrario.dreamshift.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.RunningGame;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.dreamspace.DreamspaceSpecialItems;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class DreamshiftCommandJobsTest extends RunningGame {
    @Test
    void debugShowsEligibilityAndPhaseStateAndSessionStatusListsSessions() {
        // A translatable reply comes back as key plus arguments, for example
        // "command.dreamshift.debug.dimension [minecraft:overworld]".
        List<String> debug = game.player("dreamshift debug");
        assertTrue(debug.contains("command.dreamshift.debug.dimension [minecraft:overworld]"), debug.toString());
        assertTrue(debug.contains("command.dreamshift.debug.in_dreamspace [false]"), debug.toString());
        assertTrue(game.player("dreamshift debug phase-status").contains("command.dreamshift.debug.phase_status.shifting [false]"));
        // The first line of session-status counts sessions; 0 means no dreamspace session is open
        // at this point.
        assertEquals("Dreamspace sessions: 0", game.player("dreamshift debug session-status").get(0));
    }

    @Test
    void reloadConfigPutsAnEditedValueInForceAndClampsAnOutOfRangeOne() throws Exception {
        // Edits the file on disk, not the in-memory config, so only reloadconfig can bring the new
        // values into force.
        JsonObject config = JsonParser.parseString(Files.readString(DreamshiftConfig.getPath())).getAsJsonObject();
        config.addProperty("slipChanceMultiplier", 3.5);
        // -40 is below the allowed range; after the reload the field reads 0.
        config.addProperty("slipCooldownTicks", -40);
        Files.writeString(DreamshiftConfig.getPath(), config.toString());

        assertTrue(game.player("dreamshift reloadconfig").get(0).startsWith("command.dreamshift.reload_config.success"));
        List<String> debug = game.player("dreamshift debug");
        assertTrue(debug.contains("command.dreamshift.debug.slip_chance_multiplier [3.5]"), debug.toString());
        assertEquals(0, DreamshiftConfig.get().slipCooldownTicks);
    }

    @Test
    void complexReportsWhatWasRecordedForThePlayer() {
        // Before any sampling, the Complex has nothing recorded for Dev.
        assertEquals(List.of("The Complex has no memory of Dev."), game.player("dreamshift complex profile"));
        assertTrue(game.player("dreamshift complex fidelity").get(0).startsWith("Complex fidelity — Dev: 0.0%"));
        // Set in memory rather than through the file, so 200 ticks span ten sample intervals of
        // 20.
        DreamshiftConfig.get().complexSampleIntervalTicks = 20;
        game.tick(200);
        List<String> profile = game.player("dreamshift complex profile");
        // After sampling, the profile is more than one line and no longer starts with the
        // no-memory message.
        assertTrue(profile.size() > 1 && !profile.get(0).startsWith("The Complex has no memory"), profile.toString());
        // Fidelity grows with the samples the Complex took of the player.
        String fidelity = game.player("dreamshift complex fidelity").get(0);
        assertTrue(fidelity.startsWith("Complex fidelity — Dev: ") && !fidelity.contains("Dev: 0.0%"), fidelity);
        // The heatmap header names the player's dimension and chunk 0, 0, where the player stands.
        assertEquals("Complex heatmap — minecraft:overworld chunk 0, 0", game.player("dreamshift complex heatmap").get(0));
    }

    @Test
    void stillLifeCopyingThePlayerIsSpawnedAndTicks() {
        assertEquals(List.of("command.dreamshift.stilllife.success [Dev]"), game.player("dreamshift stilllife spawn Dev"));
        // Finds the still life in the player's box grown by 4 and takes the first match; the test
        // fails if none was spawned within that box.
        StillLifeEntity stillLife = game.player().m_284548_().m_6443_(StillLifeEntity.class,
                game.player().m_20191_().m_82400_(4.0D), entity -> true).get(0);
        int age = stillLife.f_19797_;
        game.tick(5);
        // The field must rise by exactly 5 over 5 ticks, so the entity is ticked on every one of
        // them.
        assertEquals(age + 5, stillLife.f_19797_);
    }

    @Test
    void fracturedToolNearestStartsAnEventAtTheNearestWorkstation() throws Exception {
        // A user's own world, found when the server starts, named by the full id the command suggests.
        Path attic = DreamspaceWorldManager.customDreamspaceDirectory().resolve("attic");
        // A region folder, a dreamspace.json with weight 0 and an empty region file make up the
        // world the server finds on restart.
        Files.createDirectories(attic.resolve("region"));
        Files.writeString(attic.resolve("dreamspace.json"), "{\"weight\": 0}");
        Files.createFile(attic.resolve("region/r.0.0.mca"));
        game.restart();
        // With no workstation nearby, the command fails before it touches the target world.
        assertEquals(List.of("command.dreamshift.fracturedtool.failure.no_workstation"),
                game.player("dreamshift fracturedtool nearest dreamshiftcustom:attic"));
        // Puts the block that the command then finds as the nearest workstation at (3, -60, 0),
        // beside the player.
        game.player().m_284548_().m_46597_(new BlockPos(3, -60, 0), Blocks.f_50091_.m_49966_());
        // The first call starts installing the target world, which finishes over the next ticks.
        assertEquals(List.of("command.dreamshift.fracturedtool.failure.preload_failed"),
                game.player("dreamshift fracturedtool nearest dreamshiftcustom:attic"));
        // 40 ticks are given for the install begun by the second call, so the third call succeeds.
        game.tick(40);
        List<String> sent = game.player("dreamshift fracturedtool nearest dreamshiftcustom:attic");
        assertTrue(sent.get(0).startsWith("command.dreamshift.fracturedtool.success"), sent.toString());
    }

    @Test
    void debugGiveHandsOverTheNamedItems() {
        // Each name maps to one item, and the reply is plain text rather than a translation key.
        assertEquals(List.of("Gave Industrial Rebirth."), game.player("dreamshift debug give industrial_rebirth"));
        assertEquals(List.of("Gave Stale Light potion."), game.player("dreamshift debug give stale_light"));
        assertTrue(DreamspaceSpecialItems.hasIndustrialRebirth(game.player().m_150109_()));
    }

    @Test
    void playerOnlyCommandFromTheConsoleAnswersSo() {
        // console returns all output as one string; debug needs a player as its source.
        assertTrue(game.console("dreamshift debug").contains("command.dreamshift.debug.players_only"));
    }
}
