// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.fml;

/**
 * Marks a type a mod can register an extension of with {@link ModLoadingContext}.
 */
public interface IExtensionPoint<T extends Record> {
}
