/*
 * Hooks PocketHorizonResourceState.tick onto CLIENT_PRE; the initialized flag makes repeated init
 * calls register it only once.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import dev.architectury.event.events.client.ClientTickEvent;

public final class PocketHorizonResourceSwapClient {
    private static boolean initialized;

    private PocketHorizonResourceSwapClient() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        ClientTickEvent.CLIENT_PRE.register(PocketHorizonResourceState::tick);
    }
}
