// Stand-in for Mixin (org.spongepowered): only what Dreamshift uses.
package org.spongepowered.asm.mixin.injection.callback;

/**
 * Handed to an injected method; a cancellable injection may cancel the rest of the target.
 */
public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public void cancel() {
        // Mixin throws CancellationException here, not IllegalStateException.
        if (!cancellable) {
            throw new IllegalStateException("Injection at " + name + " is not cancellable");
        }
        cancelled = true;
    }
}
