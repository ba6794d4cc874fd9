/*
 * Checks the shape of the dreamshift command tree on the running game: what the root node replies,
 * which node needs permission level 2, and how parse failures show. A failed parse is recognised
 * by the "<--[HERE]" marker in the error text.
 */
package dev.dorrario.dreamshift.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.RunningGame;

import java.util.List;

import org.junit.jupiter.api.Test;

class DreamshiftCommandTreeTest extends RunningGame {
    @Test
    void rootPrintsVersionAndHelp() {
        List<String> sent = game.player("dreamshift");
        // The first line carries the mod version.
        assertTrue(sent.get(0).contains("1.0.0"), sent.toString());
        assertTrue(sent.contains("command.dreamshift.help.slip"), sent.toString());
    }

    @Test
    void permissionTwoNodeIsRefusedWithoutPermission() {
        // The second argument is the permission level; at 0 the debug node fails to parse, which
        // the marker shows, while at 2 it runs.
        List<String> refused = game.player("dreamshift debug", 0);
        assertTrue(refused.stream().anyMatch(text -> text.contains("<--[HERE]")), refused.toString());
        assertTrue(game.player("dreamshift debug", 2).contains("command.dreamshift.debug.header"));
        // The dialogue node has no permission check: with no dialogue open it answers nothing.
        assertEquals(List.of(), game.player("dreamshift dialogue angelic yes", 0));
    }

    @Test
    void unknownSubCommandIsRejected() {
        String printed = game.console("dreamshift nonsense");
        assertTrue(printed.contains("<--[HERE]"), printed);
    }
}
