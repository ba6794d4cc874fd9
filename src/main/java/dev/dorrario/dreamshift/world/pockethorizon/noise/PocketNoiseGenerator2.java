package dev.dorrario.dreamshift.world.pockethorizon.noise;

import java.util.Random;

/**
 * 2D simplex noise with a random per-instance offset and a doubled permutation table, used for the
 * climate and depth fields.
 */
public final class PocketNoiseGenerator2 {

    /**
     * Twelve entries, the last four repeating the diagonals, because gradient indices are taken
     * modulo 12.
     */
    private static final int[][] GRADIENTS = {
            {1, 1}, {-1, 1}, {1, -1}, {-1, -1},
            {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {-1, 1}, {1, -1}, {-1, -1}
    };
    /**
     * SKEW is about 0.366 and UNSKEW about 0.211, the usual 2D simplex factors (sqrt(3) - 1) / 2
     * and (3 - sqrt(3)) / 6.
     */
    private static final double SKEW = 0.5D * (Math.sqrt(3.0D) - 1.0D);
    private static final double UNSKEW = (3.0D - Math.sqrt(3.0D)) / 6.0D;

    /**
     * The table is doubled so that px + 1 + permutations[pz + 1], at most 511, needs no wrapping.
     */
    private final int[] permutations = new int[512];
    private final double offsetX;
    private final double offsetZ;

    public PocketNoiseGenerator2(Random worldRandom) {
        // Offsets and permutation are drawn from the shared Random in this order, like the 3D
        // generator, so construction order fixes the output.
        this.offsetX = worldRandom.nextDouble() * 256.0D;
        this.offsetZ = worldRandom.nextDouble() * 256.0D;

        for (int i = 0; i < 256; i++) {
            permutations[i] = i;
        }

        for (int i = 0; i < 256; i++) {
            // Fisher-Yates: j falls in i..255.
            int j = worldRandom.nextInt(256 - i) + i;
            int temp = permutations[i];
            permutations[i] = permutations[j];
            permutations[j] = temp;
            // Slot i never changes after its own swap, so it can be mirrored into the upper half
            // right away.
            permutations[i + 256] = permutations[i];
        }
    }

    public void sample(
            double[] value,
            double fromX,
            double fromZ,
            int sizeX,
            int sizeZ,
            double scaleX,
            double scaleZ,
            double amplitude
    ) {
        for (int x = 0; x < sizeX; x++) {
            for (int z = 0; z < sizeZ; z++) {
                // Same x-major layout as the 3D generator, without the y axis.
                int index = x * sizeZ + z;
                value[index] += sample(
                        (fromX + (double) x) * scaleX + offsetX,
                        (fromZ + (double) z) * scaleZ + offsetZ
                ) * amplitude;
            }
        }
    }

    /**
     * One simplex sample, roughly in -1..1.
     */
    private double sample(double x, double z) {
        double skew = (x + z) * SKEW;
        int cellX = floor(x + skew);
        int cellZ = floor(z + skew);
        double unskew = (double) (cellX + cellZ) * UNSKEW;
        double x0 = x - ((double) cellX - unskew);
        double z0 = z - ((double) cellZ - unskew);

        // The sample lies in the lower or the upper triangle of its skewed cell.
        int stepX = x0 > z0 ? 1 : 0;
        int stepZ = x0 > z0 ? 0 : 1;
        double x1 = x0 - (double) stepX + UNSKEW;
        double z1 = z0 - (double) stepZ + UNSKEW;
        double x2 = x0 - 1.0D + 2.0D * UNSKEW;
        double z2 = z0 - 1.0D + 2.0D * UNSKEW;

        // Negative cells wrap as well, e.g. -1 gives 255.
        int px = cellX & 255;
        int pz = cellZ & 255;
        int g0 = permutations[px + permutations[pz]] % 12;
        int g1 = permutations[px + stepX + permutations[pz + stepZ]] % 12;
        int g2 = permutations[px + 1 + permutations[pz + 1]] % 12;

        // 70 scales the sum of the three corners to roughly -1..1.
        return 70.0D * (corner(g0, x0, z0) + corner(g1, x1, z1) + corner(g2, x2, z2));
    }

    private static double corner(int gradient, double x, double z) {
        // Contributions reach only a squared radius of 0.5 around each corner.
        double falloff = 0.5D - x * x - z * z;
        if (falloff < 0.0D) {
            return 0.0D;
        }
        falloff *= falloff;
        return falloff * falloff * (GRADIENTS[gradient][0] * x + GRADIENTS[gradient][1] * z);
    }

    private static int floor(double value) {
        // A cast truncates toward zero, so -0.5 becomes 0 and is corrected to -1.
        int truncated = (int) value;
        return value < (double) truncated ? truncated - 1 : truncated;
    }
}
