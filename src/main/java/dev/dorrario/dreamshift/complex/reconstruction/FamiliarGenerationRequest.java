/*
 * Carries the mode and optional region id for a reconstruction and picks how strongly a remembered
 * region is blended in.
 */
package dev.dorrario.dreamshift.complex.reconstruction;

import java.util.Locale;

import net.minecraft.util.RandomSource;

/** Describes which memory context, if any, should guide a familiar reconstruction. */
public record FamiliarGenerationRequest(Mode mode, String regionId) {
    public enum Mode {
        COMPLEX, LEGACY_CHUNK, REGION, RANDOM;

        public String serializedName() { return name().toLowerCase(Locale.ROOT); }
    }
    public enum Blend { LEGACY, GENERIC, FRAGMENT, HYBRID, HEAVY }

    /**
     * A null mode becomes COMPLEX and a blank id becomes null, so a REGION request must carry a
     * non-blank id or construction throws.
     */
    public FamiliarGenerationRequest {
        mode = mode == null ? Mode.COMPLEX : mode;
        regionId = regionId == null || regionId.isBlank() ? null : regionId;
        if (mode == Mode.REGION && regionId == null) throw new IllegalArgumentException("A forced region request requires a region id.");
    }
    public static FamiliarGenerationRequest complex() { return new FamiliarGenerationRequest(Mode.COMPLEX, null); }
    public static FamiliarGenerationRequest legacyChunk() { return new FamiliarGenerationRequest(Mode.LEGACY_CHUNK, null); }
    public static FamiliarGenerationRequest random() { return new FamiliarGenerationRequest(Mode.RANDOM, null); }
    public static FamiliarGenerationRequest region(String id) { return new FamiliarGenerationRequest(Mode.REGION, id); }

    /**
     * LEGACY_CHUNK always maps to LEGACY, any other mode without a region to GENERIC, and REGION
     * to HYBRID; COMPLEX and RANDOM draw m_188503_(100). COMPLEX sends rolls below 24 to GENERIC
     * while RANDOM skips that band, so a roll of 10 gives FRAGMENT for RANDOM but GENERIC for
     * COMPLEX.
     */
    public Blend chooseBlend(RandomSource random, boolean hasRegion) {
        if (mode == Mode.LEGACY_CHUNK) return Blend.LEGACY;
        if (!hasRegion) return Blend.GENERIC;
        if (mode == Mode.REGION) return Blend.HYBRID;
        int roll = random.m_188503_(100);
        if (mode == Mode.COMPLEX && roll < 24) return Blend.GENERIC;
        if (roll < 52) return Blend.FRAGMENT;
        if (roll < 76) return Blend.HYBRID;
        return Blend.HEAVY;
    }
}
