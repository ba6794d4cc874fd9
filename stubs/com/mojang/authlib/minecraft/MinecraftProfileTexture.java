// Stand-in for authlib (com.mojang.authlib): only what Dreamshift uses.
package com.mojang.authlib.minecraft;

/**
 * A texture of a profile (only its type is named here).
 */
public class MinecraftProfileTexture {
    /** Which texture of a profile. */
    public enum Type {
        /**
         * Only SKIN here; authlib also defines CAPE and ELYTRA.
         */
        SKIN
    }
}
