// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.util.profiling;

// Profiling is not recorded here; the mod only names this type.
public interface ProfilerFiller {
}
