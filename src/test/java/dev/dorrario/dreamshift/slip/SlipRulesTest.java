/*
 * Checks the natural slip triggers, the damage rules while phasing and in a dreamspace, and the
 * arrival tooltip on the running game. Before each test, the config allows triggers from day 0,
 * rolls every 20 ticks at certainty but keeps random slips off, and has no cooldown, so each test
 * switches on only what it checks. backHome returns the player if needed, waits 20 ticks and puts
 * the player back at the same spot. Only those five config fields are reset before each test;
 * others set here stay for later tests.
 */
package dev.dorrario.dreamshift.slip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.RunningGame;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Natural slip triggers, the death failsafe and the arrival tooltip, on a running game. */
class SlipRulesTest extends RunningGame {
    @BeforeEach
    void naturalTriggersAllowedFromDayZero() {
        DreamshiftConfig config = DreamshiftConfig.get();
        config.minimumDaysBeforeSlip = 0;
        config.allowSlipFromRandom = false;
        config.randomSlipRollIntervalTicks = 20;
        // Chance 1.0 means that once random slips are allowed, the first roll after 20 ticks
        // triggers.
        config.randomSlipBaseChance = 1.0D;
        // No cooldown carried from one test's return into the next.
        config.slipCooldownTicks = 0;
    }

    @AfterEach
    void backHome() {
        ServerPlayer player = game.player();
        if (RealitySlipManager.isInDreamspace(player)) {
            game.player("dreamshift return");
        }
        // Ticks 20 even when no return was needed.
        game.tick(20);
        // Moves the player to (0.5, -60, 0.5) and passes zeros and true to the next two calls, so
        // every test starts from the same place.
        player.m_6034_(0.5D, -60.0D, 0.5D);
        player.m_20334_(0.0D, 0.0D, 0.0D);
        player.m_6853_(true);
    }

    @Test
    void voidFallSlipsOnlyBelowTheMargin() {
        game.player().m_6034_(0.5D, -70.0D, 0.5D);
        // At y = -70, five ticks start nothing; at -75, one tick does, so the margin lies between
        // the two.
        game.tick(5);
        assertFalse(SlipTransitionManager.isShifting(game.player()));

        game.player().m_6034_(0.5D, -75.0D, 0.5D);
        game.tick(1);
        assertTrue(SlipTransitionManager.isShifting(game.player()));
        tickUntilInDreamspace();
    }

    @Test
    void randomSlipRollsOnlyWhenAllowedAndNotOnCooldown() {
        // Random slips are still off from the before hook, so three roll intervals of 20 ticks
        // start nothing.
        game.tick(60);
        assertFalse(SlipTransitionManager.isShifting(game.player()));

        DreamshiftConfig.get().allowSlipFromRandom = true;
        // Minimum day 1 while the world is on day 0 blocks the roll.
        DreamshiftConfig.get().minimumDaysBeforeSlip = 1;
        game.tick(60);
        assertFalse(SlipTransitionManager.isShifting(game.player()), "day 0 is before the first day");

        DreamshiftConfig.get().minimumDaysBeforeSlip = 0;
        // The 400-tick cooldown is set before the slip, and 60 ticks after the return is well
        // inside it, so no new slip may start.
        DreamshiftConfig.get().slipCooldownTicks = 400;
        tickUntilInDreamspace();
        game.player("dreamshift return");
        game.tick(20);
        assertTrue(game.player("dreamshift debug").stream()
                .anyMatch(text -> text.startsWith("command.dreamshift.debug.slip_cooldown_ticks [") && !text.endsWith("[0]")));
        game.tick(60);
        assertFalse(SlipTransitionManager.isShifting(game.player()), "a return starts the natural cooldown");
    }

    @Test
    void inWallDamageIsSparedWhilePhasingAndDeathInADreamspaceReturnsThePlayer() {
        ServerPlayer player = game.player();
        game.player("dreamshift slip");
        game.tick(1);
        // One tick after the command, collision bypass is on.
        assertTrue(SlipTransitionManager.isCollisionBypassActive(player));
        float health = player.m_21223_();
        // hurt with this damage source returns false and the health stays as it was.
        assertFalse(player.m_6469_(new DamageSource(DamageTypes.f_268612_), 5.0F));
        assertEquals(health, player.m_21223_());

        tickUntilInDreamspace();
        game.tick(20);
        // A mob's hit would deal it as the game does: through hurt, whose death asks the hooks.
        player.m_6469_(player.m_269291_().m_269264_(), 1000.0F);
        // After 20 ticks, the 1000-point hit has left the player alive at the value m_21233_
        // reports and outside the dreamspace.
        game.tick(20);
        assertTrue(player.m_6084_());
        assertEquals(player.m_21233_(), player.m_21223_());
        assertFalse(RealitySlipManager.isInDreamspace(player));
    }

    @Test
    void arrivalTooltipShowsForItsTicksAndExpiresOnce() {
        game.player("dreamshift slip dreamshift:test_world");
        tickUntilInDreamspace();
        // tick returns the action bar texts sent over those 100 ticks, which the checks below
        // count.
        List<String> actionBar = game.tick(100);

        // 40 tooltip ticks counted from arrival but only 39 collected here means one of them fell
        // in the arrival loop, before these 100 ticks.
        String tooltip = "The air tastes of old paper.";
        // Shown for its 40 ticks, counted from the arrival tick.
        assertEquals(39, actionBar.stream().filter(tooltip::equals).count(), actionBar.toString());
        // Expiry blanks the action bar once, after the last tooltip.
        assertEquals(1, actionBar.stream().filter(String::isEmpty).count(), actionBar.toString());
        // The one blank text comes after the last tooltip.
        assertTrue(actionBar.lastIndexOf(tooltip) < actionBar.indexOf(""));
    }

    /**
     * The same wait as in SlipJobsTest, without the check on the level key.
     */
    private static void tickUntilInDreamspace() {
        for (int tick = 0; tick < 600 && !RealitySlipManager.isInDreamspace(game.player()); tick++) {
            game.tick(1);
        }
        assertTrue(RealitySlipManager.isInDreamspace(game.player()));
    }
}
