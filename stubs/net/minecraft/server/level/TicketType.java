// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server.level;

/**
 * Why chunks are kept loaded. The stand-in never unloads chunks, so a ticket only loads them.
 */
public class TicketType<T> {
    /** post_teleport: keeps the chunks around a teleport target loaded for a few ticks. */
    public static final TicketType<Integer> f_9448_ = new TicketType<>("post_teleport");

    private final String name;

    private TicketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
