// Stand-in for Brigadier (com.mojang.brigadier): only what Dreamshift uses.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/**
 * A node matched while parsing, with the part of the input it took.
 */
public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final StringRange range;

    public ParsedCommandNode(CommandNode<S> node, StringRange range) {
        this.node = node;
        this.range = range;
    }

    public StringRange getRange() {
        return range;
    }
}
