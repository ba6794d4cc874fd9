/*
 * Sums several 2D noise layers into one buffer of sizeX by sizeZ values. Each layer is built in
 * turn from the shared Random. sample zeroes or replaces the buffer and lets every layer add into
 * it.
 */
package dev.dorrario.dreamshift.world.pockethorizon.noise;

import java.util.Arrays;
import java.util.Random;

public final class PocketNoiseGeneratorOctaves2 {

    private final PocketNoiseGenerator2[] octaves;

    public PocketNoiseGeneratorOctaves2(Random worldRandom, int octaveCount) {
        this.octaves = new PocketNoiseGenerator2[octaveCount];
        for (int i = 0; i < octaveCount; i++) {
            this.octaves[i] = new PocketNoiseGenerator2(worldRandom);
        }
    }

    public double[] sample(
            double[] value,
            double fromX,
            double fromZ,
            int sizeX,
            int sizeZ,
            double scaleX,
            double scaleZ,
            double persistence
    ) {
        // Both scales shrink by 1.5 once, before the per-layer halving starts.
        scaleX /= 1.5D;
        scaleZ /= 1.5D;

        int requiredLength = sizeX * sizeZ;
        if (value == null || value.length < requiredLength) {
            value = new double[requiredLength];
        } else {
            Arrays.fill(value, 0.0D);
        }

        double frequency = 1.0D;
        double amplitude = 1.0D;
        for (PocketNoiseGenerator2 octave : octaves) {
            octave.sample(
                    value,
                    fromX,
                    fromZ,
                    sizeX,
                    sizeZ,
                    scaleX * frequency,
                    scaleZ * frequency,
                    0.55D / amplitude
            );
            frequency *= 0.5D;
            // Each layer gets half the previous scale and 0.55 divided by the running persistence
            // product: with persistence 0.5 the last arguments are 0.55, 1.1, then 2.2.
            amplitude *= persistence;
        }

        return value;
    }
}
