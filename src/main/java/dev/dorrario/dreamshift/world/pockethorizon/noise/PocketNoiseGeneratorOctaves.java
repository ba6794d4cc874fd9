/*
 * Sums several Perlin layers into one 3D grid buffer. Each layer is built in turn from the shared
 * Random, so one seed and octave count give the same layers. sample zeroes or replaces the buffer,
 * then lets every layer add into it.
 */
package dev.dorrario.dreamshift.world.pockethorizon.noise;

import java.util.Arrays;
import java.util.Random;

public final class PocketNoiseGeneratorOctaves {

    private final PocketNoiseGeneratorPerlin[] octaves;

    public PocketNoiseGeneratorOctaves(Random worldRandom, int octaveCount, double farlandsThreshold) {
        this.octaves = new PocketNoiseGeneratorPerlin[octaveCount];
        for (int i = 0; i < octaveCount; i++) {
            this.octaves[i] = new PocketNoiseGeneratorPerlin(worldRandom, farlandsThreshold);
        }
    }

    public double[] sample(
            double[] value,
            double fromX,
            double fromY,
            double fromZ,
            int sizeX,
            int sizeY,
            int sizeZ,
            double scaleX,
            double scaleY,
            double scaleZ
    ) {
        // A null or too-short array is replaced rather than grown, so callers must use the
        // returned array.
        int requiredLength = sizeX * sizeY * sizeZ;
        if (value == null || value.length < requiredLength) {
            value = new double[requiredLength];
        } else {
            Arrays.fill(value, 0.0D);
        }

        double lacunarity = 1.0D;
        for (PocketNoiseGeneratorPerlin octave : octaves) {
            octave.sampleOctave(
                    value,
                    fromX,
                    fromY,
                    fromZ,
                    sizeX,
                    sizeY,
                    sizeZ,
                    scaleX * lacunarity,
                    scaleY * lacunarity,
                    scaleZ * lacunarity,
                    1.0D / lacunarity
            );
            // Halving makes each later layer sample at half the coordinate scale with double
            // weight: scale s at weight 1, then s/2 at 2, then s/4 at 4.
            lacunarity /= 2.0D;
        }

        return value;
    }
}
