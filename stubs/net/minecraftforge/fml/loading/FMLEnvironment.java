// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/**
 * The physical side this game runs as. A dedicated server unless the game client is started
 * ({@link net.minecraftforge.client.loading.ClientModLoader#begin}), which sets it to the client.
 */
public final class FMLEnvironment {
    public static volatile Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
