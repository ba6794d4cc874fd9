// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.eventbus.api;

/**
 * Base of the events posted on an event bus; a listener may cancel it.
 */
public class Event {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Any event can be canceled here; Forge throws for events not marked cancelable.
     */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
