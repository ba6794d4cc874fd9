// Stand-in for Brigadier (com.mojang.brigadier): only what Dreamshift uses.
package com.mojang.brigadier;

/**
 * A piece of text a command reports, such as an error message.
 */
public interface Message {
    String getString();
}
