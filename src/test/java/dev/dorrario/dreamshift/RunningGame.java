package dev.dorrario.dreamshift;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Base of the test classes that play on one running game, started as the example starts it. */
public abstract class RunningGame {
    /**
     * Reassigned for each test class, so the tests of one class share one game and see the world
     * and config state left by earlier tests.
     */
    protected static GameHarness game;

    @BeforeAll
    static void startGame() {
        game = new GameHarness();
    }

    @AfterAll
    static void stopGame() {
        game.stop();
    }
}
