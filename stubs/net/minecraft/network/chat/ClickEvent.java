// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.network.chat;

import java.util.Objects;

/**
 * What clicking a text does, e.g. run a command.
 */
public class ClickEvent {
    /**
     * One action only; the game's enum also has URL opening, command suggesting and more.
     */
    public enum Action {
        RUN_COMMAND
    }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent other && action == other.action && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }
}
