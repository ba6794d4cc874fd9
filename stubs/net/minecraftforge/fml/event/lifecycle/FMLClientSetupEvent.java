// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

/**
 * Posted on the mod bus once while the client loads mods. Work queued with
 * {@link #enqueueWork} runs on the main thread after the event, in queue order.
 */
public class FMLClientSetupEvent extends Event {
    private final List<Runnable> queued = new ArrayList<>();
    private final List<CompletableFuture<Void>> futures = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        queued.add(work);
        futures.add(future);
        return future;
    }

    /**
     * Runs the queued work (the loader does this after posting); a failure completes that work's
     * future exceptionally and is thrown after the rest has run.
     */
    public void runQueuedWork() {
        RuntimeException failure = null;
        for (int i = 0; i < queued.size(); i++) {
            try {
                queued.get(i).run();
                futures.get(i).complete(null);
            } catch (RuntimeException exception) {
                futures.get(i).completeExceptionally(exception);
                if (failure == null) {
                    failure = exception;
                }
            }
        }
        queued.clear();
        futures.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
