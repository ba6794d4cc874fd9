/*
 * Builds a corrupted 64x64 copy of a player skin from a seed and a strength. corrupt first
 * normalizes the source into a fresh image. It then applies a seed-chosen series of small pixel
 * edits, mostly inside the face square (columns and rows 8 to 15), an optional patch pasted over
 * the face, and one-pixel row rotations in the body regions. Every edit draws from one
 * RandomSource seeded with the corruption seed, so the same seed, strength and source pixels give
 * the same output; adding, removing or reordering any draw changes every later edit.
 */
package dev.dorrario.dreamshift.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import dev.dorrario.dreamshift.entity.StillLifeEntity;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Applies deterministic, local Still Life horror corruption to a copied
 * Minecraft player skin. The source texture is never mutated.
 */
public final class StillLifeSkinCorruptor {
    /**
     * Width of both accepted layouts and height of the normalized output; half of it is the legacy
     * 64x32 height.
     */
    private static final int SKIN_SIZE = 64;

    private StillLifeSkinCorruptor() {
    }

    /**
     * The returned image is always a new image, even when nothing is corrupted, so the caller owns
     * it and must close it; the source is only read.
     */
    public static NativeImage corrupt(NativeImage source, long corruptionSeed, float strength) {
        NativeImage image = normalize(source);
        // Strength is clamped to 0..1; at zero or below the plain normalized copy is returned
        // before any random value is drawn.
        float clampedStrength = Mth.m_14036_(strength, 0.0F, 1.0F);
        if (clampedStrength <= 0.0F) {
            return image;
        }

        RandomSource random = RandomSource.m_216335_(corruptionSeed);
        StillLifeEntity.DistortionLevel distortionLevel = StillLifeEntity.distortionLevelForSeed(corruptionSeed);
        // Worked example: strength 0.5 with SEVERE gives bonus 6, so faceOperations = 2 +
        // round(3.0) + 6 = 11; with SUBTLE it would be 5.
        int intensityBonus = distortionLevel == StillLifeEntity.DistortionLevel.SEVERE ? 6 : distortionLevel == StillLifeEntity.DistortionLevel.PRONOUNCED ? 3 : 0;
        int faceOperations = 2 + Math.round(clampedStrength * 6.0F) + intensityBonus;
        for (int operation = 0; operation < faceOperations; operation++) {
            // Operations cycle through the six edits in a fixed order, so 11 operations run edits
            // 0 to 5 once and then 0 to 4 again.
            switch (operation % 6) {
                case 0 -> shiftFaceStrip(image, 8 + random.m_188503_(8), nonZeroShift(random));
                case 1 -> duplicateEye(image, random);
                case 2 -> mirrorFaceFragment(image, random);
                case 3 -> stretchFaceColumn(image, random);
                case 4 -> mixHeadOverlay(image, random);
                default -> displaceMouth(image, random);
            }
        }

        // Obstruction runs once, after the face edits, for every level except SUBTLE; SEVERE gets
        // the larger patch and a smear below it.
        if (distortionLevel != StillLifeEntity.DistortionLevel.SUBTLE) {
            obstructFace(image, random, distortionLevel == StillLifeEntity.DistortionLevel.SEVERE);
        }

        // Example: strength 0.1 at SUBTLE gives round(0.4) = 0 body operations; strength 0.5 at
        // SEVERE gives 2 + 2 = 4.
        int bodyOperations = Math.round(clampedStrength * 4.0F) + (distortionLevel == StillLifeEntity.DistortionLevel.SEVERE ? 2 : 0);
        for (int operation = 0; operation < bodyOperations; operation++) {
            shiftAtlasStrip(image, random);
        }
        return image;
    }

    /** Copies the skin into a new 64x64 image, mirroring missing limbs for the old 64x32 layout. */
    private static NativeImage normalize(NativeImage source) {
        // Only 64 wide by 32 or 64 tall is accepted; anything else throws before any pixel is
        // copied.
        if (source.m_84982_() != SKIN_SIZE || (source.m_85084_() != SKIN_SIZE / 2 && source.m_85084_() != SKIN_SIZE)) {
            throw new IllegalArgumentException("Still Life skin must be 64x32 or 64x64");
        }
        NativeImage normalized = new NativeImage(SKIN_SIZE, SKIN_SIZE, true);
        // Because of the check above this is just the source height, 32 or 64.
        int copiedHeight = Math.min(source.m_85084_(), SKIN_SIZE);
        for (int y = 0; y < copiedHeight; y++) {
            for (int x = 0; x < SKIN_SIZE; x++) {
                normalized.m_84988_(x, y, source.m_84985_(x, y));
            }
        }
        // A 64x32 source leaves rows 32 to 63 blank, so two 16x16 blocks from the upper half are
        // mirrored into rows 48 to 63.
        if (source.m_85084_() == SKIN_SIZE / 2) {
            copyMirrored(normalized, 0, 16, 16, 16, 16, 48);
            copyMirrored(normalized, 40, 16, 16, 16, 32, 48);
        }
        return normalized;
    }

    /**
     * Copies a width x height block flipped left to right, reading from the same image; with width
     * 16 target column 0 takes source column sourceX + 15.
     */
    private static void copyMirrored(NativeImage image, int sourceX, int sourceY, int width, int height, int targetX, int targetY) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int mirroredSourceX = sourceX + width - 1 - x;
                image.m_84988_(targetX + x, targetY + y, image.m_84985_(mirroredSourceX, sourceY + y));
            }
        }
    }

    /**
     * Returns a shift of 1 to 3 in either direction, never 0, and always consumes two random
     * values.
     */
    private static int nonZeroShift(RandomSource random) {
        int shift = 1 + random.m_188503_(3);
        return random.m_188499_() ? shift : -shift;
    }

    /**
     * Rotates the eight face pixels of row y; shift 2 makes column 8 take the old column 14, so
     * pixels move right and wrap around.
     */
    private static void shiftFaceStrip(NativeImage image, int y, int shift) {
        int[] row = new int[8];
        for (int x = 0; x < row.length; x++) {
            row[x] = image.m_84985_(8 + x, y);
        }
        for (int x = 0; x < row.length; x++) {
            image.m_84988_(8 + x, y, row[Math.floorMod(x - shift, row.length)]);
        }
    }

    /**
     * Copies a two-pixel pair from one side of the face to the other, shifted vertically.
     */
    private static void duplicateEye(NativeImage image, RandomSource random) {
        int sourceY = 10 + random.m_188503_(2);
        // sourceY is 10 or 11, so the target is 12 or 13 (two rows down) or 9 or 10 (one row up);
        // the clamp keeps it inside rows 8 to 15.
        int targetY = Mth.m_14045_(sourceY + (random.m_188499_() ? 2 : -1), 8, 15);
        int sourceX = random.m_188499_() ? 9 : 13;
        int targetX = sourceX == 9 ? 13 : 9;
        image.m_84988_(targetX, targetY, image.m_84985_(sourceX, sourceY));
        image.m_84988_(targetX + 1, targetY, image.m_84985_(sourceX + 1, sourceY));
    }

    private static void mirrorFaceFragment(NativeImage image, RandomSource random) {
        int yStart = 8 + random.m_188503_(5);
        // yStart is 8 to 12 and height at least 2; the loop bound cuts it at row 15, so yStart 12
        // with height 5 covers rows 12 to 15.
        int height = 2 + random.m_188503_(Math.max(1, 16 - yStart));
        for (int y = yStart; y < Math.min(16, yStart + height); y++) {
            for (int x = 0; x < 4; x++) {
                // Columns 12..15 receive columns 11..8, mirroring the left half of the face onto
                // the right half.
                image.m_84988_(12 + x, y, image.m_84985_(11 - x, y));
            }
        }
    }

    /**
     * Repeats one face pixel down its column for 2 to 4 rows; the loop bound lets the run reach
     * row 17, below the face square.
     */
    private static void stretchFaceColumn(NativeImage image, RandomSource random) {
        int x = 8 + random.m_188503_(8);
        int sourceY = 9 + random.m_188503_(5);
        int length = 2 + random.m_188503_(3);
        int pixel = image.m_84985_(x, sourceY);
        for (int y = sourceY; y < Math.min(18, sourceY + length); y++) {
            image.m_84988_(x, y, pixel);
        }
    }

    private static void mixHeadOverlay(NativeImage image, RandomSource random) {
        int y = 8 + random.m_188503_(8);
        int start = random.m_188503_(5);
        int length = 2 + random.m_188503_(4);
        for (int offset = start; offset < Math.min(8, start + length); offset++) {
            int overlay = image.m_84985_(40 + offset, y);
            // Only overlay pixels with non-zero alpha are copied, so fully transparent overlay
            // areas leave the face pixel as it was.
            if (alpha(overlay) != 0) {
                image.m_84988_(8 + offset, y, overlay);
            }
        }
    }

    private static void displaceMouth(NativeImage image, RandomSource random) {
        int sourceY = 13 + random.m_188503_(2);
        int startX = 9 + random.m_188503_(4);
        int length = 2 + random.m_188503_(3);
        for (int x = startX; x < Math.min(16, startX + length); x++) {
            int pixel = image.m_84985_(x, sourceY);
            // Each pixel in the run is copied one or two rows lower, capped at row 17; one random
            // value is drawn per pixel, so the run length also changes later draws.
            image.m_84988_(x, Math.min(17, sourceY + 1 + random.m_188503_(2)), pixel);
        }
    }

    private static void obstructFace(NativeImage image, RandomSource random, boolean severe) {
        int width = severe ? 4 + random.m_188503_(2) : 2 + random.m_188503_(2);
        int height = severe ? 3 + random.m_188503_(3) : 2 + random.m_188503_(2);
        // The offset bound keeps the patch inside the face: width 5 gives an offset of 0 to 3, so
        // the last column is at most 15; heights are bounded the same way.
        int targetX = 8 + random.m_188503_(9 - width);
        int targetY = 8 + random.m_188503_(9 - height);
        // The patch is read from column 0 or 16, on either side of the face square, at a random
        // row with the same height.
        int sourceX = random.m_188499_() ? 0 : 16;
        int sourceY = 8 + random.m_188503_(8 - height + 1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.m_84988_(
                    targetX + x,
                    targetY + y,
                    image.m_84985_(sourceX + x, sourceY + y)
                );
            }
        }
        // SEVERE also smears one patch column straight down for up to four rows below the patch,
        // stopping before row 21.
        if (severe) {
            int smearX = targetX + random.m_188503_(width);
            int smearPixel = image.m_84985_(smearX, Math.min(15, targetY + height - 1));
            for (int y = targetY + height; y < Math.min(21, targetY + height + 4); y++) {
                image.m_84988_(smearX, y, smearPixel);
            }
        }
    }

    private static void shiftAtlasStrip(NativeImage image, RandomSource random) {
        int[][] regions = {
            {20, 20, 8, 12},   // torso
            {44, 20, 4, 12},   // right arm
            {4, 20, 4, 12},    // right leg
            {36, 52, 4, 12},   // left arm
            {20, 52, 4, 12}    // left leg
        };
        // One region is chosen per call; each row is {x, y, width, height}, and a random row
        // inside it is rotated by one pixel left or right.
        int[] region = regions[random.m_188503_(regions.length)];
        int y = region[1] + random.m_188503_(region[3]);
        int shift = random.m_188499_() ? 1 : -1;
        int[] row = new int[region[2]];
        for (int x = 0; x < row.length; x++) {
            row[x] = image.m_84985_(region[0] + x, y);
        }
        for (int x = 0; x < row.length; x++) {
            image.m_84988_(region[0] + x, y, row[Math.floorMod(x - shift, row.length)]);
        }
    }

    /**
     * Alpha is taken from the top byte of the packed pixel; 0 means fully transparent.
     */
    private static int alpha(int rgba) {
        return (rgba >>> 24) & 0xFF;
    }
}
