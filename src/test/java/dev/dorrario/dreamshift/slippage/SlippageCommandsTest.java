package dev.dorrario.dreamshift.slippage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.RunningGame;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class SlippageCommandsTest extends RunningGame {
    @Test
    void faceOnTheTargetedWallIsCreatedListedChangedAndRemoved() {
        // A stone wall two blocks south of the player, who looks straight at it.
        for (int x = -1; x <= 1; x++) {
            for (int y = -60; y <= -58; y++) {
                game.player().m_284548_().m_46597_(new BlockPos(x, y, 2), Blocks.f_50069_.m_49966_());
            }
        }
        game.player().m_146922_(0.0F);
        game.player().m_146926_(0.0F);

        assertTrue(game.player("dreamshift slippage create").stream().noneMatch(text -> text.startsWith("No targeted")));
        assertTrue(game.player("dreamshift slippage list").contains("Nearby slippage faces: 1"));
        List<String> forced = game.player("dreamshift slippage force-state BREACHING");
        assertTrue(forced.get(0).startsWith("Forced slippage") && forced.get(0).contains("BREACHING"), forced.toString());
        assertEquals(List.of("Unknown slippage state: NOPE"), game.player("dreamshift slippage force-state NOPE"));
        assertTrue(game.player("dreamshift slippage validate").get(0).startsWith("Slippage validation removed 0"));
        assertTrue(game.player("dreamshift slippage familiar").contains("Current chunk: 0, 0"));
        assertTrue(game.player("dreamshift slippage portal-status").get(0).startsWith("Portal compat available"));
        assertTrue(game.player("dreamshift slippage remove").get(0).startsWith("Removed slippage"));
        assertTrue(game.player("dreamshift slippage list").contains("Nearby slippage faces: 0"));
    }

    @Test
    void lookingAtNothingAnswersSo() {
        game.player().m_146922_(180.0F);
        game.player().m_146926_(-90.0F);
        assertEquals(List.of("No targeted block face within 8 blocks."), game.player("dreamshift slippage create"));
    }
}
