// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): only what Dreamshift uses.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * An RGBA image kept in an int array, one int per pixel laid out as the game keeps it in memory:
 * alpha in the top byte, then blue, green, red in the low byte. Reading a PNG decodes it with
 * ImageIO; downloading from the GPU leaves the pixels as they are (there is no GPU).
 */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        // useCalloc is ignored and pixels always start at zero; the game, without calloc, leaves
        // them uninitialised.
        this.pixels = new int[width * height];
    }

    /** Decodes a PNG (or any image ImageIO reads). */
    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) {
            throw new IOException("Could not decode image");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y);
                image.m_84988_(x, y, (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16));
            }
        }
        return image;
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    public int m_84985_(int x, int y) {
        checkBounds(x, y);
        return pixels()[x + y * width];
    }

    public void m_84988_(int x, int y, int abgr) {
        checkBounds(x, y);
        pixels()[x + y * width] = abgr;
    }

    /** A copy of all pixels, row by row. */
    public int[] m_266370_() {
        return pixels().clone();
    }

    /** Reads the bound texture from the GPU: there is none, so the pixels stay as they are. */
    public void m_85045_(int level, boolean opaque) {
        pixels();
    }

    /** Turns the image upside down. */
    public void m_85122_() {
        int[] data = pixels();
        int[] row = new int[width];
        for (int y = 0; y < height / 2; y++) {
            int top = y * width;
            int bottom = (height - 1 - y) * width;
            System.arraycopy(data, top, row, 0, width);
            System.arraycopy(data, bottom, data, top, width);
            System.arraycopy(row, 0, data, bottom, width);
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels;
    }

    private void checkBounds(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
    }
}
