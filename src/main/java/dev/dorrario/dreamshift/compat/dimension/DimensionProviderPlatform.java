package dev.dorrario.dreamshift.compat.dimension;

import dev.architectury.injectables.annotations.ExpectPlatform;
import dev.dorrario.dreamshift.compat.dimension.forge.DimensionProviderPlatformImpl;

/**
 * Architectury {@link ExpectPlatform} entry point for provider
 * discovery. Each platform module's
 * {@code dev.dorrario.dreamshift.compat.dimension.<platform>
 * .DimensionProviderPlatformImpl#create()} is what actually runs.
 * <p>
 * Naming convention (Architectury contract): the implementation class
 * matches {@code <ExpectClass>Impl} in the same {@code forge} subpackage,
 * and the method name and return type match exactly.
 */
public final class DimensionProviderPlatform {

    private DimensionProviderPlatform() {
    }

    /**
     * The body is replaced per platform by Architectury; the direct call only keeps the method
     * compiling and must keep the same name and signature.
     */
    @ExpectPlatform
    public static DimensionProvider create() {
        // Delegates to the Forge implementation.
        return DimensionProviderPlatformImpl.create();
    }
}
