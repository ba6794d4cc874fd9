/*
 * Produces 3D gradient noise. The constructor draws three offsets and then a shuffled permutation
 * table from the caller's Random, so construction order fixes the output. sampleOctave adds
 * weighted values from sample. sample hashes the eight corners of the surrounding lattice cube,
 * takes gradient dot products and blends them with faded weights.
 */
package dev.dorrario.dreamshift.world.pockethorizon.noise;

import java.util.Random;

public final class PocketNoiseGeneratorPerlin {

    /**
     * Holds a shuffled 0..255 table copied into both halves, so chained lookups up to index 511
     * need no wrap.
     */
    private final int[] permutations = new int[512];
    private final double offsetX;
    private final double offsetY;
    private final double offsetZ;
    private final double farlandsThreshold;

    public PocketNoiseGeneratorPerlin(Random worldRandom, double farlandsThreshold) {
        this.offsetX = worldRandom.nextDouble() * 256.0D;
        this.offsetY = worldRandom.nextDouble() * 256.0D;
        this.offsetZ = worldRandom.nextDouble() * 256.0D;
        this.farlandsThreshold = farlandsThreshold;

        for (int i = 0; i < 256; i++) {
            permutations[i] = i;
        }

        for (int i = 0; i < 256; i++) {
            // Fisher-Yates shuffle: j is drawn from i..255, and the mirror write keeps entry i+256
            // equal to entry i.
            int j = worldRandom.nextInt(256 - i) + i;
            int temp = permutations[i];
            permutations[i] = permutations[j];
            permutations[j] = temp;
            permutations[i + 256] = permutations[i];
        }
    }

    public void sampleOctave(
            double[] value,
            double fromX,
            double fromY,
            double fromZ,
            int sizeX,
            int sizeY,
            int sizeZ,
            double scaleX,
            double scaleY,
            double scaleZ,
            double octaveAmplitude
    ) {
        int index = 0;

        for (int x = 0; x < sizeX; x++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int y = 0; y < sizeY; y++) {
                    // The layout is x-major, then z, with y innermost: for sizeZ 3 and sizeY 4,
                    // point x=1, z=2, y=3 lands at (1*3+2)*4+3 = 23.
                    index = (x * sizeZ + z) * sizeY + y;
                    // This adds instead of assigning, so value must be zeroed first and hold at
                    // least sizeX*sizeY*sizeZ entries.
                    value[index] += sample(
                            (fromX + (double) x) * scaleX,
                            (fromY + (double) y) * scaleY,
                            (fromZ + (double) z) * scaleZ
                    ) * octaveAmplitude;
                }
            }
        }
    }

    private double sample(double x, double y, double z) {
        double rawX = x + offsetX;
        double rawY = y + offsetY;
        double rawZ = z + offsetZ;

        int floorX = floorWithFarlands(rawX);
        int floorY = floorWithFarlands(rawY);
        int floorZ = floorWithFarlands(rawZ);
        int px = floorX & 255;
        int py = floorY & 255;
        int pz = floorZ & 255;

        // This leaves the position within the cell, normally in [0, 1); with a far-lands floor it
        // becomes a large negative value instead.
        rawX -= (double) floorX;
        rawY -= (double) floorY;
        rawZ -= (double) floorZ;

        double fx = fade(rawX);
        double fy = fade(rawY);
        double fz = fade(rawZ);

        // Each sum is at most 510 and gains at most 1 below, so every lookup stays inside the
        // doubled table.
        int a0 = permutations[px] + py;
        int a1 = permutations[a0] + pz;
        int a2 = permutations[a0 + 1] + pz;
        int b0 = permutations[px + 1] + py;
        int b1 = permutations[b0] + pz;
        int b2 = permutations[b0 + 1] + pz;

        return lerp(
                fz,
                lerp(
                        fy,
                        lerp(fx, grad(permutations[a1], rawX, rawY, rawZ), grad(permutations[b1], rawX - 1.0D, rawY, rawZ)),
                        lerp(fx, grad(permutations[a2], rawX, rawY - 1.0D, rawZ), grad(permutations[b2], rawX - 1.0D, rawY - 1.0D, rawZ))
                ),
                lerp(
                        fy,
                        lerp(fx, grad(permutations[a1 + 1], rawX, rawY, rawZ - 1.0D), grad(permutations[b1 + 1], rawX - 1.0D, rawY, rawZ - 1.0D)),
                        lerp(fx, grad(permutations[a2 + 1], rawX, rawY - 1.0D, rawZ - 1.0D), grad(permutations[b2 + 1], rawX - 1.0D, rawY - 1.0D, rawZ - 1.0D))
                )
        );
    }

    // Coordinates at or beyond the threshold all collapse to Integer.MAX_VALUE, producing the far lands effect.
    private int floorWithFarlands(double value) {
        if (value >= farlandsThreshold || value <= -farlandsThreshold) {
            return Integer.MAX_VALUE;
        }

        // The cast truncates toward zero, so negatives step down one: -2.5 casts to -2 and returns
        // -3, while -3.0 stays -3.
        int floor = (int) value;
        return value < floor ? floor - 1 : floor;
    }

    private static double fade(double value) {
        // Computes 6t^5 - 15t^4 + 10t^3, which maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope
        // at both ends.
        return value * value * value * (value * (value * 6.0D - 15.0D) + 10.0D);
    }

    private static double lerp(double value, double min, double max) {
        return min + value * (max - min);
    }

    private static double grad(int hash, double x, double y, double z) {
        // The low four bits pick the axes and signs: hash 0 gives x + y, and hash 13 gives -y + z.
        int hashMod = hash & 15;
        double u = hashMod < 8 ? x : y;
        double v = hashMod < 4 ? y : hashMod == 12 || hashMod == 14 ? x : z;
        return ((hashMod & 1) == 0 ? u : -u) + ((hashMod & 2) == 0 ? v : -v);
    }
}
