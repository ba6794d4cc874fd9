// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.commands;

/**
 * What command registration may look things up in. Nothing is looked up here, so it has no members.
 */
public interface CommandBuildContext {
}
