/*
 * Declares the hooks that decide how a player leaves a dreamspace: whether the random timer,
 * fatal-fall and void returns apply, and which ScriptedAction to take on each trigger. Every
 * action hook defaults to returning to origin, and StandardPolicy supplies three built-in variants
 * that the failsafe manager reaches through DreamspaceReturnPolicyRegistry.
 */
package dev.dorrario.dreamshift.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public interface DreamspaceReturnPolicy {
    boolean isScripted();

    /**
     * Whether the server's timed unscripted return watchdog may claim this dreamspace.
     * Scripted policies disable it by default.
     */
    default boolean randomReturnTimerEnabled() {
        return !isScripted();
    }

    /**
     * The tick loop calls this per-player form; it defers to the no-argument form, so overriding
     * only that one changes both.
     */
    default boolean randomReturnTimerEnabled(ServerPlayer player) {
        return randomReturnTimerEnabled();
    }

    default boolean fatalFallReturnEnabled() {
        return true;
    }

    default boolean voidDamageReturnEnabled() {
        return true;
    }

    /**
     * onFatalFall and onVoidDamage are called for every policy, while the login, sleep and
     * dimension hooks are consulted only when isScripted is true.
     */
    default ScriptedAction onFatalFall(ServerPlayer player) {
        return ScriptedAction.RETURN_TO_ORIGIN;
    }

    default ScriptedAction onVoidDamage(ServerPlayer player) {
        return ScriptedAction.RETURN_TO_ORIGIN;
    }

    default ScriptedAction onLogin(ServerPlayer player) {
        return ScriptedAction.RETURN_TO_ORIGIN;
    }

    default ScriptedAction onSleepAttempt(ServerPlayer player) {
        return ScriptedAction.RETURN_TO_ORIGIN;
    }

    default ScriptedAction onDimensionChangeAttempt(ServerPlayer player, ResourceKey<Level> destination) {
        return ScriptedAction.RETURN_TO_ORIGIN;
    }

    static DreamspaceReturnPolicy unscripted() {
        return StandardPolicy.UNSCRIPTED;
    }

    static DreamspaceReturnPolicy scripted() {
        return StandardPolicy.SCRIPTED;
    }

    static DreamspaceReturnPolicy slippagePortal() {
        return StandardPolicy.SLIPPAGE_PORTAL;
    }

    /**
     * ALLOW lets the trigger proceed, HANDLED blocks it without moving the player,
     * RETURN_TO_ORIGIN blocks it and returns the player; damage triggers are cancelled for every
     * action.
     */
    enum ScriptedAction {
        ALLOW,
        HANDLED,
        RETURN_TO_ORIGIN
    }

    enum StandardPolicy implements DreamspaceReturnPolicy {
        UNSCRIPTED(false),
        SCRIPTED(true),
        /**
         * Scripted, so sleep, login and dimension hooks are consulted, yet it re-enables the
         * random timer and allows dimension changes.
         */
        SLIPPAGE_PORTAL(true) {
            @Override
            public boolean randomReturnTimerEnabled() {
                return true;
            }

            @Override
            public ScriptedAction onDimensionChangeAttempt(ServerPlayer player, ResourceKey<Level> destination) {
                return ScriptedAction.ALLOW;
            }
        };

        private final boolean scripted;

        StandardPolicy(boolean scripted) {
            this.scripted = scripted;
        }

        @Override
        public boolean isScripted() {
            return scripted;
        }
    }
}
