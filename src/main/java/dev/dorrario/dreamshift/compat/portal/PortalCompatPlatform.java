/*
 * Routes portal backend creation to the Forge implementation through Architectury's
 * @ExpectPlatform; PortalCompatManager calls create and handles a null or throwing result.
 */
package dev.dorrario.dreamshift.compat.portal;

import dev.architectury.injectables.annotations.ExpectPlatform;
import dev.dorrario.dreamshift.compat.portal.forge.PortalCompatPlatformImpl;

/**
 * Architectury platform dispatch entry point. Mirrors
 * {@link dev.dorrario.dreamshift.compat.dimension.DimensionProviderPlatform}.
 */
public final class PortalCompatPlatform {

    private PortalCompatPlatform() {
    }

    @ExpectPlatform
    public static DreamshiftPortalCompat create() {
        return PortalCompatPlatformImpl.create();
    }
}
